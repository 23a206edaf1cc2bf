/*
 * Binds the four child views of RevView by resource id, casting each to its field's declared type,
 * so a child of another type makes the cast throw ClassCastException. reset sets the same fields
 * back to null.
 */
package ata.stingray.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class RevView$$ViewInjector {
    public static void inject(Views.Finder finder, RevView target, Object source) {
        View view;
        view = finder.findById(source, R.id.rev_needle);
        target.needle = (ImageView) view;
        view = finder.findById(source, R.id.rev_meter);
        target.meter = (RevMeter) view;
        view = finder.findById(source, R.id.rev_rpm);
        target.rpm = (TextView) view;
        view = finder.findById(source, R.id.rev_indicator);
        target.indicator = (ImageView) view;
    }

    public static void reset(RevView target) {
        target.needle = null;
        target.meter = null;
        target.rpm = null;
        target.indicator = null;
    }
}
