/*
 * Binds the status bar layout to a StatusBarFragment. inject looks up each view in source by
 * resource id through the Finder, casts it to the type of the matching field on target and stores
 * it. For seven views it also installs a click listener that forwards to a handler method on
 * target. reset sets every field that inject assigned back to null and leaves the listeners
 * installed. The fragment calls Views.inject in onViewCreated, which is the Butter Knife entry
 * point that reaches this class, so inject must run before any code reads these fields.
 */
package ata.stingray.app.fragments.common;

import android.view.View;

import butterknife.Views;

public class StatusBarFragment$$ViewInjector {
  /**
   * Each lookup is followed at once by a cast to the declared field type. If the layout holds a
   * view of another class under that id, the failure is a ClassCastException here rather than
   * later, when the field is used. The parameters are final because the anonymous listeners below
   * capture target and call its handlers on a tap.
   */
  public static void inject(final Views.Finder finder, final ata.stingray.app.fragments.common.StatusBarFragment target, Object source) {
    View titleText = finder.findById(source, ata.stingray.R.id.statusbar_title);
    target.titleText = (android.widget.TextView) titleText;
    View titleArrow = finder.findById(source, ata.stingray.R.id.statusbar_title_arrow);
    target.titleArrow = (android.widget.ImageView) titleArrow;
    View avatarView = finder.findById(source, ata.stingray.R.id.statusbar_user_avatar);
    target.avatarView = (android.widget.ImageButton) avatarView;
    // The listener holds a reference to target, so a tap on the avatar calls onAvatarClick on the
    // injected fragment instance. That handler opens a profile only once a user has arrived.
    avatarView.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View view) {
          target.onAvatarClick();
        }
      });
    // The highlight gets no listener; the fragment's glow runnable drives it by changing the alpha
    // of its background.
    target.avatarHighlight = (android.widget.ImageView) finder.findById(source, ata.stingray.R.id.statusbar_user_avatar_highlight);
    View expMeter = finder.findById(source, ata.stingray.R.id.statusbar_exp_meter);
    target.expMeter = (ata.stingray.widget.SegmentedLevelCircleIndicator) expMeter;
    View driverExplosionImageView = finder.findById(source, ata.stingray.R.id.statusbar_user_avatar_explosion);
    target.driverExplosionImageView = (android.widget.ImageView) driverExplosionImageView;
    View levelView = finder.findById(source, ata.stingray.R.id.statusbar_user_level);
    target.levelView = (android.widget.TextView) levelView;
    View cashContainer = finder.findById(source, ata.stingray.R.id.statusbar_cash_container);
    target.cashContainer = (android.widget.FrameLayout) cashContainer;
    // The cash and premium containers both forward to handlers that post a DisplayStoreEvent; the
    // two differ only in the store state they request.
    cashContainer.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View view) {
          target.onCashClick();
        }
      });
    target.cashText = (android.widget.TextView) finder.findById(source, ata.stingray.R.id.statusbar_cash_text);
    View cashAnimator = finder.findById(source, ata.stingray.R.id.statusbar_cash_animator);
    target.cashAnimator = (android.widget.LinearLayout) cashAnimator;
    View cashHighlight = finder.findById(source, ata.stingray.R.id.statusbar_cash_highlight);
    target.cashHighlight = (android.widget.ImageView) cashHighlight;
    View premiumContainer = finder.findById(source, ata.stingray.R.id.statusbar_premium_container);
    target.premiumContainer = (android.widget.FrameLayout) premiumContainer;
    premiumContainer.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View view) {
          target.onPremiumClick();
        }
      });
    target.premiumText = (android.widget.TextView) finder.findById(source, ata.stingray.R.id.statusbar_premium_text);
    View premiumAnimator = finder.findById(source, ata.stingray.R.id.statusbar_premium_animator);
    target.premiumAnimator = (android.widget.LinearLayout) premiumAnimator;
    View premiumHighlight = finder.findById(source, ata.stingray.R.id.statusbar_premium_highlight);
    target.premiumHighlight = (android.widget.ImageView) premiumHighlight;
    View notificationBtn = finder.findById(source, ata.stingray.R.id.statusbar_notification_btn);
    target.notificationBtn = (android.widget.ImageButton) notificationBtn;
    // The notification and social buttons are stored in fields as well as wired, because the
    // fragment later swaps their icon drawables according to unread counts.
    notificationBtn.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View view) {
          target.onNotificationClick();
        }
      });
    target.notificationBadge = (android.widget.TextView) finder.findById(source, ata.stingray.R.id.statusbar_notification_badge);
    View socialBtn = finder.findById(source, ata.stingray.R.id.statusbar_social_btn);
    target.socialBtn = (android.widget.ImageButton) socialBtn;
    socialBtn.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View view) {
          target.onSocialClick();
        }
      });
    target.socialBadge = (android.widget.TextView) finder.findById(source, ata.stingray.R.id.statusbar_pm_badge);
    View fuelContainer = finder.findById(source, ata.stingray.R.id.statusbar_fuel_container);
    target.fuelContainer = (android.widget.LinearLayout) fuelContainer;
    // The fuel container's click opens the fuel gauge. The fragment separately replaces its touch
    // listener with one that plays a sound.
    fuelContainer.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View view) {
          target.onFuelClick();
        }
      });
    target.fuelRatio = (android.widget.TextView) finder.findById(source, ata.stingray.R.id.statusbar_fuel_ratio);
    View fuelTime = finder.findById(source, ata.stingray.R.id.statusbar_fuel_time);
    target.fuelTime = (android.widget.TextView) fuelTime;
    View fuelBar = finder.findById(source, ata.stingray.R.id.statusbar_fuel_resource_bar);
    target.fuelBar = (ata.stingray.widget.SegmentedResourceBar) fuelBar;
    View avatarTutorialContainer = finder.findById(source, ata.stingray.R.id.statusbar_avatar_tutorial_arrow_container);
    target.avatarTutorialContainer = (android.view.ViewGroup) avatarTutorialContainer;
    View avatarTutorialArrow = finder.findById(source, ata.stingray.R.id.statusbar_avatar_tutorial_arrow);
    target.avatarTutorialArrow = (android.widget.ImageView) avatarTutorialArrow;
    // The options button is the only bound view not kept in a field on target. Once this listener
    // is attached the local goes out of scope, so reset has nothing to clear for it.
    View optionsBtn = finder.findById(source, ata.stingray.R.id.statusbar_options_btn);
    optionsBtn.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View view) {
          target.onOptionsClick();
        }
      });
  }

  /**
   * Nulls the twenty-five view fields that inject assigned, in the same order, so the fragment
   * stops holding the views. Fragment code that reads these fields afterwards gets null.
   */
  public static void reset(ata.stingray.app.fragments.common.StatusBarFragment target) {
    target.titleText = null;
    target.titleArrow = null;
    target.avatarView = null;
    target.avatarHighlight = null;
    target.expMeter = null;
    target.driverExplosionImageView = null;
    target.levelView = null;
    target.cashContainer = null;
    target.cashText = null;
    target.cashAnimator = null;
    target.cashHighlight = null;
    target.premiumContainer = null;
    target.premiumText = null;
    target.premiumAnimator = null;
    target.premiumHighlight = null;
    target.notificationBtn = null;
    target.notificationBadge = null;
    target.socialBtn = null;
    target.socialBadge = null;
    target.fuelContainer = null;
    target.fuelRatio = null;
    target.fuelTime = null;
    target.fuelBar = null;
    target.avatarTutorialContainer = null;
    target.avatarTutorialArrow = null;
  }
}
