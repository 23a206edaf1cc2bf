/*
 * Shows one page of six skill slots for a city named in the fragment arguments. onCreateView
 * inflates the layout and binds the annotated view fields. onViewCreated then reads the city
 * arguments, decides whether the unlock overlay is shown, and sets the slot states. The slot
 * states are fixed: the first three show LEARN, LEARNING and LEARNED, and the last three show
 * EMPTY.
 */
package ata.stingray.app.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ata.apekit.base.BaseFragment;
import ata.stingray.R;
import ata.stingray.core.AccountStore;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.widget.ProfileSkillView;

import butterknife.InjectView;
import butterknife.Views;

import javax.inject.Inject;

public class ProfileSkillsPageFragment extends BaseFragment {
	public static final String TAG = ProfileSkillsPageFragment.class.getCanonicalName();

	/**
	 * Argument keys. onViewCreated calls getArguments() without checking it for null, so this
	 * fragment must be created with an arguments Bundle.
	 */
	public static final String ARG_CITY_NAME = "arg_city_name";
	public static final String ARG_CITY_ID = "arg_city_id";

	/**
	 * Fallbacks. cityName is restored to "UNKNOWN" when its argument is missing, and cityId's -1
	 * is passed to getInt as the default.
	 */
	private String cityName = "UNKNOWN";
	private int cityId = -1;

	@Inject
	AccountStore accountStore;

	@Inject
	StingrayAssetManager stingrayAssetManager;

	@InjectView(R.id.profile_skills_page_btn_0)
	ProfileSkillView skillView0;

	@InjectView(R.id.profile_skills_page_btn_1)
	ProfileSkillView skillView1;

	@InjectView(R.id.profile_skills_page_btn_2)
	ProfileSkillView skillView2;

	@InjectView(R.id.profile_skills_page_btn_3)
	ProfileSkillView skillView3;

	@InjectView(R.id.profile_skills_page_btn_4)
	ProfileSkillView skillView4;

	@InjectView(R.id.profile_skills_page_btn_5)
	ProfileSkillView skillView5;

	@InjectView(R.id.profile_skills_page_unlock_overlay)
	FrameLayout unlockOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_profile_skills_page, container, false);
		// Binding must happen here, after inflation, because onViewCreated dereferences the bound
		// fields right away.
		Views.inject(this, result);
		return result;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// getString gives null when the key is absent, so the null check keeps cityName from ever
		// being null.
		cityName = getArguments().getString(ARG_CITY_NAME);
		if (cityName == null) {
			cityName = "UNKNOWN";
		}

		// A missing ARG_CITY_ID yields -1, and -1 is not 0, so the overlay is shown. For example,
		// id 5 shows it, and only an explicit 0 leaves the overlay at its layout-defined
		// visibility.
		cityId = getArguments().getInt(ARG_CITY_ID, cityId);
		if (cityId != 0) {
			unlockOverlay.setVisibility(View.VISIBLE);
		}

		skillView0.setState(ProfileSkillView.State.LEARN);
		skillView1.setState(ProfileSkillView.State.LEARNING);
		skillView2.setState(ProfileSkillView.State.LEARNED);


		skillView3.setState(ProfileSkillView.State.EMPTY);
		skillView4.setState(ProfileSkillView.State.EMPTY);
		skillView5.setState(ProfileSkillView.State.EMPTY);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
