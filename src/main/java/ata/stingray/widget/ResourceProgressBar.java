/*
 * Extends the platform ProgressBar with three private int fields and only the three standard View
 * constructors. Each constructor passes straight to the superclass, so the bar draws and behaves
 * like the platform bar.
 */
package ata.stingray.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ResourceProgressBar extends android.widget.ProgressBar {

    private int resourceCap;
    private int resourcesPerSecond;
    private int pendingResources;

    public ResourceProgressBar(Context context) {
        super(context);
    }

    public ResourceProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResourceProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
