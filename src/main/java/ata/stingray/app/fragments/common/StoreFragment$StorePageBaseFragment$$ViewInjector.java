/*
 * Binds StorePageBaseFragment's single loadingView field by looking up store_page_loading in the
 * page layout, and reset sets it back to null.
 */
package ata.stingray.app.fragments.common;

import android.view.View;

import ata.stingray.R;
import ata.stingray.widget.LoadingView;

import butterknife.Views;

public class StoreFragment$StorePageBaseFragment$$ViewInjector {
    public static void inject(Views.Finder finder, final ata.stingray.app.fragments.common.StoreFragment.StorePageBaseFragment target, Object source) {
        View view;
        view = finder.findById(source, R.id.store_page_loading);
        target.loadingView = (LoadingView) view;
    }

    public static void reset(ata.stingray.app.fragments.common.StoreFragment.StorePageBaseFragment target) {
        target.loadingView = null;
    }
}
