/*
 * Binds StoreFragment's eight view fields from an inflated layout and clears them again. inject
 * looks up each resource id through the Finder in the given source and casts the result to the
 * field's widget type, so an id that points at a different widget type fails with a
 * ClassCastException. reset nulls the same eight fields. StoreFragment.onViewCreated reaches
 * inject through Views.inject(this, view) before it touches any of these fields.
 */
package ata.stingray.app.fragments.common;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import ata.stingray.R;
import ata.stingray.widget.HeaderCashView;
import ata.stingray.widget.HeaderPremiumView;

import butterknife.Views;

public class StoreFragment$$ViewInjector {
    /**
     * source is whatever the Finder can search, here the root view returned by
     * StoreFragment.onCreateView; each lookup reuses the one local view variable before casting
     * into its field.
     */
    public static void inject(Views.Finder finder, final ata.stingray.app.fragments.common.StoreFragment target, Object source) {
        View view;
        view = finder.findById(source, R.id.store_top_container);
        target.container = (ViewGroup) view;
        view = finder.findById(source, R.id.header_cash);
        target.cashView = (HeaderCashView) view;
        view = finder.findById(source, R.id.header_premium);
        target.premiumView = (HeaderPremiumView) view;
        view = finder.findById(source, R.id.banner);
        target.banner = (ImageView) view;
        view = finder.findById(source, R.id.cash_btn);
        target.cashButton = (ImageButton) view;
        view = finder.findById(source, R.id.premium_btn);
        target.premiumButton = (ImageButton) view;
        view = finder.findById(source, R.id.crates_btn);
        target.cratesButton = (ImageButton) view;
        view = finder.findById(source, R.id.store_view_pager);
        target.viewPager = (ViewPager) view;
    }

    /**
     * Clears exactly the fields inject set, so the fragment holds no views afterwards; they stay
     * null until inject runs again.
     */
    public static void reset(ata.stingray.app.fragments.common.StoreFragment target) {
        target.container = null;
        target.cashView = null;
        target.premiumView = null;
        target.banner = null;
        target.cashButton = null;
        target.premiumButton = null;
        target.cratesButton = null;
        target.viewPager = null;
    }
}
