/*
 * Binds the views of a CrateRewardFragment layout to the fragment's fields and wires the collect
 * button, in the shape Butter Knife's Views.inject expects. inject looks up each view by resource
 * id through the given Finder, casts it to the field's declared type and assigns it. reset nulls
 * the same 21 fields, so after it runs the fragment holds no view references until inject runs
 * again.
 */
package ata.stingray.app.fragments.crates;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class CrateRewardFragment$$ViewInjector {
  /**
   * source is the object searched for ids; the fragment passes its root view from onViewCreated.
   * Each cast throws ClassCastException if the layout's view under that id has a different type.
   * The local variable is reused on every lookup, so a listener has to be attached right after the
   * lookup it belongs to.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.crates.CrateRewardFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.race_result_reward_container);
    target.rewardContainer = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.race_result_crate_hint);
    target.crateHint = (android.widget.TextView) view;
    view = finder.findById(source, R.id.race_result_grid);
    target.crateGrid = (android.widget.GridView) view;
    view = finder.findById(source, R.id.race_results_collect_btn);
    target.collectButton = (android.widget.Button) view;
    // The anonymous listener captures target, which is why the parameter is final. A tap on the
    // collect button calls collectRewards directly, and that is how the fragment's @OnClick method
    // is reached.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.collectRewards();
        }
      }
    );
    view = finder.findById(source, R.id.race_result_explosion_container);
    target.explosionContainer = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.race_result_explosion);
    target.explosion = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.race_result_detail_container);
    target.detailContainer = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.race_result_detail_title);
    target.detailTitle = (android.widget.TextView) view;
    view = finder.findById(source, R.id.race_result_detail_icon);
    target.detailIcon = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.race_result_detail_component_container);
    target.detailComponentContainer = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.race_result_detail_component_name);
    target.detailComponentName = (android.widget.TextView) view;
    view = finder.findById(source, R.id.race_result_detail_component_rarity_arrow);
    target.detailComponentRarityArrow = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.race_result_detail_component_rarity_text);
    target.detailComponentRarity = (android.widget.TextView) view;
    view = finder.findById(source, R.id.race_result_detail_component_owned_count);
    target.detailComponentOwned = (android.widget.TextView) view;
    view = finder.findById(source, R.id.race_result_detail_component_car);
    target.detailComponentCar = (android.widget.TextView) view;
    view = finder.findById(source, R.id.race_result_detail_component_part);
    target.detailComponentPart = (android.widget.TextView) view;
    view = finder.findById(source, R.id.race_result_detail_component_collection_container);
    target.detailComponentCollectionContainer = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.race_result_detail_component_collection);
    target.detailComponentCollection = (android.widget.TextView) view;
    view = finder.findById(source, R.id.race_result_detail_component_collection_background);
    target.detailComponentCollectionBackground = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.race_result_detail_component_build);
    target.detailComponentBuildHint = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.race_result_detail_component_build_arrow);
    target.detailComponentBuildArrow = (android.widget.ImageView) view;
  }

  /**
   * Clears every field that inject sets. Code that touches these fields before the next inject
   * sees null.
   */
  public static void reset(ata.stingray.app.fragments.crates.CrateRewardFragment target) {
    target.rewardContainer = null;
    target.crateHint = null;
    target.crateGrid = null;
    target.collectButton = null;
    target.explosionContainer = null;
    target.explosion = null;
    target.detailContainer = null;
    target.detailTitle = null;
    target.detailIcon = null;
    target.detailComponentContainer = null;
    target.detailComponentName = null;
    target.detailComponentRarityArrow = null;
    target.detailComponentRarity = null;
    target.detailComponentOwned = null;
    target.detailComponentCar = null;
    target.detailComponentPart = null;
    target.detailComponentCollectionContainer = null;
    target.detailComponentCollection = null;
    target.detailComponentCollectionBackground = null;
    target.detailComponentBuildHint = null;
    target.detailComponentBuildArrow = null;
  }
}
