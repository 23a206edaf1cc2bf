/*
 * Drives a four-node ribbon trail that follows a bone on an actor. Each update eases the ribbon
 * width toward its target, then maps the offset point and the velocity vector through the actor
 * transform multiplied by the bone transform. It pushes the result as a pooled trail point and
 * trims the trail to the newest four. It then advances each point by its damped velocity and
 * copies the points into ribbonNodes with a scrolling texture V. Nothing happens until
 * attachToBone is called. While disabled, ribbonNodes is emptied each update.
 */
package ata.stingray.stargazer.objects;

import android.opengl.Matrix;

import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.managers.ShaderManager;
import ata.stingray.stargazer.managers.TextureManager;

import java.util.ArrayList;
import java.util.LinkedList;

public class ExhaustRibbonController extends RibbonTrailActor.RibbonController
{
	public static final String FLAME_TEXTURE = "ribbons.png";
	
	private static final String RIBBON_DEFAULT_VERTEX_SHADER = "shaders/ribbon.vsh";
	private static final String RIBBON_DEFAULT_FRAGMENT_SHADER = "shaders/ribbon.fsh";
	private static final String RIBBON_DIMMED_FRAGMENT_SHADER = "shaders/dimmed_ribbon.fsh";

	static final float FRAME_TEX_SIZE = 0.25f;
	static final int RIBBON_LENGTH = 4;
	static final int RIBBON_NODE_LENGTH = RIBBON_LENGTH;

	/**
	 * w is 1 so the offset picks up the transform's translation. The velocity below has w 0, so it
	 * is only rotated and scaled.
	 */
	private float[] offset = new float[] { 0f, 0f, 0f, 1f };
	private float[] velocityVector = new float[] { 0f, 0f, -1f, 0f };
	private boolean enabled = true;

	private float frame = 0f;
	
	private float lastWidth = 0f;
	private float currentWidth = 0f;
	private float targetWidth = 0f;
	/**
	 * Both timers start at 1, so the width interpolation starts at 1 and currentWidth equals
	 * targetWidth, which is 0.
	 */
	private float widthAnimationTime = 1;
	private float widthCurrentAnimationTime = 1;
	
	private float texOffset = 0f;

	/**
	 * Holds points trimmed from the trail so later updates can reuse them.
	 */
	private LinkedList<TrailPoints> trailPointsPool = new LinkedList<TrailPoints>();

	Pose.BoneTransform baseBone = null;
	Actor baseActor = null;
	ArrayList<TrailPoints> trail = new ArrayList<TrailPoints>();

	public ExhaustRibbonController() {
		super(null);

		try {
			texture = TextureManager.getInstance().loadTexture(FLAME_TEXTURE, true);
		} catch (AssetLoadException e) {
			// FAIL
		}
		shader = ShaderManager.getInstance().loadShader(RIBBON_DEFAULT_VERTEX_SHADER, RIBBON_DEFAULT_FRAGMENT_SHADER);
		glowShader = ShaderManager.getInstance().loadShader(RIBBON_DEFAULT_VERTEX_SHADER, RIBBON_DIMMED_FRAGMENT_SHADER);
	}

	public void attachToBone(Actor baseActor, Pose.BoneTransform baseBone) {
		this.baseActor = baseActor;
		this.baseBone = baseBone;
	}

	public void setOffset(float x, float y, float z) {
		offset[0] = x;
		offset[1] = y;
		offset[2] = z;
	}

	public void setLocalVelocityVector(float vx, float vy, float vz) {
		velocityVector[0] = vx;
		velocityVector[1] = vy;
		velocityVector[2] = vz;
	}

	class TrailPoints {
		float x, y, z;
		float vx, vy, vz;
	}

	@Override
	public void update(float dt) {
		if (baseBone == null) return;
		
		widthCurrentAnimationTime += dt;
		if (widthCurrentAnimationTime > widthAnimationTime) widthCurrentAnimationTime = widthAnimationTime;
		float widthAnimationlerp = 1f;
		// Example: animateToWidth(2, 100) starting from width 0, then an update with dt 25, gives
		// lerp 0.25 and width 0.5. A zero animation time leaves lerp at 1, so the width jumps
		// straight to the target.
		if (widthAnimationTime != 0) widthAnimationlerp = widthCurrentAnimationTime / widthAnimationTime;
		currentWidth = ((widthAnimationlerp) * targetWidth) + ((1f - widthAnimationlerp) * lastWidth);
		
		// fill the ribbon based on the velocity
		if (!enabled) {
			ribbonNodes.clear();
			return;
		} else {
			float[] boneTransform = baseBone.getFlatTransformMatrix();
			float[] actorTransform = baseActor.getActorTransform();

			// The result is the actor transform times the bone transform, so the bone's local
			// placement is applied first.
			Matrix.multiplyMM(_transform, 0, actorTransform, 0, boneTransform, 0); // apply base transform

			Matrix.multiplyMV(_forward, 0, _transform, 0, offset, 0);
			Matrix.multiplyMV(_forwardVelocity, 0, _transform, 0, velocityVector, 0);

			// add a trail point
			boolean addNode = true; // TODO: set conditionals for this.
			if (addNode) {
				TrailPoints tp;
				if (!trailPointsPool.isEmpty()) {
					tp = trailPointsPool.poll();
				} else {
					tp = new TrailPoints();
				}

				tp.x = _forward[0];
				tp.y = _forward[1];
				tp.z = _forward[2];
				tp.vx = _forwardVelocity[0];
				tp.vy = _forwardVelocity[1];
				tp.vz = _forwardVelocity[2];
				trail.add(tp);
			}

			// The oldest point sits at index 0 and goes back to the pool, leaving the newest four
			// in order.
			while (trail.size() > RIBBON_NODE_LENGTH) {
				trailPointsPool.add(trail.get(0));
				trail.remove(0);
			}

			// Ribbon nodes are written only once four points exist.
			if (trail.size() >= RIBBON_LENGTH) {
				for (int i = 0; i < trail.size(); i++) {
					TrailPoints tp = trail.get(i);
					// Each point moves by its full velocity on every update, regardless of dt, and
					// its velocity then shrinks by 15%.
					tp.x += tp.vx;
					tp.y += tp.vy;
					tp.z += tp.vz;
					tp.vx *= .85f;
					tp.vy *= .85f;
					tp.vz *= .85f;
				}
				while(ribbonNodes.size() < RIBBON_NODE_LENGTH) ribbonNodes.add(new RibbonTrailActor.RibbonNode());

				frame += dt;
				// The texture V advances by one frame height (0.25) for every 50 units of
				// accumulated dt.
				if (frame > 50) {
					frame = 0;
					texOffset+=FRAME_TEX_SIZE;
				}
				for (int i = 0; i < RIBBON_NODE_LENGTH; i++) {
					RibbonTrailActor.RibbonNode node = ribbonNodes.get(i);
					// Gives 0, 1/3, 2/3 and 1 across the four nodes, so together they span exactly
					// one frame in V.
					float lerp = ((float) i) / ((float)(RIBBON_NODE_LENGTH-1));
					float lerp2 = lerp;
					lerp2 = 1-lerp2;

					node.x = trail.get(i).x;
					node.y = trail.get(i).y;
					node.z = trail.get(i).z;
					node.texV = texOffset+FRAME_TEX_SIZE*lerp;
					// U is fixed to the band from 0.375 to 0.5 on every node.
					node.texUMin=1.5f*FRAME_TEX_SIZE;
					node.texUMax=2f*FRAME_TEX_SIZE;
					node.width = 1f*currentWidth;
				}
			}

		}
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled=enabled;
	}
	
	public void animateToWidth(float targetWidth, float widthAnimationTime)
	{
		this.targetWidth = targetWidth;
		// Starts the new animation from whatever width is currently shown and resets the timer to
		// 0.
		this.lastWidth = this.currentWidth;
		this.widthAnimationTime = widthAnimationTime;
		this.widthCurrentAnimationTime = 0;
	}

	/**
	 * Scratch arrays are reused on every update to avoid per-frame allocation.
	 */
	private float[] _transform = new float[16];
	private float[] _forward = new float[4];
	private float[] _forwardVelocity = new float[4];
}
