/*
 * Butter Knife view injector for GarageCratesFragment: inject looks up each layout id in the
 * source through the Finder and casts the result into the matching fragment field. The casts throw
 * ClassCastException if the layout holds a different view type. reset clears those same fields.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ata.stingray.R;
import ata.stingray.widget.NPCView;

import butterknife.Views;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GarageCratesFragment$$ViewInjector {
  public static void inject(Views.Finder finder, GarageCratesFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.garage_crates_list);
    target.listView = (StickyListHeadersListView) view;
    view =  finder.findById(source, R.id.garage_crates_animation_container);
    target.animationLayer = (ViewGroup) view;
    view =  finder.findById(source, R.id.garage_crates_explosion_animation);
    target.explosionImageView = (ImageView) view;
    view =  finder.findById(source, R.id.garage_crates_npc_dialog_container);
    target.npcContainer = (ViewGroup) view;
    view =  finder.findById(source, R.id.garage_crates_npc_dialog);
    target.npcView = (NPCView) view;
  }

  /**
   * Nulls every field set by inject, so the fragment keeps no references to views of a destroyed
   * layout.
   */
  public static void reset(GarageCratesFragment target) {
    target.listView = null;
    target.animationLayer = null;
    target.explosionImageView = null;
    target.npcContainer = null;
    target.npcView = null;
  }
}
