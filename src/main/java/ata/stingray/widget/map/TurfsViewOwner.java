/*
 * Draws a turf owner's avatar, scaled by iconScale, with the owner's name to its right, and sizes
 * the view to fit the pair. Callers must set the asset manager before the first update, because
 * update loads the avatar through it. update records the status and refreshes the avatar and text
 * sizes, then asks for a new layout and a redraw. onMeasure and onDraw both read the icon and text
 * sizes worked out during loading. recycle releases the bitmap, after which nothing is drawn until
 * the next successful load.
 */
package ata.stingray.widget.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import ata.apekit.asset.ApeBitmap;
import ata.apekit.asset.AssetNotFoundException;
import ata.stingray.R;
import ata.stingray.ViewUtils;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.resources.DriverShallow;
import ata.stingray.core.resources.Turf;
import ata.stingray.core.resources.TurfState;

public class TurfsViewOwner extends View {
    private static final String TAG = TurfsViewOwner.class.getCanonicalName();

    // Display fields
    protected int iconUsernameSpacing = 10;
    /**
     * Applied to the avatar bitmap's pixel size, so a 96 pixel wide avatar gives an iconWidth of
     * 48.
     */
    protected float iconScale = .5f;
    protected int iconWidth = 0, iconHeight = 0;

    protected String usernameString = "";
    protected int usernameWidth = 0;
    protected int usernameHeight = 0;

    protected Turf.Status status = Turf.Status.NEUTRAL;

    protected Drawable iconUser = null;
    protected ApeBitmap avatarBitmap;
    protected TurfState turf;

    StingrayAssetManager stingrayAssetManager;
    DriverShallow currentDriver;

    private Paint usernamePaint;

    public TurfsViewOwner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);

        usernamePaint = new Paint();
        usernamePaint.setColor(this.getResources().getColor(R.color.white));
        if(!this.isInEditMode()){
            Typeface forzaBold = ViewUtils.getTypeface(this.getResources(), Typeface.BOLD);
            usernamePaint.setTypeface(forzaBold);
        }
        usernamePaint.setStyle(Paint.Style.FILL);
        // Scaled by screen density, so on a density of 2 the text is 32 pixels tall.
        usernamePaint.setTextSize(16 * getResources().getDisplayMetrics().density);
        usernamePaint.setAntiAlias(true);
    }

    public void setStingrayAssetManager(StingrayAssetManager stingrayAssetManager) {
        this.stingrayAssetManager = stingrayAssetManager;
    }

    public void setCurrentDriver(DriverShallow driver) {
        this.currentDriver = driver;
    }

    public void update(final TurfState turf) {
        setStatus(turf);
        updateAssets(turf);
        // Stored only after updateAssets, which needs the previous turf to compare owner ids.
        this.turf = turf;
        requestLayout();
        invalidate();
    }

     private void updateAssets(final TurfState turf){
        usernameString = turf.owner.name;

        // Reload the avatar only when none is loaded or the owner changed
        if(avatarBitmap == null || this.turf == null || this.turf.owner.id != turf.owner.id){
            // The old bitmap is recycled before the new load; if the load throws, avatarBitmap
            // stays null and iconUser still holds the drawable over the recycled bitmap.
            if (avatarBitmap != null) {
                avatarBitmap.recycle();
                avatarBitmap = null;
            }

            try {
                avatarBitmap = stingrayAssetManager.getAvatarBitmap(
                        turf.owner.avatarId,
                        turf.owner.avatarType,
                        StingrayAssetManager.AVATAR_SIZE.SMALL
                );
                iconUser = new BitmapDrawable(null, avatarBitmap.getBitmap());
            } catch (AssetNotFoundException e) {
                Log.e(TAG, e.getMessage());
            }
            if(avatarBitmap != null){

                iconWidth = (int) (avatarBitmap.getBitmap().getWidth() * iconScale);
                iconHeight = (int) (avatarBitmap.getBitmap().getHeight() * iconScale);
                iconUser.setBounds(
                        0,
                        0,
                        iconWidth,
                        iconHeight
                );

                Rect bounds = new Rect();
                usernamePaint.getTextBounds(usernameString, 0, usernameString.length(), bounds);
                usernameWidth = bounds.width();

                // Height comes from a single lowercase letter rather than the name, so every name
                // sits at the same vertical position.
                usernamePaint.getTextBounds("a", 0, 1, bounds);
                usernameHeight = bounds.height();
            }

        }
    }

    private void setStatus(final TurfState turf){
        status = turf.status;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();

        // The recycled check skips a drawable whose bitmap was released, as after a failed reload.
        if(iconUser != null && !((BitmapDrawable)iconUser).getBitmap().isRecycled()){
            iconUser.draw(canvas);
            // The text's right edge meets the view's right edge; with a height of 48 and a text
            // height of 12 the baseline is 48 - 18 = 30.
            canvas.drawText(usernameString, viewWidth - usernameWidth, viewHeight - ((viewHeight - usernameHeight) / 2), usernamePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(iconUser != null){
            // Height follows the icon only, so the name must fit within the icon's height.
            setMeasuredDimension(iconWidth + usernameWidth + iconUsernameSpacing, iconHeight);
        }else{
            setMeasuredDimension(0,0);
        }
    }

    public void recycle() {
        iconUser = null;
        if (avatarBitmap != null) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }
    }
}
