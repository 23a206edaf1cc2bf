/*
 * Binds OpponentTauntView's speech bubble, avatar image and outer container to views found by id
 * under the source. The bubble is cast to DarkSpeechBubbleView and the container is kept as a
 * plain view. reset clears all three fields.
 */
package ata.stingray.widget;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class OpponentTauntView$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.widget.OpponentTauntView target, Object source) {
    View view;
    view = finder.findById(source, R.id.opponent_taunt_speech);
    target.speechBubbleView = (ata.stingray.widget.DarkSpeechBubbleView) view;
    view = finder.findById(source, R.id.opponent_taunt_avatar);
    target.avatarView = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.opponent_taunt_container);
    target.container = view;
  }

  public static void reset(ata.stingray.widget.OpponentTauntView target) {
    target.speechBubbleView = null;
    target.avatarView = null;
    target.container = null;
  }
}
