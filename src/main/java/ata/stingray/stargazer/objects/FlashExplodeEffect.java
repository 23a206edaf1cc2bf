/*
 * Spawns a burst of particles that fly outward from a model component and slow down. The emitter's
 * update copies the component's translation into basePosition, and each ExplodeParticle reads that
 * position as its origin every frame, so the burst follows the component. attachToModelComponent
 * must be called before update runs. Each particle dies once its 250 units of life are used up.
 */
package ata.stingray.stargazer.objects;

import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.managers.ShaderManager;
import ata.stingray.stargazer.managers.TextureManager;

import java.util.Random;

/**
 * A particle system specifically for the Flash's effect as he explodes.
 */
public class FlashExplodeEffect extends ParticleSystemActor.ParticleSystemEmitter
{
	public static final String EXPLODE_TEXTURE = "explode.png";
	
	// How we'll break up explode texture.
	private static final float textureCoordinates[][] = { 
		{ 0f, 0f, 1f, 1f },
	};
	
	Actor.ModelComponent baseComponent = null;
	
	/**
	 * Translation of the attached component, refreshed by update and shared by all particles of
	 * this emitter.
	 */
	float basePosition[] = new float[3];
	
	public FlashExplodeEffect()
	{
		super(null);
		
		try
		{
			texture = TextureManager.getInstance().loadTexture(EXPLODE_TEXTURE);
		} catch (AssetLoadException ale)
		{
		}
		shader = ShaderManager.getInstance().loadShader("shaders/particle_system.vsh", 
				"shaders/particle_system.fsh");
	}
	
	public void attachToModelComponent(Actor.ModelComponent c)
	{
		baseComponent = c;
	}
	
	
	public void explode()	
	{
		Random rand = new Random();
		
		float texSet[] = textureCoordinates[rand.nextInt(textureCoordinates.length)];
		
		float life = 250.0f;
		float size = 20.0f;
		
		// Emits 24 particles, each starting at zero offset with velocity components drawn
		// uniformly from -5 to 5.
		for (int i = 0; i < 24; i++)
		{
			float xoff, yoff, zoff;
			
			float vx = rand.nextFloat()*10.0f - 5.0f;
			float vy = rand.nextFloat()*10.0f - 5.0f;
			float vz = rand.nextFloat()*10.0f - 5.0f;
			
			float scaledVx = vx*1.0f;
			float scaledVy = vy*1.0f;
			float scaledVz = vz*1.0f;
			
			xoff = 0f;
			yoff = 0f;
			zoff = 0f;
			
			emitParticle(new ExplodeParticle(size, xoff, yoff, zoff,
					texSet[0], texSet[1],
					texSet[2], texSet[3],
					1f, 1f, 1f, 1f,
					life,
					vx, vy, vz));
		}
	}
	
	@Override
	public void update(float dt)
	{
		// Elements 12 to 14 of the transform hold its translation; baseComponent stays null until
		// attachToModelComponent runs.
		float trans[] = baseComponent.getTransform();
		basePosition[0] = trans[12];
		basePosition[1] = trans[13];
		basePosition[2] = trans[14];
	}
	
	protected class ExplodeParticle extends ParticleSystemActor.Particle
	{
		float life, maxLife;
		float vx, vy, vz;
		float offsetX, offsetY, offsetZ;
		float distToCenter = 10.0f;
		
		public ExplodeParticle(float size, float x, float y, float z,
				float tex_u, float tex_v, float tex_scale_u, float tex_scale_v,
				float r, float g, float b, float a,
				float life,
				float vx, float vy, float vz)
		{
			super(size, x, y, z, tex_u, tex_v, tex_scale_u, tex_scale_v,
					r, g, b, a);
			
			this.life = life;
			this.maxLife = life;
			this.vx = vx;
			this.vy = vy;
			this.vz = vz;
			
			offsetX = x;
			offsetY = y;
			offsetZ = z;
			
			// The normal is the unit velocity direction; a zero velocity leaves the normal as the
			// superclass set it.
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
			life -= dt;
			if (life < 0f) life = 0f;
			
			// Position uses the offset from before this frame's step, so a new particle first
			// appears at the base position.
			position[0] = basePosition[0] + offsetX;
			position[1] = basePosition[1] + offsetY;
			position[2] = basePosition[2] + offsetZ;
			
			color[0] = 1f;
			color[1] = 1f;
			color[2] = 1f;
			
			
			// For example, vx = 5 and dt = 16 move the offset by 5 * 16 * 0.02 = 1.6.
			offsetX += vx*dt*0.02f;
			offsetY += vy*dt*0.02f;
			offsetZ += vz*dt*0.02f;
			
			// Velocity shrinks by a factor of 0.85 per 100 units of dt whatever the frame length,
			// so dt = 100 takes vx from 5 to 4.25.
			vx *= Math.pow(0.85f, dt/100.0f);
			vy *= Math.pow(0.85f, dt/100.0f);
			vz *= Math.pow(0.85f, dt/100.0f);
		}
	}
	
}
