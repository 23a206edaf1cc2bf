/*
 * Shows a map district's label as a vertical, centred stack, inflated from a layout resource with
 * its child views bound during construction. setLocked swaps the content by detaching and
 * reattaching children rather than hiding them. A locked label holds only the lock view, and an
 * unlocked one holds the name, turf count and PvP icon. isPvp keeps the PvP flag so that it
 * survives lock changes.
 */
package ata.stingray.widget.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.InjectView;
import butterknife.Views;

/**
 * Class drawn on new map to label it. Contains name, turfs complete, and pvp district/locked.
 */
public class DistrictLabel extends LinearLayout {
    @InjectView(R.id.district_label_name) TextView labelName;
    @InjectView(R.id.district_label_turfs_complete) TextView labelTurfsComplete;
    @InjectView(R.id.district_label_pvp) ImageView pvpView;
    @InjectView(R.id.district_label_locked) View lockView;

    public int districtId;
    public boolean locked;
    private boolean isPvp;
    public MapConfig.DistrictConfig config;

    public DistrictLabel(Context c) {
        super(c);
        setup(c, null);
    }

    public DistrictLabel(Context c, AttributeSet attrs) {
        super(c, attrs);
        setup(c, attrs);
    }

    /**
     * config must not be null, because its pvp flag sets the icon.
     */
    public void setDistrictConfig(MapConfig.DistrictConfig districtConfig) {
        this.config = districtConfig;
        setPvp(config.pvp);
        invalidate();
    }

    public void setDistrictName(String district) {
        labelName.setText(district.toUpperCase());
    }

    private void setup(Context c, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        ((LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_district_label, this);
        // Must follow inflation, since the fields are found among the inflated children; the icon
        // then starts hidden.
        Views.inject(this);
        setPvp(false);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        if (locked) {
            loadView(lockView);

            unloadView(labelName);
            unloadView(labelTurfsComplete);
            unloadView(pvpView);
        }
        else {
            unloadView(lockView);

            // Reattached views go to the end, so they return in this order: name, turf count, PvP
            // icon.
            loadView(labelName);
            loadView(labelTurfsComplete);
            loadView(pvpView);
            //so pvp toggles correctly with locked state
            setPvp(this.isPvp);
        }
        invalidate();
    }

    public void setOwnedTurfs(int owned, int total) {
        // For example, three of ten turfs shows as 3/10.
        labelTurfsComplete.setText(owned + "/" + total);
    }

    public void setPvp(boolean pvp) {
        this.isPvp = pvp;

        if (pvp) {
            pvpView.setVisibility(VISIBLE);
        }
        else {
            pvpView.setVisibility(GONE);
        }
    }

    ///Show a view if it isn't already shown
    private void loadView(View v) {
        if (v.getParent() == null)
            this.addView(v);
    }

    ///Hide a view if it isn't already hidden
    private void unloadView(View v) {
        if (v.getParent() != null)
            this.removeView(v);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing 0 for both specs means UNSPECIFIED with no size, so the label measures to its
        // content whatever its parent allows.
        super.onMeasure(0, 0);
    }
}
