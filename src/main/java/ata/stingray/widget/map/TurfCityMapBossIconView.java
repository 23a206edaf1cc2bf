/*
 * Boss-turf icon. Its constructor gives the icon and the bonus badge boss-specific size and
 * margins. Each update picks one of three boss images from the turf status.
 */
package ata.stingray.widget.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import ata.stingray.R;
import ata.stingray.core.resources.TurfState;

public class TurfCityMapBossIconView extends TurfCityMapBaseIconView {

    public TurfCityMapBossIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.turf_city_map_boss_icon_width),
                (int) getResources().getDimension(R.dimen.turf_city_map_boss_icon_height));
        lp.gravity = Gravity.CENTER;
        lp.bottomMargin = (int) getResources().getDimension(R.dimen.turf_city_map_boss_icon_bottom_margin);
        iconView.setLayoutParams(lp);
        
        // Reuses the params the base constructor built for the badge and changes only the bottom
        // margin. Setting them again makes the view apply the new margin.
        FrameLayout.LayoutParams bonusLp =
                (FrameLayout.LayoutParams) takeOverBonusView.getLayoutParams();
        bonusLp.bottomMargin = (int) getResources().getDimension(R.dimen.turf_city_map_take_over_bonus_boss_margin_bottom);
        takeOverBonusView.setLayoutParams(bonusLp);
    }

    @Override
    public void update(TurfState turf) {
        // The base update runs first, so the turf is stored and the badge possibly hidden before
        // the image is chosen.
        super.update(turf);
        // BOSS and ENEMY show the undefeated image, OWN and BOSS_OWN the defeated image, and every
        // other status the locked image.
        switch (turf.status) {
            case BOSS:
            case ENEMY:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.turf_city_map_boss_icon_undefeated));
                break;
            case OWN:
            case BOSS_OWN:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.turf_city_map_boss_icon_defeated));
                break;
            default:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.turf_city_map_boss_icon_locked));
                break;
        }
        invalidate();
    }
}
