/*
 * Keeps ApeBitmap entries by string key in a least-recently-used cache bounded by the total bitmap
 * bytes. The LinkedHashMap runs in access order, so reads move an entry to the tail and trimToSize
 * evicts from the head until the total fits maxSize. The sizes map keeps the byte count taken when
 * each entry was stored, so the same amount comes off the total later. get and set lock both this
 * and ApeBitmap.class, and the hit, miss, put and eviction counters are read through synchronized
 * getters.
 */
package ata.apekit.asset;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApeBitmapLruCache {
    private int evictionCount;
    private int hitCount;
    private int missCount;
    private int putCount;
    /**
     * Sum of the stored byte counts for every key in map, in the same unit as maxSize.
     */
    private int size;
    private int maxSize;
    final LinkedHashMap<String, ApeBitmap> map;
    // Bytes counted for each entry when it was stored; a recycled bitmap reports 0 bytes.
    private final HashMap<String, Integer> sizes = new HashMap<String, Integer>();

    public ApeBitmapLruCache(int maxSize) {
        this.maxSize = maxSize;
        // The third argument, true, selects access order, so iteration starts at the least
        // recently read or written key, which trimToSize evicts first.
        this.map = new LinkedHashMap<String, ApeBitmap>(0, 0.75f, true);
    }

    public ApeBitmap get(String key) {
        if(key == null) {
            throw new IllegalArgumentException("key == null");
        } else {
            // Locks on this and ApeBitmap.class, the same locks set takes, so referenceCount changes
            // and map writes are serialized together.
            synchronized(this) {
            synchronized(ApeBitmap.class) {
                ApeBitmap mapValue = this.map.get(key);
                if(mapValue != null) {
                    // A recycled entry is dropped and counted as a miss. Its byte count from set
                    // time is subtracted so size stays in step with the sizes map.
                    if(!mapValue.getBitmap().isRecycled()){
                        // Each hit raises the entry's referenceCount while both locks are held.
                        mapValue.referenceCount++;
                        ++this.hitCount;
                        return mapValue;
                    } else {
                        this.map.remove(key);
                        this.size -= this.sizes.remove(key);
                    }
                }

                ++this.missCount;
                return null;
            }
            }
        }
    }

    public synchronized boolean contains(String key){
        // Only checks presence: a recycled entry still counts and no counter changes, but the
        // access-order lookup does move the key to most recently used.
        if(this.map.get(key)!=null){
            return true;
        }
        return false;
    }

    public void set(String key, ApeBitmap apeBitmap) {
        synchronized(this) {
            synchronized(ApeBitmap.class) {
                ++this.putCount;
                int bytes = getBitmapBytes(apeBitmap.getBitmap());
                // Bytes are added before a replaced entry's stored bytes come off. For example,
                // 400 bytes under "a" and then 300 under "a" leaves size at 400 + 300 - 400 = 300.
                this.size += bytes;
                ApeBitmap previous = this.map.put(key, apeBitmap);
                Integer previousBytes = this.sizes.put(key, bytes);
                if(previousBytes != null) {
                    this.size -= previousBytes;
                }
            }
        }
        // Trimming runs after the locks are released and takes this lock once per eviction, so an
        // entry larger than maxSize ends up evicting everything, itself included.
        this.trimToSize(this.maxSize);
    }

    private void trimToSize(int maxSize) {
        while(true) {
            synchronized(this) {
                // Keeps the invariant that size is never negative and is zero whenever the map is
                // empty.
                if(this.size < 0 || this.map.isEmpty() && this.size != 0) {
                    throw new IllegalStateException(this.getClass().getName() + ".sizeOf() is reporting inconsistent results!");
                }

                // Only a total above maxSize causes eviction; a total equal to maxSize is kept.
                if(this.size <= maxSize || this.map.isEmpty()) {
                    return;
                }

                // Evict the least recently used entry
                Map.Entry<String, ApeBitmap> toEvict = this.map.entrySet().iterator().next();
                String key = toEvict.getKey();
                ApeBitmap value = toEvict.getValue();
                this.map.remove(key);
                this.size -= this.sizes.remove(key);
                ++this.evictionCount;
            }
        }
    }

    public final void evictAll() {
        // A limit of -1 can never be met, so the loop stops only once the map is empty.
        this.trimToSize(-1);
    }

    public final synchronized int getSize() {
        return this.size;
    }

    public final synchronized int getMaxSize() {
        return this.maxSize;
    }

    public final synchronized void clear() {
        this.evictAll();
    }

    public final synchronized int getHitCount() {
        return this.hitCount;
    }

    public final synchronized int getMissCount() {
        return this.missCount;
    }

    public final synchronized int getPutCount() {
        return this.putCount;
    }

    public final synchronized int getEvictionCount() {
        return this.evictionCount;
    }

    private static int getBitmapBytes(Bitmap bitmap) {
        int result;
        // From API 12 on, getByteCount is reached through the nested class, so that method is
        // referenced only on versions that have it. Older versions multiply row bytes by height,
        // for example 400 bytes per row times 50 rows gives 20000.
        if(Build.VERSION.SDK_INT >= 12) {
            result = BitmapHoneycombMR1.getByteCount(bitmap);
        } else {
            result = bitmap.getRowBytes() * bitmap.getHeight();
        }

        if(result < 0) {
            throw new IllegalStateException("Negative size: " + bitmap);
        } else {
            return result;
        }
    }

    @TargetApi(12)
    private static class BitmapHoneycombMR1 {
        static int getByteCount(Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    }
}
