/*
 * Binds NPCView's portrait, title, dialog text and two buttons to views found by id under the
 * source. It also gives the action and cancel buttons click listeners that call the target's
 * onActionButton and onCancelButton. Each listener holds the final target. reset nulls the five
 * fields, but the listeners set by inject remain on the views.
 */
package ata.stingray.widget;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class NPCView$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.widget.NPCView target, Object source) {
    View view;
    view = finder.findById(source, R.id.npc_person);
    target.personView = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.npc_title);
    target.titleView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.npc_dialog_text);
    target.dialogView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.npc_action_button);
    target.actionButton = (android.widget.TextView) view;
    // view still holds the action button here, so the listener goes on that button.
    view.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(
        android.view.View p0
      ) {
        target.onActionButton();
      }
    });
    view = finder.findById(source, R.id.npc_cancel_button);
    target.cancelButton = (android.widget.TextView) view;
    // The same pattern applies to the cancel button, which was just found.
    view.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(
        android.view.View p0
      ) {
        target.onCancelButton();
      }
    });
  }

  public static void reset(ata.stingray.widget.NPCView target) {
    target.personView = null;
    target.titleView = null;
    target.dialogView = null;
    target.actionButton = null;
    target.cancelButton = null;
  }
}
