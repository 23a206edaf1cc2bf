/*
 * Copies each child view that the layout defines under the turf map ids into the matching field of
 * a TurfDistrictMapBaseButtonView, and routes clicks on the click area to its onClickTurf. inject
 * has to run after the button's layout has been inflated into the source, because every lookup is
 * cast straight to the field's declared type. reset sets the same eighteen fields back to null.
 */
package ata.stingray.widget.map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ata.stingray.R;
import ata.stingray.widget.SegmentedProgressBar;

import butterknife.Views;

/**
 * Field and method binding for Butter Knife's ButterKnifeProcessor.
 */
public class TurfDistrictMapBaseButtonView$$ViewInjector {
  /**
   * Each lookup result is cast without a check, so a layout element of another type under one of
   * these ids fails with a ClassCastException at this point. The click listener is attached last,
   * to the view bound as clickArea.
   */
  public static void inject(Views.Finder finder, final TurfDistrictMapBaseButtonView target, Object source) {
    View view;
    view = finder.findById(source, R.id.turf_map_under_attack_animation);
    target.underAttackView = (ImageView) view;
    view = finder.findById(source, R.id.turf_map_boss_icon);
    target.bossIconView = (ImageView) view;
    view = finder.findById(source, R.id.turf_map_level_circle);
    target.levelCircleView = (LevelCircle) view;
    view = finder.findById(source, R.id.turf_map_button_image);
    target.turfDistrictMapImageView = (TurfDistrictMapImageView) view;
    view = finder.findById(source, R.id.turf_map_owner);
    target.turfsViewOwner = (TurfsViewOwner) view;
    view = finder.findById(source, R.id.turf_map_health_bar);
    target.healthBarView = (SegmentedProgressBar) view;
    view = finder.findById(source, R.id.turf_map_animation);
    target.animationView = (ImageView) view;
    view = finder.findById(source, R.id.turf_map_header);
    target.headerView = (ViewGroup) view;
    view = finder.findById(source, R.id.turf_map_footer);
    target.footerView = (ViewGroup) view;
    view = finder.findById(source, R.id.turf_map_takeover_container);
    target.takeOverContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.turf_map_takeover_bonus);
    target.turfTakeOverBonusView = (ImageView) view;
    view = finder.findById(source, R.id.turf_map_takeover_lens_flare);
    target.turfTakeOverLensFlare = (ImageView) view;
    view = finder.findById(source, R.id.turf_map_takeover_ring);
    target.turfTakeOverRing = (ImageView) view;
    view = finder.findById(source, R.id.turf_map_star_container);
    target.starContainer = (ViewGroup) view;
    view = finder.findById(source, R.id.turf_map_button_star_0);
    target.star0 = (ImageView) view;
    view = finder.findById(source, R.id.turf_map_button_star_1);
    target.star1 = (ImageView) view;
    view = finder.findById(source, R.id.turf_map_button_star_2);
    target.star2 = (ImageView) view;
    view = finder.findById(source, R.id.turf_map_click_area);
    target.clickArea = view;
    // The anonymous listener captures the final target and ignores which view was clicked, so
    // every click on the area becomes one onClickTurf call on that button.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View clicked
        ) {
          target.onClickTurf();
        }
      });
  }

  /**
   * Only the field references are cleared; the click listener set in inject stays attached to the
   * click-area view itself.
   */
  public static void reset(TurfDistrictMapBaseButtonView target) {
    target.underAttackView = null;
    target.bossIconView = null;
    target.levelCircleView = null;
    target.turfDistrictMapImageView = null;
    target.turfsViewOwner = null;
    target.healthBarView = null;
    target.animationView = null;
    target.headerView = null;
    target.footerView = null;
    target.takeOverContainer = null;
    target.turfTakeOverBonusView = null;
    target.turfTakeOverLensFlare = null;
    target.turfTakeOverRing = null;
    target.starContainer = null;
    target.star0 = null;
    target.star1 = null;
    target.star2 = null;
    target.clickArea = null;
  }
}
