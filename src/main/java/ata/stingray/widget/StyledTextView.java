/*
 * A TextView whose typeface comes from ViewUtils for the requested style. The layout editor is the
 * exception, where the given typeface is used.
 */
package ata.stingray.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ata.stingray.ViewUtils;

public class StyledTextView extends TextView {

    public StyledTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledTextView(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface typeface, int style) {
        if (! isInEditMode()) {
            // The typeface argument is discarded, so only the style value decides which font
            // ViewUtils returns.
            super.setTypeface(ViewUtils.getTypeface(getResources(), style));
        }
        else {
            super.setTypeface(typeface, style);
        }
    }
}
