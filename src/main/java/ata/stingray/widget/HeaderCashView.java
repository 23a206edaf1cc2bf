/*
 * Header label that shows the player's cash balance and animates changes. setup inflates and binds
 * the views, injects the bus and registers on it, and loads two icon animations. Attach and detach
 * re-register and unregister, with isRegistered preventing a double registration. Each
 * BankAccountEvent with a different balance either sets the label directly (first time) or counts
 * the label from the old to the new value over 500 ms. After the first time, it also plays the
 * increase or decrease animation on the icon.
 */
package ata.stingray.widget;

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
import ata.stingray.util.LongTypeEvaluator;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class HeaderCashView extends FrameLayout {
    @Inject
    Bus bus;

    @InjectView(R.id.view_header_money_value)
    TextView value;

    @InjectView(R.id.view_header_money_animation_icon)
    ImageView icon;

    /**
     * Starts at 0, so a first event with a balance of 0 counts as no change and leaves the label
     * as inflated.
     */
    private long currentValue;
    private Animation moreAnimation;
    private Animation lessAnimation;

    /**
     * Becomes true at the first balance that differs from currentValue, so only later changes are
     * animated.
     */
    private boolean isValueInitialized = false;

    /**
     * Needed because setup registers before the view is attached; without it, onAttachedToWindow
     * would register a second time.
     */
    private boolean isRegistered = false;

    public HeaderCashView(Context context) {
        super(context);
        setup(context);
    }

    public HeaderCashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public HeaderCashView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_header_cash, this);

        Views.inject(this);

        if (!isInEditMode()) {
            ApeApp app = (ApeApp) context.getApplicationContext();
            app.objectGraph().inject(this);
            // Registering here lets the label receive balance events even before the view is
            // attached.
            bus.register(this);
            isRegistered = true;
        }

        // Lets the icon animation draw outside this view's and its children's bounds.
        setClipChildren(false);
        setClipToPadding(false);

        // Both listeners keep the icon visible only while its animation runs.
        moreAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.header_money_more);
        moreAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                icon.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                icon.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        lessAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.header_money_less);
        lessAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                icon.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                icon.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Re-registers after an earlier detach; the first attach finds isRegistered already true
        // from setup.
        if (bus != null && !isRegistered) {
            bus.register(this);
            isRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (bus != null && isRegistered) {
            bus.unregister(this);
            isRegistered = false;
        }
    }

    @Subscribe
    public void onBankAccount(BankAccountEvent ev) {
        if (ev.bankAccount != null) {
            final long oldValue = currentValue;
            currentValue = ev.bankAccount.cash;

            // Events that repeat the current balance do nothing, so no animation replays.
            if (currentValue != oldValue) {
                if (!isValueInitialized) {
                    isValueInitialized = true;

                    value.setText(CurrencyFormatter.format(currentValue));
                } else {
                    // LongTypeEvaluator interpolates long values, and each frame the label gets
                    // the formatted intermediate amount. For example, a change from 1000 to 1500
                    // counts upward over 500 ms and plays the increase animation.
                    ValueAnimator valueAnimator = ValueAnimator.ofObject(new LongTypeEvaluator(), oldValue, currentValue);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            value.setText(CurrencyFormatter.format(((Long) animation.getAnimatedValue()).longValue()));
                        }
                    });
                    valueAnimator.setDuration(500);
                    valueAnimator.start();

                    if (currentValue > oldValue) {
                        icon.startAnimation(moreAnimation);
                    } else {
                        icon.startAnimation(lessAnimation);
                    }
                }
            }
        }
    }
}
