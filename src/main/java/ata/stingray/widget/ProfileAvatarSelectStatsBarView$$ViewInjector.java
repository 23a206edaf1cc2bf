/*
 * Binds the five child views of a ProfileAvatarSelectStatsBarView to its fields by resource id.
 * inject fills the fields, and reset clears them again.
 */
package ata.stingray.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

/**
 * A class calling findById
 * on views selected with {@code InjectView} annotations.
 */
public class ProfileAvatarSelectStatsBarView$$ViewInjector {
    /**
     * Each id is looked up through finder in source and cast to the field's type, so a child of
     * another type under that id would throw ClassCastException.
     */
    public static void inject(Views.Finder finder, final ata.stingray.widget.ProfileAvatarSelectStatsBarView target, Object source) {
        View view;
        view = finder.findById(source, R.id.profile_avatar_select_stats_bar_diagonal_lines);
        target.diagonalBars = (ImageView) view;
        view = finder.findById(source, R.id.profile_avatar_select_stats_bar_name);
        target.nameLabel = (TextView) view;
        view = finder.findById(source, R.id.profile_avatar_select_stats_bar_underline);
        target.statUnderline = (ImageView) view;
        view = finder.findById(source, R.id.profile_avatar_select_stats_bar_circle);
        target.statCircle = (ImageView) view;
        view = finder.findById(source, R.id.profile_avatar_select_stats_bar_stat_points);
        target.statPoints = (TextView) view;
    }

    /**
     * Nulls exactly the fields that inject set, dropping the references to the child views.
     */
    public static void reset(ata.stingray.widget.ProfileAvatarSelectStatsBarView target) {
        target.diagonalBars = null;
        target.nameLabel = null;
        target.statUnderline = null;
        target.statCircle = null;
        target.statPoints = null;
    }
}
