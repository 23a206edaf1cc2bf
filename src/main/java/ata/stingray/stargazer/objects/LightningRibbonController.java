package ata.stingray.stargazer.objects;

import android.opengl.Matrix;

import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.managers.ShaderManager;
import ata.stingray.stargazer.managers.TextureManager;

import java.util.Random;

/**
 * A simple trail which traces the lightning effect between two different
 * points in space. Ribbon's begin at a base location which is attached to
 * an Actor of some sort, and the base coordinates are multiplied by the
 * actor's transform. Once a lightning ribbon has been started at a point,
 * it cannot be moved.
 */
public class LightningRibbonController extends RibbonTrailActor.RibbonController
{
	public static final String LIGHTNING_TEXTURE = "ribbons.png";
	static final int LIGHTNING_NUM_NODES = 8;
	static final float LIGHTNING_WIDTH = 4f;
	static final float JITTER_RATIO = 0.6f;
	
	private static final String LIGHTNING_COLOR_UNIFORM = "lightningColor";

	private static final String LIGHTNING_FRAGMENT_SHADER = "shaders/lightning_ribbon.fsh";
	
	private float jitter;
	
	private float life;
	
	private Random random = new Random();
	
	private Actor baseActor = null;
	
	// Base points, in local coordinates.
	private float startPoint[] = new float[] { 0f, 0f, 0f, 1f };
	/**
	 * Setting w = 1 makes Matrix.multiplyMV apply the actor's translation.
	 */
	private float endPoint[] = new float[] { 0f, 0f, 0f, 1f };
	private float color[] = new float[] { 1f, 1f, 1f };
	
	// Transformed points, in model world space.
	private float _startPoint[] = new float[] { 0f, 0f, 0f, 1f };
	private float _endPoint[] = new float[] { 0f, 0f, 0f, 1f };
	
	
	/**
	 * Create a trail with a pree-determined number of tail as nodes, and
	 * a particular width.
	 */
	public LightningRibbonController()
	{
		super(null);
		
		try
		{
			texture = TextureManager.getInstance().loadTexture(LIGHTNING_TEXTURE, true);
		} catch (AssetLoadException ale)
		{
			// The texture stays unset.
		}
		
		shader =  ShaderManager.getInstance().loadShader("shaders/ribbon.vsh", 
				"shaders/ribbon.fsh");
		
		glowShader = ShaderManager.getInstance().loadShader("shaders/ribbon.vsh",
				LIGHTNING_FRAGMENT_SHADER);
	}
	
	/**
	 * Start a white lightning trail. Just a basic hammer boring
	 * type of lightning.
	 */
	public void start(float startX, float startY, float startZ, float endX, float endY, float endZ,
			float life)
	{
		start(startX, startY, startZ, endX, endY, endZ, life, 1f, 1f, 1f);
	}
	
	/**
	 * Start a lightning trail form the requested point. This sets the point
	 * and lets the drawing begin at the very next update.
	 * @param startX X location in world coordinates to start the trail.
	 * @param startY Y location in world coordinates.
	 * @param startZ Z location in world coordinates.
	 * @param life Duration of the lightning.
	 * @param R Red component of the lightning's color.
	 * @param G Green component.
	 * @param B Blue component.
	 */
	public void start(float startX, float startY, float startZ, float endX, float endY, float endZ,
			float life,
			float R, float G, float B)
	{
		this.life = life;
		
		startPoint[0] = startX;
		startPoint[1] = startY;
		startPoint[2] = startZ;
		endPoint[0] = endX;
		endPoint[1] = endY;
		endPoint[2] = endZ;
		
		for (int i = 0; i < 3; i++)
		{
			// A detached ribbon uses the start and end points directly as world coordinates.
			_startPoint[i] = startPoint[i];
			_endPoint[i] = endPoint[i];
		}
		
		float xlen = endX - startX;
		float ylen = endY - startY;
		float zlen = endZ - startZ;
		float dist = (float) Math.sqrt(xlen*xlen + ylen*ylen + zlen*zlen);
		// Jitter scales with the bolt length: a length of 10 gives 6, so first-pass offsets fall
		// in [-3, 3).
		jitter = JITTER_RATIO*dist;
		
		color[0] = R;
		color[1] = G;
		color[2] = B;
		
		// Each start replaces the color uniform.
		uniforms.put(LIGHTNING_COLOR_UNIFORM, new UniformValue(R, G, B));
	}
	
	/**
	 * Attach the trail to a particular obejct, which means that instead
	 * of utilizing world-space for locations, it will use locations
	 * relative to the actor's center.
	 */
	public void attachToActor(Actor actor)
	{
		this.baseActor = actor;
	}
	
	/**
	 * Detach the trail from the previous actor, so that it can retain its
	 * current location, but we'll update world coordinates directly 
	 * instead.
	 */
	public void detachFromActor()
	{
		baseActor = null;
	}
	
	@Override
	public void update(float dt)
	{
		// The nodes are rebuilt on every update while alive, so the bolt gets a new random shape
		// each frame.
		if (life > 0)
		{
			// Step 1. Ensure we've got the trail entities necessary.
			while (ribbonNodes.size() < LIGHTNING_NUM_NODES)
			{
				// Nodes are created once and reused on later updates.
				ribbonNodes.add(new RibbonTrailActor.RibbonNode());
			}
			
			// For starters, assume the currently-stored points are valid
			// world coordinates for their nodes.
			
			// Step 2. If the start and end points are relative to an
			// actor's location, We need to transform the existing points.
			if (baseActor != null)
			{
				float transform[] = baseActor.getTransform().toMatrix();
				
				Matrix.multiplyMV(_startPoint, 0, transform, 0, startPoint, 0);
				Matrix.multiplyMV(_endPoint, 0, transform, 0, endPoint, 0);
			}
			
			// Step 3. Place all of the ribbon nodes evenly spaced between
			// the ends of the line.
			float baseTex = random.nextFloat()*0.5f;
			for (int i = 0; i < LIGHTNING_NUM_NODES; i++)
			{
				// With 8 nodes, along runs 0, 1/7, up to 1, so the first and last nodes sit on the
				// endpoints before jitter.
				float along = i/((float)LIGHTNING_NUM_NODES - 1);
				
				float x = _startPoint[0] + (_endPoint[0] - _startPoint[0])*along;
				float y = _startPoint[1] + (_endPoint[1] - _startPoint[1])*along;
				float z = _startPoint[2] + (_endPoint[2] - _startPoint[2])*along;
				
				RibbonTrailActor.RibbonNode node = ribbonNodes.get(i);
				// baseTex is in [0, 0.5), so texV stays within [0, 1).
				node.texV = baseTex + 0.5f*along;
				node.texUMin = 0.5f;
				node.texUMax = 0.625f;
				node.x = x;
				node.y = y;
				node.z = z;
				node.width = LIGHTNING_WIDTH;
			}

			// Step 4. Jitter the nodes in ever smaller segments, halving
			// the jitter each time the segments get shorter.
			int segmentLength = LIGHTNING_NUM_NODES;
			float segmentJitter = jitter;
			
			while (segmentLength > 1)
			{
				segmentLength /= 2;
				
				int segmentStep = 0;
				boolean segmentDir = true;
				
				float segmentOffsetX = segmentJitter*(random.nextFloat() - 0.5f);
				float segmentOffsetY = segmentJitter*(random.nextFloat() - 0.5f);
				float segmentOffsetZ = segmentJitter*(random.nextFloat() - 0.5f);
				
				for (int i = 0; i < LIGHTNING_NUM_NODES; i++)
				{
					// For lengths above 1, the factor rises to segmentLength - 1 and back down,
					// and offsets reroll each time it returns to 0. For a length of 4 the factors
					// are 0, .25, .5, .75, .5, .25, 0, .25.
					float offsetFactor = ((float)segmentStep)/segmentLength;
					
					if (segmentDir)
					{
						segmentStep++;
						if (segmentStep >= segmentLength - 1)
							segmentDir = false;
					} else
					{
						segmentStep--;
						if (segmentStep == 0)
						{
							segmentDir = true;
							
							segmentOffsetX = segmentJitter*(random.nextFloat() - 0.5f);
							segmentOffsetY = segmentJitter*(random.nextFloat() - 0.5f);
							segmentOffsetZ = segmentJitter*(random.nextFloat() - 0.5f);
						}
					}
					
					RibbonTrailActor.RibbonNode node = ribbonNodes.get(i);
					node.x += segmentOffsetX * offsetFactor;
					node.y += segmentOffsetY * offsetFactor;
					node.z += segmentOffsetZ * offsetFactor;
				}
				
				segmentJitter /= 2;
			}
			
			// Life is reduced after building the shape, so the final frame still draws.
			life -= dt;
			if (life < 0)
				life = 0;
		} else
		{
			life = 0;
			// Clearing the nodes stops drawing once life runs out or stop is called.
			ribbonNodes.clear();
		}
	}
	
	/**
	 * Immediately stop an established lightning segment.
	 */
	public void stop()
	{
		life = 0;
	}
	
	/**
	 * Get whether the lightning is currently active.
	 */
	public boolean isActive()
	{
		return life > 0;
	}
}
