/*
 * Scrolls a container sized by the imageWidth and imageHeight attributes beneath the view and
 * fills it lazily with tile views. Moves from smoothScrollBy, fling or any scrollTo end in
 * onScrollChanged, which calls fillTiles when the top-left corner crosses into another tile column
 * or row; a size change fills too. fillTiles walks the grid covering the visible area plus one
 * tile of margin and adds each tile lacking a view in the tiles map. Attributes must be read
 * before setup, since setup sizes the container from them.
 */
package ata.apekit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import ata.apekit.R;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A view scrolling in both directions over a large image cut into tiles. Tiles are made by
 * getNewTile for the area around the visible one and kept in {@link #container}.
 */
public abstract class TiledScrollView extends FrameLayout {
    /**
     * Minimum gap in milliseconds between smoothScrollBy calls for the move to animate; closer
     * calls jump straight to the target.
     */
    private static final int ANIMATED_SCROLL_GAP = 250;

    protected TiledScrollViewTileAttribute attrs;
    protected FrameLayout container;
    /**
     * Lookups use a freshly made TiledScrollViewTile(x, y), so an entry is found only if that
     * class compares by x and y.
     */
    protected Map<TiledScrollViewTile, SoftReference<View>> tiles =
            new ConcurrentHashMap<TiledScrollViewTile, SoftReference<View>>();

    private OverScroller scroller;
    private long lastScroll;
    /**
     * Tile column and row of the last fill; -1 makes the first scroll change always fill.
     */
    private int lastFillX = -1, lastFillY = -1;

    public TiledScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        setup();
    }

    public TiledScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        setup();
    }

    /**
     * Dimensions are read in pixels, with 0 when absent; tileWidth and tileHeight must be nonzero,
     * since fillTiles and onScrollChanged divide by them.
     */
    protected void readAttributes(AttributeSet attributeSet) {
        TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.TiledScrollView);
        attrs = new TiledScrollViewTileAttribute(
                a.getDimensionPixelSize(R.styleable.TiledScrollView_tileWidth, 0),
                a.getDimensionPixelSize(R.styleable.TiledScrollView_tileHeight, 0),
                a.getDimensionPixelSize(R.styleable.TiledScrollView_tileMarginLeft, 0),
                a.getDimensionPixelSize(R.styleable.TiledScrollView_tileMarginTop, 0),
                a.getDimensionPixelSize(R.styleable.TiledScrollView_imageWidth, 0),
                a.getDimensionPixelSize(R.styleable.TiledScrollView_imageHeight, 0),
                a.getString(R.styleable.TiledScrollView_filePattern));
        a.recycle();
    }

    protected void setup() {
        scroller = new OverScroller(getContext());
        container = new FrameLayout(getContext());
        // The container has the full image size, so the scroll range is the image size minus the
        // view size.
        addView(container, new FrameLayout.LayoutParams(attrs.imageWidth, attrs.imageHeight));
    }

    /**
     * Makes the tile view for the given tile index.
     */
    protected abstract View getNewTile(TiledScrollViewTile tile) throws IOException;

    /**
     * Adds every tile of the cachable area that is missing or was reclaimed.
     */
    protected void fillTiles() {
        Rect cachable = new Rect();
        getCachableRect(cachable);
        // Starts at the tile containing the rect's top-left corner and continues while a tile
        // starts before the far edge; with 256-pixel tiles and a rect from (44, 0) to (1036,
        // 1256), columns 0 to 4 and rows 0 to 4 are checked, within tileXMax and tileYMax.
        for (int y = cachable.top / attrs.tileHeight; y * attrs.tileHeight < cachable.bottom && y < attrs.tileYMax; y++) {
            for (int x = cachable.left / attrs.tileWidth; x * attrs.tileWidth < cachable.right && x < attrs.tileXMax; x++) {
                TiledScrollViewTile tile = new TiledScrollViewTile(x, y);
                SoftReference<View> ref = tiles.get(tile);
                if (ref != null && ref.get() != null)
                    continue;
                try {
                    View view = getNewTile(tile);
                    // A null view leaves the tile absent, so the next fill asks for it again.
                    if (view == null)
                        continue;
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(attrs.tileWidth, attrs.tileHeight);
                    // Tile (2, 1) with 256-pixel tiles and margins of 10 sits at left 522, top
                    // 266.
                    lp.leftMargin = x * attrs.tileWidth + attrs.tileMarginLeft;
                    lp.topMargin = y * attrs.tileHeight + attrs.tileMarginTop;
                    container.addView(view, lp);
                    tiles.put(tile, new SoftReference<View>(view));
                } catch (IOException e) {
                    android.util.Log.w(TiledScrollView.class.getName(), e);
                }
            }
        }
    }

    /**
     * The visible area in content coordinates, grown by one tile on every side.
     */
    protected void getCachableRect(Rect rect) {
        // Left and top are clamped at 0 but right and bottom are not, so the loops' tileXMax and
        // tileYMax bounds keep the grid inside the image; scroll (300, 200), view 480 by 800 and
        // 256-pixel tiles give (44, 0, 1036, 1256).
        rect.set(Math.max(0, getScrollX() - attrs.tileWidth), Math.max(0, getScrollY() - attrs.tileHeight),
                getScrollX() + getWidth() + attrs.tileWidth, getScrollY() + getHeight() + attrs.tileHeight);
    }

    private int getMaxScrollX() {
        return Math.max(0, container.getWidth() - getWidth());
    }

    private int getMaxScrollY() {
        return Math.max(0, container.getHeight() - getHeight());
    }

    public void smoothScrollBy(int dx, int dy) {
        // The target is clamped to the scroll range first; at scrollX 950 with a maximum of 1000,
        // dx 100 scrolls by 50.
        int x = Math.max(0, Math.min(getScrollX() + dx, getMaxScrollX()));
        int y = Math.max(0, Math.min(getScrollY() + dy, getMaxScrollY()));
        long now = AnimationUtils.currentAnimationTimeMillis();
        // Calls more than ANIMATED_SCROLL_GAP apart start an animation that computeScroll advances
        // frame by frame; rapid calls cancel any running animation and jump, so a stream of small
        // steps does not queue animations.
        if (now - lastScroll > ANIMATED_SCROLL_GAP) {
            scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
            postInvalidate();
        } else {
            if (!scroller.isFinished())
                scroller.abortAnimation();
            scrollTo(x, y);
        }
        lastScroll = now;
    }

    public void fling(int velocityX, int velocityY) {
        // The fling is bounded by 0 and the maximum scroll on each axis, so it stops at the image
        // edges.
        scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, getMaxScrollX(), 0, getMaxScrollY());
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the scroller's current position and asks for another frame until the
        // scroller reports finished.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Fills again only once the view has moved onto another tile.
        int fillX = l / attrs.tileWidth, fillY = t / attrs.tileHeight;
        if (fillX != lastFillX || fillY != lastFillY) {
            lastFillX = fillX;
            lastFillY = fillY;
            fillTiles();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes the visible area, so tiles are filled even without scrolling.
        fillTiles();
    }
}
