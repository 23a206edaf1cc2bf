/*
 * Builds a flat quad from the inherited tileCoords vertex array, optionally shifted in x and z,
 * and draws it with a texture bound to whichever slot the binder hands back.
 */
package ata.stingray.widget.map;

import android.opengl.GLES20;

import ata.stingray.stargazer.managers.TextureBinder;

public class Tile extends DrawRect {

    public Tile() {
        super();
        
        setUp(tileCoords);
    }

    public Tile(float offsetX, float offsetZ) {
        float[] realCoords = new float[12];
        // The 12 floats are four x,y,z vertices. For example, index 5 gives 5 % 3 == 2, so it is a
        // z and gets offsetZ, while each y is copied unchanged.
        for (int i = 0; i < 12; i++) {
            switch (i % 3) {
            case 0:
                realCoords[i] = tileCoords[i] + offsetX;
                break;
            case 1:
                realCoords[i] = tileCoords[i];
                break;
            case 2:
                realCoords[i] = tileCoords[i] + offsetZ;
                break;
            }
        }
        setUp(realCoords);
    }

    public void draw(int program, int texture) {
        int textureSlot = TextureBinder.getInstance().bindTextureToAnySlot(texture);
        // The sampler uniform must be set to the returned slot before super.draw issues the draw.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_Texture"), textureSlot);
        super.draw(program);
    }
}
