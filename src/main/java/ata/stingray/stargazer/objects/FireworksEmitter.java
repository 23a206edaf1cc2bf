/*
 * Bursts firework particles outward from a point, but only when explode is called; the emitter's
 * own update does nothing. Each particle moves with drag and a downward pull, and shrinks to
 * nothing over its last 400 units of life. While at full size, it may emit dimmer, smaller, slower
 * trail particles through spawnTrail every SPAWN_INTERVAL. Trail emission depends on the
 * particle's spawn level compared with SPAWN_LEVEL.
 */
package ata.stingray.stargazer.objects;

import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.managers.ShaderManager;
import ata.stingray.stargazer.managers.TextureManager;

import java.util.Random;

public class FireworksEmitter extends ParticleSystemActor.ParticleSystemEmitter {
	static final float SPAWN_INTERVAL = 150f;
	public static final String FIREWORK_TEXTURE = "firework.png";

	static final float TRAIL_COLOR_RATIO = 0.5f;
	static final float TRAIL_SIZE_RATIO = 0.8f;
	static final float TRAIL_VELOCITY_RATIO = 0.4f;
	
	/**
	 * Static and non-final, so it is shared by every emitter. A particle emits trails only while
	 * its own level is below this value.
	 */
	static int SPAWN_LEVEL = 0;
	/**
	 * Gives the downward pull per unit of dt, indexed by the particle's spawn level.
	 */
	static final float WEIGHT_BY_SPAWN_LEVEL[] = new float[] { .002f,.01f };
	
	private static final float[][] textureCoordinates = new float[][] {
			// U, V, scale U, scale V
			{ 0.0f, 0.0f, 0.5f, 0.5f }, { 0.5f, 0.0f, 0.5f, 0.5f }, { 0.0f, 0.5f, 0.5f, 0.5f }, };

	private static final float[][] trailTextureCoordinates = new float[][] {
			// U, V, scale U, scale V
			{ 0.5f, 0.5f, 0.5f, 0.5f }, };
	
	private static final int CIRCLES_PER_WAVE = 11;
	private static final int PARTICLES_PER_CIRCLE = 5;
	
	private static final int WAVES_PER_EXPLOSION = 1;

	public FireworksEmitter() {
		super(null);

		try {
			texture = TextureManager.getInstance().loadTexture(FIREWORK_TEXTURE);
		} catch (AssetLoadException e) {

		}
		
		glowShader = ShaderManager.getInstance().loadShader("shaders/particle_system.vsh", "shaders/particle_system.fsh");
	}
	
	public void explode(float x, float y, float z, float r, float g, float b) {
		Random rand = new Random();
		float life = 1000;
		// One texture is chosen per explosion and shared by all of its particles.
		float[] texSet = textureCoordinates[rand.nextInt(textureCoordinates.length)];
		for (int k = 0; k<WAVES_PER_EXPLOSION; k++) {
			// With a single wave, k is 0 and the radius is 2.
			float radius = (k)*5f+2f;
			for (int j = 0; j<CIRCLES_PER_WAVE; j++)
			{
				// Example: phi = (j+1)/12 × 180, giving 15° for j=0 up to 165° for j=10, so the
				// poles are skipped. 11 circles of 5 particles make 55 particles per wave.
				float phi = ((j+1)/((float)CIRCLES_PER_WAVE+1f))*180f;
				float shift = 0;
				// Even circles are rotated half a step, so for j=0 the first theta is 36° instead
				// of 0°.
				if (j % 2 == 0) shift = 0.5f;
				for (int i = 0; i<PARTICLES_PER_CIRCLE; i++) {
					float theta = 360f*(((float)i + shift)/((float)(PARTICLES_PER_CIRCLE)));
					// Builds a unit direction on the sphere with y as the polar axis. The particle
					// starts radius units out along it, with a speed of 8.
					float vx = (float)(Math.sin(Math.toRadians(theta))*Math.sin(Math.toRadians(phi)));
					float vy = (float)Math.cos(Math.toRadians(phi));
					float vz = (float)(Math.cos(Math.toRadians(theta))*Math.sin(Math.toRadians(phi)));
					float xoff = vx*radius+x;
					float yoff = vy*radius+y;
					float zoff = vz*radius+z;
					vx*=8;vy*=8;vz*=8;
					
					float size = 8f;
					emitParticle(new FireworkParticle(size, xoff, yoff, zoff,
							texSet[0], texSet[1], texSet[2], texSet[3], r, g, b, 1.0f,
							life, vx, vy, vz,0));
				}
			}
		}
	}
	
	private void spawnTrail(float size, float x, float y, float z, float vx, float vy, float vz, float r, float g, float b,int spawnLevel)
	{
		if (spawnLevel<SPAWN_LEVEL)
		{
			Random rand = new Random();
			float life = 400;
			float[] texSet = trailTextureCoordinates[rand.nextInt(trailTextureCoordinates.length)];
			// Each trail is one level deeper than its parent, with 80% size, half the color, 40%
			// of the velocity, and a life of 400.
			emitParticle(new FireworkParticle(size*TRAIL_SIZE_RATIO, x, y, z,
				texSet[0], texSet[1], texSet[2], texSet[3], r*TRAIL_COLOR_RATIO, g*TRAIL_COLOR_RATIO, b*TRAIL_COLOR_RATIO, 1.0f,
				life, vx*TRAIL_VELOCITY_RATIO,vy*TRAIL_VELOCITY_RATIO,vz*TRAIL_VELOCITY_RATIO, spawnLevel+1));
		}
	}

	@Override
	public void update(float dt) {

	}

	protected class FireworkParticle extends ParticleSystemActor.Particle {
		int spawnLevel;
		float life;
		float maxLife;
		float maxSize;
		float vx;
		float vy;
		float vz;
		float offsetX; float offsetY; float offsetZ;
		/**
		 * Counts down only while the particle is at full size; each time it drops below 0, one
		 * trail is spawned and it resets to 150.
		 */
		float timeToSpawn = SPAWN_INTERVAL;

		public FireworkParticle(float size, float x, float y, float z, float tex_u, float tex_v, float tex_scale_u,
				float tex_scale_v, float r, float g, float b, float a, float life, float vx, float vy, float vz,int spawnLevel) {
			super(size, x, y, z, tex_u, tex_v, tex_scale_u, tex_scale_v, r, g, b, a);
			this.life = life;
			this.maxLife=life;
			this.maxSize=size;
			this.vx = vx;
			this.vy = vy;
			this.vz = vz;
			this.offsetX = x; this.offsetY = y; this.offsetZ = z;
			this.spawnLevel = spawnLevel;
		}

		@Override
		public boolean isAlive() {
			return life > 0;
		}

		@Override
		public void update(float dt) {
			life -= dt;
			if (life < 0)
				life = 0;
			
			if (life < 400)
			{
				// The particle shrinks linearly over its final 400 of life; for example, a life of
				// 200 gives half size. No trails spawn during this phase.
				size  = maxSize * (life / 400f);
			}
			else
			{
			size  = maxSize;
			timeToSpawn-=dt;
			if (timeToSpawn<0)
			{
				timeToSpawn=SPAWN_INTERVAL;
				spawnTrail(maxSize,offsetX,offsetY,offsetZ,vx,vy,vz,color[0],color[1],color[2],spawnLevel);
			}
			}
			
			// The position is written before the offset moves, so the drawn position lags one step
			// behind.
			position[0] = offsetX;
			position[1] = offsetY;
			position[2] = offsetZ;
			
			offsetX += vx*dt*.02f;
			offsetY += vy*dt*.02f;
			offsetZ += vz*dt*.02f;
			
			// Drag scales velocity by 0.85 for every 200 units of dt.
			vx *= Math.pow(.85f,dt/200);
			vy *= Math.pow(.85f,dt/200);
			vz *= Math.pow(.85f,dt/200);
			
			// At level 0 the pull is 0.002 × dt, subtracted from vy.
			vy -= WEIGHT_BY_SPAWN_LEVEL[spawnLevel] *dt;
		}
	}
}
