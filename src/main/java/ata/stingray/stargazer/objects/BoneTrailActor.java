/*
 * Makes a trail follow a point fixed to one bone of another actor. Each addWaypoint call
 * multiplies the base actor's transform by the bone's transform, maps the offset point through the
 * result, and appends that position to every trail component. The constructor sets no main shader
 * and a vertex-color glow shader, and marks the actor READY.
 */
package ata.stingray.stargazer.objects;

import android.opengl.Matrix;

import ata.stingray.stargazer.managers.ShaderManager;

public class BoneTrailActor extends TrailActor {

    protected Pose.BoneTransform baseBoneTransform;
    
    public static final String COMPONENT_TRAIL_COMPONENT_NAME = "TRAIL";
    
    private static final String COMPONENT_TRAIL_GLOW_VERTEX_SHADER = "shaders/MeshVertexColor.vsh";
    private static final String COMPONENT_TRAIL_GLOW_FRAGMENT_SHADER = "shaders/MeshVertexColor.fsh";
    
    /**
     * Point in bone space; w stays 1 so the translation parts of the matrices move it.
     */
    protected float[] offset = new float[]{0, 0, 0, 1};
    
    public BoneTrailActor(Actor baseActor, Pose.BoneTransform baseBone, TrailShape shape, int maxSections, float radius, float[] trailColorStart, float[] trailColorEnd) {
        super(baseActor, shape, maxSections, radius, trailColorStart, trailColorEnd);
        baseBoneTransform = baseBone;

        Shader shader = null;
 
        Shader glowShader = ShaderManager.getInstance().loadShader(COMPONENT_TRAIL_GLOW_VERTEX_SHADER, COMPONENT_TRAIL_GLOW_FRAGMENT_SHADER);
 
        component.setShader(shader);
        component.setGlowShader(glowShader);
        this.state = State.READY;        
    }
    
    public void setOffset(float x, float y, float z)
    {
        offset[0] = x;
        offset[1] = y;
        offset[2] = z;        
    }
    
    /**
     * Scratch buffers reused by every addWaypoint call instead of new arrays.
     */
    private float[] _transform = new float[16];
    private float[] _forward = new float[4];
    
    @Override
    public void addWaypoint() {
        float[] boneTransform = baseBoneTransform.getFlatTransformMatrix();
        float[] actorTransform = baseActor.getActorTransform();

        // Actor times bone applies the bone transform to the offset first and the actor's second.
        Matrix.multiplyMM(_transform, 0, actorTransform, 0, boneTransform, 0);
        Matrix.multiplyMV(_forward, 0, _transform, 0, offset, 0);
        
        for (int i = 0; i < componentsList.size(); i++) {
            // Every component must be a TrailModelComponent or this cast throws.
            TrailModelComponent component = (TrailModelComponent) componentsList.get(i);
            component.addWayPoint(_forward[0], _forward[1], _forward[2]);
        }
    }

}
