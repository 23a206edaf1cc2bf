package ata.stingray.stargazer.managers;

import android.opengl.GLES20;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 *
 * TextureBinder is responsible for (what else) binding textures to texture slots.
 * The objective is to avoid binding a particular texture to a slot twice.
 *
 */


public class TextureBinder extends SingletonManager
{
    private static final int[] TEXTURE_SLOTS =
    {
        GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE1, GLES20.GL_TEXTURE2, GLES20.GL_TEXTURE3, GLES20.GL_TEXTURE4, GLES20.GL_TEXTURE5, GLES20.GL_TEXTURE6,
        GLES20.GL_TEXTURE7, GLES20.GL_TEXTURE8, GLES20.GL_TEXTURE9, GLES20.GL_TEXTURE10, GLES20.GL_TEXTURE11, GLES20.GL_TEXTURE12, GLES20.GL_TEXTURE13, 
        GLES20.GL_TEXTURE14, GLES20.GL_TEXTURE15, GLES20.GL_TEXTURE16, GLES20.GL_TEXTURE17, GLES20.GL_TEXTURE18, GLES20.GL_TEXTURE19, GLES20.GL_TEXTURE20, 
        GLES20.GL_TEXTURE21, GLES20.GL_TEXTURE22, GLES20.GL_TEXTURE23, GLES20.GL_TEXTURE24, GLES20.GL_TEXTURE25, GLES20.GL_TEXTURE26, GLES20.GL_TEXTURE27, 
        GLES20.GL_TEXTURE28, GLES20.GL_TEXTURE29, GLES20.GL_TEXTURE30, GLES20.GL_TEXTURE31,
    };
    
    private static int numTextureUnits = 16; // Default value.  Should be overwritten if we can query the number of texture units available.
    
    private int nextTextureSlot = 0;
    private ArrayList<Integer> boundTextures = null;  // The array index is the same as the slot index, the integer is the texture reference.
    private SparseArray<Integer> textureToSlotMap = new SparseArray<Integer>();


    /**
     * Default constructor
     */
    private TextureBinder()
    {
        this.boundTextures = new ArrayList<Integer>();
        
        int[] maxTextureUnits = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, maxTextureUnits, 0);
        // The queried count is used only if it is positive; otherwise the default of 16 stays.
        if (maxTextureUnits[0] > 0)  // Value should never be 0 so we check for that.
        {
            TextureBinder.numTextureUnits = maxTextureUnits[0];
        }
        
        // The list is pre-filled with nulls so set() works for every slot index. ArrayList.set
        // throws past the current size.
        for (int i = 0; i < TextureBinder.numTextureUnits; ++i)
        {
            this.boundTextures.add(null);
        }
    }


    /**
     * Get the TextureBinder instance responsible for binding textures to slots.
     *
     */
    public static TextureBinder getInstance()
    {
        return (TextureBinder) SingletonManager.getInstanceOfClass(TextureBinder.class);
    }


    /**
     * Removes all entries in the cache but does not unbind them.
     *
     */
    public synchronized void clearBoundTextureCache()
    {
        synchronized (TextureBinder.class)
        {
            for (int i = 0; i < TextureBinder.numTextureUnits; ++i)
            {
                this.boundTextures.set(i, null);
            }

            this.textureToSlotMap.clear();
            // Refilling starts again from unit 0.
            this.nextTextureSlot = 0;
        }
    }
    

    /**
     * Bind the texture to any available slot.
     *
     * @param textureRef the texture reference to bind
     */
    public synchronized int bindTextureToAnySlot(int textureRef)
    {
        synchronized (TextureBinder.class)
        {
            int slotBound = -1;
            
            // A cached texture returns its remembered slot with no GL call. This relies on nothing
            // else having rebound that unit since.
            if (this.textureToSlotMap.get(textureRef) != null)
            {
                slotBound = this.textureToSlotMap.get(textureRef);
            }
            else
            {
                // The slot about to be reused may hold another texture. Its reverse mapping is
                // dropped so a later request for it rebinds instead of returning a slot that now
                // holds something else.
                Integer textureRefToPurge = this.boundTextures.get(this.nextTextureSlot);

                if (textureRefToPurge != null)
                {
                    this.textureToSlotMap.remove(textureRefToPurge);
                }

                this.boundTextures.set(this.nextTextureSlot, textureRef);
                this.textureToSlotMap.put(textureRef, this.nextTextureSlot);

                // glBindTexture acts on the active unit, so the unit must be selected first.
                GLES20.glActiveTexture(TextureBinder.TEXTURE_SLOTS[this.nextTextureSlot]);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureRef);
                
                slotBound = this.nextTextureSlot;
                // Slots are handed out round-robin, so a new texture evicts whatever sits in the
                // oldest slot. With 16 units, slot 15 is followed by slot 0.
                this.nextTextureSlot = (this.nextTextureSlot + 1) % TextureBinder.numTextureUnits;
            }

            // This is a 0-based index into TEXTURE_SLOTS, not the GL_TEXTUREn constant.
            return slotBound;
        }
    }

    
    /**
     * Removes the entry with the given texture reference from the slot cache.
     *
     * @param textureRef the texture reference to unbind
     */
    public synchronized void unbindTexture(int textureRef)
    {
        synchronized (TextureBinder.class)
        {
            if (this.textureToSlotMap.get(textureRef) != null)
            {
                // Only the reverse mapping goes. The next bind of this texture takes a fresh slot.
                this.textureToSlotMap.remove(textureRef);
            }
        }
    }
}
