/*
 * Binds the ten view fields of StoreFragment.ItemViewHolder from one inflated store list row, and
 * clears them again. The holder's constructor calls Views.inject(this, view), so every row that
 * the cash, premium and crates adapters inflate gets its fields bound once, when the row is first
 * created. Recycled rows reuse the holder stored in the view tag and are not injected again. The
 * holder's carId field is not a view, so neither inject nor reset touches it.
 */
package ata.stingray.app.fragments.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import ata.stingray.R;
import ata.stingray.widget.StyledTextView;

import butterknife.Views;

public class StoreFragment$ItemViewHolder$$ViewInjector {
    /**
     * Each id is looked up in source, the freshly inflated listitem_store_item root, and cast to
     * the holder field's declared type. A missing id or a different widget type shows up here
     * rather than later in getView.
     */
    public static void inject(Views.Finder finder, final ata.stingray.app.fragments.common.StoreFragment.ItemViewHolder target, Object source) {
        View view;
        view = finder.findById(source, R.id.store_item_icon_container);
        target.iconContainer = (ViewGroup) view;
        view = finder.findById(source, R.id.store_item_icon);
        target.icon = (ImageView) view;
        view = finder.findById(source, R.id.description);
        target.descriptionLabel = (StyledTextView) view;
        view = finder.findById(source, R.id.extra_info);
        target.extraInfo = (StyledTextView) view;
        view = finder.findById(source, R.id.price_label);
        target.priceLabel = (StyledTextView) view;
        view = finder.findById(source, R.id.background);
        target.background = (ImageView) view;
        view = finder.findById(source, R.id.buy_btn);
        target.buyButton = (ImageButton) view;
        view = finder.findById(source, R.id.banner_image);
        target.bannerImage = (ImageView) view;
        view = finder.findById(source, R.id.cost_icon);
        target.costIcon = (ImageView) view;
        view = finder.findById(source, R.id.store_item_crate_icon);
        target.crateIcon = (ImageView) view;
    }

    /**
     * Nulls the same ten view fields inject set; carId keeps its value.
     */
    public static void reset(ata.stingray.app.fragments.common.StoreFragment.ItemViewHolder target) {
        target.iconContainer = null;
        target.icon = null;
        target.descriptionLabel = null;
        target.extraInfo = null;
        target.priceLabel = null;
        target.background = null;
        target.buyButton = null;
        target.bannerImage = null;
        target.costIcon = null;
        target.crateIcon = null;
    }
}
