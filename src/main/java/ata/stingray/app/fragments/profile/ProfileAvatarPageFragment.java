package ata.stingray.app.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.base.BaseFragment;
import ata.stingray.core.StingrayAssetManager;

import javax.inject.Inject;

/**
 * One page of the avatar picker: the large picture of the avatar whose id is in ARG_AVATAR_ID.
 */
public class ProfileAvatarPageFragment extends BaseFragment {
	private static final String ARG_AVATAR_ID = "arg_avatar_id";
	/**
	 * Player avatars are type 0; other types are boss avatars.
	 */
	private static final int PLAYER_AVATAR_TYPE = 0;

	@Inject
	StingrayAssetManager stingrayAssetManager;

	private ImageView avatarView;
	private ApeBitmap avatarBitmap;

	public static ProfileAvatarPageFragment newInstance(int avatarId) {
		Bundle args = new Bundle();
		args.putInt(ARG_AVATAR_ID, avatarId);
		ProfileAvatarPageFragment fragment = new ProfileAvatarPageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		avatarView = new ImageView(inflater.getContext());
		avatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		avatarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return avatarView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		int avatarId = getArguments().getInt(ARG_AVATAR_ID);
		stingrayAssetManager.loadAvatarBitmapInBackground(avatarId, PLAYER_AVATAR_TYPE,
				StingrayAssetManager.AVATAR_SIZE.LARGE, false, avatarView,
				new ApeAssetManager.ApeBitmapLoadedCallback() {
					@Override
					public void onSuccess(ApeBitmap apeBitmap) {
						avatarBitmap = apeBitmap;
					}
				});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The bitmap is recycled once the page's view is gone, and the view drops it first.
		if (avatarBitmap != null) {
			avatarView.setImageBitmap(null);
			avatarBitmap.recycle();
			avatarBitmap = null;
		}
	}
}
