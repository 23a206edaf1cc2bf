/*
 * Shows a dialog that pages through car types, nine per page. Its settings come from the argument
 * bundle and are read in onCreate, which also builds the pager adapter; the adapter is attached
 * once the view is inflated and injected. Each CarsEvent from the Otto bus is turned into a list
 * of tech tree car types, optionally followed by a buy slot. The adapter slices that list into
 * grid page fragments.
 */
package ata.stingray.app.fragments.garage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ata.stingray.R;
import ata.stingray.app.fragments.common.BaseStyledDialogFragment;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.techtree.CarType;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import javax.inject.Inject;

public class CarSelectDialogFragment extends BaseStyledDialogFragment {
	public static final String TAG = CarSelectDialogFragment.class.getCanonicalName();
	public static final String ARG_CURRENT_CAR_TYPE = "arg_current_car_type";
    public static final String ARG_SHOW_OWNED_ONLY = "arg_owned_only";
    public static final String ARG_SHOW_CURRENT_CITY_RESTRICTIONS = "arg_current_city_restrictions";

	private CarType currentCarType;
    private boolean showOwnedOnly;
    private boolean showCurrentCityRestrictions;
	private CarSelectPagerAdapter adapter;

	@InjectView(R.id.car_select_pager) ViewPager pager;
	@InjectView(R.id.car_select_page_indicator) CirclePageIndicator pageIndicator;

	@Inject StingrayTechTree techTree;

	/**
	 * Shows every car and no city restrictions, since both flags are passed as false.
	 */
	public static CarSelectDialogFragment newInstance(CarType currentCarType) {
		return newInstance(currentCarType, false, false);
	}

    public static CarSelectDialogFragment newInstance(CarType currentCarType, boolean showOwnedOnly, boolean showCurrentCityRestrictions) {
		Bundle args = new Bundle();
		args.putParcelable(ARG_CURRENT_CAR_TYPE, currentCarType);
        args.putBoolean(ARG_SHOW_OWNED_ONLY, showOwnedOnly);
        args.putBoolean(ARG_SHOW_CURRENT_CITY_RESTRICTIONS, showCurrentCityRestrictions);
		CarSelectDialogFragment fragment = new CarSelectDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, currentCarType stays null and both flags stay false, yet the adapter
		// is still built.
		if (getArguments() != null) {
			currentCarType = (CarType) getArguments().getParcelable(ARG_CURRENT_CAR_TYPE);
            showOwnedOnly = getArguments().getBoolean(ARG_SHOW_OWNED_ONLY);
            showCurrentCityRestrictions = getArguments().getBoolean(ARG_SHOW_CURRENT_CITY_RESTRICTIONS);
        }

		// Child fragment manager, because the pages are fragments nested inside this dialog.
		adapter = new CarSelectPagerAdapter(getChildFragmentManager(), currentCarType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_car_select, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Must run before the pager is used, since it fills pager and pageIndicator from the
		// inflated layout.
		Views.inject(this, view);
		
		pager.setAdapter(adapter);
		pageIndicator.setViewPager(pager);
	}

	@Subscribe
	public void onCars(CarsEvent ev) {
		// An event with null cars is ignored, so the pages already shown stay as they were.
		if (ev.cars != null) {
			ArrayList<CarType> carTypes = new ArrayList<>();
			// Each owned car is swapped for its tech tree type via typeId, in ev.cars index order.
			for (int i=0; i < ev.cars.size(); i++) {
				Car userCar = ev.cars.valueAt(i);
				CarType carType = techTree.getCarType(userCar.typeId);
				carTypes.add(carType);
			}
            // Unless only owned cars are wanted, a bare CarType with id -1 goes after every owned
            // car as the final slot.
            if (!showOwnedOnly) {
                CarType buyCar = new CarType();
                buyCar.id = -1;
                carTypes.add(buyCar);
            }
			adapter.setCars(carTypes);
		}
	}

    @Subscribe
    public void onDismissAllDialogs(DismissAllDialogsEvent ev) {
        dismiss();
    }

	/*
	 * Adapter for cycling through car select pages.
	 * Manually create a fragment for every page,
	 * each page holding up to NUM_ITEMS_PER_PAGE cars.
	 */
	private class CarSelectPagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<CarType> cars = new ArrayList<>();
		private ArrayList<Fragment> fragments = new ArrayList<>();
		/**
		 * Page size used both for counting pages and for slicing the car list.
		 */
		public static final int NUM_ITEMS_PER_PAGE = 9;
        private CarType currentCarType;

		public CarSelectPagerAdapter(FragmentManager fm, CarType currentCarType) {
			super(fm);
            this.currentCarType = currentCarType;
		}
		
		public void setCars(ArrayList<CarType> cars) {
			// Assigned before the loop so that getCount reflects the new list. For example, 10
			// owned cars plus the buy slot gives 11 entries, so there are 2 pages: indices 0 to 9,
			// then 9 to 11.
			this.cars = cars;
			// Old pages are dropped, and every page is rebuilt from the current list and flags.
			fragments.clear();
			for (int i=0; i < getCount(); i++) {
				int startIndex = (i * NUM_ITEMS_PER_PAGE);
				int endIndex = Math.min(startIndex + NUM_ITEMS_PER_PAGE, cars.size());
				ArrayList<CarType> pageCars = new ArrayList<>(cars.subList(startIndex, endIndex));
				Fragment page = CarSelectGridFragment.newInstance(pageCars, currentCarType, showCurrentCityRestrictions);
				fragments.add(page);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public Fragment getItem(int i) {
			// Pages are built ahead of time in setCars, and getCount matches fragments.size().
			// Before any cars arrive, both are empty.
			return fragments.get(i);
		}

		@Override
		public int getCount() {
			// The last page may be partly filled. With an empty list this gives zero pages.
			return (int) Math.ceil(cars.size() / (double)NUM_ITEMS_PER_PAGE);
		}

		@Override
		public int getItemPosition(Object object) {
			// Pages are rebuilt in setCars, so every existing page is replaced.
			return POSITION_NONE;
		}
	}

}
