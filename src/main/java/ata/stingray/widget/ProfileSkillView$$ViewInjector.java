/*
 * Binds the child views of a ProfileSkillView's inflated layout to its package-private fields, and
 * clears them again. inject looks up each id in source through the given finder and casts the
 * result to the field's type. If a layout holds a view of another class under one of these ids,
 * the cast throws ClassCastException. reset nulls the same ten fields and so drops the references
 * to the views.
 */
package ata.stingray.widget;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class ProfileSkillView$$ViewInjector {
  /**
   * Ten lookups in a fixed pairing of id to field. ProfileSkillView.setup calls
   * Views.inject(this), which reaches this method with the view itself as source.
   */
  public static void inject(Views.Finder finder, final ata.stingray.widget.ProfileSkillView target, Object source) {
    View view;
    view = finder.findById(source, R.id.profile_skills_btn_background);
    target.backgroundView = (FrameLayout) view;
    view = finder.findById(source, R.id.profile_skills_btn_title);
    target.titleView = (TextView) view;
    view = finder.findById(source, R.id.profile_skills_btn_message_icon);
    target.alertIcon = (ImageView) view;
    view = finder.findById(source, R.id.profile_skills_btn_question_icon);
    target.unknownIcon = (ImageView) view;
    view = finder.findById(source, R.id.profile_skills_btn_learning_bar);
    // The fully qualified platform ProgressBar is needed here because this package also declares
    // its own ProgressBar class, and the simple name would pick that one.
    target.learningProgress = (android.widget.ProgressBar) view;
    view = finder.findById(source, R.id.profile_skills_btn_learning_container);
    target.learningContainer = (LinearLayout) view;
    view = finder.findById(source, R.id.profile_skills_btn_learning_timer);
    target.learningTimer = (TextView) view;
    view = finder.findById(source, R.id.profile_skills_btn_learning_cost);
    target.learningCost = (TextView) view;
    view = finder.findById(source, R.id.profile_skills_btn_level);
    target.level = (TextView) view;
    view = finder.findById(source, R.id.profile_skills_btn_learn_skill_hint);
    target.tapToLearn = (TextView) view;
  }

  /**
   * Only the references are cleared, not the views. After this, any ProfileSkillView method that
   * reaches these fields, such as setState, throws NullPointerException until inject runs again.
   */
  public static void reset(ata.stingray.widget.ProfileSkillView target) {
    target.backgroundView = null;
    target.titleView = null;
    target.alertIcon = null;
    target.unknownIcon = null;
    target.learningProgress = null;
    target.learningContainer = null;
    target.learningTimer = null;
    target.learningCost = null;
    target.level = null;
    target.tapToLearn = null;
  }
}
