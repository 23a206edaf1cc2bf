/*
 * Drives a pooled particle effect of sparks that appear around a vertical axis, shrink over their
 * lifetime and drift upward. The constructor loads the texture and glow shader and fills a pool of
 * 200 reusable sparks. Each spawn call scatters the requested number of sparks across a ring and
 * height band, reusing pooled sparks before allocating new ones. Every spark waits out a random
 * delay, then ages, shrinks and rises on each update. When the emitter removes a spark, the spark
 * puts itself back in the pool.
 */
package ata.stingray.stargazer.objects;

import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.managers.ShaderManager;
import ata.stingray.stargazer.managers.TextureManager;

import java.util.LinkedList;
import java.util.Random;

public class RisingSparksEffect extends ParticleSystemActor.ParticleSystemEmitter {
    public static final String RISING_SPARK_TEXTURE = "particles.png";

    Random random;
    /**
     * Each row holds u, v, u scale and v scale for the particle sheet; with a single row, every
     * spark samples the same region.
     */
    private static final float[][] textureCoordinates = {
        {0.5f, 0.25f, 0.25f, 0.25f}
    };

    private static final float RISING_SPARK_SIZE = 1.5f;
    private static final int PREALLOCATE_POOL_SIZE = 200;

    /**
     * Idle sparks waiting for reuse: spawn takes them from the head and onRemoved appends them at
     * the tail.
     */
    private LinkedList<RisingSpark> particlePool;

    public RisingSparksEffect() {
        super(null);
        random = new Random();
        particlePool  = new LinkedList<RisingSpark>();

        // If loading fails the stack trace is printed and construction goes on, leaving texture at
        // whatever the superclass set.
        try {
            texture = TextureManager.getInstance().loadTexture(RISING_SPARK_TEXTURE);
        } catch(AssetLoadException ex) {
            ex.printStackTrace();
        }
        shader = null;
        glowShader = ShaderManager.getInstance().loadShader("shaders/particle_system.vsh", "shaders/particle_system.fsh");

        // Pre-allocate
        preallocate(PREALLOCATE_POOL_SIZE);
    }

    /**
     * Treats radius as the maximum with a minimum of 0, so sparks may land anywhere out to the
     * centre, and uses no spawn delay.
     */
    public void spawn(int number, float centerX, float centerZ, float radius, float minY, float maxY) {
        spawn(number, centerX, centerZ, 0.0f, radius, minY, maxY, 0.0f);
    }

    /**
     * Defaults the colour to white.
     */
    public void spawn(int number, float centerX, float centerZ, float minRadius, float maxRadius, float minY, float maxY, float spawnTime) {
        spawn(number, centerX, centerZ, minRadius, maxRadius, minY, maxY, 1.0f, 1.0f, 1.0f, spawnTime);
    }

    public void spawn(int number, float centerX, float centerZ, float minRadius, float maxRadius, float minY, float maxY, float R, float G, float B, float spawnTime) {
        // One texture row is chosen per call and shared by every spark in the batch.
        float[] texSet = textureCoordinates[random.nextInt(textureCoordinates.length)];

        final float life = 1000.0f;
        final float size = 1.0f;

        for(int i = 0; i < number; i ++) {
            float theta = (float)(random.nextFloat() * Math.PI * 2.0f);
            // Radius is uniform between the bounds, not uniform over area, so sparks bunch toward
            // the inner edge; e.g. with 0..10 half of them fall within 5 units of the centre.
            float radius = minRadius + (maxRadius - minRadius) * random.nextFloat();
            float cx = (float)(Math.cos(theta) * radius) + centerX;
            float cz = (float)(Math.sin(theta) * radius) + centerZ;
            float cy = minY + (maxY - minY) * random.nextFloat();
            // Delay is uniform in [0, spawnTime); a spawnTime of 0 makes every spark start at
            // once.
            float spawnDelay = random.nextFloat() * spawnTime;

            // Allocates only when the pool is exhausted; otherwise the pooled spark is fully
            // overwritten by setData.
            if(particlePool.isEmpty()) {
                emitParticle(new RisingSpark(size, cx, cy, cz, texSet[0], texSet[1], texSet[2], texSet[3], R, G, B, 1.0f, life, spawnDelay, 0.0f, 0.0f, 0.0f));
            } else {
                RisingSpark particle = particlePool.poll();
                particle.setData(size, cx, cy, cz, texSet[0], texSet[1], texSet[2], texSet[3], R, G, B, 1.0f, life, spawnDelay, 0.0f, 0.0f, 0.0f);
                emitParticle(particle);

            }
        }
    }

    /**
     * Adds blank sparks; their values don't matter because setData replaces all of them before
     * use.
     */
    public void preallocate(int preallocationSize) {
        for(int i = 0; i < preallocationSize; i++) {
            particlePool.add(new RisingSpark(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        }
    }

    protected class RisingSpark extends ParticleSystemActor.Particle {
        float life;
        float maxLife;
        float offsetX, offsetY, offsetZ;
        float vx, vy, vz;
        float spawnDelay;

        public RisingSpark(float size, float x, float y, float z, float tex_u, float tex_v, float tex_scale_u, float tex_scale_v, float r, float g, float b, float a, float life, float spawnDelay, float vx, float vy, float vz) {
            super(size, x, y, z, tex_u, tex_v, tex_scale_u, tex_scale_v, r, g, b, a);
            this.life = life;
            maxLife = life;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            offsetX = x;
            offsetY = y;
            offsetZ = z;
            this.spawnDelay = spawnDelay;
        }

        /**
         * Resets every field, maxLife and the delay included, so a reused spark carries nothing
         * over from its last life.
         */
        public void setData(float size, float x, float y, float z, float tex_u, float tex_v, float tex_scale_u, float tex_scale_v, float r, float g, float b, float a, float life, float spawnDelay, float vx, float vy, float vz) {
            super.setData(size, x, y, z, tex_u, tex_v, tex_scale_u, tex_scale_v, r, g, b, a);

            this.life = life;
            maxLife = life;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            offsetX = x;
            offsetY = y;
            offsetZ = z;
            this.spawnDelay = spawnDelay;
        }

        @Override
        public boolean isAlive() {
            return life > 0.0f;
        }

        @Override
        public void update(float dt) {
            // While delayed, the spark is shrunk to a near-invisible size and does not age or
            // move.
            if(spawnDelay > 0.0f) {
                // Delay until spawn / activation
                spawnDelay -= dt;
                size = 0.0001f;
            } else {
                life -= dt;
                // Clamping keeps progress at most 1, so the final size is exactly 0.
                if(life < 0.0f) life = 0.0f;

                // Shrink as 1 - progress^2 over the lifetime
                float sizeLerp = (maxLife - life) / maxLife;
                // E.g. maxLife 1000, life 500: progress 0.5, sizeLerp 0.75, size 1.125.
                sizeLerp = 1.0f - sizeLerp*sizeLerp;

                size = RISING_SPARK_SIZE * sizeLerp;

                // Velocity is scaled by 0.02 per unit of dt.
                position[0] += vx * dt * 0.02f;
                position[1] += vy * dt * 0.02f;
                position[2] += vz * dt * 0.02f;

                // Damping is frame-rate independent: 100 units of dt multiply velocity by 0.85
                // whether taken in one step or many.
                vx *= Math.pow(0.85f, dt / 100.0f);
                vy *= Math.pow(0.85f, dt / 100.0f);
                vz *= Math.pow(0.85f, dt / 100.0f);

                // Drift upwards
                vy += dt * 0.001f;
            }
        }

        @Override
        public void onRemoved() {
            // Returns this spark to the owning effect's pool for the next spawn.
            particlePool.add(this);
        }
    }
}
