/*
 * Looks up each child view of a ProfileDriverStatsBarView by resource id through the supplied
 * finder and stores it in the matching package-private field, cast to that field's type. reset
 * sets those same eighteen fields back to null. inject reads from the view hierarchy held by
 * source, so that layout must already be inflated and must contain every id. A layout that puts a
 * different widget class under one of these ids makes the cast throw ClassCastException.
 */
package ata.stingray.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class ProfileDriverStatsBarView$$ViewInjector {
    public static void inject(Views.Finder finder, ProfileDriverStatsBarView target, Object source) {

        View view;

        view = finder.findById(source, R.id.profile_driver_stats_bar_description_container);
        target.descriptionContainer = (ViewGroup)view;

        view = finder.findById(source, R.id.profile_driver_stats_bar_diagonal_lines);
        target.diagonalBars = (ImageView)view;

        view = finder.findById(source, R.id.profile_driver_stats_bar_underline);
        target.statUnderline = (ImageView)view;

        view = finder.findById(source, R.id.profile_driver_stats_bar_circle);
        target.statCircle = (ImageView)view;

        view = finder.findById(source, R.id.profile_driver_stats_bar_name);
        target.nameLabel = (TextView)view;

        view = finder.findById(source, R.id.profile_driver_stats_bar_short_description);
        target.shortDescriptionLabel = (TextView)view;

        view = finder.findById(source, R.id.profile_driver_stats_bar_stat_points);
        target.statPointLabel = (TextView)view;

        // statContainer is declared as a plain View, so it is stored without a cast and any widget
        // type is accepted under this id.
        view = finder.findById(source, R.id.profile_driver_stats_bar_stat_container);
        target.statContainer = view;

        view = finder.findById(source, R.id.profile_driver_stats_bar_add_container);
        target.statAddContainer = (LinearLayout)view;

        view = finder.findById(source, R.id.profile_driver_stats_bar_add_btn);
        target.statAdd = (ImageButton)view;

        view = finder.findById(source, R.id.profile_driver_stats_bar_minus_container);
        target.statSubtractContainer = (LinearLayout)view;

        view = finder.findById(source, R.id.profile_driver_stats_bar_minus_btn);
        target.statSubtract = (ImageButton)view;

        view = finder.findById(source, R.id.profile_driver_stats_bar_stat_addition_container);
        target.statAdditionalContainer = (ViewGroup)view;

        view = finder.findById(source, R.id.profile_driver_stats_bar_stat_addition);
        target.statAdditionalLabel = (TextView)view;

        view = finder.findById(source, R.id.profile_driver_stats_bar_stat_plus);
        target.statAdditionalPlusSymbol = (TextView)view;

        view = finder.findById(source, R.id.profile_driver_stats_bar_info_btn);
        target.infoBtn = (ImageButton)view;

        view = finder.findById(source, R.id.profile_driver_stats_bar_add_tutorial_arrow);
        target.addTutorialArrow = (ImageView)view;

        view = finder.findById(source, R.id.profile_driver_stats_bar_minus_tutorial_arrow);
        target.minusTutorialArrow = (ImageView)view;
    }

    /**
     * Clears the same fields inject fills, so the target no longer holds references to the old
     * child views.
     */
    public static void reset(ProfileDriverStatsBarView target) {
        target.descriptionContainer = null;
        target.diagonalBars = null;
        target.statUnderline = null;
        target.statCircle = null;
        target.nameLabel = null;
        target.shortDescriptionLabel = null;
        target.statPointLabel = null;
        target.statContainer = null;
        target.statAddContainer = null;
        target.statAdd = null;
        target.statSubtractContainer = null;
        target.statSubtract = null;
        target.statAdditionalContainer = null;
        target.statAdditionalLabel = null;
        target.statAdditionalPlusSymbol = null;
        target.infoBtn = null;
        target.addTutorialArrow = null;
        target.minusTutorialArrow = null;
    }
}
