/*
 * Spawns glow particles at random points in a cube of roughly ±50 units around an attached model
 * component and pulls them toward it. As they close in they shift toward white. They die once they
 * come within 5 units, when their life runs out, or as soon as the emitter is disabled. Each
 * update reads the component's translation into basePosition, which every live particle reads to
 * follow the component. Particles are recycled: onRemoved returns them to a pool, and update takes
 * from that pool before allocating. Nothing spawns until both attachToModelComponent and
 * setEnabled(true) have been called.
 */
package ata.stingray.stargazer.objects;

import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.managers.ShaderManager;
import ata.stingray.stargazer.managers.TextureManager;

import java.util.LinkedList;
import java.util.Random;

public class ChargeGlowEffect extends ParticleSystemActor.ParticleSystemEmitter {
	public static final String CHARGEGLOW_TEXTURE = "particles.png";
	private static final int PREALLOCATE_POOL_SIZE = 1000;
	/**
	 * Stays null until attachToModelComponent is called; while it is null, update neither moves
	 * the base nor spawns.
	 */
	Actor.ModelComponent baseComponent = null;
	/**
	 * Refreshed on every update and read by every ChargeParticle, so particles track the component
	 * as it moves.
	 */
	float[] basePosition = new float[3];

	Random random = new Random();
	private float[] currentSpawnColor = { 0f, 0f, 1f }; 
	private int numberOfSpawnsPerFrame = 4;
	private float sizeMultiplier = 1f;
	private float speedMultiplier = 1f;

	/**
	 * Filled by preallocate, drained by update, and refilled by ChargeParticle.onRemoved.
	 */
	private LinkedList<ChargeParticle> particlePool = new LinkedList<ChargeParticle>();
	
	/**
	 * Holds a single entry, so the random pick in update always yields the same sub-rectangle.
	 */
	private static final float[][] textureCoordinates = new float[][]
	{
		//U, V, scale U, scale V
		{ 0.5f, 0.25f, 0.25f, 0.25f },
	};
	
	private boolean spawning = true;
	/**
	 * Starts false, so a new effect spawns nothing. Turning it off also makes every live particle
	 * report itself dead through isAlive.
	 */
	private boolean enabled = false;

	public ChargeGlowEffect() {
		super(null);
		
		try
		{
			texture = TextureManager.getInstance().loadTexture(CHARGEGLOW_TEXTURE);
		}
		catch (AssetLoadException e)
		{
			//failed to load texture!
			e.printStackTrace();
		}
		// Only glowShader gets a program here; shader is left null.
		shader = null;
		glowShader = ShaderManager.getInstance().loadShader("shaders/particle_system.vsh", "shaders/particle_system.fsh");
		
		// Fills the pool up front so the first frames can reuse particles instead of allocating.
		preallocate(PREALLOCATE_POOL_SIZE);
	}

	public void attachToModelComponent(Actor.ModelComponent component) {
		baseComponent = component;
	}

	@Override
	public void update(float dt) {
		if (baseComponent != null) {
			float[] trans = baseComponent.getTransform();
			// Elements 12–14 of a column-major 4x4 matrix hold its translation.
			basePosition[0] = trans[12];
			basePosition[1] = trans[13];
			basePosition[2] = trans[14];

			if (enabled && spawning)
			{
				float[] texSet = textureCoordinates[random.nextInt(textureCoordinates.length)];
		
				float life = 1500f;
				float size = 1.0f * sizeMultiplier;
				
				for (int i = 0; i < numberOfSpawnsPerFrame; i++) {
					// Each component falls in [-1, 1) and is then scaled by -50 into an offset.
					// For example, nextFloat 0.25 gives -0.5, which becomes an offset of 25.
					float vx = random.nextFloat() * 2f - 1f;
					float vy = random.nextFloat() * 2f - 1f;
					float vz = random.nextFloat() * 2f - 1f;
					float xoff = vx;
					float yoff = vy;
					float zoff = vz;
					xoff *= -50; //spawn position
					yoff *= -50;
					zoff *= -50;
					vx = 0;//particles start at rest
					vy = 0;
					vz = 0;
					
					// Reuses a pooled particle when one is available; otherwise allocates a new
					// one.
					if (!particlePool.isEmpty())
					{
						ChargeParticle recycled = particlePool.poll();
						recycled.setData(size, xoff, yoff, zoff,
								texSet[0], texSet[1], texSet[2], texSet[3], 
								currentSpawnColor[0], currentSpawnColor[1], currentSpawnColor[2], 1f,
								life, vx, vy, vz);
						emitParticle(recycled);
					}
					else
					{
						emitParticle(new ChargeParticle(size, xoff, yoff, zoff,
								texSet[0], texSet[1], texSet[2], texSet[3], 
								currentSpawnColor[0], currentSpawnColor[1], currentSpawnColor[2], 1f,
								life, vx, vy, vz));
					}
				}
			}
		}
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public void setSpawning(boolean spawning)
	{
		this.spawning = spawning;
	}
	
	public void setCurrentSpawnColor(float R, float G, float B)
	{
		currentSpawnColor[0] = R;
		currentSpawnColor[1] = G;
		currentSpawnColor[2] = B;
	}
	
	public void setCurrentSpawnCount(int spawnCount)
	{
		numberOfSpawnsPerFrame = spawnCount;
	}
	
	public void setSizeMultiplier(float sizeMultiplier)
	{
		this.sizeMultiplier = sizeMultiplier;
	}
	
	public void setSpeedMultiplier(float speedMultiplier)
	{
		this.speedMultiplier = speedMultiplier;
	}
	
	protected class ChargeParticle extends ParticleSystemActor.Particle {
		float life;float maxLife;
		float maxR;float maxG;float maxB;
		float vx;float vy;float vz;
		float offsetX; float offsetY; float offsetZ;
		float distToCenter;

		public ChargeParticle(float size, float x, float y, float z, float tex_u, float tex_v, float tex_scale_u,
				float tex_scale_v, float r, float g, float b, float a, float life, float vx, float vy, float vz) {
			super(size, x, y, z, tex_u, tex_v, tex_scale_u, tex_scale_v, r, g, b, a);
			setData(size, x, y, z, tex_u, tex_v, tex_scale_u,tex_scale_v,r,g,b,a,life,vx,vy,vz);
		}
		
		public void setData(float size, float x, float y, float z, float tex_u, float tex_v, float tex_scale_u,
				float tex_scale_v, float r, float g, float b, float a, float life, float vx, float vy, float vz)
		{
			super.setData(size, x, y, z, tex_u, tex_v, tex_scale_u, tex_scale_v, r, g, b, a);
			this.life = life; maxLife=life;
			this.maxR = r;this.maxG = g;this.maxB = b;
			this.vx = vx;this.vy = vy;this.vz = vz;
			this.offsetX = x;this.offsetY = y;this.offsetZ = z;
			// Reset above the isAlive threshold of 5, so a recycled particle that died near the
			// center is not treated as dead before its first update.
			this.distToCenter = 10f;
		}

		@Override
		public boolean isAlive() {
			// Dead once within 5 units of the center, once the emitter is disabled, or once its
			// life reaches 0.
			return !(distToCenter < 5f) && ChargeGlowEffect.this.enabled && life > 0;
		}

		@Override
		public void update(float dt) {
			life -= dt;
			if (life < 0)
				life = 0;
			
			size *= Math.pow(5, dt / 1000f);

			// follow the emitter
			position[0] = basePosition[0] + offsetX;
			position[1] = basePosition[1] + offsetY;
			position[2] = basePosition[2] + offsetZ;

			// blend color toward white based on distance to center
			distToCenter = (float) Math.sqrt(offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ);
			if (distToCenter < 1) distToCenter = 1;
			// Distance is clamped to at least 1, so lerp is at most 6. At distance 12, lerp is
			// 0.5: the color sits halfway to white and size = (2.5 + 0.01) × sizeMultiplier. At
			// distance 6 or less, lerp is clamped to 1, giving full white.
			float lerp = 6.0f / distToCenter;

			if (lerp > 6) {
				life = 0;
				lerp = 1;
			}
			else if (lerp > 1)
				lerp = 1;

			color[0] = maxR + (1 - maxR) * lerp;
			color[1] = maxG + (1 - maxG) * lerp;
			color[2] = maxB + (1 - maxB) * lerp;
			size = (5.0f * lerp + 0.01f) * sizeMultiplier;

			offsetX += vx * dt * .02f;
			offsetY += vy * dt * .02f;
			offsetZ += vz * dt * .02f;

			// Velocity decays by a factor of 0.85 for every 100 units of dt.
			vx *= Math.pow(.85f, dt / 100f);
			vy *= Math.pow(.85f, dt / 100f);
			vz *= Math.pow(.85f, dt / 100f);

			// accelerate toward the center
			vx -= offsetX * .012f * speedMultiplier * dt / distToCenter;//TODO: can instead divide by dist^2
			vy -= offsetY * .012f * speedMultiplier * dt / distToCenter;
			vz -= offsetZ * .012f * speedMultiplier * dt / distToCenter;
		}
		
		public void onRemoved()
		{
			particlePool.add(this);
		}
	}
	
	public void preallocate(int preallocationSize)
	{
		for (int i = 0; i < preallocationSize; i++)
		{
			particlePool.add(new ChargeParticle(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
					0f, 0f, 0f, 0f, 0f,
					0f, 0f, 0f));
		}
	}
	
	@Override
	public void freeMemory() {
		// Clears only the pool; particles already emitted are not touched.
		particlePool.clear();
	}
}
