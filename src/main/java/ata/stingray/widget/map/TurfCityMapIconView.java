/*
 * Regular turf icon. It swaps the base icon for a diamond view inflated from a layout and passes
 * the turf status to that view on each update.
 */
package ata.stingray.widget.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import ata.stingray.R;
import ata.stingray.core.resources.TurfState;

public class TurfCityMapIconView extends TurfCityMapBaseIconView {

    protected TurfDiamondView turfDiamondView;

    public TurfCityMapIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so it is not attached yet. replaceIconView then puts it in
        // iconView's slot.
        turfDiamondView = (TurfDiamondView) inflater.inflate(R.layout.view_turf_city_map_diamond, null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        turfDiamondView.setLayoutParams(lp);
        replaceIconView(turfDiamondView);
    }

    @Override
    public void update(TurfState turf) {
        super.update(turf);
        // Runs after the base update has stored the turf and handled the badge, and passes only
        // the status on to the diamond.
        turfDiamondView.update(turf.status);
    }
}
