/*
 * A frame that inflates the respect bar layout into itself, binds the platform progress bar inside
 * it and forwards respect values to that bar.
 */
package ata.stingray.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import ata.stingray.R;

import butterknife.InjectView;
import butterknife.Views;

public class RespectBarView extends FrameLayout {

    protected final int PADDING_DP = 15;

    // @formatter:off
    @InjectView(R.id.respect_bar) android.widget.ProgressBar respectBar;
    // @formatter:on

    public RespectBarView(Context context) {
        super(context);
        setup(context);
    }

    public RespectBarView(Context context, AttributeSet attr) {
        super(context, attr);
        setup(context);
    }

    public void setup(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_respectbar, this);
        Views.inject(this);
    }

    public void setRespect(int respect) {
        // The platform ProgressBar clamps the value to the range 0 to max. Call setRespectMax
        // first, so that a value above the old max is not cut.
        respectBar.setProgress(respect);
    }

    public void setRespectMax(int respectMax) {
        respectBar.setMax(respectMax);
    }

}
