/*
 * Binds the six view fields of ProfileStatsMoreInfoPopupFragment to views in its inflated layout,
 * and clears them again. inject finds each id through the finder and casts the result to the field
 * type. reset nulls the same fields.
 */
package ata.stingray.app.fragments.profile;

import android.view.View;

import butterknife.Views;

public class ProfileStatsMoreInfoPopupFragment$$ViewInjector {
    /**
     * The container and popup are taken as plain ViewGroups. The popup's layout params are later
     * cast to FrameLayout.LayoutParams, so its parent in the layout must be a FrameLayout.
     */
    public static void inject(Views.Finder finder, final ata.stingray.app.fragments.profile.ProfileStatsMoreInfoPopupFragment target, Object source) {
        View view;
        view = finder.findById(source, ata.stingray.R.id.profile_stats_info_container);
        target.fragmentContainer = (android.view.ViewGroup) view;
        
        view = finder.findById(source, ata.stingray.R.id.profile_stats_info_popup);
        target.popup = (android.view.ViewGroup) view;
        
        view = finder.findById(source, ata.stingray.R.id.profile_stats_info_stat_name);
        target.statNameLabel = (android.widget.TextView) view;
        
        view = finder.findById(source, ata.stingray.R.id.profile_stats_info_underline);
        target.underline = (android.widget.ImageView) view;
        
        view = finder.findById(source, ata.stingray.R.id.profile_stats_info_stat_description);
        target.statDescription = (android.widget.TextView) view;
        
        view = finder.findById(source, ata.stingray.R.id.profile_stats_info_stat_image);
        target.statImage = (android.widget.ImageView) view;
        
    }

    /**
     * Must null the same six fields that inject assigns.
     */
    public static void reset(ata.stingray.app.fragments.profile.ProfileStatsMoreInfoPopupFragment target) {
        target.fragmentContainer = null;
        target.popup = null;
        target.statNameLabel = null;
        target.underline = null;
        target.statDescription = null;
        target.statImage = null;
    }
}
