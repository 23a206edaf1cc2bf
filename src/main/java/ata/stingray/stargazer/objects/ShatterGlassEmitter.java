/*
 * Emits bursts of glass-shard particles, reusing shard objects from a pool. The constructor loads
 * the shared texture and shader and fills the pool. shatter emits 64 shards around a point, taking
 * them from the pool or making new ones when it runs dry. Each shard returns itself to the pool
 * through onRemoved. Shards move with decaying velocity plus a constant downward pull, and they
 * shrink to nothing over their last 200 time units.
 */
package ata.stingray.stargazer.objects;

import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.managers.ShaderManager;
import ata.stingray.stargazer.managers.TextureManager;

import java.util.LinkedList;
import java.util.Random;

public class ShatterGlassEmitter extends ParticleSystemActor.ParticleSystemEmitter {
	private LinkedList<GlassShardParticle> particlePool = new LinkedList<>();
	
	public static final String GLASS_SHARD_TEXTURE = "particles.png";
	
	private static final int PARTICLES_PER_SHATTER = 64;
	private static final int PREALLOCATE_POOL_SIZE = 128;
	/**
	 * Each row is u, v, width and height of one atlas cell: four 0.125-sized cells forming a 2x2
	 * block that starts at u = 0.5.
	 */
	private static final float[][] textureCoordinates = {
			{0.5f, 0f, 0.125f, 0.125f},
			{0.625f, 0f, 0.125f, 0.125f},
			{0.5f, 0.125f, 0.125f, 0.125f},
			{0.625f, 0.125f, 0.125f, 0.125f}
			};
	
	static final float SHARD_MIN_SIZE = 0.5f;
	static final float SHARD_MAX_SIZE = 3.0f;
	
	Random random = new Random();
	
	public ShatterGlassEmitter() {
		super(null);
		try {
			texture = TextureManager.getInstance().loadTexture(GLASS_SHARD_TEXTURE);
		} catch (AssetLoadException e) {
			// texture stays unset if it cannot be loaded
			e.printStackTrace();
		}
		glowShader = ShaderManager.getInstance().loadShader("shaders/particle_system.vsh", "shaders/particle_system.fsh");
		preallocate(PREALLOCATE_POOL_SIZE);
	}
	
	/**
	 * Each direction component lies in [-1, 1); the shard starts 5 times that away from the point
	 * and moves at 16 times it, so vx = 0.5 gives xoff = x + 2.5 and a speed of 8.
	 */
	public void shatter(float x, float y, float z) {
		float life = 1000.0f;
		for (int i = 0; i < PARTICLES_PER_SHATTER; i++) {
			float vx = random.nextFloat() * 2 - 1;
			float vy = random.nextFloat() * 2 - 1;
			float vz = random.nextFloat() * 2 - 1;
			float xoff = 5f * vx + x;
			float yoff = 5f * vy + y;
			float zoff = 5f * vz + z;
			
			// The remainder of nextInt by 4 lies in -3..3, so its absolute value is always a valid
			// row index 0..3.
			float[] texSet = textureCoordinates[Math.abs(random.nextInt() % textureCoordinates.length)];
			
			vx *= 16f;
			vy *= 16f;
			vz *= 16f;
			
			// Size is uniform in [0.5, 3.0).
			float size = SHARD_MIN_SIZE + random.nextFloat() * (SHARD_MAX_SIZE - SHARD_MIN_SIZE);
			
			// setData resets life, size, velocity and position, so a recycled shard carries no
			// state from its previous burst.
			if (!particlePool.isEmpty()) {
				GlassShardParticle recycled = particlePool.poll();
				recycled.setData(size, xoff, yoff, zoff, texSet[0], texSet[1], texSet[2], texSet[3], 1f, 1f, 1f, 1f, life, vx, vy, vz);
				emitParticle(recycled);
			} else {
				emitParticle(new GlassShardParticle(size, xoff, yoff, zoff, texSet[0], texSet[1], texSet[2], texSet[3], 1f, 1f, 1f, 1f, life, vx, vy, vz));
			}
		}
	}

	@Override
	public void update(float dt) {
		
	}
	
	/**
	 * The placeholder shards have zero life and are fully overwritten by setData before they are
	 * emitted.
	 */
	public void preallocate(int preallocationSize) {
		for (int i = 0; i < preallocationSize; i++) {
			particlePool.add(new GlassShardParticle(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f));
		}
	}
	
	@Override
	public void freeMemory() {
		super.freeMemory();
		particlePool.clear();
	}
	
	protected class GlassShardParticle extends ParticleSystemActor.Particle {
		/**
		 * offsetX..Z hold the shard's own running position, which update copies into position
		 * before advancing it.
		 */
		float life, maxLife, maxSize;
		float vx, vy, vz;
		float offsetX, offsetY, offsetZ;
		
		public GlassShardParticle(float size, float x, float y, float z, float tex_u, float tex_v, float tex_scale_u, float tex_scale_v, float r, float g, float b, float a, float life, float vx, float vy, float vz) {
			super(size, x, y, z, tex_u, tex_v, tex_scale_u, tex_scale_v, r, g, b, a);
			this.life = life;
			this.maxLife = life;
			this.maxSize = size;
			this.vx = vx;
			this.vy = vy;
			this.vz = vz;
			this.offsetX = x;
			this.offsetY = y;
			this.offsetZ = z;
		}
		
		public void setData(float size, float x, float y, float z, float tex_u, float tex_v, float tex_scale_u, float tex_scale_v, float r, float g, float b, float a, float life, float vx, float vy, float vz) {
			super.setData(size, x, y, z, tex_u, tex_v, tex_scale_u, tex_scale_v, r, g, b, a);
			this.life = life;
			this.maxLife = life;
			this.maxSize = size;
			this.vx = vx;
			this.vy = vy;
			this.vz = vz;
			this.offsetX = x;
			this.offsetY = y;
			this.offsetZ = z;
		}

		@Override
		public boolean isAlive() {
			return (life > 0);
		}

		/**
		 * With life 100 the size is maxSize * 0.5. Velocity keeps 0.8 of its value per 100 time
		 * units, so dt = 50 keeps about 0.894 of it. After that damping, vy drops by 0.025 * dt.
		 */
		@Override
		public void update(float dt) {
			life -= dt;
			// Clamping at zero keeps the shrink factor, and so the size, from going negative.
			if (life < 0) {
				life = 0;
			}
			
			// Shrink the shard during its last 200 time units
			if (life < 200) {
				size = maxSize * (life / 200f);
			} else {
				size = maxSize;
			}
			
			// The drawn position is the offset from before this step's advance, so motion shows
			// one update late.
			position[0] = offsetX;
			position[1] = offsetY;
			position[2] = offsetZ;
			
			offsetX += vx * dt * 0.02f;
			offsetY += vy * dt * 0.02f;
			offsetZ += vz * dt * 0.02f;
			
			vx *= Math.pow(0.8f, dt / 100f);
			vy *= Math.pow(0.8f, dt / 100f);
			vz *= Math.pow(0.8f, dt / 100f);
			
			vy -= 0.5f * 0.05f * dt;
			
			// The normal is filled from the current velocity, with its components in a rotated
			// order.
			normal[0] = vy;
			normal[1] = vz;
			normal[2] = vx;
		}
		
		@Override
		public void onRemoved() {
			// Puts the shard back in the pool so the next shatter can reuse it without allocating.
			particlePool.add(this);
		}
	}
}
