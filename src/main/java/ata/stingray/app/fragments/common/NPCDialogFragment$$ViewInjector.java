/*
 * Binds the NPC dialog layout's background view and NPCView to NPCDialogFragment's fields by id.
 * reset nulls both fields again.
 */
package ata.stingray.app.fragments.common;

import android.view.View;

import ata.stingray.R;
import ata.stingray.widget.NPCView;

import butterknife.Views;

public class NPCDialogFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final NPCDialogFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.npc_background);
    target.background = view;
    view = finder.findById(source, R.id.npc_dialog);
    target.npcView = (NPCView) view;
  }
  public static void reset(NPCDialogFragment target) {
    target.background = null;
    target.npcView = null;
  }
}
