/*
 * Shows the player's marketplace listings as three swipeable tabs, expired, active and sold, all
 * built from one fetch of every listing. On each resume the outer fragment asks the client for
 * listings with a callback created for MarketplaceListingsEvent, the event type that every
 * onListings handler here subscribes to. The outer fragment caches the last non-null list, and
 * each tab filters the list by its own predicate into a shared adapter type. Otto calls the
 * producer when a subscriber registers, so a tab that registers late still receives the cached
 * list. Row buttons either call the client again with the same kind of callback, or post a sell
 * event.
 */
package ata.stingray.app.fragments.marketplace;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.base.BaseFragment;
import ata.apekit.base.BaseListFragment;
import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.util.ApeUtility;
import ata.apekit.util.CallbackCreator;
import ata.apekit.util.ZoomOutPageTransformer;
import ata.stingray.R;
import ata.stingray.app.fragments.common.BottomBarFragment;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.DisplayMarketplaceSellEvent;
import ata.stingray.core.events.client.MarketplaceConfigEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;
import ata.stingray.core.events.client.UpdateBottomBarEvent;
import ata.stingray.core.events.client.UpdateStatusBarTitleEvent;
import ata.stingray.core.events.server.marketplace.MarketplaceListingsEvent;
import ata.stingray.core.resources.Listing;
import ata.stingray.util.FragmentTabPagerAdapter;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

public class MarketplaceFragment extends BaseFragment {
  public static final String TAG = MarketplaceFragment.class.getCanonicalName();

  protected static final String ARG_VIEW_CONTAINER_ID = "arg_view_container_id";
  /**
   * Saved page index. The restore path falls back to 1, the active tab, when the key is absent.
   */
  public static final String STATE_CURRENT_TAB = "state_current_tab";

  @Inject StingrayClient stingrayClient;
  @Inject CallbackCreator cbCreator;

  /**
   * These fields are package-private because the injector class in this package assigns them
   * directly. They stay null until Views.inject runs in onViewCreated.
   */
  @InjectView(R.id.marketplace_pager) ViewPager viewPager;
  @InjectView(R.id.marketplace_tab_expired) FrameLayout expiredTab;
  @InjectView(R.id.marketplace_tab_active) FrameLayout activeTab;
  @InjectView(R.id.marketplace_tab_sold) FrameLayout soldTab;

  protected FragmentTabPagerAdapter tabsAdapter;

  /**
   * Null until the first listings event with a non-null list arrives. Later events with null
   * listings leave the previous list in place.
   */
  protected List<Listing> listings;

  /**
   * The container id goes into the argument bundle, which is set before the fragment is returned
   * and attached.
   */
  public static MarketplaceFragment newInstance(int viewContainerId) {
    MarketplaceFragment fragment = new MarketplaceFragment();

    Bundle args = new Bundle();
    args.putInt(ARG_VIEW_CONTAINER_ID, viewContainerId);
    fragment.setArguments(args);

    return fragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_marketplace, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Must come before any use of viewPager or the tab fields, which are null until this call
    // binds them.
    Views.inject(this, view);

    // The true argument asks ViewPager to draw pages in reverse order while the zoom-out
    // transformer scales them.
    viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
    tabsAdapter = new FragmentTabPagerAdapter(getActivity(), getChildFragmentManager(), viewPager) {
      @Override public void onPageSelected(int position) {
        super.onPageSelected(position);

        // The isResumed guard limits the click sound to selections made while the fragment is
        // resumed. A page change during view setup, such as the setCurrentItem calls below, stays
        // silent.
        if (isResumed()) bus.post(new StartAudioOneShotEvent("Secondary_Tab_Button_Click"));
      }
    };
    // The order of addTab fixes the page positions: expired is 0, active is 1, sold is 2. That is
    // why 1 is the default page below.
    tabsAdapter.addTab(expiredTab, ExpiredListingsFragment.class, null);
    tabsAdapter.addTab(activeTab, ActiveListingsFragment.class, null);
    tabsAdapter.addTab(soldTab, SoldListingsFragment.class, null);

    // A recreated view returns to the page saved in onSaveInstanceState. A first launch opens on
    // the active tab.
    if (savedInstanceState != null) {
      viewPager.setCurrentItem(savedInstanceState.getInt(STATE_CURRENT_TAB, 1));
    } else {
      viewPager.setCurrentItem(1);
    }
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putInt(STATE_CURRENT_TAB, viewPager.getCurrentItem());
  }

  @Override public void onResume() {
    super.onResume();
    // The bottom bar and title are set on every resume, and listings are fetched again each time,
    // so returning to the screen shows fresh data.
    bus.post(new UpdateBottomBarEvent(BottomBarFragment.Location.LISTINGS));
    bus.post(new UpdateStatusBarTitleEvent(getString(R.string.marketplace_title)));
    stingrayClient.getMarketplaceListings(cbCreator.forEvent(MarketplaceListingsEvent.class));
  }

  @Override public void onPause() {
    super.onPause();
    // Pairs with the title update in onResume, so the previous status bar title comes back
    // whenever this screen pauses.
    bus.post(new RestoreStatusBarTitleEvent());
  }

  @Subscribe public void onListings(MarketplaceListingsEvent ev) {
    // The listings are in: a loading view left by the screen before (the dealership's) goes.
    bus.post(new DisplayLoadingEvent(DisplayLoadingEvent.HIDE));
    // A reply without listings still hides the loading view but keeps the cached list.
    if (ev.listings != null) listings = ev.listings;
  }

  /**
   * Returns the cached list, which may still be null before the first fetch. Every onListings
   * handler checks for null before using it.
   */
  @Produce public MarketplaceListingsEvent produceListingsEvent() {
    MarketplaceListingsEvent ev = new MarketplaceListingsEvent();
    ev.listings = listings;
    return ev;
  }

  /**
   * Base for the three tabs. Each subclass must assign listingAdapter in its constructor, and each
   * subclass expects the layout to hold a TextView with android.R.id.empty.
   */
  protected static class BaseListingsFragment extends BaseListFragment {
    @Inject StingrayClient stingrayClient;
    @Inject CallbackCreator cbCreator;
    @Inject ApeUtility apeUtility;

    protected BaseListingAdapter listingAdapter;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_marketplace_listings, container, false);
    }

    /**
     * The adapter is attached on resume, not at view creation. ActiveListingsFragment depends on
     * this to add its header and footer to the list before an adapter is set.
     */
    @Override public void onResume() {
      super.onResume();
      setListAdapter(listingAdapter);
    }
  }

  /**
   * Lists only expired listings. Each row can relist the listing through a sell event or remove it
   * through the client.
   */
  public static class ExpiredListingsFragment extends BaseListingsFragment {
    public static final String TAG = ExpiredListingsFragment.class.getCanonicalName();

    public ExpiredListingsFragment() {
      listingAdapter = new BaseListingAdapter() {
        @Override @Nullable
        public View getView(int position, View convertView, ViewGroup parent) {
          ExpiredListingViewHolder holder;
          // A recycled row already carries its holder in its tag. A new row is inflated and gets a
          // fresh holder stored in its tag, so the ids are looked up once per row view.
          if (convertView != null) {
            holder = (ExpiredListingViewHolder)convertView.getTag();
          }
          else {
            convertView = LayoutInflater.from(getActivity())
                .inflate(R.layout.listitem_marketplace_listing_expired, parent, false);
            holder = new ExpiredListingViewHolder(convertView);
            convertView.setTag(holder);
          }

          // Never null here, because the expired list is built only from filtered listings and has
          // no placeholder entries.
          final Listing listingData = getItem(position);

          holder.title.setText(listingData.component.name);
          // For example, a minimumBid of 25 is shown as "25X CRATES".
          holder.price.setText(listingData.minimumBid + "X CRATES");
          // Listeners are replaced on every bind because a recycled row can show a different
          // listing. Each click acts on the listingData captured for this bind.
          holder.relistButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
              // Relisting reuses the listing's component and its previous minimum bid as the
              // starting values for the sell event.
              bus.post(new DisplayMarketplaceSellEvent(listingData.component, listingData.minimumBid));
            }
          });
          holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
              // The reply to the remove call is set up as a MarketplaceListingsEvent, the same
              // event type the tabs refresh from.
              stingrayClient.removeMarketplaceListing(listingData.id,
                  cbCreator.forEvent(MarketplaceListingsEvent.class));
            }
          });

          return convertView;
        }
      };
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      ((TextView)view.findViewById(android.R.id.empty)).setText("NO EXPIRED LISTINGS");
    }

    /**
     * Rebuilds the expired list from scratch on each event and replaces the adapter's data. Events
     * without listings are ignored.
     */
    @Subscribe public void onListings(MarketplaceListingsEvent ev) {
      if (ev.listings != null) {
        ArrayList<Listing> expiredListings = new ArrayList<>();
        for (Listing listing : ev.listings) {
          if (listing.isExpiredListing()) expiredListings.add(listing);
        }

        listingAdapter.setListings(expiredListings);
      }
    }

    static class ExpiredListingViewHolder {
      @InjectView(R.id.listing_icon) ImageView icon;
      @InjectView(R.id.listing_title) TextView title;
      @InjectView(R.id.listing_price) TextView price;
      @InjectView(R.id.listing_remove_button) ImageButton removeButton;
      @InjectView(R.id.listing_relist_button) Button relistButton;

      ExpiredListingViewHolder(View view) {
        Views.inject(this, view);
      }
    }
  }

  /**
   * Lists active listings and pads the list with empty placeholder rows up to the listing slot
   * count from the marketplace config. A header shows a no-active-listings message when there are
   * none.
   */
  public static class ActiveListingsFragment extends BaseListingsFragment {
    public static final String TAG = ActiveListingsFragment.class.getCanonicalName();

    private View listHeader;
    private View listFooter;
    /**
     * Starts empty rather than null, so updateListHeader and the config handler work before any
     * listings arrive.
     */
    private ArrayList<Listing> activeListings = new ArrayList<>();
    /**
     * Zero until a config event arrives, so no placeholder rows are added before then.
     */
    private int listingSlots = 0;

    /**
     * Created with the fragment, but its text view stays null until onViewCreated injects it from
     * the inflated header.
     */
    private ActiveListingHeaderViewHolder headerViewHolder = new ActiveListingHeaderViewHolder();

    public ActiveListingsFragment() {
      listingAdapter = new BaseListingAdapter() {

        public static final int TYPE_CELL = 0;
        public static final int TYPE_EMPTY = 1;
        public static final int TYPE_MAX = 2;

        @Override
        public int getViewTypeCount()
        {
          return TYPE_MAX;
        }

        @Override
        public int getItemViewType(int position){
          // Null entries are the placeholders added by updateListData for free slots, and each
          // needs its own row layout.
          return getItem(position) != null ? TYPE_CELL : TYPE_EMPTY;
        }

        @Override public boolean isEnabled(int position) {
          // Placeholder rows cannot be selected or clicked.
          return (getItem(position) != null);
        }

        @Override @Nullable
        public View getView(int position, View convertView, ViewGroup parent) {
          // Because the two view types are reported separately, a recycled view passed in always
          // matches this row's type. An empty slot's view has nothing to bind, so it is only
          // inflated when no view is recycled.
          if (getItemViewType(position) == TYPE_CELL) {
            ActiveListingViewHolder holder;
            if (convertView != null) {
              holder = (ActiveListingViewHolder)convertView.getTag();
            }
            else {
              convertView = LayoutInflater.from(getActivity())
                  .inflate(R.layout.listitem_marketplace_listing_active, parent, false);
              holder = new ActiveListingViewHolder(convertView);
              convertView.setTag(holder);
            }
            final Listing listingData = getItem(position);

            holder.title.setText(listingData.component.name);
            holder.price.setText(listingData.minimumBid + "X CRATES");
            // expireDate is in seconds, and multiplying by 1000L gives milliseconds in long
            // arithmetic. For example, an expiry 90,000 s after now gives 90,000,000 ms, which is
            // 1 day 1 hour 0 minutes. The text is computed at bind time and changes only when the
            // row is bound again.
            holder.expireDate.setText(
                apeUtility.getDurationTimeNumericDHM(listingData.expireDate * 1000L - System.currentTimeMillis()));

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View view) {
                stingrayClient.removeMarketplaceListing(listingData.id,
                    cbCreator.forEvent(MarketplaceListingsEvent.class));
              }
            });
          }
          else if (convertView == null) {
            convertView = LayoutInflater.from(getActivity())
                .inflate(R.layout.listitem_marketplace_listing_active_empty, parent, false);
          }

          return convertView;
        }
      };
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      // The adapter kept from an earlier view is detached first, so the header and footer are
      // added to each new list ahead of setListAdapter in onResume.
      setListAdapter(null);
      if (getListAdapter() == null) {
        listHeader = getActivity().getLayoutInflater().inflate(R.layout.listheader_marketplace_listings_no_active, null);
        getListView().addHeaderView(listHeader);
        // Binds noActiveListings, which updateListHeader reads in onResume, after this method.
        Views.inject(headerViewHolder, listHeader);
        listFooter = getActivity().getLayoutInflater().inflate(R.layout.listfooter_marketplace_listings_active, null);
        getListView().addFooterView(listFooter);
      }
    }

    @Override public void onResume() {
      super.onResume();
      // The header view is new whenever the view is recreated, so its visibility is set again from
      // the current activeListings.
      updateListHeader();
    }

    /**
     * A config without data is ignored. Otherwise the new slot count pads the current list again,
     * even before any listings arrive.
     */
    @Subscribe public void onMarketplaceConfig(MarketplaceConfigEvent ev) {
      if (ev.config != null) {
        listingSlots = ev.config.listingSlots;
        if (activeListings != null) updateListData();
      }
    }

    @Subscribe public void onListings(MarketplaceListingsEvent ev) {
      if (ev.listings != null) {
        ArrayList<Listing> activeListings = new ArrayList<>();
        for (Listing listing : ev.listings) {
          if (listing.isActiveListing()) activeListings.add(listing);
        }

        // The filtered list replaces the old one, then the header and the padded data are
        // refreshed from it.
        this.activeListings = activeListings;
        updateListHeader();
        updateListData();
      }
    }

    private void updateListHeader() {
      // The message shows only when there are no active listings, and hides as soon as there is at
      // least one.
      if (activeListings.size() > 0) {
        headerViewHolder.noActiveListings.setVisibility(View.GONE);
      }
      else {
        headerViewHolder.noActiveListings.setVisibility(View.VISIBLE);
      }
    }

    /**
     * Pads a copy so activeListings itself never holds placeholders. For example, 2 active
     * listings with 5 slots give 2 listing rows and 3 null rows. 6 active listings with 5 slots
     * get no padding and show all 6 rows.
     */
    private void updateListData() {
      ArrayList<Listing> listingData = new ArrayList<>(activeListings);
      if (listingSlots > listingData.size()) {
        for (int i = listingData.size(); i < listingSlots; ++i) {
          listingData.add(null);
        }
      }

      listingAdapter.setListings(listingData);
    }

    /**
     * Has no constructor. onViewCreated fills its field by injecting it from the inflated header
     * view.
     */
    static class ActiveListingHeaderViewHolder {
      @InjectView(R.id.marketplace_listings_no_active) TextView noActiveListings;
    }

    static class ActiveListingViewHolder {
      @InjectView(R.id.listing_icon) ImageView icon;
      @InjectView(R.id.listing_title) TextView title;
      @InjectView(R.id.listing_price) TextView price;
      @InjectView(R.id.listing_expire_date) TextView expireDate;
      @InjectView(R.id.listing_remove_button) ImageButton removeButton;

      ActiveListingViewHolder(View view) {
        Views.inject(this, view);
      }
    }
  }

  /**
   * Lists sold listings with the buyer, sale time and a collect button. Collecting calls the
   * client, and the reply is set up as a MarketplaceListingsEvent.
   */
  public static class SoldListingsFragment extends BaseListingsFragment {
    public static final String TAG = SoldListingsFragment.class.getCanonicalName();

    public SoldListingsFragment() {
      listingAdapter = new BaseListingAdapter() {
        @Override @Nullable
        public View getView(int position, View convertView, ViewGroup parent) {
          SoldListingViewHolder holder;
          if (convertView != null) {
            holder = (SoldListingViewHolder)convertView.getTag();
          }
          else {
            convertView = LayoutInflater.from(getActivity())
                .inflate(R.layout.listitem_marketplace_listing_sold, parent, false);
            holder = new SoldListingViewHolder(convertView);
            convertView.setTag(holder);
          }

          final Listing listingData = getItem(position);

          holder.title.setText(listingData.component.name);
          holder.price.setText(listingData.minimumBid + "X CRATES");
          // A missing buyer or username shows an empty name instead of failing.
          holder.buyerName.setText((listingData.buyer != null && listingData.buyer.username != null) ?
              listingData.buyer.username : "");
          // The collect price shows the bare number, for example "25", while the price line above
          // adds the "X CRATES" suffix.
          holder.collectPrice.setText(Integer.toString(listingData.minimumBid));
          // The seconds value is turned into milliseconds and shown relative to the current time,
          // as text like "2 hours ago".
          holder.expireDate.setText(DateUtils.getRelativeTimeSpanString(listingData.expireDate * 1000L));

          holder.collectButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
              stingrayClient.collectMarketplaceListing(listingData.id,
                  cbCreator.forEvent(MarketplaceListingsEvent.class));
            }
          });

          return convertView;
        }
      };
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      ((TextView)view.findViewById(android.R.id.empty)).setText("NO ITEMS SOLD");
    }

    /**
     * Keeps only sold listings and replaces the adapter data. Events without listings leave the
     * current rows unchanged.
     */
    @Subscribe public void onListings(MarketplaceListingsEvent ev) {
      if (ev.listings != null) {
        ArrayList<Listing> soldListings = new ArrayList<>();
        for (Listing listing : ev.listings) {
          if (listing.isSoldListing()) soldListings.add(listing);
        }

        listingAdapter.setListings(soldListings);
      }
    }

    static class SoldListingViewHolder {
      @InjectView(R.id.listing_icon) ImageView icon;
      @InjectView(R.id.listing_title) TextView title;
      @InjectView(R.id.listing_price) TextView price;
      @InjectView(R.id.listing_expire_date) TextView expireDate;
      @InjectView(R.id.listing_buyer_name) TextView buyerName;
      @InjectView(R.id.listing_collect_button) ImageButton collectButton;
      @InjectView(R.id.listing_collect_price) TextView collectPrice;

      SoldListingViewHolder(View view) {
        Views.inject(this, view);
      }
    }
  }

/**
 * Adapter shared by the three tabs. Subclasses supply only getView, and the data is replaced
 * wholesale through setListings. Entries may be null when the active tab pads free slots.
 */
protected abstract static class BaseListingAdapter extends BaseAdapter {
  protected List<Listing> listings = new ArrayList<>();

  @Override public int getCount() { return listings.size(); }

  @Override public Listing getItem(int position) { return listings.get(position); }

  /**
   * Placeholder entries have no listing, so they report -1 as their id.
   */
  @Override public long getItemId(int position) {
    Listing item = getItem(position);
    return (item != null) ? item.id : -1;
  }

  /**
   * Keeps the given list as its data rather than copying it, and notifyDataSetChanged makes the
   * attached list redraw its rows.
   */
  public void setListings(List<Listing> listings) {
    this.listings = listings;
    notifyDataSetChanged();
  }
}
}
