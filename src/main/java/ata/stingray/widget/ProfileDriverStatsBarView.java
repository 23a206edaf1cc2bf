/*
 * A LinearLayout row that shows one driver stat: a name, a short description, a current point
 * value, and extra points the user adds or removes with plus and minus buttons, drawing them from
 * a shared IStatProvider. setup inflates the layout, injects the child views, reads the styled
 * attributes and wires the click handlers. The add, container and subtract handlers do nothing
 * until registerProvider is called. In editable mode the label shows statCurrent plus
 * statAdditional; in read-only mode the two are shown apart. The animated setters return an
 * AnimatorSet that the caller must start, and they post sound events on the Otto bus, so setBus
 * must be called first.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.stingray.R;
import ata.stingray.app.fragments.profile.IStatProvider;
import ata.stingray.core.events.client.DisplayProfileStatsInfoPopupEvent;
import ata.stingray.core.tutorial.TutorialArrowAnimator;

import butterknife.InjectView;
import butterknife.Views;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.squareup.otto.Bus;

public class ProfileDriverStatsBarView extends LinearLayout {

    /**
     * Source and sink of stat points; while null, every add and subtract click is ignored.
     */
    IStatProvider provider;

    @InjectView(R.id.profile_driver_stats_bar_description_container) ViewGroup descriptionContainer;
    @InjectView(R.id.profile_driver_stats_bar_add_tutorial_arrow) ImageView addTutorialArrow;
    @InjectView(R.id.profile_driver_stats_bar_minus_tutorial_arrow) ImageView minusTutorialArrow;
    @InjectView(R.id.profile_driver_stats_bar_diagonal_lines) ImageView diagonalBars;
    @InjectView(R.id.profile_driver_stats_bar_underline) ImageView statUnderline;
    @InjectView(R.id.profile_driver_stats_bar_circle) ImageView statCircle;
    @InjectView(R.id.profile_driver_stats_bar_name) TextView nameLabel;
    @InjectView(R.id.profile_driver_stats_bar_short_description) TextView shortDescriptionLabel;
    @InjectView(R.id.profile_driver_stats_bar_stat_points) TextView statPointLabel;
    @InjectView(R.id.profile_driver_stats_bar_stat_container) View statContainer;
    @InjectView(R.id.profile_driver_stats_bar_add_container) LinearLayout statAddContainer;
    @InjectView(R.id.profile_driver_stats_bar_add_btn) ImageButton statAdd;
    @InjectView(R.id.profile_driver_stats_bar_minus_container) LinearLayout statSubtractContainer;
    @InjectView(R.id.profile_driver_stats_bar_minus_btn) ImageButton statSubtract;
    @InjectView(R.id.profile_driver_stats_bar_stat_addition_container) ViewGroup statAdditionalContainer;
    @InjectView(R.id.profile_driver_stats_bar_stat_addition) TextView statAdditionalLabel;
    @InjectView(R.id.profile_driver_stats_bar_stat_plus) TextView statAdditionalPlusSymbol;
    @InjectView(R.id.profile_driver_stats_bar_info_btn) ImageButton infoBtn;
    
    /**
     * Drive the two tutorial arrow image views; created in setupTutorialArrows and cleaned up in
     * finalize.
     */
    private TutorialArrowAnimator addArrowAnimator;
    private TutorialArrowAnimator minusArrowAnimator;

    /**
     * Tint read from styleable index 1, defaulting to opaque white; it is used as the multiply
     * filter, as the plus-symbol colour, and in the info popup event.
     */
    private int color;
    private String statName;

    /**
     * -1 means no value has been set yet, which makes setStatValueAnimated skip the bulge for the
     * first value.
     */
    int statCurrent = -1;
    /**
     * Points taken from the provider through this row; they are handed back when the provider is
     * unregistered or the row becomes read-only.
     */
    int statAdditional = 0;
    boolean editable = true;
    
    private Bus bus;

    public ProfileDriverStatsBarView(Context context){
        super(context);
        setup(context, null);
    }

    public ProfileDriverStatsBarView(Context context, AttributeSet attrs){
        super(context, attrs);
        setup(context, attrs);
    }

    /**
     * Runs only when the garbage collector finalizes the view, so the point at which the arrow
     * animators stop is not predictable.
     */
    @Override
    protected void finalize() throws Throwable {
    	cleanupTutorialArrows();
    	super.finalize();
    }

    public void setBus(Bus bus) {
        this.bus = bus;
    }

    /**
     * Overridable hook, but any replacement layout must still hold every id the injector looks up.
     */
    protected void inflate(LayoutInflater inflater) {
        inflater.inflate(R.layout.view_profile_driver_stats_bar, this);
    }

    protected void setup(Context context, AttributeSet attrs){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflate(inflater);
        // Injection has to follow inflate, because the lookups search the children that were just
        // added to this view.
        Views.inject(this);

        // In the layout editor the attributes are skipped, so color stays 0, statName stays null
        // and editable stays true.
        if (!isInEditMode())
        {
            TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ProfileDriverStatsBarView, 0, 0);
            // Attributes are read by raw index (0 name, 1 colour, 2 short description, 3
            // editable), so the order of the styleable declaration must match these numbers.
            color = attrArray.getColor(1, 0xFFFFFFFF);
            diagonalBars.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            statUnderline.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            statCircle.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            statAdditionalPlusSymbol.setTextColor(color);
            statName = attrArray.getString(0);
            editable = attrArray.getBoolean(3, true);

            nameLabel.setText(statName);

            String shortDescription = attrArray.getString(2);
            shortDescriptionLabel.setText(shortDescription);

            // Recycled only after the last read from attrArray.
            attrArray.recycle();
        }

        if(editable) {
            // Asks the provider for one point. If it is granted, the extra count rises and minus
            // is enabled. Plus is then disabled once the provider is empty. Example: with one
            // point left, a click moves statAdditional from 0 to 1, canProvide returns false, and
            // plus turns off.
            statAdd.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(provider != null){
                        if(provider.consumeStat(ProfileDriverStatsBarView.this)){
                            statAdditional ++;
                            statSubtract.setEnabled(true);
                            provider.onConsumeStat(ProfileDriverStatsBarView.this);
                        }

                        if(!provider.canProvide()){
                            statAdd.setEnabled(false);
                        }

                        updateView();
                    }
                }
            });

            // A tap on the stat container behaves exactly like the plus button.
            statContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (provider != null) {
                        if (provider.consumeStat(ProfileDriverStatsBarView.this)) {
                            statAdditional++;
                            statSubtract.setEnabled(true);
                            provider.onConsumeStat(ProfileDriverStatsBarView.this);
                        }

                        if (!provider.canProvide()) {
                            statAdd.setEnabled(false);
                        }

                        updateView();
                    }
                }
            });

            statSubtract.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (provider != null) {
                        // Because of short-circuiting, returnStat is never called while
                        // statAdditional is 0, so the count cannot go negative through this
                        // button.
                        if (statAdditional > 0 && provider.returnStat(ProfileDriverStatsBarView.this)) {
                            statAdditional--;
                            statAdd.setEnabled(true);
                            provider.onReturnStat(ProfileDriverStatsBarView.this);
                        }

                        // Checked after the return attempt, so minus turns off as soon as the last
                        // extra point is returned.
                        if (statAdditional <= 0) {
                            statSubtract.setEnabled(false);
                        }

                        updateView();
                    }
                }
            });
        }
        else
        {
            statAdd.setEnabled(false);
            statAddContainer.setVisibility(GONE);
            statSubtract.setEnabled(false);
            statSubtractContainer.setVisibility(GONE);
            statAdditionalContainer.setVisibility(VISIBLE);
        }

        // One listener is shared by the info button and the description; bus must be set before
        // either is clicked, since it is dereferenced here.
        View.OnClickListener infoPopupAction = new OnClickListener() {
            @Override
            public void onClick(View view) {
                bus.post(new DisplayProfileStatsInfoPopupEvent(infoBtn, statName, color));
            }
        };

        infoBtn.setOnClickListener(infoPopupAction);
        descriptionContainer.setOnClickListener(infoPopupAction);
        
        // Must come after injection, because the animators wrap the injected arrow views.
        setupTutorialArrows();
    }

    /**
     * The provider must be non-null because canProvide is called on it. Unregistering first
     * returns any extra points to the previous provider. Both buttons are then enabled or both
     * disabled depending on canProvide alone, whatever statAdditional is.
     */
    public void registerProvider(IStatProvider provider){
        unregisterProvider();
        this.provider = provider;

        if(!provider.canProvide()){
            statAdd.setEnabled(false);
            statSubtract.setEnabled(false);
        }
        else
        {
            statAdd.setEnabled(true);
            statSubtract.setEnabled(true);
        }
    }



    /**
     * Hands back extra points one at a time and ignores each returnStat result, so statAdditional
     * always ends at 0. With no provider, only the null assignment takes effect.
     */
    public void unregisterProvider(){
        if(provider != null){
            while(statAdditional > 0){
                provider.returnStat(ProfileDriverStatsBarView.this);
                statAdditional --;
            }
            statSubtract.setEnabled(false);

            updateView();
        }
        this.provider = null;
    }

    public void setEditable(boolean value) {
        // Both branches call into provider, so a provider must be registered before the mode
        // changes. Turning editing on zeroes statAdditional without calling the provider.
        if(value && !editable){
            statAdditional = 0;
            if(!provider.canProvide()){
                statAdd.setEnabled(false);
                statSubtract.setEnabled(false);
            }
            else
            {
                statAdd.setEnabled(true);
                statSubtract.setEnabled(true);
            }

            statAddContainer.setVisibility(VISIBLE);
            statSubtractContainer.setVisibility(VISIBLE);
            statContainer.setEnabled(true);

            statAdditionalContainer.setVisibility(GONE);
        } else if (!value && editable){
            while(statAdditional > 0){
                provider.returnStat(ProfileDriverStatsBarView.this);
                statAdditional --;
            }

            statAdd.setEnabled(false);
            statAddContainer.setVisibility(GONE);
            statSubtract.setEnabled(false);
            statSubtractContainer.setVisibility(GONE);
            statContainer.setEnabled(false);

            statAdditionalContainer.setVisibility(VISIBLE);
        }
        // Stored after the branches so that they compare against the old mode, while updateView
        // renders the new one.
        editable = value;
        updateView();
    }

    /**
     * The bulge plays only when the value rises from an earlier value. Example: statCurrent 5 and
     * value 7 scale the label to 2.5x and the circle to 1.3x and back, flashing green; from -1 to
     * 7 the returned set is empty. The value itself is applied at once, not at the end of the
     * animation.
     */
    public Animator setStatValueAnimated(int value) {
        AnimatorSet statAnim = new AnimatorSet();
        if (value > statCurrent && statCurrent != -1) {
            // ofInt combined with ArgbEvaluator blends each colour channel separately instead of
            // counting through the raw integer values, going from the tint to green and back.
            ValueAnimator colorCircle = ValueAnimator.ofInt(color, getResources().getColor(R.color.stingray_green), color);
            colorCircle.setEvaluator(new ArgbEvaluator());
            colorCircle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    statCircle.setColorFilter((Integer)animation.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                }
            });
            // The textColor property name resolves to TextView.setTextColor(int), animated from
            // white to green and back to white.
            ObjectAnimator colorText = ObjectAnimator.ofInt(statPointLabel, "textColor", getResources().getColor(R.color.white), getResources().getColor(R.color.stingray_green), getResources().getColor(R.color.white));
            colorText.setEvaluator(new ArgbEvaluator());
            statAnim.playTogether(
                    ObjectAnimator.ofFloat(statPointLabel, "scaleX", 1.0f, 2.5f, 1.0f),
                    ObjectAnimator.ofFloat(statPointLabel, "scaleY", 1.0f, 2.5f, 1.0f),
                    ObjectAnimator.ofFloat(statCircle, "scaleX", 1.0f, 1.3f, 1.0f),
                    ObjectAnimator.ofFloat(statCircle, "scaleY", 1.0f, 1.3f, 1.0f),
                    colorText,
                    colorCircle
            );
            statAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The sound is posted when the set starts, not when this method builds it.
                    bus.post(new StartAudioOneShotEvent("Profile_Driver_Stats_Finish_Bulge_Anim"));
                }
            });
        }
        setStatValue(value);
        return statAnim;
    }

    /**
     * Replaces only the base value; statAdditional and the provider are not touched.
     */
    public void setStatValue(int value) {
        statCurrent = value;
        if(editable) {
            statPointLabel.setText(Integer.toString(statCurrent + statAdditional));
        } else {
            statPointLabel.setText(Integer.toString(statCurrent));
        }
        updateView();
    }

    /**
     * The bulge plays only for positive values; the count is set directly, as in
     * setAdditionalValue.
     */
    public Animator setAdditionalValueAnimated(int value) {
        AnimatorSet additionalAnim = new AnimatorSet();
        if (value > 0) {
            ObjectAnimator colorNumber = ObjectAnimator.ofInt(statAdditionalLabel, "textColor", getResources().getColor(R.color.white), getResources().getColor(R.color.stingray_green), getResources().getColor(R.color.white));
            colorNumber.setEvaluator(new ArgbEvaluator());
            ObjectAnimator colorPlus = ObjectAnimator.ofInt(statAdditionalPlusSymbol, "textColor", color, getResources().getColor(R.color.stingray_green), color);
            colorPlus.setEvaluator(new ArgbEvaluator());
            additionalAnim.playTogether(
                    ObjectAnimator.ofFloat(statAdditionalContainer, "scaleX", 1.0f, 2.0f, 1.0f),
                    ObjectAnimator.ofFloat(statAdditionalContainer, "scaleY", 1.0f, 2.0f, 1.0f),
                    colorNumber,
                    colorPlus
            );
            additionalAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    bus.post(new StartAudioOneShotEvent("Profile_Driver_Stats_Add_Bulge_Anim"));
                }
            });
        }
        setAdditionalValue(value);
        return additionalAnim;
    }

    /**
     * Bypasses the provider and leaves the button states unchanged, so the count can differ from
     * what the provider has handed out.
     */
    public void setAdditionalValue(int value){
        statAdditional = value;
        updateView();
    }

    /**
     * Example: statCurrent 4 and statAdditional 2 show "6" in green when editable; read-only shows
     * "4" in white and "2" in the addition label, and that container is shown even when the extra
     * is 0.
     */
    private void updateView(){
        if(editable) {
            statPointLabel.setText(Integer.toString(statCurrent + statAdditional));
            if(statAdditional > 0) {
                statPointLabel.setTextColor(getResources().getColor(R.color.stingray_green));
            } else {
                statPointLabel.setTextColor(getResources().getColor(R.color.white));
            }
        } else{
            statPointLabel.setTextColor(getResources().getColor(R.color.white));
            statPointLabel.setText(Integer.toString(statCurrent));
            statAdditionalLabel.setText(Integer.toString(statAdditional));
            statAdditionalContainer.setVisibility(VISIBLE);
        }
        invalidate();
    }

    /**
     * Exposes the extra points so the caller can read what the user has allocated.
     */
    public int getStatAdditional(){
        return statAdditional;
    }

    /**
     * Touches only plus, and only in editable mode, so a read-only row keeps its buttons disabled.
     */
    public void informStatsAvailable(){
        if(editable) {
            statAdd.setEnabled(true);
        }
    }

    public void informStatsUnavailable(){
        if(editable) {
            statAdd.setEnabled(false);
        }
    }
    
    /**
     * Both arrows use the EAST direction and pass false to setGone.
     */
    private void setupTutorialArrows() {
    	addArrowAnimator = new TutorialArrowAnimator(addTutorialArrow);
    	addArrowAnimator.setDirection(TutorialArrowAnimator.Direction.EAST);
    	addArrowAnimator.setGone(false);
    	
    	minusArrowAnimator = new TutorialArrowAnimator(minusTutorialArrow);
    	minusArrowAnimator.setDirection(TutorialArrowAnimator.Direction.EAST);
    	minusArrowAnimator.setGone(false);
    }
    
    /**
     * Assumes setupTutorialArrows has already run; it is reached from finalize.
     */
    private void cleanupTutorialArrows() {
    	addArrowAnimator.cleanup();
    	minusArrowAnimator.cleanup();
    }
    
    /**
     * Show or hide the tutorial arrow next to the plus button.
     */
    public void showAddArrow(boolean show) {
    	addArrowAnimator.showArrow(show);
    }
    
    /**
     * Show or hide the tutorial arrow next to the minus button.
     */
    public void showMinusArrow(boolean show) {
    	minusArrowAnimator.showArrow(show);
    }
}
