/*
 * Turns off child and padding clipping on a view if it is a ViewGroup, then on every ancestor that
 * is a View, stopping at null or at a parent that is not a View.
 */
package ata.stingray.util;

import android.view.View;
import android.view.ViewGroup;

public class ViewClippingUtil {

    public static void disableParentClipping(View currentView) {
        if (currentView == null) {
            return;
        }
        if (currentView instanceof ViewGroup) {
            ((ViewGroup)currentView).setClipChildren(false);
            ((ViewGroup)currentView).setClipToPadding(false);
        }
        if (currentView.getParent() instanceof View) {
            disableParentClipping((View)currentView.getParent());
        }
    }

}
