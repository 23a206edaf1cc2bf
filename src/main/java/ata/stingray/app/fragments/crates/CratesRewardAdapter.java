/*
 * Grid adapter for reward tiles. getCount pads the rewards to whole rows, and positions past the
 * list show as empty tiles. getView shows an unopened crate with an icon picked by stage, and an
 * opened reward with a type icon and its value text. On the first pass each tile is revealed one
 * after another, and an unopened crate keeps blinking until it is opened. A click marks the reward
 * opened, selects its tile, rebinds every tile and reports to the callback. selectedIndex,
 * initializedAnimation and each reward's isOpened flag are shared between binding, the animation
 * callbacks and the click handlers.
 */
package ata.stingray.app.fragments.crates;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.stingray.R;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.resources.RaceRewardItem;
import ata.stingray.core.resources.techtree.Part;
import ata.stingray.core.resources.techtree.PartCategory;
import ata.stingray.core.resources.techtree.PartComponent;

import butterknife.InjectView;
import butterknife.Views;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class CratesRewardAdapter extends BaseAdapter {

    /**
     * setRewards replaces this reference with the caller's list, and getView changes isOpened on
     * its items.
     */
    public List<RaceRewardItem> rewards = new ArrayList<RaceRewardItem>();
    /**
     * -1 means no tile is selected; a click sets the clicked position.
     */
    private int selectedIndex = -1;
    /**
     * Stays false until the first reveal runnable runs. From then on getView shows content right
     * away and schedules no reveal.
     */
    private boolean initializedAnimation;
    private Handler handler = new Handler();
    /**
     * Clicks are acted on only while this is negative, which includes its initial -1.
     */
    private int openingUnopenedCrate = -1;
    private Callback callback;
    private Bus bus;
    private Context context;
    private StingrayTechTree techTree;
    /**
     * Milliseconds before the first tile is revealed.
     */
    private static final long REWARD_INITIAL_DELAY = 250;
    /**
     * Milliseconds between tile reveals, also used as the length of each reveal animation.
     */
    private static final long REWARD_ITEM_REVEAL_TIME = 250;

    public CratesRewardAdapter(Context context, StingrayTechTree techTree, Bus bus, Callback callback) {
        this.context = context;
        this.techTree = techTree;
        this.bus = bus;
        this.callback = callback;
    }

    public void setRewards(List<RaceRewardItem> items) {
        this.rewards = items;
        notifyDataSetChanged();
    }

    public void setInitializedAnimation(boolean initializedAnimation) {
        this.initializedAnimation = initializedAnimation;
    }

    @Override
    public int getCount() {
        // Rounds the count up to full rows. With 4 columns and 6 rewards, extra is 2 and the count
        // is 8. With 8 rewards it stays 8. With no rewards it is one empty row of 4.
        int columnCount = context.getResources().getInteger(R.integer.race_result_grid_column);

        if (rewards.size() == 0) {
            return columnCount;
        }

        int extra = rewards.size() % columnCount;

        int itemCount = rewards.size() + (extra > 0 ? (columnCount - extra) : 0);

        return itemCount;

    }

    @Override
    public RaceRewardItem getItem(int i) {
        // Padding positions return null, and getView draws those as empty tiles.
        return i >= rewards.size() ? null : rewards.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    @Nullable
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        CrateViewHolder holder;

        // A recycled view brings its holder through the tag set when it was first inflated.
        if (convertView != null) {
            holder = (CrateViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_race_reward, viewGroup, false);
            holder = new CrateViewHolder(convertView);
            convertView.setTag(holder);
        }
        final RaceRewardItem reward = getItem(position);

        final CrateViewHolder boundHolder = holder;

        // Hidden by default; it is shown only for an opened reward with rarity above 0 on a tile
        // that is not selected.
        holder.rewardBorder.setVisibility(View.INVISIBLE);

        if (selectedIndex == position) {
            holder.rewardBackground.setBackgroundResource(R.drawable.race_results_reward_bg_active);
        } else {
            holder.rewardBackground.setBackgroundResource(R.drawable.race_results_reward_bg);
        }

        // hide all content until the reveal animation has run.
        int visibility = View.VISIBLE;
        // Before the reveal, content is hidden. Afterwards alphas are reset because a recycled
        // view may hold values left by a reveal or blink. The highlight is made visible but fully
        // transparent.
        if (!initializedAnimation) {
            visibility = View.INVISIBLE;
            holder.rewardText.setVisibility(visibility);
            holder.rewardIcon.setVisibility(visibility);
            holder.rewardHighlight.setVisibility(visibility);
        } else {
            holder.rewardText.setVisibility(visibility);
            holder.rewardIcon.setVisibility(visibility);
            holder.rewardHighlight.setVisibility(visibility);
            ViewHelper.setAlpha(holder.rewardText, 1f);
            ViewHelper.setAlpha(holder.rewardIcon, 1f);
            ViewHelper.setAlpha(holder.rewardHighlight, 0);
        }

        // Cleared so a recycled view does not keep the previous item's text or image.
        holder.rewardText.setText("");

        holder.rewardIcon.setImageBitmap(null);
        holder.rewardIcon.setImageDrawable(null);

        if (reward != null) {

            if (!reward.isOpened) {
                // The stage defaults to rarity. A component whose part is found uses the part's
                // stage instead, which then becomes the image level of the crate drawable.
                int stage = reward.rarity;
                if (reward.type == RaceRewardItem.Type.COMPONENT) {
                    PartComponent component = techTree.getPartComponent(reward.value);
                    if (component != null) {
                        Part part = techTree.getPart(component.partId);
                        if (part != null) {
                            stage = part.stage;
                        }
                    }
                }

                holder.rewardText.setText("");
                holder.rewardIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.race_reward_crate_stages));
                holder.rewardIcon.setImageLevel(stage);
            } else {
                holder.rewardText.setText(reward.description);

                if (reward.type == RaceRewardItem.Type.CASH) {
                    holder.rewardIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.race_reward_cash));
                } else if (reward.type == RaceRewardItem.Type.PREMIUM) {
                    holder.rewardIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.race_reward_premium));
                } else if (reward.type == RaceRewardItem.Type.EXP) {
                    holder.rewardIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.race_reward_exp));
                } else if (reward.type == RaceRewardItem.Type.COMPONENT) {

                    // Used if the component or its part cannot be found; otherwise the part
                    // category's image is used.
                    int placeholder = R.drawable.garage_open_crate_part_placeholder;

                    PartComponent component = techTree.getPartComponent(reward.value);
                    if (component != null) {
                        Part part = techTree.getPart(component.partId);
                        if (part != null) {
                            PartCategory category = techTree.getPartCategory(part.categoryId);
                            placeholder = category.getImageResource();
                        }
                    }

                    holder.rewardIcon.setImageDrawable(context.getResources().getDrawable(placeholder));
                }

                // EXP shows the bare value and CASH shows it after a dollar sign, so 500 becomes
                // "$500". Other types keep the description.
                if (reward.type == RaceRewardItem.Type.EXP) {
                    holder.rewardText.setText(reward.value + "");
                } else if (reward.type == RaceRewardItem.Type.CASH) {
                    holder.rewardText.setText("$" + reward.value);
                }

                // The border's image level is the reward's rarity.
                if (reward.rarity > 0 && selectedIndex != position) {
                    holder.rewardBorder.setVisibility(View.VISIBLE);
                    holder.rewardBorder.setImageLevel(reward.rarity);
                }
            }

            // Each tile schedules its own reveal at position times 250 ms plus 250 ms, so position
            // 3 starts at 1000 ms.
            if (!initializedAnimation) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        initializedAnimation = true;
                        bus.post(new StartAudioOneShotEvent("Race_Reward_Crate_Anim"));
                        boundHolder.rewardHighlight.setVisibility(View.VISIBLE);
                        boundHolder.rewardIcon.setVisibility(View.VISIBLE);
                        boundHolder.rewardText.setVisibility(View.VISIBLE);

                        AnimatorSet as = new AnimatorSet();
                        // The highlight flashes from 0 to 0.8 alpha in 62 ms and fades out in 187
                        // ms.
                        as.playSequentially(
                                ObjectAnimator.ofFloat(boundHolder.rewardHighlight, "alpha", 0, .8f).setDuration(62),
                                ObjectAnimator.ofFloat(boundHolder.rewardHighlight, "alpha", 0).setDuration(187)
                        );
                        as.start();

                        // For a crate still unopened, blinking starts once the flash ends, but
                        // only when a callback is set.
                        if (!reward.isOpened) {
                            as.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    if (callback != null) {
                                        blinkReward(reward, boundHolder.rewardHighlight);
                                    }
                                }
                            });
                        }

                        AnimatorSet as2 = new AnimatorSet();
                        // Over 250 ms the icon grows from nothing with an overshoot, the text
                        // fades in and the type icon fades out.
                        as2.playTogether(
                                ObjectAnimator.ofFloat(boundHolder.rewardIcon, "scaleX", 0f, 1f).setDuration(REWARD_ITEM_REVEAL_TIME),
                                ObjectAnimator.ofFloat(boundHolder.rewardIcon, "scaleY", 0f, 1f).setDuration(REWARD_ITEM_REVEAL_TIME),
                                ObjectAnimator.ofFloat(boundHolder.rewardText, "alpha", 0f, 1f).setDuration(REWARD_ITEM_REVEAL_TIME),
                                ObjectAnimator.ofFloat(boundHolder.rewardTypeIcon, "alpha", 1f, 0f).setDuration(REWARD_ITEM_REVEAL_TIME)
                        );
                        as2.setInterpolator(new OvershootInterpolator());
                        as2.start();
                    }
                }, (position * REWARD_ITEM_REVEAL_TIME) + REWARD_INITIAL_DELAY);
            }

            holder.rewardBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (openingUnopenedCrate < 0) {

                        // The state before this click is saved, since the callback is told whether
                        // the reward was already open.
                        boolean wasOpenedBefore = reward.isOpened;

                        if (!reward.isOpened) {
                            // Once isOpened is set, the blink loop stops at the end of its current
                            // cycle.
                            reward.isOpened = true;
                        }

                        selectedIndex = position;

                        // Rebinds every tile so the old selection loses its active background and
                        // this tile gains it.
                        notifyDataSetChanged();

                        if (callback != null) {
                            callback.onRevealReward(reward, wasOpenedBefore);
                        }

                        view.performHapticFeedback(3);
                    }

                }
            });
        } else {
            // Padding tiles drop any listener a recycled view still carries.
            holder.rewardBackground.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * Filled by the generated injector through Views.inject.
     */
    static class CrateViewHolder {
        @InjectView(R.id.race_reward_icon_highlight)
        View rewardHighlight;
        @InjectView(R.id.race_reward_bg)
        ViewGroup rewardBackground;
        @InjectView(R.id.race_reward_text)
        TextView rewardText;
        @InjectView(R.id.race_reward_icon)
        ImageView rewardIcon;
        @InjectView(R.id.race_reward_type)
        ImageView rewardTypeIcon;
        @InjectView(R.id.race_reward_border)
        ImageView rewardBorder;

        CrateViewHolder(View view) {
            Views.inject(this, view);
        }
    }

    /**
     * Fades the view from 0 to 1 and back to 0 over 1000 ms. At each end it starts again while the
     * shared reward object is still unopened.
     */
    private void blinkReward(final RaceRewardItem reward, final View view) {
        ObjectAnimator oa = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f, 0f);
        oa.setDuration(1000);
        oa.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                if (!reward.isOpened) {
                    blinkReward(reward, view);
                }

            }
        });

        oa.start();
    }

    /**
     * Receives the clicked reward and whether it was already opened before that click.
     */
    public interface Callback {
        void onRevealReward(RaceRewardItem reward, boolean wasOpenedBefore);
    }
}
