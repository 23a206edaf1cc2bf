/*
 * Pre-race overlay that shows an opponent's avatar next to a speech bubble with a taunt. In the
 * layout editor, view binding and dependency injection are skipped, so the fields stay null there.
 * setAvatar starts a background avatar load and keeps the loaded bitmap for later recycling. start
 * sets up the bubble button and a tap on the container, and both run the caller's action and then
 * dismiss the overlay. Meanwhile the avatar and bubble slide into place.
 */
package ata.stingray.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ata.apekit.app.ApeApp;
import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.stingray.R;
import ata.stingray.core.StingrayAssetManager;

import butterknife.InjectView;
import butterknife.Views;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import javax.inject.Inject;

public class OpponentTauntView extends FrameLayout {
  public static final String TAG = OpponentTauntView.class.getCanonicalName();
  @InjectView(R.id.opponent_taunt_speech) DarkSpeechBubbleView speechBubbleView;
  @InjectView(R.id.opponent_taunt_avatar) ImageView avatarView;
  @InjectView(R.id.opponent_taunt_container) View container;
  @Inject StingrayAssetManager stingrayAssetManager;
  protected ApeBitmap avatarApeBitmap;

  public OpponentTauntView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    final LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_opponent_taunt, this);

    if (!isInEditMode()) {
      Views.inject(this);
      final ApeApp ape = (ApeApp) context.getApplicationContext();
      ape.objectGraph().inject(this);
    }
  }

  public void setAvatar(final int avatarType, final int avatarId) {
    // The callback keeps the loaded bitmap so dismiss can recycle it. If dismiss runs before the
    // load finishes, there is nothing to recycle yet.
    stingrayAssetManager.loadAvatarBitmapInBackground(avatarId, avatarType,
        StingrayAssetManager.AVATAR_SIZE.LARGE, true, avatarView,
        new ApeAssetManager.ApeBitmapLoadedCallback() {
          @Override public void onSuccess(final ApeBitmap apeBitmap) {
            avatarApeBitmap = apeBitmap;
          }
        });
  }

  public void start(final String opponentName, final String message, final Runnable finishAction) {
    speechBubbleView.setHtmlMessage(message);
    speechBubbleView.setButtonLabel("RACE");
    speechBubbleView.setAction(new Runnable() {
      @Override public void run() {
        // finishAction runs before the overlay hides, whether the button or the container was
        // tapped.
        finishAction.run();
        dismiss();
      }
    });

    container.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        finishAction.run();
        dismiss();
      }
    });
    AnimatorSet set = new AnimatorSet();
    // Widths are read when start is called. For example, a 200 px avatar moves from 0 to -200
    // while the bubble moves right by its own width. An unmeasured view has width 0 and does not
    // move.
    set.playTogether(
        ObjectAnimator.ofFloat(avatarView, "translationX", 0, -avatarView.getWidth()),
        ObjectAnimator.ofFloat(speechBubbleView, "translationX", 0, speechBubbleView.getWidth())
    );
    set.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(final Animator animation) {
        // The overlay becomes visible only when the slide begins.
        OpponentTauntView.this.setVisibility(VISIBLE);
      }
    });
    set.start();
  }

  private void dismiss() {
    OpponentTauntView.this.setVisibility(View.GONE);
    // Recycles the avatar bitmap and then clears the image so the ImageView no longer refers to
    // it.
    if (avatarApeBitmap != null) {
      avatarApeBitmap.recycle();
      avatarView.setImageBitmap(null);
    }
  }
}
