/*
 * A section header row that inflates its own layout, binds the title view and sets a top padding
 * taken from resources. The title comes from a constructor argument, from the first
 * SubsectionHeaderView attribute when the view is built from XML, or later from setSectionTitle.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.InjectView;
import butterknife.Views;

public class SubsectionHeaderView extends RelativeLayout {

    @InjectView(R.id.sectionheader_title) TextView sectionTitle;

    public SubsectionHeaderView(Context context, String sectionTitle) {
        super(context);
        // setup must run before the title is set, because it is what binds sectionTitle.
        setup(context);

        this.sectionTitle.setText(sectionTitle);
    }

    public SubsectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);

        // get attribute list
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SubsectionHeaderView, 0, 0);

        // read attributes
        String title = a.getString(0);

        // The array is recycled right after reading; only the copied string is used afterwards.
        a.recycle();

        // handle attributes
        if (title != null) {
            // If the attribute is absent, the layout's own text is kept.
            sectionTitle.setText(title);
        }
    }

    protected void setup(Context context) {
        // inflate view. pass 'this' so attributes for layout_ subclass give
        // layout params to this view.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_subsectionheader, this);

        // perform butterknife injection
        Views.inject(this);

        // add some top padding
        int topOffset = getResources().getDimensionPixelSize(R.dimen.subsectionheader_top_padding);
        // This replaces any existing padding, so left, right and bottom become 0.
        this.setPadding(0, topOffset, 0, 0);
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle.setText(sectionTitle);
    }

}
