/*
 * Extends TiledScrollView into a pannable, pinch-zoomable map. Background tiles are decoded from
 * numbered PNG assets into `container`, and each turf becomes a TurfContainerView positioned from
 * its map coordinates. Touches reach the scale detector first and reach the gesture detector only
 * when no pinch is running. A pinch changes `scale`, and onScale then re-lays out every live tile
 * and turf. fillTiles computes missing tiles off the UI thread and attaches them on it. The tile
 * and turf views are tracked by SoftReference in maps keyed by tile and turf id, and updateMap
 * resets all of this when the city changes.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ata.apekit.util.CallbackCreator;
import ata.apekit.widget.TiledScrollView;
import ata.apekit.widget.TiledScrollViewTile;
import ata.stingray.R;
import ata.stingray.core.MapManager;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.resources.Turf;
import ata.stingray.core.resources.TurfPosition;
import ata.stingray.widget.map.TurfContainerView;

import com.google.gson.Gson;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;

/**
 * Used for holding the tiles of the map.
 * <p/>
 * Turf objects added to it are placed at the right position on the map.
 */
public class TurfMap extends ata.apekit.widget.TiledScrollView {

    /**
     * The injector fills these fields. bus and stingrayAssetManager can also be replaced through
     * the setters, and both are handed to each turf view that addTurf creates.
     */
    @Inject Gson gson;
    @Inject Bus bus;
    @Inject StingrayClient stingrayClient;
    @Inject StingrayAssetManager stingrayAssetManager;
    @Inject CallbackCreator cbCreator;
    private int test_turfs = 0;

    protected int cityId;

    /**
     * Pixel sizes read from the TurfMap styleable. Only the turf tile size is required, and
     * haloSize stays -1 when it is absent.
     */
    protected int turfTileSize;
    protected int haloSize;

    protected GestureDetector gestureDetector;
    protected ScaleGestureDetector scaleDetector;

    protected int mapWidth;
    protected int mapHeight;

    protected FrameLayout haloContainer;

    /**
     * Keyed by turf id. The values are SoftReferences, so a lookup must check get() for null, as
     * onScale does.
     */
    protected ConcurrentMap<Integer, SoftReference<TurfContainerView>> turfs = new ConcurrentHashMap<Integer, SoftReference<TurfContainerView>>();
    protected ConcurrentMap<Integer, SoftReference<TurfHalo>> halos= new ConcurrentHashMap<Integer, SoftReference<TurfHalo>>();

    /**
     * Current zoom factor, clamped by ScaleListener to between getWidth()/2700 and 2. Every
     * layout-param helper multiplies by it.
     */
    protected float scale=1.0f;

    public TurfMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TurfMap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void readAttributes(AttributeSet attrs) {
        super.readAttributes(attrs);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TurfMap);
        // Index 0: turf tile size, index 1: halo size
        turfTileSize = typedArray.getDimensionPixelSize(0, -1);
        haloSize = typedArray.getDimensionPixelSize(1, -1);
        typedArray.recycle();
        if (turfTileSize == -1) {
            throw new IllegalArgumentException("Turf tile size is a required attribute on TurfMap.");
        }
    }

    @Override
    protected void setup() {
        super.setup();

        // The halo layer starts at the unscaled image size from the attributes, and onScale later
        // resizes it together with the tile container.
        haloContainer = new FrameLayout( getContext() );
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(attrs.imageWidth, attrs.imageHeight);
        addView(haloContainer, lp);

        // These starting sizes are replaced with the city's real dimensions by initializeMap.
        mapWidth = attrs.imageWidth;
        mapHeight = attrs.imageHeight;

        scaleDetector = new ScaleGestureDetector( getContext(), new ScaleListener() );
        gestureDetector = new GestureDetector( getContext(), new GestureListener() );
    }

    public void updateMap(int cityId){
        // Does nothing when the id is unchanged. cityId starts at 0, so a first call with 0 loads
        // nothing.
        if(cityId != this.cityId){
            container.removeAllViews();
            tiles.clear();
            // Remove all child views; the tile container is re-added in initializeMap
            removeAllViews();
            turfs.clear();

            this.cityId = cityId;
            initializeMap();
            // The halo layer is re-added after the tile container, so it is drawn above the tiles.
            addView(haloContainer);
            fillTiles();
        }
    }
    protected void initializeMap(){
        MapManager mapManager = MapManager.getInstance();

        mapWidth = mapManager.getWidth(cityId);
        mapHeight = mapManager.getHeight(cityId);
        // Sized at scale 1 even if a zoom is active; the scaled size is only applied at the next
        // onScale.
        container.setLayoutParams(new ViewGroup.LayoutParams(mapWidth, mapHeight));
        addView(container);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        scaleDetector.onTouchEvent(me);
        if( !scaleDetector.isInProgress() ){
            gestureDetector.onTouchEvent(me);
        }
        // Always consumes the event, so this view keeps receiving every event of the gesture.
        return true;
    }

    @Override
    protected void fillTiles() {

        // For each spot in the cachable area, check to see if the tile exists.
        // Create it if it doesn't

        final Rect cachable = new Rect();
        getCachableRect( cachable );

        new AsyncTask<Void, View, Void>(){

            @Override
            protected Void doInBackground(Void... voids) {

                // Steps through the cachable rectangle by one scaled tile and converts pixels back
                // to tile indices. For example, with tileWidth 256 and scale 0.5 the step is 128,
                // and col 384 gives tileX 3.
                for(int row=cachable.top; row<cachable.bottom; row+=((int)(attrs.tileHeight*scale))){
                    for(int col=cachable.left; col<cachable.right; col+=((int)(attrs.tileWidth*scale))){
                        int tileX=(int)(col/(attrs.tileWidth*scale));
                        int tileY=(int)(row/(attrs.tileHeight*scale));

                        // Skips positions beyond the tile grid, which arise when the cachable area
                        // is larger than the scaled map.
                        if(tileX<attrs.tileXMax && tileY<attrs.tileYMax){
                            TiledScrollViewTile itile = new TiledScrollViewTile(tileX, tileY);

                            // The lock joins the "already loaded?" check and the tile creation
                            // into one step across threads. A tile counts as missing when it has
                            // no entry or when its soft reference has been cleared.
                            synchronized(TurfMap.this){
                                if(!tiles.containsKey(itile) || tiles.get(itile).get()==null){
                                    try {
                                        // publishProgress hands the view to onProgressUpdate on
                                        // the UI thread. A null view, which getNewTile returns
                                        // when memory runs out, is skipped there.
                                        publishProgress(getNewTile(itile));
                                    } catch ( IOException e ) {
                                        Log.wtf( TiledScrollView.class.getName(), e );
                                    }
                                }
                            }
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(View... progress){
                for(View tile:progress){
                    if(tile!=null){
                        TiledScrollViewTile itile = (TiledScrollViewTile)tile.getTag();
                        tile.setId(new Random().nextInt());
                        // Checks again on the UI thread, because another fill pass may have
                        // attached the same tile since the background check.
                        if(!tiles.containsKey(itile) || tiles.get(itile).get()==null){
                            FrameLayout.LayoutParams lp = getTileLayoutParams(itile);
                            tile.setLayoutParams(lp);
                            container.addView(tile, lp);
                            tiles.put(itile, new SoftReference<View>(tile));
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Void result){
            }

        }.execute((Void)null);
    }

    private FrameLayout.LayoutParams getTileLayoutParams(TiledScrollViewTile itile){
        // Margins are truncated separately, so neighbours can end up to one pixel apart; the extra
        // pixel of width closes that gap. For example, with width 256 and scale 0.7, tile 1 covers
        // 179–359 and tile 2 starts at 358.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)(attrs.tileWidth*scale)+1, (int)(attrs.tileHeight*scale)+1);
        lp.leftMargin = (int)(itile.x*attrs.tileWidth*scale);
        lp.topMargin = (int)(itile.y*attrs.tileHeight*scale);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        return lp;
    }

    private FrameLayout.LayoutParams getTurfTileLayoutParams(TurfPosition turfPosition, TurfContainerView turfObj){
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(turfObj.getScaledWidth(), turfObj.getScaledHeight());
        // Turf coordinates are multiplied by 10 and then by scale to get pixels, and the view is
        // shifted left and up by its scaled offsets. For example, x=12 at scale 1.5 gives 180
        // minus the horizontal offset.
        lp.leftMargin = (int)(turfPosition.x*10*scale - turfObj.getScaledOffsetHorizontal());
        lp.topMargin = (int)(turfPosition.y*10*scale - turfObj.getScaledOffsetVertical());
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        return lp;
    }

    private FrameLayout.LayoutParams getHaloLayoutParams(TurfPosition turfPosition) {
        // position halo at x,y given
        FrameLayout.LayoutParams haloLp = new FrameLayout.LayoutParams((int)(haloSize*scale), (int)(haloSize*scale));
        haloLp.leftMargin = (int)(turfPosition.x*10*scale - (haloSize*scale)/2);
        haloLp.topMargin = (int)(turfPosition.y*10*scale - (haloSize*scale)/2);
        haloLp.gravity = Gravity.LEFT | Gravity.TOP;
        return haloLp;
    }

    public void onScale(){
        FrameLayout.LayoutParams containerLp;
        // The same LayoutParams instance is given to both layers, so the tile layer and the halo
        // layer always share the scaled map size.
        containerLp = new FrameLayout.LayoutParams((int)(mapWidth*scale), (int)(mapHeight*scale));
        container.setLayoutParams(containerLp);
        haloContainer.setLayoutParams(containerLp);

        for(Iterator<TiledScrollViewTile> tIt = tiles.keySet().iterator(); tIt.hasNext();){
            TiledScrollViewTile itile = tIt.next();
            View tile = tiles.get(itile).get();
            if(tile!=null){
                tile.setLayoutParams(getTileLayoutParams(itile));
            }
        }

        for(Iterator<Integer> tIt = turfs.keySet().iterator(); tIt.hasNext();){
            Integer turfId = tIt.next();
            TurfContainerView turfObject = turfs.get(turfId).get();
            if(turfObject!=null){
                Turf turf = (Turf)turfObject.getTag();

                TurfPosition turfPosition = turf.getTurfPosition();
                // The scale is set before the layout params are computed, because
                // getTurfTileLayoutParams reads the view's scaled size and offsets.
                turfObject.setScale(scale);
                turfObject.setLayoutParams(getTurfTileLayoutParams(turfPosition, turfObject));
            }
        }
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        protected boolean mScaled = false;

        @Override
        public boolean onScale( ScaleGestureDetector detector ) {

            // dScale is only a change test: when the span has not moved, scale stays untouched and
            // no re-layout happens.
            final float dScale = detector.getCurrentSpan() - detector.getPreviousSpan();
            float fScale = scale * detector.getScaleFactor();

            if( dScale != 0 ){
                // Clamps the compounded factor. For example, a view 1080px wide has a minimum of
                // 0.4, so fScale 0.3 becomes 0.4 and 2.5 becomes 2.
                scale = Math.min( 2f, Math.max( fScale, getWidth()/2700f ) );
                TurfMap.this.onScale();
            }

            // Returning true makes the detector measure the next factor from this event, so
            // multiplying it into scale compounds correctly.
            return true;
        }
    }

    public class GestureListener implements GestureDetector.OnGestureListener{

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
            // Passes the detector's distances through unchanged as a scroll offset.
            smoothScrollBy((int)distanceX, (int)distanceY);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
            // Flings involving more than one pointer, or that end during a pinch, are ignored so
            // that a zoom gesture does not also throw the map.
            if( motionEvent!=null &&
                    motionEvent2!=null &&
                    ( motionEvent.getPointerCount() > 1 ||
                    motionEvent2.getPointerCount() > 1 ) ){
                return false;
            }

            if(scaleDetector.isInProgress()){
                return false;
            }

            fling( (int)(-velocityX), (int)(-velocityY) );

            return true;
        }
    }

    /**
     * Will add a turf object to the map to be rendered.
     * <p/>
     * It may be called multiple times with the same turf object. Checks to see if it exists before adding.
     */
    public void addTurf(Turf turf) {
        // A turf id already present is not added again, so repeated calls with the same turf are
        // harmless.
        if(!turfs.containsKey(turf.id) || turfs.get(turf.id)==null){
            TurfContainerView turfObject = new TurfContainerView( getContext() );
            turfObject.setStingrayAssetManager(stingrayAssetManager);
            turfObject.setTag(turf);
            turfObject.setBus( bus );

            TurfPosition turfPosition = turf.getTurfPosition();
            // The scale is set before the layout params are built, so a turf added while zoomed
            // gets the current scaled size and position.
            turfObject.setScale(scale);
            FrameLayout.LayoutParams lp = getTurfTileLayoutParams(turfPosition, turfObject);

            turfObject.setLayoutParams( lp );

            // Turf views are added to the map itself rather than to `container`. Because they are
            // added later, they are drawn above the tile and halo layers.
            addView(turfObject, lp);
            turfs.put(turf.id, new SoftReference<TurfContainerView>(turfObject));
        }
        TurfContainerView test_view = turfs.get(turf.id).get();
    }

    public void addTurfs( List<Turf>turfCollection ){
        // Each turf goes through addTurf, so duplicates in the list are skipped; an empty list
        // changes nothing.
        for( Turf turf : turfCollection ){
            addTurf(turf);
        }
    }

    public TurfTile getTurfTile( TiledScrollViewTile itile ){
        // The tile must already be in `tiles`, or get() on the null entry throws. If its soft
        // reference was cleared, the result is null.
        return (TurfTile)tiles.get( itile ).get();
    }
    @Override
    protected View getNewTile( TiledScrollViewTile itile ) throws IOException {

        View view;
        MapManager mapManager = MapManager.getInstance();

        // Tile indices map row-major onto a grid three tiles wide, numbered from 1. So (0,0) gives
        // map_1.png and (2,1) gives map_6.png.
        String resId = "map_" + (itile.x + itile.y * 3 + 1) + ".png";
        if(resId!=null){
            InputStream openAssetStream = null;
            final BitmapFactory.Options baseBitmapOptions = new BitmapFactory.Options();
            baseBitmapOptions.inDensity = 160; // Force the size, always
            ImageView imageView;
            try {
                openAssetStream = getResources().getAssets().open(resId);
                Bitmap bmp = BitmapFactory.decodeResourceStream(null, null, openAssetStream, null, baseBitmapOptions);
                view = imageView = new TurfTile(getContext());
                imageView.setImageBitmap(bmp);
            } catch (IOException e) {
                // A missing asset becomes an IOException naming it, which fillTiles catches and
                // logs.
                throw new IOException("Cannot open asset at: " + resId);
            } catch(OutOfMemoryError oom) {
                // Out of memory is logged and yields a null view instead of propagating the error,
                // and fillTiles skips the null.
                Log.e(this.getClass().getCanonicalName(), "Out of memory", oom);
                view=null;
            } finally {
                // The stream is closed on every path, including the out-of-memory and IOException
                // cases.
                if (openAssetStream != null){
                    openAssetStream.close();
                }
            }
            if(view!=null){
                // The tag carries the tile key, which onProgressUpdate reads back to position the
                // view and record it in `tiles`.
                view.setTag(itile);
            }
        }else{
            ImageView imageView;
            view = imageView = new TurfTile(getContext());
            Drawable tile = getResources().getDrawable(R.drawable.turf_tile_empty);
            imageView.setImageDrawable(tile);
            view.setTag(itile);

        }
        return view;
    }

    public void setBus(Bus bus) {
        // Only turf views created after this call receive the new bus, since addTurf passes it on
        // at creation time.
        this.bus = bus;
    }

    public void setStingrayAssetManager( StingrayAssetManager stingrayAssetManager ) {
        // Like setBus, this only affects turf views that addTurf creates afterwards.
        this.stingrayAssetManager = stingrayAssetManager;
    }
}
