/*
 * A vertical, padded, translucent black panel that inflates the race legend layout into itself and
 * shows an owner line through setOwnerName. Both constructors run setup, which styles the panel
 * before it inflates the layout and binds the owner text.
 */
package ata.stingray.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.InjectView;
import butterknife.Views;

public class RaceLegendView extends LinearLayout {

    protected final int PADDING_DP = 15;

    // @formatter:off
    @InjectView(R.id.racelegend_owner) TextView owner;
    // @formatter:on

    public RaceLegendView(Context context) {
        super(context);
        setup(context);
    }

    public RaceLegendView(Context context, AttributeSet attr) {
        super(context, attr);
        setup(context);
    }

    public void setup(Context context) {

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts 15 dp to pixels for the screen density and truncates toward zero. At density
        // 2.0 this gives 30 px on each side.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DP, dm);
        setPadding(px, px, px, px);
        // An alpha of 153 out of 255 makes the black 60 percent opaque.
        setBackgroundColor(Color.argb(153, 0, 0, 0));
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_racelegend, this);
        Views.inject(this);
    }

    public void setOwnerName(String ownerName) {
        // ownerName fills the string resource's format argument. setup must already have bound
        // owner.
        owner.setText(getResources().getString(R.string.racelegend_owner_stats, ownerName));
    }

}
