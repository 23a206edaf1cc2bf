/*
 * Lists the tech tree's cities as rows that show whether each city is locked, which boss avatar it
 * has and whether it is the current city. The rows are rebuilt from techTree's sorted city list on
 * every resume and emptied on pause. The unlocked cities and the current city arrive through
 * UnlockedCitiesEvent and trigger a redraw. Avatar bitmaps load in the background, are cached per
 * composite avatar hash for the fragment's lifetime and are recycled in onDestroy. Tapping a row
 * posts bus events to open a city's turfs or warn that it is locked, and tapping the current city
 * goes back.
 */
package ata.stingray.app.fragments.turf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.base.BaseListFragment;
import ata.apekit.events.DisplayLoadingEvent;
import ata.stingray.R;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;
import ata.stingray.core.events.client.UnlockedCitiesEvent;
import ata.stingray.core.events.client.UpdateStatusBarTitleEvent;
import ata.stingray.core.events.client.navigation.DisplayTurfsEvent;
import ata.stingray.core.events.client.transients.DisplayTransientNotification;
import ata.stingray.core.resources.DriverShallow;
import ata.stingray.core.resources.techtree.City;
import ata.stingray.util.AvatarHash;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

public class CitySelectFragment extends BaseListFragment {

  public static String TAG = CitySelectFragment.class.getCanonicalName();

  @Inject StingrayTechTree techTree;
  @Inject StingrayAssetManager stingrayAssetManager;

  /**
   * Id of the city the player is in; its row pops the back stack instead of opening the city.
   */
  private int currentCity;
  /**
   * getView draws a city with no entry as locked, and isCityBossRevealed relies on every unlocked
   * city having one.
   */
  private SparseArray<List<Integer>> unlockedCities; //keyed by city id, holds the unlocked district ids

  private CitySelectAdaptor cityAdaptor;
  /**
   * Avatar bitmaps keyed by AvatarHash of id and type, shared by all rows so cities with the same
   * avatar reuse one bitmap; the fragment owns them and recycles them in onDestroy.
   */
  SparseArray<ApeBitmap> apeBitmapSparseArray = new SparseArray<ApeBitmap>();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_city_select, container, false);
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    Views.inject(this, v);
    cityAdaptor = new CitySelectAdaptor();
    setListAdapter(cityAdaptor);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The list is fetched again on each resume because onPause empties the adapter.
    cityAdaptor.setCities(techTree.getSortedCities());
    cityAdaptor.notifyDataSetChanged();
    // Scrolls to the last row; with 5 cities that is position 4.
    setSelection(cityAdaptor.getCount() - 1); //set selection to last city

    bus.post(new UpdateStatusBarTitleEvent(getResources().getString(R.string.city_select_title)));
    bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.SHOW, 3));
  }

  @Override
  public void onPause() {
    super.onPause();
    // Undoes the title and status bar state posted in onResume, so the two stay paired across
    // pause and resume.
    bus.post(new RestoreStatusBarStateEvent());
    bus.post(new RestoreStatusBarTitleEvent());
    cityAdaptor.clear();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Recycles every cached bitmap, including any still shown by rows, then empties the cache.
    for(int i = 0; i < apeBitmapSparseArray.size(); i++) {
      ApeBitmap apeBitmap = apeBitmapSparseArray.valueAt(i);
      apeBitmap.recycle();
    }
    apeBitmapSparseArray.clear();
  }

  @Subscribe
  public void onUnlockedCitiesEvent(UnlockedCitiesEvent ev) {
    // Stores the new unlock map and current city, then redraws the rows so their lock state and
    // click action follow it.
    this.unlockedCities = ev.unlockedCities;
    currentCity = ev.currentCity;
    cityAdaptor.notifyDataSetChanged();
  }

  /**
   * Adapter over the city list; each row's look and click action depend on the fragment's
   * unlockedCities and currentCity.
   */
  class CitySelectAdaptor extends BaseAdapter {

    List<City> cities = new ArrayList<City>();

    /**
     * Keeps a reference to the given list rather than copying it, so clear() empties that same
     * list.
     */
    public void setCities(List<City> cities) {
      this.cities = cities;
      notifyDataSetChanged();
    }

    public void clear() {
      cities.clear();
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return cities.size();
    }

    @Override
    public Object getItem(int i) {
      return cities.get(i);
    }

    @Override
    public long getItemId(int i) {
      return 0;
    }

    @Nullable
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      City city = (City) getItem(position);

      CitySelectViewHolder holder;
      // A reused row carries its holder as the tag, so view lookups happen only when a row is
      // first inflated.
      if (convertView != null) {
        holder = (CitySelectViewHolder) convertView.getTag();
      } else {
        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_city_select, parent, false);
        holder = new CitySelectViewHolder(convertView);
        convertView.setTag(holder);
      }

      // A city counts as locked when unlockedCities has no list for its id; an empty list still
      // means unlocked.
      boolean locked = unlockedCities.get(city.id) == null;
      holder.name.setText(city.name);
      // Reset first because a recycled row may still show a locked city's description; only locked
      // rows set one.
      holder.description.setText("");

      //if city is current city, act as a back button
      if(currentCity == city.id) {
        holder.container.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            getFragmentManager().popBackStack();
          }
        });
      } else {
        // The lock state is captured when the row is bound, so a later unlock takes effect on the
        // next redraw.
        holder.container.setOnClickListener(new CityClickListener(bus, city.id, locked));
      }


      if (locked) {
        holder.avatarBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.city_select_locked));
        holder.avatarBackground.setImageDrawable(null);
        holder.avatar.setImageDrawable(null);
        // Clearing the remembered avatar makes the comparison below fail if this row is reused for
        // an unlocked city, which forces its avatar to be set again.
        holder.avatarId = -1;
        holder.avatarType = -1;
        holder.description.setText(city.description);
        holder.statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.city_select_locked_icon));
        holder.statusBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.city_select_locked_gradient));
      } else {
        holder.avatarBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_green));
        holder.avatarBackground.setImageDrawable(getResources().getDrawable(R.drawable.city_select_avatar_placeholder));

        int compositeAvatar;
        int avatarId;
        int avatarType;

        // Once the boss's own district is unlocked, the city boss is shown; until then the row
        // shows the owner of the last turf in the first district.
        if (isCityBossRevealed(city)) {
          compositeAvatar = AvatarHash.hash(city.bossAvatarId, city.bossAvatarType);
          avatarId = city.bossAvatarId;
          avatarType = city.bossAvatarType;
        } else {
          // The composite hash is unpacked back into id and type so that both branches fill the
          // same three values.
          compositeAvatar = getDistrictBossAvatarHash(city);
          avatarId = AvatarHash.unpackAvatarId(compositeAvatar);
          avatarType = AvatarHash.unpackAvatarType(compositeAvatar);
        }


        // Skips loading when the row already shows this avatar: a reused holder with id 12, type 2
        // and a drawable, bound again to that same avatar, keeps its image.
        if (holder.avatar.getDrawable() == null || holder.avatarId != avatarId || holder.avatarType != avatarType) {
          // A cached bitmap is shown at once; otherwise a background load is started.
          ApeBitmap apeBitmap = apeBitmapSparseArray.get(compositeAvatar);

          if(apeBitmap != null) {
            holder.avatar.setImageBitmap(apeBitmap.getBitmap());
          } else {
            // Copied into finals for the callback, because the holder may be rebound to another
            // city before the load finishes.
            final int hash = compositeAvatar;
            final ImageView avatarView = holder.avatar;
            stingrayAssetManager.loadAvatarBitmapInBackground(avatarId, avatarType, StingrayAssetManager.AVATAR_SIZE.SMALL, false, holder.avatar, new ApeAssetManager.ApeBitmapLoadedCallback() {
              @Override
              public void onSuccess(ApeBitmap apeBitmap) {
                ApeBitmap existingBitmap = apeBitmapSparseArray.get(hash);
                // Two loads of the same hash can race; the first to finish stays in the cache and
                // later copies are recycled.
                if(existingBitmap != null) {
                  //already added, show the cached one and get rid of this copy
                  if (avatarView.getDrawable() instanceof BitmapDrawable
                      && ((BitmapDrawable) avatarView.getDrawable()).getBitmap() == apeBitmap.getBitmap()) {
                    // The cached bitmap is swapped in only if the view still shows this copy, so a
                    // row already rebound to another avatar is left alone; the copy is recycled
                    // either way.
                    avatarView.setImageBitmap(existingBitmap.getBitmap());
                  }
                  apeBitmap.recycle();
                } else {
                  apeBitmapSparseArray.put(hash, apeBitmap);
                }
              }
            });
          }
        }

        // Remembered so the next bind of this holder can tell whether its avatar changed.
        holder.avatarId = avatarId;
        holder.avatarType = avatarType;

        holder.statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.city_select_unlocked_chevron));
        holder.statusBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.city_select_unlocked_gradient));
      }
      return convertView;
    }

    public class CityClickListener implements View.OnClickListener {

      private int cityId;
      private Bus bus;
      private boolean locked;

      public CityClickListener(Bus bus, int city, boolean locked) {
        cityId = city;
        this.bus = bus;
        this.locked = locked;
      }

      @Override
      public void onClick(View v) {

        if (!locked) {
          // Shows a loading indicator before requesting the city's turf screen.
          bus.post(new DisplayLoadingEvent(0));
          bus.post(new DisplayTurfsEvent(cityId));
        } else {
          bus.post(new DisplayTransientNotification(R.drawable.news_alert_icon, "This city is locked!"));
        }
      }
    }
  }

  /**
   * Holds one row's views plus the avatar id and type the row was last drawn with; getView
   * compares these to avoid reloading, and -1 marks none.
   */
  static class CitySelectViewHolder {

    @InjectView(R.id.city_select_listitem_container) ViewGroup container;

    @InjectView(R.id.city_select_listitem_avatar_background) ImageView avatarBackground;
    @InjectView(R.id.city_select_listitem_avatar) ImageView avatar;

    @InjectView(R.id.city_select_listitem_status_background) View statusBackground;
    @InjectView(R.id.city_select_listitem_status_icon) ImageView statusIcon;

    @InjectView(R.id.city_select_listitem_name) TextView name;
    @InjectView(R.id.city_select_listitem_description) TextView description;

    public int avatarId;
    public int avatarType;

    public CitySelectViewHolder(View view) {
      Views.inject(this, view);
    }
  }

  /**
   * Called only for unlocked cities, so unlockedCities has a list for this id.
   */
  private boolean isCityBossRevealed(City city) {
    List<Integer> unlockedDistricts = unlockedCities.get(city.id);
    return unlockedDistricts.contains(city.bossDistrictId);
  }

  /**
   * Takes the owner of the last turf in the first district: with turfs [4, 7, 9] in the first
   * district it uses turf 9's owner. The city needs at least one district, and that district needs
   * at least one turf.
   */
  private int getDistrictBossAvatarHash(City city) {
    City.District bossDistrict = city.districts.get(0);
    Integer turfId = bossDistrict.turfs.get(bossDistrict.turfs.size() - 1);
    DriverShallow owner = techTree.getTurf(turfId).owner;
    return AvatarHash.hash(owner.avatarId, owner.avatarType);
  }

}
