/*
 * Turf container for the boss district. It inflates its own layout and builds the boss variant of
 * the district map button. Tutorial events are handled through the parent's logic.
 */
package ata.stingray.widget.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;

import ata.stingray.R;
import ata.stingray.core.events.client.TutorialStateEvent;

import com.squareup.otto.Subscribe;

public class TurfBossContainerView extends TurfContainerView {
    public static final String TAG = TurfBossContainerView.class.getCanonicalName();

    public TurfBossContainerView(Context context) {
        super(context);
    }

    public TurfBossContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TurfBossContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void inflate(Context context) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_turf_boss_container, this);

        // The inherited button field gets a boss button with wrap_content size, centred by
        // gravity. It is configured here but not added as a child.
        turfDistrictMapBaseButtonView = new TurfDistrictMapBossButtonView(context);
        FrameLayout.LayoutParams fl =
                new FrameLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
        fl.gravity = Gravity.CENTER;
        turfDistrictMapBaseButtonView.setLayoutParams(fl);
        // With clipping off, children may draw outside this container's bounds, for example while
        // scaling.
        setClipChildren(false);
    }

    @Override
    @Subscribe
    public void onTutorialStateEvent(TutorialStateEvent ev) {
        super.onTutorialStateEvent(ev);
    }
}
