/*
 * Steps through an AnimatedTexture's frames by elapsed time and hands out the current frame's
 * sheet texture and texture coordinates; update feeds time in, and the getters read the frame it
 * selects.
 */
package ata.stingray.stargazer.objects;

public class AnimationController
{
    private int currentFrame = 0;    
    private float frameDelay = 2.0f;
    private float leftoverTime = 0.0f;
    private Actor actor = null;
    private AnimatedTexture texture = null;
    
    public AnimationController(Actor actor, AnimatedTexture texture)
    {
        this.actor = actor;
        this.texture = texture;       
    }
    
    public void resetAnimation()
    {
        currentFrame = 0;
    }
    
    public void nextFrame()
    {
        //note: assumes texture has loaded
        currentFrame = (currentFrame + 1) % texture.getNumFrames();
    }
    
    public void update(float dt)
    {
        // check if it is time to next frame
        // note: this allows for updates to happen from outside the render non-sequentially
        leftoverTime += dt;
        // Time carries over between calls: with frameDelay 2.0, a dt of 5 advances two frames and
        // keeps 1.0, and exactly 2.0 of time does not yet advance.
        while (leftoverTime > frameDelay)
        {
            nextFrame();
            leftoverTime -= frameDelay;
        }
    }
    
    /**
     * Must be above zero; at zero or below, update never leaves its loop once time has built up.
     */
    public void setAnimationFrameDuration(float duration)
    {
        frameDelay = duration;
    }
    
    public float[] getTextureOffset()
    {
        return texture.getFrameOffset(currentFrame);
    }
    
    public float[] getTextureScale()
    {
        return texture.getFrameScale(currentFrame);
    }
    
    public float[] getTextureMin()
    {
        return texture.getFrameMin(currentFrame);
    }
    
    public float[] getTextureMax()
    {
        return texture.getFrameMax(currentFrame);
    }
    
    public Texture getTexture()
    {
        return texture.getTextureForFrame(currentFrame);
    }
    
    
}
