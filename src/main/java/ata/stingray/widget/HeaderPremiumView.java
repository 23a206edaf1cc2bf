/*
 * Header widget that shows the premium balance carried by bank account events from an event bus.
 * Construction inflates the layout, binds the child views, takes the bus from the application's
 * object graph and preloads the two icon animations. While attached, each event replaces
 * currentValue. The first change writes the text directly. Later changes animate the text from the
 * old to the new amount and play the rise or fall icon animation. isValueInitialized and
 * currentValue carry state from one event to the next, and both start out false and 0.
 */
package ata.stingray.widget;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.app.ApeApp;
import ata.stingray.R;
import ata.stingray.core.events.client.BankAccountEvent;
import ata.stingray.util.CurrencyFormatter;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class HeaderPremiumView extends FrameLayout {
  @InjectView(R.id.view_header_money_value)
  TextView value;
  @InjectView(R.id.view_header_money_animation_icon)
  ImageView icon;
  private Animation moreAnimation;
  private Animation lessAnimation;
  @Inject Bus bus;
  private boolean isValueInitialized = false;
  private long currentValue;

  public HeaderPremiumView(final Context context) {
    super(context);
    setup(context);
  }

  public HeaderPremiumView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    setup(context);
  }

  public HeaderPremiumView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    setup(context);
  }

  private void setup(final Context context) {
    final LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_header_premium, this);
    Views.inject(this);

    final ApeApp ape = (ApeApp) context.getApplicationContext();
    ape.objectGraph().inject(this);

    // Registered on attach and unregistered on detach, so a re-attached view receives updates again.

    setClipChildren(false);
    setClipToPadding(false);

    moreAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.header_money_more);
    // The icon is visible only while one of the two animations runs and is hidden again when it
    // ends.
    moreAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(final Animation animation) {
        icon.setVisibility(VISIBLE);
      }
      @Override public void onAnimationEnd(final Animation animation) {
        icon.setVisibility(INVISIBLE);
      }
      @Override public void onAnimationRepeat(final Animation animation) {
      }
    });

    lessAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.header_money_less);
    lessAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(final Animation animation) {
        icon.setVisibility(VISIBLE);
      }
      @Override public void onAnimationEnd(final Animation animation) {
        icon.setVisibility(INVISIBLE);
      }
      @Override public void onAnimationRepeat(final Animation animation) {
      }
    });
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // If the object graph left bus unset, registration is skipped and the view receives no events.
    if (bus != null) {
      bus.register(this);
    }
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (bus != null) {
      bus.unregister(this);
    }
  }

  @Subscribe
  public void onBankAccount(final BankAccountEvent ev) {
    // An event without an account is ignored and leaves currentValue unchanged.
    if (ev.bankAccount == null) {
      return;
    }

    final long oldValue = currentValue;
    currentValue = ev.bankAccount.premium;
    // currentValue starts at 0, so a first event with premium 0 changes nothing: the text is not
    // set and isValueInitialized stays false.
    if (currentValue != oldValue) {
      if (!isValueInitialized) {
        isValueInitialized = true;
        value.setText(CurrencyFormatter.format(currentValue));
      } else {
        final ValueAnimator valueAnimator =
            ValueAnimator.ofObject(new TypeEvaluator<Long>() {
              @Override public Long evaluate(final float fraction, final Long startValue,
                                             final Long endValue) {
                // Interpolates linearly and truncates toward zero. For example, 100 to 200 at
                // fraction 0.25 gives 100 + 25 = 125, and 200 to 100 at fraction 0.25 gives 200 +
                // (long) -25.0 = 175.
                return startValue + (long) ((endValue - startValue) * fraction);
              }
            }, oldValue, currentValue);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override public void onAnimationUpdate(final ValueAnimator animation) {
            value.setText(CurrencyFormatter.format(((Long) animation.getAnimatedValue()).longValue()));
          }
        });
        valueAnimator.setDuration(500);
        valueAnimator.start();

        // Equal values never get here because of the outer check, so the else branch is strictly a
        // decrease.
        if (currentValue > oldValue) {
          icon.startAnimation(moreAnimation);
        } else {
          icon.startAnimation(lessAnimation);
        }
      }
    }
  }
}
