/*
 * Loading overlay made of a spinning circle, a dim layer that swallows taps, and an optional block
 * screen that shows a snapshot of the main fragment. show(true) takes that snapshot from the
 * drawing cache once, when the view enters blocking mode. While blocking, only a forced hide takes
 * the overlay down and releases the snapshot. Detaching cancels the spin, leaves blocking mode and
 * releases the snapshot as well.
 */
package ata.stingray.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ata.stingray.R;

import butterknife.InjectView;
import butterknife.Views;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.lang.ref.WeakReference;

public class LoadingView extends FrameLayout {
  private ObjectAnimator loadingCircleAnimation;
  private boolean isBlocking;
  private Bitmap bg;
  private WeakReference<View> cachingView = null;
  @InjectView(R.id.loading_block_screen) ImageView blockScreen;
  @InjectView(R.id.loading_dim_screen) View dimScreen;
  @InjectView(R.id.loading_circle) View loadingCircle;

  public LoadingView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    final LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_loading, this);
    Views.inject(this);

    isBlocking = false;
    dimScreen.setOnClickListener(new OnClickListener() {
      @Override public void onClick(final View v) {
        //eat click
      }
    });
    dimScreen.setVisibility(INVISIBLE);
    loadingCircle.setVisibility(INVISIBLE);
    // Turns the spinner from 0 to 360 degrees every 600 ms. The linear interpolator and infinite
    // repeat make the spin steady and endless.
    loadingCircleAnimation = ObjectAnimator.ofFloat(loadingCircle, "rotation", 0, 360)
        .setDuration(600);
    loadingCircleAnimation.setInterpolator(new LinearInterpolator());
    loadingCircleAnimation.setRepeatCount(ValueAnimator.INFINITE);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Restarts the spin on reattach if the spinner was left visible.
    if (loadingCircle.getVisibility() == VISIBLE) {
      loadingCircleAnimation.start();
    }
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    loadingCircleAnimation.cancel();
    isBlocking = false;
    //stop caching
    if (cachingView != null && cachingView.get() != null) {
      // Turns off caching on the captured view before dropping the weak reference to it.
      cachingView.get().setDrawingCacheEnabled(false);
      cachingView.clear();
      cachingView = null;
    }
    if (bg != null) {
      bg.recycle();
      // After recycling, the image is cleared so blockScreen no longer refers to the recycled
      // bitmap.
      blockScreen.setImageDrawable(null);
      bg = null;
    }
  }

  public void show(final boolean isBlocking) {
    // The snapshot is taken only on the change into blocking mode. A repeated show(true) keeps the
    // existing bitmap.
    if (isBlocking && !this.isBlocking) {
      this.isBlocking = true;
      final View bgView = getRootView().findViewById(R.id.main_fragment);
      bgView.setDrawingCacheEnabled(true);
      bg = bgView.getDrawingCache();
      cachingView = new WeakReference<View>(bgView);
      blockScreen.setImageBitmap(bg);
    }

    loadingCircle.setVisibility(VISIBLE);
    dimScreen.setVisibility(VISIBLE);
    // The block screen shows if either the argument or the stored flag is set. For example,
    // show(false) while blocking keeps it visible.
    blockScreen.setVisibility(!isBlocking && !this.isBlocking ? INVISIBLE : VISIBLE);

    loadingCircleAnimation.start();
  }

  public void hide(final boolean force) {
    // hide(false) while blocking leaves the whole overlay showing.
    if (!isBlocking || force) {
      loadingCircle.setVisibility(GONE);
      dimScreen.setVisibility(GONE);
      blockScreen.setVisibility(GONE);
      loadingCircleAnimation.cancel();
    }

    // Only a forced hide while blocking ends blocking mode and releases the snapshot.
    if (isBlocking && force) {
      isBlocking = false;
      if (cachingView != null && cachingView.get() != null) {
        cachingView.get().setDrawingCacheEnabled(false);
        cachingView.clear();
        cachingView = null;
      }

      if (bg != null) {
        bg.recycle();
        blockScreen.setImageDrawable(null);
        bg = null;
      }
    }
  }
}
