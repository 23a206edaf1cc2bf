/*
 * Shows a boss avatar with a segmented health ring and a level label in a FrameLayout built from a
 * layout resource. setup inflates the layout, binds the child views, injects the event bus and
 * asset manager, and adds a click handler that posts a DisplayTurfEvent for the first incomplete
 * turf. Callers must supply turfs and turf types before setting health, because each health change
 * looks up the level from them. While attached, the view listens on the bus for tutorial events
 * that show or hide a pointing arrow.
 */
package ata.stingray.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.app.ApeApp;
import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.stingray.R;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.client.navigation.DisplayTurfEvent;
import ata.stingray.core.resources.TurfProgression;
import ata.stingray.core.resources.techtree.TurfType;
import ata.stingray.core.tutorial.TutorialArrowAnimator;

import butterknife.InjectView;
import butterknife.Views;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class BossAvatarView extends FrameLayout {
	@Inject
	Bus bus;

	@Inject
	StingrayAssetManager stingrayAssetManager;

	@InjectView(R.id.boss_avatar)
	ImageView bossAvatar;

	@InjectView(R.id.boss_avatar_health)
	SegmentedCircleIndicator bossHealthView;

	@InjectView(R.id.boss_avatar_level)
	TextView bossLevel;

	@InjectView(R.id.turf_container_arrow)
	ImageView tutorialArrow;

	/**
	 * Defaults the indicator shows from setup until setBossHealth is called.
	 */
	protected int bossHealth = 3;
	protected int bossMaxHealth = 3;

	protected List<TurfProgression> turfs;
	protected SparseArray<TurfType> turfTypes;

	/**
	 * Kept so finalize can recycle the bitmap loaded by setBossAvatar.
	 */
	protected ApeBitmap bossAvatarApeBitmap;

	private TutorialArrowAnimator animator;

	public BossAvatarView(Context context)
	{
		super(context);
		setup(context);
	}

	public BossAvatarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup(context);
	}

	public BossAvatarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	@Override
	protected void finalize() throws Throwable
	{
		if(bossAvatarApeBitmap != null) {
			bossAvatarApeBitmap.recycle();
			bossAvatar.setImageBitmap(null);
			bossAvatarApeBitmap = null;
		}

		if (animator != null)
		{
			animator.cleanup();
			animator = null;
		}
		super.finalize();
	}

	public void setBossAvatar(int avatarId, int color)
	{
		// Loads into bossAvatar in the background; the callback keeps the bitmap for later
		// recycling.
		stingrayAssetManager.loadAvatarBitmapInBackground(avatarId, color, StingrayAssetManager.AVATAR_SIZE.SMALL, false, bossAvatar, new ApeAssetManager.ApeBitmapLoadedCallback()
		{
			@Override
			public void onSuccess(ApeBitmap apeBitmap)
			{
				bossAvatarApeBitmap = apeBitmap;
			}
		});
	}

	/**
	 * Sets both values at once with no fade. The indicator gets one segment per max health point,
	 * and the level is looked up for the new health.
	 */
	public void setBossHealth(int health, int maxHealth)
	{
		bossHealth = health;
		bossMaxHealth = maxHealth;
		bossHealthView.setStageMax(bossMaxHealth);
		bossHealthView.setSegmentCount(bossMaxHealth);
		bossHealthView.setStage(bossHealth, 500);
		setLevel(bossHealth);
		this.invalidate();
	}

	public void setBossTurfs(List<TurfProgression> bossTurfs)
	{
		turfs = bossTurfs;
	}

	public void setBossTurfTypes(SparseArray<TurfType> bossTurfTypes)
	{
		turfTypes = bossTurfTypes;
	}

	/**
	 * Sets the bossHealth to a new value between 0 and bossMaxHealth
	 * Will ignore invalid values.
	 *
	 * @param targetHealth the health to set.
	 */
	public void setBossHealth(int targetHealth) {
		// Accepted range is 0 to bossMaxHealth - 1. With a max of 3, a target of 3 or -1 is
		// ignored, but the level label is still refreshed below.
		if (targetHealth < bossMaxHealth && targetHealth >= 0) {
			int fromHealth = bossHealth;
			bossHealth = targetHealth;

			AnimatorSet set = new AnimatorSet();
			List<Animator> animators = new ArrayList<>();

			animators.add(bossHealthView.getStageAnimator(fromHealth, bossHealth, 500));

			// At zero health the avatar fades to 30% opacity over 500 ms, together with the
			// indicator animation.
			if (bossHealth == 0) {
				animators.add(ObjectAnimator.ofFloat(bossAvatar, "alpha", new float[] {1f, .3f}).setDuration(500));
			}

			set.playTogether(animators);
			set.start();
		}

		setLevel(bossHealth);
	}

	public void decrementHealth(){
		// From 0 this asks for -1, which setBossHealth ignores.
		setBossHealth(bossHealth-1);
	}

	private void setLevel(int health)
	{
		// Needs setBossTurfs and setBossTurfTypes called first. The key is the number of turfs
		// already taken: with 3 turfs and health 3 it is 0, and with health 1 it is 2. A key with
		// no entry leaves the label unchanged.
		TurfType currentTurf = turfTypes.get(turfs.size() - health);
		if (currentTurf == null) {
			return;
		}
		int level = currentTurf.owner.level;
		bossLevel.setText(Integer.toString(level));
	}

	private void setup(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_boss_avatar, this);

		// In the layout editor injection is skipped, so bus and stingrayAssetManager stay null;
		// the bus checks in the attach and detach methods rely on that.
		if(!isInEditMode()) {
			Views.inject(this);

			ApeApp app = (ApeApp) context.getApplicationContext();
			app.objectGraph().inject(this);
		}

		// Tapping the boss opens the first turf that is not completed yet
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs turfs to be set; if every turf is completed, nothing is posted.
				for (TurfProgression turf : turfs) {
					if (!turf.isCompleted()) {
						bus.post(new DisplayTurfEvent(turf.id, false));
						break;
					}
				}
			}
		});

		bossHealthView.setStageMax(bossMaxHealth);
		bossHealthView.setStage(bossHealth, 500);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registering only while attached means tutorial events reach this view only while it is
		// on screen.
		if(bus != null) {
			bus.register(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(bus != null) {
			bus.unregister(this);
		}
	}

	@Subscribe
	public void onTutorialStateEvent(TutorialStateEvent ev)
	{
		// A new arrow animator replaces any previous one after cleaning that one up. Otherwise an
		// existing arrow is only hidden, and nothing happens if none was ever created.
		if (ev.getFirstActionBoolData("highlight_city_boss"))
		{
			if (animator != null)
			{
				animator.cleanup();
			}
			animator = new TutorialArrowAnimator(tutorialArrow);
			animator.setDirection(TutorialArrowAnimator.Direction.NORTH);
			animator.showArrow(true);
		}
		else if (animator != null)
		{
			animator.showArrow(false);
		}
	}
}
