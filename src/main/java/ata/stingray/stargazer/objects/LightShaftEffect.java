package ata.stingray.stargazer.objects;

import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.managers.ShaderManager;
import ata.stingray.stargazer.managers.TextureManager;

import java.util.Random;

/**
 * A basic particle system object to generate a cloud of lightshaft particles,
 * extending ParticleSystemEmitter.
 */
public class LightShaftEffect extends ParticleSystemActor.ParticleSystemEmitter
{
	public static final String LIGHT_SHAFT_TEXTURE = "lightshaft.png";
	
	private static final float LIGHT_SHAFT_FADE_TIME = 250f; 
	// How we'll break up LightShaft texture.
	private static final float textureCoordinates[][] = { 
		{ -2f, 0f, 5f, 2f },
	};
	
		
	public LightShaftEffect()
	{
		super(null);
		
		try
		{
			texture = TextureManager.getInstance().loadTexture(LIGHT_SHAFT_TEXTURE);
		} catch (AssetLoadException ale)
		{
			// The texture stays unset.
		}
		// Only the glow pass gets a shader.
		shader = null;
		glowShader = ShaderManager.getInstance().loadShader("shaders/particle_system.vsh", 
				"shaders/particle_system.fsh");
	}
	
	/**
	 * Start the particle system emitting the given number of particles
	 * at the desired location.
	 * @param number The number of particles to emit.
	 * @param centerX The X location in world coordinates to emit from.
	 * @param centerY
	 * @param centerZ
	 * @param R The red component of the particle color.
	 * @param G
	 * @param B
	 */
	public void flash(int number, float centerX, float centerY, float centerZ,
			float R, float G, float B)
	{
		// A zero spawn delay makes every shaft appear on the next update.
		flash(number, centerX, centerY, centerZ, R, G, B, 0f);
	}

	/**
	 * Start the particle system emitting the given number of particles
	 * at the desired location.
	 * @param number The number of particles to emit.
	 * @param centerX The X location in world coordinates to emit from.
	 * @param centerY
	 * @param centerZ
	 * @param R The red component of the particle color.
	 * @param G
	 * @param B
	 * @param spawnDelay The maximum amount of time until the lightshaft
	 * 		should first appear.
	 */
	public void flash(int number, float centerX, float centerY, float centerZ,
			float R, float G, float B, float spawnDelay)
	{
		Random rand = new Random();

		float texSet[] = textureCoordinates[rand.nextInt(textureCoordinates.length)];

		for (int i = 0; i < number; i++)
		{
			// Life is uniform in [250, 500), so each shaft gets a full fade window.
			float life = LIGHT_SHAFT_FADE_TIME + rand.nextFloat()*1f*LIGHT_SHAFT_FADE_TIME;
			float theta = (float)(rand.nextFloat() * Math.PI * 2.0f);
			// phi stays in [0, pi/2), so vy = cos(phi) is positive and directions cover the upper
			// hemisphere. Since sin^2 + cos^2 = 1, the vector is already unit length.
			float phi = (float)(rand.nextFloat() * Math.PI * 0.5f);
			float vx = (float) (Math.sin(phi) * Math.cos(theta));
			float vy = (float) Math.cos(phi);
			float vz = (float) (Math.sin(phi) * Math.sin(theta));

			// Size is uniform in [40, 130).
			float size = 40 + 90*rand.nextFloat();
			// The delay is uniform in [0, spawnDelay).
			float delay = rand.nextFloat()*spawnDelay;

			emitParticle(new LightShaftParticle(size, centerX, centerY, centerZ, 
					texSet[0], texSet[1],
					texSet[2], texSet[3],
					R, G, B, 1.0f,
					life,
					delay,
					vx, vy, vz));
		}
	}

	protected class LightShaftParticle extends ParticleSystemActor.Particle
	{
		float life, maxLife;
		float maxSize;
		float maxR, maxG, maxB;
		float delay;
		float distToCenter = 10.0f;

		public LightShaftParticle(float size, float x, float y, float z,
				float tex_u, float tex_v, float tex_scale_u, float tex_scale_v,
				float r, float g, float b, float a,
				float life, float delay,
				float vx, float vy, float vz)
		{
			super(size, x, y, z, tex_u, tex_v, tex_scale_u, tex_scale_v,
					r, g, b, a);

			this.life = life;
			this.maxLife = life;
			this.maxSize = size;
			this.maxR = r;
			this.maxG = g;
			this.maxB = b;
			this.delay = delay;

			float nLen = (float) Math.sqrt(vx*vx + vy*vy + vz*vz);
			if (nLen != 0f)
			{
				normal[0] = vx/nLen;
				normal[1] = vy/nLen;
				normal[2] = vz/nLen;
			}
		}

		@Override
		public boolean isAlive()
		{
			return life > 0f;
		}

		@Override
		public void update(float dt)
		{
			// While delayed, a near-zero size keeps the particle alive but invisible, and life
			// does not count down.
			if (delay > 0)
			{
				delay -= dt;
				size = 0.001f;
			} else
			{
				life -= dt;
				if (life < 0f) life = 0f;

				size = maxSize;

				// Fade out once less than LIGHT_SHAFT_FADE_TIME of life remains.
				float lerp;
				if (life > LIGHT_SHAFT_FADE_TIME)
				{
					lerp = 1f;
				} else
				{
					// Alpha and color scale together; life = 125 gives lerp 0.5, so half
					// brightness and half alpha.
					lerp = life / (LIGHT_SHAFT_FADE_TIME);
				}
				
				color[0] = maxR * lerp;
				color[1] = maxG * lerp;
				color[2] = maxB * lerp;
				color[3] = lerp;
			}
		}
	}
}
