/*
 * Shows a three-tab store, for cash, premium and crates, in a ViewPager whose tabs are driven by
 * three image buttons; selecting a page swaps the banner and, once resumed, plays a tab sound. The
 * starting tab comes from saved state, then from the arguments, then falls back to page 0. Each
 * tab is a child list fragment built on StorePageBaseFragment. The cash and crates pages request
 * product lists from StingrayClient on every resume and fill their adapters when the matching bus
 * event arrives, while the premium page only waits for PlayStoreProductsEvent. Buy buttons compare
 * cost with the last known premium balance, then post an insufficient-funds event or send a
 * purchase; the outer fragment handles the purchase results.
 */
package ata.stingray.app.fragments.common;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import ata.apekit.asset.ApeBitmap;
import ata.apekit.base.BaseFragment;
import ata.apekit.base.BaseListFragment;
import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.resources.externalstore.PlayStoreProduct;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.app.fragments.crates.CratePurchaseResultFragment;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.BankAccountEvent;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.DisplayInsufficientFundsEvent;
import ata.stingray.core.events.client.DisplayStoreEvent;
import ata.stingray.core.events.client.QueueUpdateAnimationsEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;
import ata.stingray.core.events.client.SetBypassNextResumeConnectionEvent;
import ata.stingray.core.events.client.ToastEvent;
import ata.stingray.core.events.client.UpdateStatusBarTitleEvent;
import ata.stingray.core.events.client.billing.LaunchPurchaseFlowEvent;
import ata.stingray.core.events.client.billing.PlayStoreProductsEvent;
import ata.stingray.core.events.client.transients.DisplayTransientNotification;
import ata.stingray.core.events.server.store.CashStoreProductPurchasedEvent;
import ata.stingray.core.events.server.store.CashStoreProductsEvent;
import ata.stingray.core.events.server.store.CratesStoreProductPurchasedEvent;
import ata.stingray.core.events.server.store.CratesStoreProductsEvent;
import ata.stingray.core.resources.BankAccount;
import ata.stingray.core.resources.CashStoreProduct;
import ata.stingray.core.resources.CratesStoreProduct;
import ata.stingray.core.tutorial.DisableOnResumeTutorialEvent;
import ata.stingray.util.FragmentTabPagerAdapter;
import ata.stingray.widget.HeaderCashView;
import ata.stingray.widget.HeaderPremiumView;
import ata.stingray.widget.LoadingView;
import ata.stingray.widget.StyledTextView;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class StoreFragment extends BaseFragment {

    public static final String TAG = StoreFragment.class.getCanonicalName();

    /**
     * Argument key holding a StoreState name as a string; newInstance writes it and onViewCreated
     * parses it back with StoreState.valueOf.
     */
    public static final String ARG_DEFAULT_TAB = "arg_default_tab";

    /**
     * Saved-state key holding the pager index as an int; when present it wins over the argument,
     * so a recreated fragment keeps the tab the user was on.
     */
    public static final String STATE_DEFAULT_TAB = "state_default_tab";


    @Inject StingrayClient stingrayClient;
    @Inject StingrayTechTree techTree;
    @Inject CallbackCreator cbCreator;

    /**
     * The three buttons serve as the tab headers registered with pagerAdapter; their addTab order
     * fixes the page positions.
     */
    @InjectView(R.id.cash_btn) ImageButton cashButton;
    @InjectView(R.id.premium_btn) ImageButton premiumButton;
    @InjectView(R.id.crates_btn) ImageButton cratesButton;
    @InjectView(R.id.banner) ImageView banner;
    @InjectView(R.id.store_view_pager) ViewPager viewPager;
    @InjectView(R.id.header_cash) HeaderCashView cashView;
    @InjectView(R.id.header_premium) HeaderPremiumView premiumView;
    @InjectView(R.id.store_top_container) ViewGroup container;
    /**
     * Built in onViewCreated, so it is null until the view exists.
     */
    private FragmentTabPagerAdapter pagerAdapter;

    /**
     * Ordinals double as pager positions (CASH 0, PREMIUM 1, CRATES 2) and must match the addTab
     * order in onViewCreated; reordering either one breaks setState, onPageSelected and the saved
     * index.
     */
    public enum StoreState {
        CASH, PREMIUM, CRATES
    }

    /**
     * defaultTab must be non-null because toString is called on it; an enum's toString is its
     * name, e.g. CRATES gives "CRATES", which valueOf turns back into page 2.
     */
    public static StoreFragment newInstance(StoreState defaultTab) {
        Bundle args = new Bundle();
        args.putString(ARG_DEFAULT_TAB, defaultTab.toString());
        StoreFragment fragment = new StoreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_store, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before any injected field below is used, since every later step reads those
        // views.
        Views.inject(this, view);

        // Returning true consumes every touch on the store's top container, so touches on empty
        // parts of the store are not passed on to anything beneath it.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Subclassed inline only to react to page changes; super.onPageSelected keeps the base
        // adapter's own tab handling.
        pagerAdapter = new FragmentTabPagerAdapter(getActivity(), getChildFragmentManager(), viewPager) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                if(position == StoreState.CASH.ordinal()) {
                    banner.setImageResource(R.drawable.store_banner_cash);
                    // The sound plays only when the fragment is resumed, which keeps it to real
                    // tab switches and silent for selections made while the view is being set up
                    // or restored.
                    if(isResumed()) {
                        bus.post(new StartAudioOneShotEvent("Store_Tab_Cash_Click"));
                    }
                } else if(position == StoreState.PREMIUM.ordinal()) {
                    banner.setImageResource(R.drawable.store_banner_premium);
                    if(isResumed()) {
                        bus.post(new StartAudioOneShotEvent("Store_Tab_Premium_Click"));
                    }
                } else if(position == StoreState.CRATES.ordinal()) {
                    banner.setImageResource(R.drawable.store_banner_crates);
                    if(isResumed()) {
                        bus.post(new StartAudioOneShotEvent("Store_Tab_Crate_Click"));
                    }
                }
            }
        };
        // Page positions follow this call order (cash 0, premium 1, crates 2), matching StoreState
        // ordinals; no arguments are passed to any page.
        pagerAdapter.addTab(cashButton, CashStoreFragment.class, null);
        pagerAdapter.addTab(premiumButton, PremiumStoreFragment.class, null);
        pagerAdapter.addTab(cratesButton, CratesStoreFragment.class, null);

        // Saved state takes priority; the return skips argument handling so a requested default
        // tab cannot override the restored page.
        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_DEFAULT_TAB)) {
            viewPager.setCurrentItem(savedInstanceState.getInt(STATE_DEFAULT_TAB));
            return;
        }

        // A missing key falls back to CASH; an unknown name makes valueOf throw
        // IllegalArgumentException.
        if(getArguments() != null) {
            StoreState defaultState = StoreState.CASH;
            String defaultTabString = getArguments().getString(ARG_DEFAULT_TAB);
            if(defaultTabString != null) {
                defaultState = StoreState.valueOf(defaultTabString);
            }
            // Goes through setState, so requesting CASH while the pager already sits on page 0
            // does nothing.
            setState(defaultState);
        } else {
            // Without arguments the first page, cash, is shown.
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Skips the call when the pager is already on the requested ordinal, e.g. PREMIUM while
     * showing page 1, so no redundant selection happens.
     */
    public void setState(StoreState newState) {
        if(viewPager.getCurrentItem() == newState.ordinal()) return;
        viewPager.setCurrentItem(newState.ordinal());
    }

    @Subscribe
    public void onDisplayStoreEvent(DisplayStoreEvent ev) {
        // Lets other screens switch the tab through the bus; a null defaultState would throw when
        // setState reads its ordinal.
        setState(ev.defaultState);
    }

    /**
     * On success the amount is passed as "$" + cash for the %s placeholder, e.g. cash 5000 gives
     * "$5000". On failure a network error shows the generic no-connection text; the event is a
     * GameStateEvent, so AccountStore already toasts any other error's server message.
     */
    @Subscribe
    public void onCashPurchasedEvent(CashStoreProductPurchasedEvent ev) {
        if(ev.error == null) {
            bus.post(new DisplayTransientNotification(R.drawable.stingray_cash_icon_medium,
                    "%s cash purchased!", "$" + ev.purchaseResult.cash));
        } else {
            if(ev.error.isNetworkError()) {
                bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
            }
        }
    }

    @Subscribe
    public void onCratesPurchasedEvent(CratesStoreProductPurchasedEvent ev) {
        // On success the result fragment is added to the modal_fragment container of this
        // fragment's own manager and put on the back stack, so Back removes it; on failure only
        // network errors get the connection toast here.
        if(ev.error == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.modal_fragment, CratePurchaseResultFragment.newInstance(ev.purchaseResult), CratePurchaseResultFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        } else {
            if(ev.error.isNetworkError()) {
                bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume changes the status bar title and state and onPause restores them, so these
        // posts must stay paired with the two in onPause.
        bus.post(new UpdateStatusBarTitleEvent(null));
        bus.post(new DisplayLoadingEvent(1));
        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.SHOW, 3));
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.post(new RestoreStatusBarTitleEvent());
        bus.post(new RestoreStatusBarStateEvent());
    }

    @Override
    public void onStop() {
        // Posted before super.onStop, while the fragment is still fully set up.
        bus.post(new DisableOnResumeTutorialEvent(true));
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current page index, which onViewCreated reads back under the same key.
        outState.putInt(STATE_DEFAULT_TAB, viewPager.getCurrentItem());
    }

    /**
     * One holder per row of every store list, stored as the row's tag for reuse. carId records
     * which car image the row currently shows and is used only by the crates adapter to skip
     * reloading.
     */
    static class ItemViewHolder {
        @InjectView(R.id.store_item_icon_container) ViewGroup iconContainer;
        @InjectView(R.id.store_item_icon) ImageView icon;
        @InjectView(R.id.description) StyledTextView descriptionLabel;
        @InjectView(R.id.extra_info) StyledTextView extraInfo;
        @InjectView(R.id.price_label) StyledTextView priceLabel;
        @InjectView(R.id.background) ImageView background;
        @InjectView(R.id.buy_btn) ImageButton buyButton;
        @InjectView(R.id.banner_image) ImageView bannerImage;
        @InjectView(R.id.cost_icon) ImageView costIcon;
        @InjectView(R.id.store_item_crate_icon) ImageView crateIcon;
        int carId;

        ItemViewHolder(View view) {
            Views.inject(this, view);
        }
    }

    /**
     * Inflates the shared page layout and binds loadingView; subclasses call super.onViewCreated
     * before setListAdapter so loadingView exists by the time onResume uses it.
     */
    public static class StorePageBaseFragment extends BaseListFragment {
        @InjectView(R.id.store_page_loading) protected LoadingView loadingView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_store_page, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Views.inject(this, view);
        }
    }

    public static class CashStoreFragment extends StorePageBaseFragment {

        /**
         * Created once with the fragment, so it keeps the last product list across view
         * recreation.
         */
        private CashProductAdapter adapter = new CashProductAdapter();
        @Inject StingrayClient stingrayClient;
        @Inject CallbackCreator cbCreator;
        /**
         * Holds the last non-null account from BankAccountEvent; the buy button reads its premium
         * balance.
         */
        private BankAccount bankAccount;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            setListAdapter(adapter);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Products are requested on every resume and the loading view is shown until
            // CashStoreProductsEvent arrives.
            stingrayClient.getCashStoreProducts(cbCreator.forEvent(CashStoreProductsEvent.class));
            loadingView.show(false);
        }

        @Subscribe
        public void onBankAccountEvent(BankAccountEvent bankAccountEvent) {
            if(bankAccountEvent.bankAccount != null) {
                this.bankAccount = bankAccountEvent.bankAccount;
            }
        }

        @Subscribe
        public void onCashStoreProducts(CashStoreProductsEvent ev) {
            // The loading view is hidden even when the response is null, so it does not stay up
            // after a failed request; the old list is kept in that case.
            loadingView.hide(false);
            if(ev.response != null) {
                adapter.setProducts(ev.response);
            }
        }

        class CashProductAdapter extends BaseAdapter {
            private List<CashStoreProduct> products = new ArrayList<>();

            /**
             * Replaces the list reference with the caller's list and refreshes the rows.
             */
            public void setProducts(List<CashStoreProduct> products) {
                this.products = products;
                notifyDataSetChanged();
            }

            @Override
            public int getCount() {
                return products.size();
            }

            @Override
            public CashStoreProduct getItem(int position) {
                return products.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean isEnabled(int position) {
                // Rows are never enabled as list items, so tapping a row does nothing; purchases
                // go only through the buy button.
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                ItemViewHolder holder;

                // Recycled rows reuse their tagged holder; new rows are inflated and get a holder
                // once.
                if (convertView != null) {
                    holder = (ItemViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_store_item, viewGroup, false);
                    holder = new ItemViewHolder(convertView);
                    convertView.setTag(holder);
                }

                final CashStoreProduct product = getItem(position);

                // The listener is replaced on every bind because rows are recycled, and each new
                // listener captures this position's product.
                holder.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Shortfall is cost minus balance, e.g. a cost of 50 premium with 30 in
                        // the account posts an insufficient-funds event for 20 on the premium tab.
                        if (product.premiumCost > bankAccount.premium) {
                            bus.post(new StartAudioOneShotEvent(getString(R.string.button_forward_sound)));
                            bus.post(new DisplayInsufficientFundsEvent(StoreState.PREMIUM, (int) (product.premiumCost - bankAccount.premium)));
                        } else {
                            bus.post(new StartAudioOneShotEvent("Store_Item_Buy_Click"));
                            // The result returns as CashStoreProductPurchasedEvent and is handled
                            // by the outer fragment's onCashPurchasedEvent.
                            stingrayClient.purchaseCashStoreProduct(product.id, product.cash,
                                    cbCreator.forEvent(CashStoreProductPurchasedEvent.class, true));
                        }
                    }
                });


                // State 1 shows the sale banner, 2 the popular banner, and any other value hides
                // it; hiding is needed because a recycled row may still carry a banner from its
                // previous product.
                switch (product.state) {
                    case 1:
                        holder.bannerImage.setVisibility(View.VISIBLE);
                        holder.bannerImage.setImageResource(R.drawable.store_listitem_banner_sale);
                        break;
                    case 2:
                        holder.bannerImage.setVisibility(View.VISIBLE);
                        holder.bannerImage.setImageResource(R.drawable.store_listitem_banner_popular);
                        break;
                    default:
                        holder.bannerImage.setVisibility(View.GONE);
                        break;
                }

                // Every bind sets all fields, so nothing left over from a recycled row shows
                // through.
                holder.costIcon.setVisibility(View.VISIBLE);
                holder.background.setImageResource(R.drawable.store_listitem_bg_cash);
                holder.costIcon.setImageResource(R.drawable.stingray_premium_icon_medium);
                holder.priceLabel.setText(Integer.toString(product.premiumCost));
                holder.descriptionLabel.setText(Integer.toString(product.cash));
                holder.descriptionLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stingray_cash_icon_medium, 0, 0, 0);
                // The description is rendered as HTML, so markup in it shows as formatting.
                holder.extraInfo.setText(Html.fromHtml(product.description));
                // Cash rows carry no car image, so the icon container and crate icon are hidden.
                holder.iconContainer.setVisibility(View.GONE);
                holder.crateIcon.setVisibility(View.GONE);
                return convertView;
            }
        }
    }

    public static class CratesStoreFragment extends StorePageBaseFragment {

        /**
         * Created once with the fragment, so it keeps the last product list across view
         * recreation.
         */
        private CratesProductAdapter adapter = new CratesProductAdapter();
        @Inject StingrayAssetManager stingrayAssetManager;
        @Inject StingrayClient stingrayClient;
        @Inject CallbackCreator cbCreator;
        /**
         * Cache of loaded car bitmaps keyed by carId; load callbacks fill it and onDestroy
         * recycles and empties it.
         */
        private SparseArray<ApeBitmap> apeBitmapSparseArray = new SparseArray<>();
        /**
         * Holds the last non-null account from BankAccountEvent; the buy button reads its premium
         * balance.
         */
        private BankAccount bankAccount;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            setListAdapter(adapter);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Besides requesting fresh products, the existing rows are rebound with the current
            // list.
            stingrayClient.getCratesStoreProducts(cbCreator.forEvent(CratesStoreProductsEvent.class));
            loadingView.show(false);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Each cached bitmap is recycled before the map is cleared, so every bitmap the cache
            // holds is released when the fragment is destroyed.
            for(int i = 0; i < apeBitmapSparseArray.size(); i++) {
                apeBitmapSparseArray.valueAt(i).recycle();
            }
            apeBitmapSparseArray.clear();
        }

        @Subscribe
        public void onBankAccountEvent(BankAccountEvent bankAccountEvent) {
            if(bankAccountEvent.bankAccount != null) {
                this.bankAccount = bankAccountEvent.bankAccount;
            }
        }

        @Subscribe
        public void onCratesStoreProduct(CratesStoreProductsEvent ev) {
            // The loading view is hidden even when the response is null; the old list is kept in
            // that case.
            loadingView.hide(false);
            if(ev.response != null) {
                adapter.setProducts(ev.response);
            }
        }

        class CratesProductAdapter extends BaseAdapter {
            private List<CratesStoreProduct> products = new ArrayList<>();

            /**
             * Replaces the list reference with the caller's list and refreshes the rows.
             */
            public void setProducts(List<CratesStoreProduct> products) {
                this.products = products;
                notifyDataSetChanged();
            }

            @Override
            public int getCount() {
                return products.size();
            }

            @Override
            public CratesStoreProduct getItem(int position) {
                return products.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean isEnabled(int position) {
                // Rows are never enabled as list items; purchases go only through the buy button.
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                ItemViewHolder holder;

                if (convertView != null) {
                    holder = (ItemViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_store_item, viewGroup, false);
                    holder = new ItemViewHolder(convertView);
                    convertView.setTag(holder);
                }

                final CratesStoreProduct product = getItem(position);

                holder.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Shortfall is cost minus balance, e.g. a cost of 120 with 100 premium
                        // posts an insufficient-funds event for 20.
                        if (product.premiumCost > bankAccount.premium) {
                            bus.post(new StartAudioOneShotEvent(getString(R.string.button_forward_sound)));
                            bus.post(new DisplayInsufficientFundsEvent(StoreState.PREMIUM, (int) (product.premiumCost - bankAccount.premium)));
                        } else {
                            bus.post(new StartAudioOneShotEvent("Store_Item_Buy_Click"));
                            // Posted before the purchase request is sent; the result arrives as
                            // CratesStoreProductPurchasedEvent and the outer fragment shows
                            // CratePurchaseResultFragment.
                            bus.post(new QueueUpdateAnimationsEvent(true));
                            stingrayClient.purchaseCratesStoreProduct(product.id, product.numCrates,
                                    cbCreator.forEvent(CratesStoreProductPurchasedEvent.class, true));
                        }
                    }
                });

                // State 1 shows the sale banner, 2 the popular banner, and any other value hides
                // it so a recycled row loses its old banner.
                switch (product.state) {
                    case 1:
                        holder.bannerImage.setVisibility(View.VISIBLE);
                        holder.bannerImage.setImageResource(R.drawable.store_listitem_banner_sale);
                        break;
                    case 2:
                        holder.bannerImage.setVisibility(View.VISIBLE);
                        holder.bannerImage.setImageResource(R.drawable.store_listitem_banner_popular);
                        break;
                    default:
                        holder.bannerImage.setVisibility(View.GONE);
                        break;
                }

                holder.costIcon.setVisibility(View.VISIBLE);
                holder.background.setImageResource(R.drawable.store_listitem_bg_crates);
                holder.costIcon.setImageResource(R.drawable.stingray_premium_icon_medium);
                holder.priceLabel.setText(Integer.toString(product.premiumCost));
                // The crate count becomes the description, e.g. numCrates 3 reads "3 CRATES".
                holder.descriptionLabel.setText(product.numCrates + " CRATES");
                holder.extraInfo.setText(Html.fromHtml(product.description));

                // Final copy so the load callback below can use the car id.
                final int carId = product.carId;

                // Loads an image only when the icon is empty or the row last showed a different
                // car; a row reused for the same car, e.g. car 7 again, keeps its image, while one
                // reused for car 9 goes to the cache.
                if (holder.icon.getDrawable() == null || holder.carId != carId) {
                    final ApeBitmap cachedBitmap = apeBitmapSparseArray.get(carId);
                    if (cachedBitmap != null) {
                        // A cache hit is shown at once without a background load.
                        holder.icon.setImageBitmap(cachedBitmap.getBitmap());
                    } else {
                        final ViewGroup iconContainer = holder.iconContainer;
                        // The asset path is built from the car id, e.g. carId 12 loads
                        // "cars/small/car_12"; the callback is built with holder.icon.
                        stingrayAssetManager.loadBitmapInBackground(
                                "cars/small/car_" + carId,
                                new StingrayAssetManager.ApeBitmapImageViewFadeInCallback(holder.icon) {
                                    @Override
                                    public void onSuccess(final ApeBitmap apeBitmap) {
                                        super.onSuccess(apeBitmap);
                                        // Two rows can request the same car before either load
                                        // finishes; the cache keeps the first bitmap stored for a
                                        // car and recycles any later one.
                                        if(apeBitmapSparseArray.get(carId) != null) {
                                            apeBitmap.recycle();
                                        } else {
                                            apeBitmapSparseArray.put(carId, apeBitmap);
                                        }
                                    }
                                }
                        );
                    }
                    // Set as soon as the image is shown or its load is started, so the next bind
                    // of this row compares against it.
                    holder.carId = carId;
                }

                // Crate rows always show the car icon area and the crate icon, which the cash and
                // premium rows hide.
                holder.iconContainer.setVisibility(View.VISIBLE);
                holder.crateIcon.setVisibility(View.VISIBLE);
                return convertView;
            }
        }
    }

    /**
     * Unlike the other pages this one sends no request on resume and never shows its loading view;
     * its list changes only when PlayStoreProductsEvent arrives.
     */
    public static class PremiumStoreFragment extends StorePageBaseFragment {

        private PremiumProductAdapter adapter = new PremiumProductAdapter();

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            setListAdapter(adapter);
        }

        @Subscribe
        public void onPlayStoreProductsEvent(PlayStoreProductsEvent ev) {
            // A null product list is ignored and the current rows stay.
            if(ev.products != null) {
                adapter.setProducts(ev.products);
            }
        }

        class PremiumProductAdapter extends BaseAdapter {
            private List<PlayStoreProduct> products = new ArrayList<>();

            /**
             * Replaces the list reference with the caller's list and refreshes the rows.
             */
            public void setProducts(List<PlayStoreProduct> products) {
                this.products = products;
                notifyDataSetChanged();
            }

            @Override
            public int getCount() {
                return products.size();
            }

            @Override
            public PlayStoreProduct getItem(int position) {
                return products.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean isEnabled(int position) {
                // Rows are never enabled as list items; purchases go only through the buy button.
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                ItemViewHolder holder;

                // Recycled rows reuse their tagged holder; new rows are inflated and get a holder
                // once.
                if(convertView != null) {
                    holder = (ItemViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_store_item, viewGroup, false);
                    holder = new ItemViewHolder(convertView);
                    convertView.setTag(holder);
                }

                final PlayStoreProduct product = getItem(position);

                holder.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // There is no premium balance check here; each tap posts these four events
                        // in this order, with the purchase flow started by the product's
                        // productId.
                        bus.post(new StartAudioOneShotEvent("Store_Item_Buy_Click"));
                        bus.post(new DisableOnResumeTutorialEvent(true));
                        bus.post(new LaunchPurchaseFlowEvent(product.productId));
                        bus.post(new SetBypassNextResumeConnectionEvent(true));
                    }
                });

                // Premium rows never show a banner, and the cost icon ends up hidden because the
                // price is shown as text.
                holder.bannerImage.setVisibility(View.GONE);
                holder.costIcon.setVisibility(View.VISIBLE);
                holder.background.setImageResource(R.drawable.store_listitem_bg_premium);
                holder.costIcon.setVisibility(View.GONE);
                // The price label comes from the product's skuDetails as a formatted price string
                // rather than a premium amount.
                holder.priceLabel.setText(product.skuDetails.getPrice());
                // The description shows the premium points the product grants, next to the premium
                // icon.
                holder.descriptionLabel.setText(Integer.toString(product.productPoints));
                holder.descriptionLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stingray_premium_icon_medium, 0, 0, 0);
                holder.extraInfo.setText(Html.fromHtml(product.description));
                // Premium rows carry no car image, so the icon container and crate icon are
                // hidden.
                holder.iconContainer.setVisibility(View.GONE);
                holder.crateIcon.setVisibility(View.GONE);
                return convertView;
            }
        }
    }
}
