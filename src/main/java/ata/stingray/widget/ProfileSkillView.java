/*
 * A skill button for a profile screen with five looks picked by setState, where taps become event
 * posts on an Otto bus. Construction inflates the layout into the view itself, binds its children,
 * shows the EMPTY look and then takes its bus from the application's object graph. Each non-empty
 * look swaps the drawable on the inner backgroundView while keeping its padding. LEARN, LEARNING
 * and LEARNED each attach a click listener that posts that state's popup event, and the listener
 * reads the bus only when a tap happens.
 */
package ata.stingray.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.apekit.app.ApeApp;
import ata.stingray.R;
import ata.stingray.core.events.client.DisplayProfileSkillsLearnPopupEvent;
import ata.stingray.core.events.client.DisplayProfileSkillsLearnedPopupEvent;
import ata.stingray.core.events.client.DisplayProfileSkillsSpeedPopupEvent;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Bus;

import javax.inject.Inject;

public class ProfileSkillView extends FrameLayout
{
    public static enum State {EMPTY, UNKNOWN, LEARN, LEARNING, LEARNED};

    /**
     * The inner frame that carries the button's drawable and its click listener. The outer view
     * draws no skill background itself, because setBackground and setBackgroundDrawable are
     * overridden to redirect here.
     */
    @InjectView(R.id.profile_skills_btn_background) FrameLayout backgroundView;

    @InjectView(R.id.profile_skills_btn_title) TextView titleView;
    @InjectView(R.id.profile_skills_btn_message_icon) ImageView alertIcon;
    @InjectView(R.id.profile_skills_btn_question_icon) ImageView unknownIcon;
    @InjectView(R.id.profile_skills_btn_learning_bar) android.widget.ProgressBar learningProgress;
    @InjectView(R.id.profile_skills_btn_learning_container) LinearLayout learningContainer;
    @InjectView(R.id.profile_skills_btn_learning_timer) TextView learningTimer;
    @InjectView(R.id.profile_skills_btn_learning_cost) TextView learningCost;
    @InjectView(R.id.profile_skills_btn_level) TextView level;
    @InjectView(R.id.profile_skills_btn_learn_skill_hint) TextView tapToLearn;

    @Inject Bus bus;

    private State state;

    /**
     * Both constructors defer to setup. The context must be an Activity whose application is an
     * ApeApp, or the casts in setup throw ClassCastException.
     */
    public ProfileSkillView(Context context)
    {
        super(context);
        setup(context, null);
    }

    /**
     * Used when the view is inflated from XML. attr is passed on to setup but is not read there.
     */
    public ProfileSkillView(Context context, AttributeSet attr)
    {
        super(context, attr);
        setup(context, attr);
    }

    /**
     * Order matters. Views must be bound by Views.inject before setState touches them, or it
     * dereferences null fields. Injecting the bus last is enough, because EMPTY attaches no
     * listener and the other states' listeners read bus only when clicked.
     */
    protected void setup(Context context, AttributeSet attr)
    {

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's views as children of this
        // FrameLayout, so that Views.inject(this) can find them by id.
        layoutInflater.inflate(R.layout.view_profile_skills_btn, this);
        Views.inject(this);
        setState(State.EMPTY);

        ((ApeApp)((Activity)context).getApplication()).objectGraph().inject(this);
    }

    /**
     * Every call first hides all optional children, so each case only turns on what it shows.
     * backgroundView is hidden only by EMPTY, so every other case makes it visible itself. A
     * listener set by an earlier state stays attached after switching to EMPTY. A null
     * state throws NullPointerException at the switch.
     */
    public void setState(State state)
    {
        this.state = state;

        titleView.setVisibility(GONE);
        alertIcon.setVisibility(GONE);
        unknownIcon.setVisibility(GONE);
        learningProgress.setVisibility(GONE);
        learningContainer.setVisibility(GONE);
        level.setVisibility(GONE);
        tapToLearn.setVisibility(GONE);

        Resources res = getResources();
        switch(state)
        {
            case LEARN:
                titleView.setVisibility(VISIBLE);
                backgroundView.setVisibility(VISIBLE);
                this.setBackground(res.getDrawable(R.drawable.profile_skills_btn_learning_background));
                // The placeholder of the format resource is filled with the literal "1". For a
                // format such as "Lv. %s", this gives "Lv. 1".
                level.setText(String.format(res.getString(R.string.profile_skills_btn_level_text), "1"));
                level.setVisibility(VISIBLE);
                tapToLearn.setVisibility(VISIBLE);
                // A view holds one OnClickListener at a time, so this replaces whatever an earlier
                // state set. A tap opens the learn popup through the bus.
                backgroundView.setOnClickListener(new OnClickListener()
                                                  {
                                                      @Override
                                                      public void onClick(View v)
                                                      {
                                                          bus.post(new DisplayProfileSkillsLearnPopupEvent());
                                                      }
                                                  }
                );
                break;

            case LEARNING:
                titleView.setVisibility(VISIBLE);
                backgroundView.setVisibility(VISIBLE);
                this.setBackground(res.getDrawable(R.drawable.profile_skills_btn_learning_background));
                learningContainer.setVisibility(VISIBLE);
                learningProgress.setVisibility(VISIBLE);
                // A max of 10000 with progress 5000 fills the platform bar to half. These values,
                // the timer text and the cost text are fixed literals, not data from a skill.
                learningProgress.setMax(10000);
                learningProgress.setProgress(5000);
                learningTimer.setText("01h24m12s");
                learningCost.setText("45");
                backgroundView.setOnClickListener(new OnClickListener()
                                                  {
                                                      @Override
                                                      public void onClick(View v)
                                                      {
                                                          bus.post(new DisplayProfileSkillsSpeedPopupEvent());
                                                      }
                                                  }
                );
                break;

            // LEARNED shows a checkmark drawable in alertIcon and uses the learned background.
            // learningContainer stays hidden from the reset above.
            case LEARNED:
                titleView.setVisibility(VISIBLE);
                alertIcon.setVisibility(VISIBLE);
                alertIcon.setImageDrawable(res.getDrawable(R.drawable.profile_skills_checkmark_icon));
                level.setText(String.format(res.getString(R.string.profile_skills_btn_level_text), "1"));
                level.setVisibility(VISIBLE);
                backgroundView.setVisibility(VISIBLE);
                this.setBackground(res.getDrawable(R.drawable.profile_skills_btn_learned_background));

                backgroundView.setOnClickListener(new OnClickListener()
                                                  {
                                                      @Override
                                                      public void onClick(View v)
                                                      {
                                                          bus.post(new DisplayProfileSkillsLearnedPopupEvent());
                                                      }
                                                  }
                );
                break;

            // UNKNOWN shows only the question icon with no title and clears the click listener, so
            // taps post nothing.
            case UNKNOWN:
                backgroundView.setVisibility(VISIBLE);
                this.setBackground(res.getDrawable(R.drawable.profile_skills_btn_unknown_background));
                unknownIcon.setVisibility(VISIBLE);
                backgroundView.setOnClickListener(null);
                break;

            case EMPTY:
                // With backgroundView gone too, no child of this view stays visible.
                backgroundView.setVisibility(GONE);
                break;
        }

    }

    /**
     * Redirects the older View background setter to the inner frame. Unlike setBackground below,
     * it does not restore the frame's padding.
     */
    public void setBackgroundDrawable(Drawable background)
    {
        backgroundView.setBackgroundDrawable(background);
    }

    /**
     * The four paddings are saved first because setting a drawable that has padding of its own,
     * such as a nine-patch, can replace the view's padding. For example, a frame padded 8 on every
     * side stays at 8 when it switches from the learning drawable to the learned one.
     */
    public void setBackground(Drawable background)
    {
        int top = backgroundView.getPaddingTop();
        int left = backgroundView.getPaddingLeft();
        int right = backgroundView.getPaddingRight();
        int bottom = backgroundView.getPaddingBottom();
        backgroundView.setBackgroundDrawable(background);
        backgroundView.setPadding(left,top,right,bottom);
    }
}
