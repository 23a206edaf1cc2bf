/*
 * Binds SectionHeaderView's title label and icon by resource id, casting each to its field type;
 * reset sets both fields back to null.
 */
package ata.stingray.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class SectionHeaderView$$ViewInjector {
    public static void inject(Views.Finder finder, SectionHeaderView target, Object source) {
        View view;
        view = finder.findById(source, R.id.sectionheader_title);
        target.sectionTitle = (TextView) view;
        view = finder.findById(source, R.id.sectionheader_icon);
        target.sectionIcon = (ImageView) view;
    }

    public static void reset(SectionHeaderView target) {
        target.sectionTitle = null;
        target.sectionIcon = null;
    }
}
