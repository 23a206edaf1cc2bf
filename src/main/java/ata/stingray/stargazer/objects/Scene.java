/*
 * Holds everything one renderable scene needs: its actors, their model components kept sorted for
 * drawing, the camera with its view and projection matrices, the lighting, shader uniforms, and
 * the background and post-process effects. Adding or removing an actor re-sorts the whole
 * component list, so a renderer can walk getSortedActorComponents in order. Camera and light
 * setters update both the raw arrays and the matching UniformValue objects. The projection matrix
 * is rebuilt lazily on request when the viewport size changes or near-plane settings are touched.
 * A read-write lock is exposed for callers to guard access, and the scene registers with the
 * reload manager, which calls renew and release.
 */
package ata.stingray.stargazer.objects;

import android.opengl.Matrix;
import android.support.v4.util.SimpleArrayMap;

import ata.stingray.stargazer.common.FullscreenShaderQuad;
import ata.stingray.stargazer.common.ManagedObject;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.managers.ReloadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Scene extends ManagedObject {
    public static final String FOCAL_DISTANCE_UNIFORM = "uFocalDistance";
    public static final String BLURRED_DISTANCE_UNIFORM = "uBlurredDistance";

    public enum BlendMode {
        NORMAL,
        SCREEN,
        MULTIPLY,
        LIGHTEN,
        DARKEN,
        COLOR_DODGE,
        COLOR_BURN,
    }

    /**
     * Wraps a fullscreen shader pass; readsFromScreen records whether the pass was added as
     * reading the rendered screen (true) or as independent (false). New effects start enabled.
     */
    public class PostProcessEffect {
        public final boolean readsFromScreen;
        public final FullscreenShaderQuad fullscreenShaderQuad;

        private boolean enabled;

        public PostProcessEffect(FullscreenShaderQuad fullscreenShaderQuad, boolean readsFromScreen) {
            this.fullscreenShaderQuad = fullscreenShaderQuad;
            this.readsFromScreen = readsFromScreen;

            enabled = true;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Orders components by descending render priority, then groups them by shader, texture and
     * mesh. Within a tier, a null shader or texture sorts after a non-null one, and otherwise the
     * larger objectId sorts first.
     */
    private class ModelComponentSorterComparator implements Comparator<Actor.ModelComponent> {
        @Override
        public int compare(Actor.ModelComponent a, Actor.ModelComponent b) {
            if(a.getRenderPriority() < b.getRenderPriority()) {
                return 1;
            } else if(a.getRenderPriority() > b.getRenderPriority()) {
                return -1;
            } else {
                // Shader change
                if(a.getShader() != b.getShader()) {
                    if(a.getShader() == null) {
                        return 1;
                    } else if(b.getShader() == null) {
                        return -1;
                    } else {
                        // Returning 1 when a's id is smaller places a after b, giving descending
                        // id order.
                        return (a.getShader().objectId < b.getShader().objectId) ? 1 : -1;
                    }
                } else {
                    // Texture change
                    if(a.getTexture() != b.getTexture()) {
                        if(a.getTexture() == null) {
                            return 1;
                        } else if(b.getTexture() == null) {
                            return -1;
                        } else {
                            return (a.getTexture().objectId < b.getTexture().objectId) ? 1 : -1;
                        }
                    } else {
                        // Mesh change
                        if(a.getMesh() != b.getMesh()) {
                            // Meshes with different render methods are ordered by descending
                            // method ordinal before their ids are compared.
                            if(a.getMesh().getRenderMethod() != b.getMesh().getRenderMethod()) {
                                return (a.getMesh().getRenderMethod().ordinal() < b.getMesh().getRenderMethod().ordinal()) ? 1 : -1;
                            } else {
                                return (a.getMesh().objectId < b.getMesh().objectId) ? 1 : -1;
                            }
                        } else {
                            // Only components sharing priority, shader, texture and mesh compare
                            // equal.
                            return 0; // Equal
                        }
                    }
                }
            }
        }
    }

    private Scene.BlendMode blendMode = Scene.BlendMode.NORMAL;
    private float alpha = 1.0f;

    // Defaults
    protected float[] backgroundColor = {0, 0, 0, 0};
    /**
     * Default camera position; it is passed by reference to cameraUniform below.
     */
    protected float[] camera = {40, 0.0f, 40.0f};
    protected float[] lookAt = {0.0f, 0.0f, 0.0f};
    protected float[] up = {0.0f, 1.0f, 0.0f};
    /**
     * Stays all zeros until one of setCamera, setLookAt or setCameraUp calls updateViewMatrix.
     */
    protected float[] viewMatrix = new float[16];
    protected float[] projectionMatrix = new float[16];
    /**
     * Null in either field forces the next updateProjectionMatrix call to rebuild.
     */
    protected Integer lastWidth = null;
    protected Integer lastHeight = null;
    UniformValue cameraUniform = new UniformValue(camera);

    protected boolean enableDepthOfField = false;
    /**
     * Depth-of-field distances, kept as uniforms so setters change the same objects shaders read.
     */
    protected UniformValue inFocusDistance = new UniformValue(2048.0f);
    protected UniformValue blurDistance = new UniformValue(2050.0f);

    /**
     * Near plane distance and half-extent of the frustum on the longer screen axis.
     */
    protected float nearPlane = 32, nearPlaneWidth = 8;
    protected float lightColor[] = {0.7f, 0.7f, 0.7f};
    protected float ambientLightColor[] = {0.3f, 0.3f, 0.3f};
    protected float lightDirection[] = {0.0f, 1.0f, 0.0f};

    protected UniformValue lightColorUniform = new UniformValue(lightColor);
    protected UniformValue ambientLightColorUniform = new UniformValue(ambientLightColor);
    protected UniformValue lightDirectionUniform = new UniformValue(lightDirection);

    /**
     * Extra named uniforms callers can add for shaders.
     */
    protected SimpleArrayMap<String, UniformValue> uniforms = new SimpleArrayMap<String, UniformValue>();

    // Actors
    protected HashSet<Actor> actors;

    // Model components of all actors, kept sorted for rendering
    protected ArrayList<Actor.ModelComponent> components;

    // Effects
    protected ArrayList<FullscreenShaderQuad> backgroundEffects;
    protected ArrayList<PostProcessEffect> postProcessEffects;

    protected ModelComponentSorterComparator componentSorter;
    protected boolean autoUpdate = true;

    /**
     * Not taken by any method here; callers use the lock helpers below.
     */
    ReadWriteLock sceneLock = new ReentrantReadWriteLock();

    public Scene() {
        actors = new HashSet<Actor>();
        components = new ArrayList<Actor.ModelComponent>();

        backgroundEffects = new ArrayList<FullscreenShaderQuad>();
        postProcessEffects = new ArrayList<PostProcessEffect>();

        // Runs after the collections exist, since setup hands this scene to the reload manager,
        // whose renew and release walk them.
        setup();
    }

    public Scene(Scene.BlendMode blendMode, float alpha) {
        actors = new HashSet<Actor>();
        components = new ArrayList<Actor.ModelComponent>();

        backgroundEffects = new ArrayList<FullscreenShaderQuad>();
        postProcessEffects = new ArrayList<PostProcessEffect>();

        this.blendMode = blendMode;
        this.alpha = alpha;

        setup();
    }

    protected void setup() {
        componentSorter = new ModelComponentSorterComparator();

        ReloadManager.getInstance().registerAssetForReloading(this);
    }

    /**
     * Duplicate actors are ignored; the actor's components are read once, at add time.
     */
    public void addActor(Actor actor) {
        if(!actors.contains(actor)) {
            actors.add(actor);

            ArrayList<Actor.ModelComponent> actorComponents = actor.getAllComponents();

            for(int i = 0; i < actorComponents.size(); i++) {
                components.add(actorComponents.get(i));
            }

            // The whole list is re-sorted on every add, so the sorted order holds between calls.
            Collections.sort(components, componentSorter);
        }
    }

    /**
     * Each component is removed by its first equal entry in the list.
     */
    public void removeActor(Actor actor) {
        if(actors.contains(actor)) {
            actors.remove(actor);

            ArrayList<Actor.ModelComponent> actorComponents = actor.getAllComponents();

            for(int i = 0; i < actorComponents.size(); i++) {
                components.remove(actorComponents.get(i));
            }

            Collections.sort(components, componentSorter);
        }
    }

    public void clearActors() {
        actors.clear();
        components.clear();
    }

    public void setBlendMode(Scene.BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean getAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    /**
     * Built from the current camera, lookAt and up arrays; call after changing any of them.
     */
    protected void updateViewMatrix() {
        Matrix.setLookAtM(viewMatrix, 0, camera[0], camera[1], camera[2], lookAt[0], lookAt[1], lookAt[2], up[0], up[1], up[2]);
    }

    public void setCamera(float x, float y, float z) {
        camera[0] = x;
        camera[1] = y;
        camera[2] = z;

        updateViewMatrix();
        // Only the camera setter refreshes cameraUniform; look-at and up changes touch the view
        // matrix alone.
        cameraUniform.set(x, y, z);
    }

    public void setLookAt(float x, float y, float z) {
        lookAt[0] = x;
        lookAt[1] = y;
        lookAt[2] = z;

        updateViewMatrix();
    }

    public void setCameraUp(float x, float y, float z) {
        up[0] = x;
        up[1] = y;
        up[2] = z;

        updateViewMatrix();
    }

    public void setLightColor(float r, float g, float b) {
        lightColor[0] = r;
        lightColor[1] = g;
        lightColor[2] = b;
        lightColorUniform.set(r, g, b);
    }

    public void setAmbientLightColor(float r, float g, float b) {
        ambientLightColor[0] = r;
        ambientLightColor[1] = g;
        ambientLightColor[2] = b;
        ambientLightColorUniform.set(r, g, b);
    }

    /**
     * Stores the unit vector, e.g. (0, 3, 4) becomes (0, 0.6, 0.8); a zero vector is left as zero.
     */
    public void setLightDirection(float x, float y, float z) {
        lightDirection[0] = x;
        lightDirection[1] = y;
        lightDirection[2] = z;

        // Normalize
        float length = (float)Math.sqrt(x * x + y * y + z * z);
        if(length > 0) {
            lightDirection[0] /= length;
            lightDirection[1] /= length;
            lightDirection[2] /= length;
        }

        lightDirectionUniform.set(lightDirection[0], lightDirection[1], lightDirection[2]);
    }

    public void addBackgroundEffect(FullscreenShaderQuad effect) {
        backgroundEffects.add(effect);
    }

    /**
     * The returned handle lets callers toggle the effect later.
     */
    public PostProcessEffect addPostProcessEffect(FullscreenShaderQuad effect) {
        PostProcessEffect postProcessEffect = new PostProcessEffect(effect, true);
        postProcessEffects.add(postProcessEffect);

        return postProcessEffect;
    }

    public PostProcessEffect addIndependentPostProcessEffect(FullscreenShaderQuad effect) {
        PostProcessEffect postProcessEffect = new PostProcessEffect(effect, false);
        postProcessEffects.add(postProcessEffect);

        return postProcessEffect;
    }

    // Getters
    public final ArrayList<Actor.ModelComponent> getSortedActorComponents() {
        // Returns the live list; changing it directly bypasses the sorting done by addActor and
        // removeActor.
        return components;
    }

    public Scene.BlendMode getBlendMode() {
        return blendMode;
    }

    public float getAlpha() {
        return alpha;
    }

    public final float[] getCamera() {
        // Getters return the scene's own arrays, so writing into one skips the view-matrix and
        // uniform updates the setters perform.
        return camera;
    }

    public final float[] getLookAt() {
        return lookAt;
    }

    public final float[] getCameraUp() {
        return up;
    }

    public final float[] getLightColor() {
        return lightColor;
    }

    public final float[] getAmbientLightColor() {
        return ambientLightColor;
    }

    public final float[] getLightDirection() {
        return lightDirection;
    }

    public UniformValue getLightColorUniform() {
        return lightColorUniform;
    }

    public UniformValue getLightDirectionUniform() {
        return lightDirectionUniform;
    }

    public UniformValue getAmbientLightColorUniform() {
        return ambientLightColorUniform;
    }

    public UniformValue getCameraUniform() {
        return cameraUniform;
    }

    public float[] getBackgroundColor() {
        return backgroundColor;
    }

    public final ArrayList<FullscreenShaderQuad> getBackgroundEffects() {
        return backgroundEffects;
    }

    public final ArrayList<PostProcessEffect> getPostProcessEffects() {
        return postProcessEffects;
    }

    public void setEnableDepthOfField(boolean enable) {
        this.enableDepthOfField = enable;
    }

    public boolean getEnableDepthOfField() {
        return enableDepthOfField;
    }

    public void setInFocusDistance(float distance) {
        this.inFocusDistance.set(distance);
    }

    public void setBlurDistance(float distance) {
        this.blurDistance.set(distance);
    }

    public UniformValue getInFocusDistance() {
        return inFocusDistance;
    }

    public UniformValue getBlurDistance() {
        return blurDistance;
    }

    // Locking
    public void writeLock() {
        // Each lock must be matched by the corresponding unlock on the same thread.
        sceneLock.writeLock().lock();
    }

    public void writeUnlock() {
        sceneLock.writeLock().unlock();
    }

    public void readLock() {
        sceneLock.readLock().lock();
    }

    public void readUnlock() {
        sceneLock.readLock().unlock();
    }

    // Rebuilds the projection only when the size or near plane settings changed
    protected void updateProjectionMatrix(int width, int height) {
        // Example: 1920x1080 gives aspect 1.78, hMult 0.5625, so with defaults the frustum spans x
        // -8..8, y -4.5..4.5, near 32, far 2048.
        if(lastWidth == null || lastHeight == null || width != lastWidth || height != lastHeight) {
            lastHeight = height;
            lastWidth = width;

            float aspect = (float)width / (float)height;
            float wMult = 1, hMult = 1;
            // The shorter screen axis gets the narrower extent, keeping pixels square.
            if(aspect > 1.0f) hMult = 1.0f / aspect;
            if(aspect < 1.0f) wMult = aspect;

            Matrix.frustumM(projectionMatrix, 0, -nearPlaneWidth * wMult, nearPlaneWidth * wMult, -nearPlaneWidth * hMult, nearPlaneWidth * hMult, nearPlane, 2048.0f);
        }
    }

    public void setNearPlane(float nearPlane) {
        this.nearPlane = nearPlane;
        // Clearing the cached size makes the next projection request rebuild with the new plane.
        lastWidth = lastHeight = null; // Signal refresh
    }

    public void setNearPlaneWidth(float nearPlaneWidth) {
        this.nearPlaneWidth = nearPlaneWidth;
        lastWidth = lastHeight = null; // Signal refresh
    }

    /**
     * Returns the shared matrix array, which later calls overwrite.
     */
    public final float[] getProjectionMatrix(int width, int height) {
        updateProjectionMatrix(width, height);
        return projectionMatrix;
    }

    // Gives the ability to modify the camera and projection matrices during the glow pass
    public float[] getGlowProjectionMatrix(int width, int height) {
        // Defaults to the normal projection; subclasses can override these glow getters.
        return getProjectionMatrix(width, height);
    }

    public final float[] getViewMatrix() {
        return viewMatrix;
    }

    public float[] getGlowViewMatrix() {
        return getViewMatrix();
    }

    public UniformValue getGlowCameraUniform() {
        return getCameraUniform();
    }

    public void update(float dt) {
        // Advances every actor by dt in set order.
        Iterator<Actor> iterator = actors.iterator();

        while(iterator.hasNext()) {
            iterator.next().update(dt);
        }
    }

    public SimpleArrayMap<String, UniformValue> getUniforms() {
        return uniforms;
    }

    /**
     * The base touch handlers consume nothing and return false.
     */
    public boolean onTouchMove(float x, float y, int count) {
        return false;
    }

    public boolean onTouchDown(float x, float y, int count) {
        return false;
    }

    public boolean onTouchUp(float x, float y, int count) {
        return false;
    }

    @Override
    public void renew() {
        // Renews backgrounds, then actors, then post-process quads, skipping null quads.
        Iterator<FullscreenShaderQuad> bgIterator = backgroundEffects.iterator();

        while(bgIterator.hasNext()) {
            FullscreenShaderQuad background = bgIterator.next();
            background.renew();
        }

        Iterator<Actor> actorIterator = actors.iterator();

        while(actorIterator.hasNext()) {
            actorIterator.next().renew();
        }

        Iterator<PostProcessEffect> postProcessIterator = postProcessEffects.iterator();

        while(postProcessIterator.hasNext()) {
            PostProcessEffect ppe = postProcessIterator.next();

            if(ppe.fullscreenShaderQuad != null) {
                ppe.fullscreenShaderQuad.renew();
            }
        }
    }

    @Override
    public void release() {
        // Releases in the same order as renew.
        Iterator<FullscreenShaderQuad> bgIterator = backgroundEffects.iterator();

        while(bgIterator.hasNext()) {
            FullscreenShaderQuad background = bgIterator.next();
            background.release();
        }

        Iterator<Actor> actorIterator = actors.iterator();

        while(actorIterator.hasNext()) {
            actorIterator.next().release();
        }

        Iterator<PostProcessEffect> postProcessIterator = postProcessEffects.iterator();

        while(postProcessIterator.hasNext()) {
            PostProcessEffect ppe = postProcessIterator.next();

            if(ppe.fullscreenShaderQuad != null) {
                ppe.fullscreenShaderQuad.release();
            }
        }
    }

    @Override
    public void transferToGPU() {

    }

    @Override
    public void freeMemory() {
        // Only actors free memory; effects are left alone.
        Iterator<Actor> iterator = actors.iterator();

        while(iterator.hasNext()) {
            iterator.next().freeMemory();
        }
    }
}
