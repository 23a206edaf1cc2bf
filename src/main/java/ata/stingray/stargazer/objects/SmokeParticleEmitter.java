/*
 * Spawns smoke particles along the paths of attached model components, spaced by distance
 * travelled rather than by time. While enabled, each update measures every emit point's move since
 * the previous frame. It turns that distance into a number of spawns, placed along the segment.
 * Particles come from a pool preallocated at construction and return to it through onRemoved.
 * Emission starts only after setEnabled(true), which first snapshots each point's position.
 */
package ata.stingray.stargazer.objects;

import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.managers.TextureManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

public class SmokeParticleEmitter extends ParticleSystemActor.ParticleSystemEmitter {

	public static final String SMOKE_TEXTURE = "particles.png";

	/**
	 * Atlas cells as {u, v, scale u, scale v}, passed in that order to each particle; emit picks
	 * one at random.
	 */
	private static final float[][] textureCoordinates = {
			{0, 0, 0.125f, 0.125f},
			{0, 0.125f, 0.125f, 0.125f},
			{0.125f, 0, 0.125f, 0.125f},
			{0.125f, 0.125f, 0.125f, 0.125f},
			{0, 0.25f, 0.25f, 0.25f},
			{0.25f, 0, 0.25f, 0.25f},
			{0.25f, 0.25f, 0.25f, 0.25f},
	};

	private static final int PREALLOCATE_POOL_SIZE = 4000;

	// The model components to which smoke will be attached
	private ArrayList<EmitPoint> emitPoints = new ArrayList<EmitPoint>();

	Random random = new Random();

	private boolean enabled = false;

	private float smokePeriod = 3.0f;  /// The distance an emitter must move before new smoke is spawned

	private float[] smokeColor = {1, 1, 1, 1};

	private float spawnSize = 6.0f;

	// The particle pool
	private LinkedList<SmokeParticle> particlePool = new LinkedList<SmokeParticle>();

	/**
	 * Lives a fixed time counted in the same units as dt, and returns itself to the pool when the
	 * particle system removes it.
	 */
	protected class SmokeParticle extends ParticleSystemActor.Particle {
		float life;
		float maxLife;

		public SmokeParticle(float size, float x, float y, float z, float tex_u, float tex_v,
				float tex_scale_u, float tex_scale_v, float r, float g, float b, float a, float l) {
			super(size, x, y, z, tex_u, tex_v, tex_scale_u, tex_scale_v, r, g, b, a);
			life = l;
			maxLife = l;
		}

		public void setData(float size, float x, float y, float z, float tex_u, float tex_v,
				float tex_scale_u, float tex_scale_v, float r, float g, float b, float a, float l) {
			super.setData(size, x, y, z, tex_u, tex_v, tex_scale_u, tex_scale_v, r, g, b, a);
			life = l;
			maxLife = l;
		}

		@Override
		public boolean isAlive() {
			return life > 0;
		}

		/**
		 * Size halves every 150 units of dt, so a particle emitted with life 150 ends at about
		 * half its start size; colour is copied from smokeColor each update, so setSmokeColor also
		 * changes particles already alive.
		 */
		@Override
		public void update(float dt) {
			life -= dt;
			if (life < 0) {
				life = 0;
			}
			size *= Math.pow(0.5, dt / 150.0f);

			color[0] = smokeColor[0];
			color[1] = smokeColor[1];
			color[2] = smokeColor[2];
			color[3] = smokeColor[3];
		}

		@Override
		public void onRemoved() {
			particlePool.add(this);
		}
	}

	// Simple class holding the old transform so
	// that new smoke only spawns if the emitter still moves
	private class EmitPoint {
		float accumulated = 0;

		float lastX;
		float lastY;
		float lastZ;

		Actor.ModelComponent component;

		float[] transform;

		public EmitPoint(Actor.ModelComponent component) {
			this.component = component;
		}

		/**
		 * Caches the matrix, which setTransformToLastTransform reads, so this must have been
		 * called at least once before it.
		 */
		public float[] getTransform() {
			transform = component.getTransform();
			return transform;
		}

		public void setTransformToLastTransform() {
			lastX = transform[12];
			lastY = transform[13];
			lastZ = transform[14];
		}
	}

	public SmokeParticleEmitter() {
		super(null);

		try {
			texture = TextureManager.getInstance().loadTexture(SMOKE_TEXTURE);
		} catch (AssetLoadException e) {
			// The texture stays unset if loading fails
			e.printStackTrace();
		}

		preallocate(PREALLOCATE_POOL_SIZE);
	}

	public void attachToModelComponent(Actor.ModelComponent component) {
		emitPoints.add(new EmitPoint(component));
	}

	@Override
	public void update(float dt) {
		if (enabled) {
			for (int i = 0; i < emitPoints.size(); i++) {
				EmitPoint ep = emitPoints.get(i);

				float[] transform = ep.getTransform();

				// Compute displacement
				float xDiff = transform[12] - ep.lastX;
				float yDiff = transform[13] - ep.lastY;
				float zDiff = transform[14] - ep.lastZ;
				float distSinceLast = ((float) Math.sqrt(xDiff * xDiff + yDiff * yDiff + zDiff * zDiff));

				// Moves shorter than smokePeriod collect in accumulated until it reaches one
				// period; longer moves spawn one particle per whole period and leave the
				// accumulator as it is. With period 3, three moves of 1 give one spawn on the
				// third, and a move of 7.5 gives two.
				int numSpawns = 0;
				if (distSinceLast < smokePeriod) {
					ep.accumulated += distSinceLast;
				}
				if (ep.accumulated >= smokePeriod) {
					ep.accumulated -= smokePeriod;
					numSpawns++;
				}
				numSpawns += (int) (distSinceLast / smokePeriod);

				for (int j = 0; j < numSpawns; j++) {
					// Spreads spawns from the current position back toward the last one: with two
					// spawns lerp is 1, then 0.5, so the old position itself gets none.
					float lerp = 1 - (float) j / (float) numSpawns;
					emit(ep.lastX + lerp * xDiff, ep.lastY + lerp * yDiff, ep.lastZ + lerp * zDiff);
				}

				ep.setTransformToLastTransform();
			}
		}
	}

	/**
	 * Jitter is up to 0.5 on each axis, size lies between spawnSize and twice that, and life is
	 * always 150.
	 */
	private void emit(float x, float y, float z) {
		float[] texSet = textureCoordinates[random.nextInt(textureCoordinates.length)];

		float xoff = random.nextFloat() * 1f - 0.5f;
		float yoff = random.nextFloat() * 1f - 0.5f;
		float zoff = random.nextFloat() * 1f - 0.5f;

		float life = random.nextFloat() * 0 + 150;
		float size = random.nextFloat() * spawnSize + spawnSize;

		// Reuses a pooled particle when one is left, otherwise allocates.
		if (!particlePool.isEmpty()) {
			SmokeParticle recycled = particlePool.poll();
			recycled.setData(size, x + xoff, y + yoff, z + zoff, texSet[0], texSet[1], texSet[2], texSet[3], 1, 1, 1, 1, life);
			emitParticle(recycled);
		} else {
			emitParticle(new SmokeParticle(size, x + xoff, y + yoff, z + zoff, texSet[0], texSet[1], texSet[2], texSet[3], 1, 1, 1, 1, life));
		}
	}

	/**
	 * Enabling from off snapshots each emit point's position, so the first update measures
	 * movement from now and not from before it was disabled.
	 */
	public void setEnabled(boolean enabled) {
		if (enabled && !this.enabled) {
			for (int i = 0; i < emitPoints.size(); i++) {
				EmitPoint ep = emitPoints.get(i);
				ep.getTransform();
				ep.setTransformToLastTransform();
			}
		}
		this.enabled = enabled;
	}

	public void setSmokePeriod(float smokePeriod) {
		this.smokePeriod = smokePeriod;
	}

	public void setSmokeColor(float R, float G, float B, float A) {
		smokeColor[0] = R;
		smokeColor[1] = G;
		smokeColor[2] = B;
		smokeColor[3] = A;
	}

	public void setSmokeSize(float size) {
		spawnSize = size;
	}

	/**
	 * Blank particles with life 0, filled in by setData when taken.
	 */
	public void preallocate(int preallocationSize) {
		for (int i = 0; i < preallocationSize; i++) {
			particlePool.add(new SmokeParticle(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
		}
	}

	/**
	 * Empties the pool only; particles still alive go back into it through onRemoved.
	 */
	@Override
	public void freeMemory() {
		particlePool.clear();
	}
}
