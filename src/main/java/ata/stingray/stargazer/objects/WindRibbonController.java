package ata.stingray.stargazer.objects;

import android.opengl.Matrix;

import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.managers.ShaderManager;
import ata.stingray.stargazer.managers.TextureManager;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Draws a tapering ribbon behind the attached component: trail points are recorded at fixed
 * intervals and the ribbon is a quadratic Bezier through the newest, middle and oldest of them.
 */
public class WindRibbonController extends RibbonTrailActor.RibbonController {

    public static final String WIND_TEXTURE = "ribbons.png";

    static final int RIBBON_LENGTH = 16;
    /**
     * 80 rendered nodes sampled along the curve built from the 16 trail points.
     */
    static final int RIBBON_NODE_LENGTH = (4 * RIBBON_LENGTH) + 16;

    private static final String RIBBON_DEFAULT_VERTEX_SHADER = "shaders/ribbon.vsh";
    private static final String RIBBON_DEFAULT_FRAGMENT_SHADER = "shaders/ribbon.fsh";
    private static final int PREALLOCATE_POOL_SIZE = 100;

    /**
     * 30, in the same units as the dt passed to update().
     */
    private static final float TIME_BETWEEN_NODES = (1f / 2f) * 60f;

    // Offset from the center of the ship.
    private float[] offset = new float[]{0f, 0f, 0f, 1f};

    // Whether we're currently active.
    private boolean enabled = true;
    private float lastWidth = 0f;
    private float currentWidth = 0f;
    private float targetWidth = 0f;
    private float animationTime = 1f;
    private float currentAnimationTime = animationTime;
    /**
     * Lowered by 0.1 on every update that draws, so the texture scrolls along the ribbon.
     */
    private float lastTexOffset = 0f;
    /**
     * Row into TEX_U_VALUES, so it must be 0, 1 or 2.
     */
    private int textureUIndex = 0;

    private static final float[][] TEX_U_VALUES = new float[][]{{0f,0.125f},{0.125f,0.25f},{0.25f,0.375f}};

    private float accumulatedTime = 0f;
    private LinkedList<TrailPoints> trailPointsPool = new LinkedList<TrailPoints>();


    // Whether we have a component to perform transforms on.
    Actor.ModelComponent baseComponent = null;
    class TrailPoints {
        float x, y, z;
    }
    ArrayList<TrailPoints> trail = new ArrayList<TrailPoints>();

    // Scratch vector holding the transformed offset.
    float[] _forward = new float[4];

    /**
     * texture_id picks the horizontal strip of the shared ribbon texture and must be 0, 1 or 2.
     */
    public WindRibbonController(int texture_id) {
        // Call 'super'.
        super(null);

        // If the load fails, texture stays unchanged and construction continues.
        try {
            texture = TextureManager.getInstance().loadTexture(WIND_TEXTURE, true);
        } catch (AssetLoadException ex) { }

        textureUIndex = texture_id;
        shader = ShaderManager.getInstance().loadShader(RIBBON_DEFAULT_VERTEX_SHADER, RIBBON_DEFAULT_FRAGMENT_SHADER);

        // Fills the point pool up front so that early trail points are recycled instead of newly
        // allocated.
        preallocate(PREALLOCATE_POOL_SIZE);
    }

    public void attachComponent(Actor.ModelComponent component) {
        baseComponent = component;
    }

    /**
     * Sets the offset relative to the object.
     */
    public void setOffset(float x, float y, float z) {
        offset[0] = x;
        offset[1] = y;
        offset[2] = z;
    }

    // Update ribbon points from the attached component's position.
    public void update(float dt) {
        // All we need is the positional information of the ship.
        if (baseComponent != null) {
            // The width animation keeps running while disabled, so re-enabling resumes at the
            // current width.
            currentAnimationTime += dt;

            if (currentAnimationTime > animationTime) {
                currentAnimationTime = animationTime;
            }

            float widthAnimationlerp = 1.f; // default to the end value if there's no animation time.
            if (animationTime != 0) {
                widthAnimationlerp = currentAnimationTime / animationTime;
            }

            // Linear blend from lastWidth to targetWidth. For example, halfway through going from
            // 0 to 2 gives a width of 1.
            currentWidth = (widthAnimationlerp * targetWidth) + ((1.f - widthAnimationlerp)*lastWidth);

            // Disabling clears the rendered nodes but keeps the trail and the emit timer.
            if (!enabled) {
                ribbonNodes.clear();
                return;
            }

            // Base the positions around the transform of the ship.
            float[] transform = baseComponent.getTransform();

            // Get where the ribbon should be placed (in world coordinates).
            Matrix.multiplyMV(_forward, 0, transform, 0, offset, 0);

            accumulatedTime += dt;

            // Emit a node each TIME_BETWEEN_NODES.
            boolean emitNode = false;
            // At most one point is emitted per update. Any leftover time carries over to the next
            // update.
            if (accumulatedTime >= TIME_BETWEEN_NODES) {
                emitNode = true;
                accumulatedTime -= TIME_BETWEEN_NODES;
            }

            if (emitNode) {
                // Reuse a pooled point if one is available.
                TrailPoints tp = null;
                if (!trailPointsPool.isEmpty()) {
                    tp = trailPointsPool.poll();
                } else {
                    tp = new TrailPoints();
                }

                tp.x = _forward[0]; tp.y = _forward[1]; tp.z = _forward[2];
                trail.add(tp);
            }

            // remove oldest points as needed.
            while (trail.size() > RIBBON_LENGTH) {
                trailPointsPool.add(trail.get(0));
                trail.remove(0);
            }

            // Nothing new is drawn until the trail is full. Any nodes from an earlier pass stay as
            // they are.
            if (trail.size() < RIBBON_LENGTH) {
                // Not enough trail points.
                // Wait till we have more.
                return;
            }

                // Interpolate the positions between the newest, middle and oldest points.

                TrailPoints head = trail.get(trail.size() - 1);
                TrailPoints mid = trail.get(trail.size() / 2);
                TrailPoints tail = trail.get(0);


                // Sample the curve over RIBBON_NODE_LENGTH nodes.

                while (ribbonNodes.size() < RIBBON_NODE_LENGTH) {
                    ribbonNodes.add(new RibbonTrailActor.RibbonNode());
                }

                // Scroll the texture along the ribbon.
                lastTexOffset -= (0.1f);

                for (int i = 0; i < RIBBON_NODE_LENGTH; i++) {
                    RibbonTrailActor.RibbonNode n = ribbonNodes.get(i);

                    // Interpolate the position using control points.
                    // This is a quadratic Bezier blending function.
                    float bezopt = i / (RIBBON_NODE_LENGTH - 1f);
                    float invbezopt = 1f - bezopt;
                    float b0 = invbezopt * invbezopt;
                    float b1 = 2f * bezopt * invbezopt;
                    float b2 = bezopt * bezopt;

                    n.x = b0 * head.x + b1 * mid.x + b2 * tail.x;
                    n.y = b0 * head.y + b1 * mid.y + b2 * tail.y;
                    n.z = b0 * head.z + b1 * mid.z + b2 * tail.z;

                    // The texture repeats 5 times along the ribbon.
                    n.texV = lastTexOffset + 5f * bezopt;

                    n.texUMin = TEX_U_VALUES[textureUIndex][0];
                    n.texUMax = TEX_U_VALUES[textureUIndex][1];

                    // Width is 0 at the head and grows to 15 × currentWidth at the tail.
                    n.width = currentWidth * (0.0f + (bezopt * 15f)); // This is linear.
                }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Starts a new animation from the current width. An animationTime of 0 jumps straight to
     * targetWidth.
     */
    public void animateToWidth(float targetWidth, float animationTime) {
        this.targetWidth = targetWidth;
        this.lastWidth = this.currentWidth;
        this.animationTime = animationTime;
        this.currentAnimationTime = 0.f;
    }

    public void preallocate (int preallocationSize) {
        for (int i = 0; i < preallocationSize; i++) {
            trailPointsPool.add(new TrailPoints());
        }
    }

    public void freeMemory() {
        super.freeMemory();
        trailPointsPool.clear();
    }
}
