package ata.stingray.widget;

import android.content.Context;
import android.util.AttributeSet;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * Wraps the switch backport but nothing more.
 */
public class StyledSwitch extends Switch {

    /**
     * Only the XML constructor exists, so it needs an AttributeSet.
     */
    public StyledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
