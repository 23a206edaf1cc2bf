package ata.stingray.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * One image tile of the turf map.
 */
public class TurfTile extends ImageView {

    public TurfTile(Context context) {
        super(context);
    }
}
