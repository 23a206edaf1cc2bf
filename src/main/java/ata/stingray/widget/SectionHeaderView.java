/*
 * Header row that inflates a layout holding a title label and an icon into itself and takes its
 * top padding from a dimension resource. The title and icon come either from constructor arguments
 * or from XML attributes, and the two setters change them later.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.InjectView;
import butterknife.Views;

public class SectionHeaderView extends RelativeLayout {

    @InjectView(R.id.sectionheader_title) TextView sectionTitle;
    @InjectView(R.id.sectionheader_icon) ImageView sectionIcon;

    public SectionHeaderView(Context context, String title, int iconResId) {
        super(context);
        // setup must run before the fields are touched, since injection fills them from the
        // inflated layout.
        setup(context);

        sectionTitle.setText(title);
        sectionIcon.setImageResource(iconResId);
    }

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);

        // Index 0 holds the title and index 1 the icon; a missing title keeps the layout's own
        // text, and a missing icon falls back to the section_header drawable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SectionHeaderView, 0, 0);
        String title = a.getString(0);
        int iconResId = a.getResourceId(1, R.drawable.section_header);
        a.recycle();

        if (title != null) {
            sectionTitle.setText(title);
        }

        sectionIcon.setImageResource(iconResId);
    }

    protected void setup(Context context) {
        LayoutInflater i = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        i.inflate(R.layout.view_sectionheader, this);

        Views.inject(this);

        int pad = getResources().getDimensionPixelSize(R.dimen.sectionheader_top_padding);
        setPadding(0, pad, 0, 0);
    }

    public void setSectionTitle(String title) {
        sectionTitle.setText(title);
    }

    public void setSectionIconResource(int resId) {
        sectionIcon.setImageResource(resId);
    }
}
