/*
 * Binds the seven view fields of ProfileSkillsPageFragment to views in an inflated layout, and
 * clears them again. inject looks up each id through the given finder and stores the result in the
 * matching field. reset sets the same fields back to null. Butterknife's Views.inject, which the
 * fragment calls from onCreateView, is what reaches this class.
 */
package ata.stingray.app.fragments.profile;

import android.view.View;

import butterknife.Views;

public class ProfileSkillsPageFragment$$ViewInjector {
    /**
     * Each lookup is cast straight to the field's type. If a layout id resolves to a different
     * widget class, this method throws ClassCastException instead of the error showing up later in
     * the fragment.
     */
    public static void inject(Views.Finder finder, final ata.stingray.app.fragments.profile.ProfileSkillsPageFragment target, Object source) {
        View view;
        view = finder.findById(source, ata.stingray.R.id.profile_skills_page_unlock_overlay);
        target.unlockOverlay = (android.widget.FrameLayout) view;
        
        view = finder.findById(source, ata.stingray.R.id.profile_skills_page_btn_0);
        target.skillView0 = (ata.stingray.widget.ProfileSkillView) view;
        
        view = finder.findById(source, ata.stingray.R.id.profile_skills_page_btn_1);
        target.skillView1 = (ata.stingray.widget.ProfileSkillView) view;
        
        view = finder.findById(source, ata.stingray.R.id.profile_skills_page_btn_2);
        target.skillView2 = (ata.stingray.widget.ProfileSkillView) view;
        
        view = finder.findById(source, ata.stingray.R.id.profile_skills_page_btn_3);
        target.skillView3 = (ata.stingray.widget.ProfileSkillView) view;
        
        view = finder.findById(source, ata.stingray.R.id.profile_skills_page_btn_4);
        target.skillView4 = (ata.stingray.widget.ProfileSkillView) view;
        
        view = finder.findById(source, ata.stingray.R.id.profile_skills_page_btn_5);
        target.skillView5 = (ata.stingray.widget.ProfileSkillView) view;
        
    }

    /**
     * Clears exactly the fields that inject assigns, so the two lists must be kept in step when a
     * view is added or removed.
     */
    public static void reset(ata.stingray.app.fragments.profile.ProfileSkillsPageFragment target) {
        target.unlockOverlay = null;
        target.skillView0 = null;
        target.skillView1 = null;
        target.skillView2 = null;
        target.skillView3 = null;
        target.skillView4 = null;
        target.skillView5 = null;
    }
}
