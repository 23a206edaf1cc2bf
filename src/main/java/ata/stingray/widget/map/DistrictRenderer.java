/*
 * Renders one map district as a grid of textured tiles, and draws lines between turfs that show
 * which routes are unlocked. load creates one texture per tile and needs a current GL context; it
 * must run before draw. updateState must supply a state before drawProgression. deleteTextures
 * frees the tile textures, and reload rebuilds the line rectangle's buffers.
 */
package ata.stingray.widget.map;

import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.asset.AssetNotFoundException;
import ata.stingray.core.resources.DistrictState;
import ata.stingray.stargazer.common.Transform;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.objects.Shader;

import com.crashlytics.android.Crashlytics;

public class DistrictRenderer {
    public static final String TAG = DistrictRenderer.class.getCanonicalName();
    public float darkenOverride;
    private DrawRect lineRect;

    private Transform lineTransform;
    private Tile[] tiles;

    private int[] textures;

    private ApeAssetManager apeAssetManager;

    private MapConfig.DistrictConfig districtConfig;
    private DistrictState state;

    public DistrictRenderer(ApeAssetManager apeAssetManager) {
        this.darkenOverride = 0.0f;
        this.apeAssetManager = apeAssetManager;
    }

    public void setApeAssetManager(ApeAssetManager apeAssetManager) {
        this.apeAssetManager = apeAssetManager;
    }

    /**
     * Loads the tile textures for the given district.
     * @param newConfig District config object with the proper map constants.
     */
    public void load(MapConfig.DistrictConfig newConfig) {
        this.districtConfig = newConfig;
        try {
            // Both arrays have tileNumX * tileNumY slots, for example 12 for a 4 by 3 grid.
            textures = new int[districtConfig.tileNumX * districtConfig.tileNumY];
            tiles = new Tile[districtConfig.tileNumX * districtConfig.tileNumY];

            //get texture ids
            GLES20.glGenTextures(districtConfig.tileNumX * districtConfig.tileNumY, textures, 0);
            for (int z = 0; z < districtConfig.tileNumY; z++) {
                for (int x = 0; x < districtConfig.tileNumX; x++) {
                    // Row-major index: with tileNumX 3, the tile at x=1, z=2 gets index 7 and
                    // loads the asset ending in 8, since asset names count from 1. Each tile sits
                    // at the district's x and z position plus its grid offset.
                    int tileNum = x + (districtConfig.tileNumX * z);
                    tiles[tileNum] = new Tile(districtConfig.position[0] + x, districtConfig.position[2] + z);
                    ApeBitmap apeBitmap = apeAssetManager.getApeBitmap(districtConfig.location + districtConfig.prefix + (tileNum + 1));
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[tileNum]);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, apeBitmap.getBitmap(), 0);
                    // GL keeps its own copy of the pixels once they are uploaded, so the bitmap is
                    // recycled at once.
                    apeBitmap.recycle();
                }
            }
        }
        catch (AssetNotFoundException e) {
            Crashlytics.log(TAG + e.toString());
            Log.wtf(TAG, e.toString());
        }
    }

    public void updateState(DistrictState state) {
        this.state = state;
    }

    public void draw(int mapProgram) {
        for (int i = 0; i < districtConfig.tileNumX * districtConfig.tileNumY; i++) {
            if (tiles[i] != null) {
                tiles[i].draw(mapProgram, textures[i]);
            }
        }
    }

    /**
     * Draws the progression lines over turfs.
     */
    public void drawProgression(Shader shader) {
        if (lineRect == null) {
            lineRect = new DrawRect();
            lineTransform = new Transform();
        }

        // turfUnlockMap maps each source turf to the turfs it leads to. One line is drawn per
        // pair, coloured by whether the destination is unlocked; a destination missing from
        // turfsUnlocked counts as locked.
        for (int locationIndex = 0; locationIndex < state.turfUnlockMap.size(); locationIndex++) {
            int fromLocation = state.turfUnlockMap.keyAt(locationIndex);
            for(int toLocation : state.turfUnlockMap.valueAt(locationIndex)) {
                boolean allowAccess = state.turfsUnlocked.get(toLocation, false);
                drawProgressionLine(shader, fromLocation, toLocation, allowAccess);
            }
        }
    }

    private void drawProgressionLine(Shader shader, int fromTurfId, int toTurfId, boolean unlocked) {
        if (lineRect == null) {
            lineRect = new DrawRect();
            lineTransform = new Transform();
        }

        if (unlocked) {
            // Unlocked lines are white; both colours use 25% alpha.
            shader.setUniform("u_LineColor", UniformValue.tempInstance(1f, 1f, 1f, 0.25f));
        }
        //Locked: show in red.
        else {
            shader.setUniform("u_LineColor", UniformValue.tempInstance(0.929f,0.109f,0.101f,0.25f) );
        }


        // Turf positions are 2D map points, given as x then z.
        float[] start = districtConfig.turfPositions[fromTurfId];
        float[] end = districtConfig.turfPositions[toTurfId];
        float[] slope = {end[0] - start[0], end[1] - start[1]};
        float distance = (float) Math.sqrt(slope[0] * slope[0] + slope[1] * slope[1]);
        float angle = (float) (Math.atan2(slope[1], slope[0]) * 180 / Math.PI);
        // The rect spans 0..1 in X and Z, so this makes it 0.01 wide, flat, and as long along Z as
        // the gap between the two turfs.
        lineTransform.setScale(0.01f, 0, distance);
        //Offset by 90
        lineTransform.setRotate(0, -angle + 90, 0);
        lineTransform.setTranslate(start[0], 0, start[1]);
        float[] lineMatrix = lineTransform.toMatrix();
        shader.setMatrix(Shader.MatrixType.MODEL, lineMatrix);
        lineRect.draw(shader.getProgram());
    }

    public int getTexture(int texNum) {
        // Valid only between load and deleteTextures.
        return textures[texNum];
    }

    public void deleteTextures() {
        if (textures != null) {
            GLES20.glDeleteTextures(districtConfig.tileNumX * districtConfig.tileNumY, textures, 0);
            // Clearing the array makes a second call a no-op instead of deleting the names twice.
            textures = null;
        }
    }

    /***
     * Rebuilds the buffers of the progression line rect, if it was created.
     */
    public void reload() {
        if (lineRect != null) {
            lineRect.reload();
        }
    }

    public void setDarkenOverride(float newOverride)
    {
        this.darkenOverride = newOverride;
    }
}
