/*
 * An EditText whose typeface calls are redirected to the game's typeface from
 * ViewUtils.getTypeface, picked by the requested style; the Typeface passed in is used only in the
 * layout editor.
 */
package ata.stingray.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import ata.stingray.ViewUtils;

/**
 * EditText in the game's typeface, like StyledTextView.
 */
public class StyledEditText extends EditText {

    public StyledEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StyledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledEditText(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface typeface, int style) {
        // Outside edit mode the passed typeface is ignored and only the style chooses the font; in
        // edit mode both are applied unchanged.
        if (! isInEditMode()) {
            super.setTypeface(ViewUtils.getTypeface(getResources(), style));
        }
        else {
            super.setTypeface(typeface, style);
        }
    }
}
