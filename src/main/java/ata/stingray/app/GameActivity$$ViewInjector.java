/*
 * Binds the notifications container, loading view and floating NPC view of the game screen into
 * GameActivity's fields, looking each up by resource id in source and casting it to its widget
 * type; reset sets the same three fields back to null.
 */
package ata.stingray.app;

import android.view.View;

import ata.stingray.R;
import ata.stingray.app.fragments.common.TransientNotificationsContainerView;
import ata.stingray.widget.LoadingView;
import ata.stingray.widget.NPCView;

import butterknife.Views;

public class GameActivity$$ViewInjector {
  public static void inject(Views.Finder finder, final GameActivity target, Object source) {
    View view;
    view = finder.findById(source, R.id.game_transient_notifications);
    target.transientNotificationsContainer = (TransientNotificationsContainerView) view;
    view = finder.findById(source, R.id.loading_widget);
    target.loadingView = (LoadingView) view;
    view = finder.findById(source, R.id.game_floating_npc_view);
    target.floatingNpcView = (NPCView) view;
  }

  public static void reset(GameActivity target) {
    target.transientNotificationsContainer = null;
    target.loadingView = null;
    target.floatingNpcView = null;
  }
}
