/*
 * Binds the six child views of a reward tile to the CrateViewHolder fields by resource id. Each
 * view except the highlight is cast to its field's type; the highlight stays a plain View. reset
 * nulls all six fields.
 */
package ata.stingray.app.fragments.crates;

import android.view.View;

import butterknife.Views;

public class CratesRewardAdapter$CrateViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.crates.CratesRewardAdapter.CrateViewHolder target, Object source) {
    View view;
    view = finder.findById(source, ata.stingray.R.id.race_reward_bg);
    target.rewardBackground = (android.view.ViewGroup) view;
    view = finder.findById(source, ata.stingray.R.id.race_reward_icon_highlight);
    target.rewardHighlight = view;
    // Same lookup as the others, done without the shared view variable.
    target.rewardText = (android.widget.TextView) finder.findById(source, ata.stingray.R.id.race_reward_text);
    view = finder.findById(source, ata.stingray.R.id.race_reward_icon);
    target.rewardIcon = (android.widget.ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.race_reward_type);
    target.rewardTypeIcon = (android.widget.ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.race_reward_border);
    target.rewardBorder = (android.widget.ImageView) view;
  }

  /**
   * Clears every field that inject set.
   */
  public static void reset(ata.stingray.app.fragments.crates.CratesRewardAdapter.CrateViewHolder target) {
    target.rewardBackground = null;
    target.rewardHighlight = null;
    target.rewardText = null;
    target.rewardIcon = null;
    target.rewardTypeIcon = null;
    target.rewardBorder = null;
  }
}
