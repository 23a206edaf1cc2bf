package ata.stingray.stargazer.objects;

import android.opengl.GLES20;

import ata.stingray.stargazer.common.ManagedObject;
import ata.stingray.stargazer.managers.ReloadManager;
import ata.stingray.stargazer.managers.ShaderManager;
import ata.stingray.stargazer.managers.SingletonManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.PriorityQueue;

/**
 * ParticleSystemActor encapsulates all the functionality to create a particle system.
 * It is lightweight, managing a particle system which shares its GL buffers
 * with all other particle systems. When sorting is enabled, the particles are
 * ordered each frame by their distance along the camera's view vector.
 */
public class ParticleSystemActor extends Actor {

    /**
     * The vertex layout is: 0-1 quad corner, 2-4 position, 5 size, 6-9 texture, 10-13 color and
     * 14-16 normal. computeBufferData and setVertexAttribPointers must agree with this layout.
     */
    static private final int floatsPerVertex = 17;

    static private boolean SORT_PARTICLES = false;
    static private boolean ENABLED = true;
    
    private float[] sceneCamera = null;
    private float[] sceneLookAt = null;

    /**
     * The maximum number of particle instances per ParticleSystem object.
     */
	public static final int MAX_NUM_PARTICLES = 200;//200 QUAD PARTICLES

    /**
     * The maximum number of particle instances across ALL particle systems.
     */
    static private final int MAX_TOTAL_PARTICLES = 4*MAX_NUM_PARTICLES;
    
	public static final String PARTICLE_COMPONENT_NAME = "PARTICLES";
    public static final int PARTICLE_RENDER_PRIORITY = -5;

    protected ArrayList<Particle> particles = new ArrayList<ParticleSystemActor.Particle>();
    protected PriorityQueue<Particle> sortedParticles = new PriorityQueue<ParticleSystemActor.Particle>();
    
    protected ArrayList<Particle> particlesBackBuffer = new ArrayList<ParticleSystemActor.Particle>();
    
    private ParticleSystemMesh particleSystemMesh = null;
    
    private ModelComponent particleSystemModelComponent = null;

    private static class ParticleSystemActorStaticData extends SingletonManager
    {
    	private ParticleSystemActorStaticData()
    	{
    		initialized = false;
			vertexFloatBuffer = null;
	    	vertexBufferData = null;
	    	vertexBufferDataOffset = 0;
    	}
    	
    	public static ParticleSystemActorStaticData getInstance()
        {
        	return (ParticleSystemActorStaticData)SingletonManager.getInstanceOfClass(ParticleSystemActorStaticData.class);
        }
    	
    	public synchronized void resetStaticData(boolean forceInitialized)
    	{
    		// With forceInitialized, new GL buffer names and data are created even if buffers
    		// already exist.
    		if (!initialized || forceInitialized) {
	    		//MAKE VERTEX BUFFERS
	    		int buffers[] = new int[2];
	            GLES20.glGenBuffers(2, buffers, 0);
	            vertexBuffer = buffers[0];
	            indexBuffer = buffers[1];
	            
	            // 4 bytes × 17 floats × 3200 vertices = 217600 bytes. The buffer uses native byte
	            // order because GL reads the data as native floats.
	            ByteBuffer vbb = ByteBuffer.allocateDirect(4 * floatsPerVertex * (4 * MAX_TOTAL_PARTICLES));
	            vbb.order(ByteOrder.nativeOrder());
		    	vertexFloatBuffer = vbb.asFloatBuffer();		    	
				((Buffer) vertexFloatBuffer).position(0);
				
				// 2 bytes × 3 indices × 400 triangles = 2400 bytes, one system's worth of quads.
				ByteBuffer sbb = ByteBuffer.allocateDirect(2 * 3 * (2 * MAX_NUM_PARTICLES));
		    	sbb.order(ByteOrder.nativeOrder());
		    	ShortBuffer indexShortBuffer = sbb.asShortBuffer();
		    	((Buffer) indexShortBuffer).position(0);

		    	vertexBufferData = new float[floatsPerVertex * (4 * MAX_TOTAL_PARTICLES)];

		    	// Corner coordinates of each particle quad
		    	for(int j=0;j<MAX_TOTAL_PARTICLES;j++){
		    		vertexBufferData[(j*4+0)*floatsPerVertex + 0] = 0f;
		    		vertexBufferData[(j*4+0)*floatsPerVertex + 1] = 0f;
		    		vertexBufferData[(j*4+1)*floatsPerVertex + 0] = 0f;
		    		vertexBufferData[(j*4+1)*floatsPerVertex + 1] = 1f;
		    		vertexBufferData[(j*4+2)*floatsPerVertex + 0] = 1f;
		    		vertexBufferData[(j*4+2)*floatsPerVertex + 1] = 0f;
		    		vertexBufferData[(j*4+3)*floatsPerVertex + 0] = 1f;
		    		vertexBufferData[(j*4+3)*floatsPerVertex + 1] = 1f;
		    	}

	            // The indices are relative to a slot's first vertex, so 6 × 200 = 1200 shorts
	            // serve every slot. The largest index is 199 × 4 + 3 = 799, which fits in a short.
	            short [] indexBufferRaw = new short[3*2*MAX_NUM_PARTICLES];

		    	/*
		    	 * MAKE INDEX FOR TRIANGLES TO RENDER
		    	 * ONLY ONE PARTICLE SYSTEM'S WORTH OF QUADS; EACH SYSTEM
		    	 * OFFSETS INTO THE VERTEX BUFFER THROUGH ITS ATTRIBUTE POINTERS
		    	 */
		    	for(int i=0;i<MAX_NUM_PARTICLES;i++)
		    	{
		    		// Corners 0=(0,0), 1=(0,1), 2=(1,0) and 3=(1,1) form two triangles, (0,2,1)
		    		// and (1,2,3), with the same winding.
		    		indexBufferRaw[i*6+0] = (short) ( i*4+0 );
		    		indexBufferRaw[i*6+1] = (short) ( i*4+2 );
		    		indexBufferRaw[i*6+2] = (short) ( i*4+1 );
		    		indexBufferRaw[i*6+3] = (short) ( i*4+1 );
		    		indexBufferRaw[i*6+4] = (short) ( i*4+2 );
		    		indexBufferRaw[i*6+5] = (short) ( i*4+3 );
		    	}

		    	indexShortBuffer.put(indexBufferRaw);

		    	((Buffer) indexShortBuffer).position(0);

		    	GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexShortBuffer.capacity() * 2, indexShortBuffer, GLES20.GL_STATIC_DRAW);

		        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		        // The vertex buffer is GL_DYNAMIC_DRAW because it is re-uploaded every transfer.
		        // The index buffer never changes after creation.
		        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBufferData.length * 4, vertexFloatBuffer, GLES20.GL_DYNAMIC_DRAW);

		        // Unbinding leaves no array buffer bound for later attribute setup.
		        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		        initialized = true;
			}
			// The offset is reset even when the buffers already exist, so meshes created after
			// this call reuse slots from zero.
			vertexBufferDataOffset = 0;
    	}
    	
    	public void releaseStaticData()
    	{
    		if (initialized) {
	    		int buffersToRelease[] = {vertexBuffer, indexBuffer};
	    		GLES20.glDeleteBuffers(2, buffersToRelease, 0);
				// -1 marks the handles as no longer referring to GL buffers.
				vertexBuffer = -1;
				indexBuffer = -1;

				vertexBufferDataOffset = 0;
				vertexBufferData = null;
				vertexFloatBuffer = null;
				initialized = false;
	    	}
    	}

    	public synchronized void transferBufferData() {
    		//UPDATE THE VERTEX BUFFER!!
	    	//NEED TO TRANSFER ALL THE VERTEX DATA OVER
    		if (initialized && ENABLED) {
		    	// put advances the position to the end. It is rewound so glBufferData reads from
		    	// the start.
		    	vertexFloatBuffer.put(vertexBufferData);
				((Buffer) vertexFloatBuffer).position(0);
				int maxDataTransfer = 4 * MAX_TOTAL_PARTICLES;
				int transferLength = floatsPerVertex * maxDataTransfer;

				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
				// The whole array for all slots is uploaded every call, including slots that have
				// no live mesh.
				GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4*floatsPerVertex*(4*MAX_TOTAL_PARTICLES), vertexFloatBuffer, GLES20.GL_DYNAMIC_DRAW);
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    		}
    	}

    	/**
         * Index buffers object that are shared by all
         * particle systems -- only maximum number of indices are needed
         */
    	private int indexBuffer;
    	
    	/**
         * Vertex buffers object that is shared by all
         * particle systems, containing all regions for particle systems
         */
    	private int vertexBuffer;
    	
    	private boolean initialized = false;
    	
    	/**
         * The underlying float buffer used to hold vertices 
         */
        private FloatBuffer vertexFloatBuffer = null;
        
        /**
         * Vertex data of all particle systems, copied into the vertex buffer on transfer
         */
        private float[] vertexBufferData = null;
        
        /**
         * The current offset in number of particles
         */
        private int vertexBufferDataOffset = 0;    	
    }
    
    public static ParticleSystemActorStaticData getStaticData() {
    	return ParticleSystemActorStaticData.getInstance();
    }
    
    public static synchronized void transferBufferData() {
    	getStaticData().transferBufferData();
    }
    
    public static synchronized void resetStaticData() {
    	resetStaticData(false);
    }
    
    public static synchronized void resetStaticData(boolean forceInitialized) {
    	getStaticData().resetStaticData(forceInitialized);
    }
    
    public static void releaseStaticData() {
    	getStaticData().releaseStaticData();
    }
    
    public static synchronized void setSortParticles(boolean sortParticles) {
    	SORT_PARTICLES = sortParticles;
    }

    public static synchronized void setEnabled(boolean enabled) {
    	ParticleSystemActor.ENABLED = enabled;
    }

    /**
     * Encapsulates the mesh for the particle system.
     * All particles for a given particle system are
     * drawn with a single draw call. The appropriate texture
     * needs to be set into the texture unit.
     *
     * All the GL buffer data is managed outside this mesh class.
     * The implemented methods of Mesh are defined to pull this data
     * into the render pipeline.
     */
    public class ParticleSystemMesh extends Mesh {
    	
    	/**
         * The offset index in terms of number of particles
         */
    	private final int vertBufferOffset;
        
        public ParticleSystemMesh() {
        	super("");
        	// Each mesh claims the next block of MAX_NUM_PARTICLES particles in the shared vertex
        	// array. The array holds MAX_TOTAL_PARTICLES, which is four such blocks, until
        	// resetStaticData sets the offset back to zero.
        	vertBufferOffset = ParticleSystemActor.getStaticData().vertexBufferDataOffset;
        	ParticleSystemActor.getStaticData().vertexBufferDataOffset += MAX_NUM_PARTICLES;
        	state = ManagedObject.State.READY;
        }
        
        /**
         * Target point count
         */
        int numVerts = 0;
        
        /**
         * Number of triangles to draw
         */
        int numTris = 0;

        /**
         * Write to the buffer!
         */
        public void computeBufferData() {

        	int numSortedParticles = particles.size();
        	
        	// Particles beyond MAX_NUM_PARTICLES are not written, which keeps this mesh inside its
        	// own slot.
        	if (numSortedParticles > MAX_NUM_PARTICLES)
        		numSortedParticles = MAX_NUM_PARTICLES;
        	// A mesh whose slot lies past the shared array writes and draws nothing.
        	if (vertBufferOffset + MAX_NUM_PARTICLES > MAX_TOTAL_PARTICLES)
        		numSortedParticles = 0;
        	
        	ParticleSystemActorStaticData staticData = getStaticData();
        	
        	int i = vertBufferOffset;

        	for(int p=0;p<numSortedParticles;p++){
        		Particle sortedParticle = particles.get(p);
        		for(int v=0;v<4;v++){
					int baseIndex = 4*i+v;
					staticData.vertexBufferData[baseIndex*floatsPerVertex + 2] = sortedParticle.position[0];
					staticData.vertexBufferData[baseIndex*floatsPerVertex + 3] = sortedParticle.position[1];
					staticData.vertexBufferData[baseIndex*floatsPerVertex + 4] = sortedParticle.position[2];
					staticData.vertexBufferData[baseIndex*floatsPerVertex + 5] = sortedParticle.size;
					staticData.vertexBufferData[baseIndex*floatsPerVertex + 6] = sortedParticle.texture[0];
					staticData.vertexBufferData[baseIndex*floatsPerVertex + 7] = sortedParticle.texture[1];
					staticData.vertexBufferData[baseIndex*floatsPerVertex + 8] = sortedParticle.texture[2];
					staticData.vertexBufferData[baseIndex*floatsPerVertex + 9] = sortedParticle.texture[3];
					staticData.vertexBufferData[baseIndex*floatsPerVertex + 10] = sortedParticle.color[0];
					staticData.vertexBufferData[baseIndex*floatsPerVertex + 11] = sortedParticle.color[1];
					staticData.vertexBufferData[baseIndex*floatsPerVertex + 12] = sortedParticle.color[2];
					staticData.vertexBufferData[baseIndex*floatsPerVertex + 13] = sortedParticle.color[3];					
					staticData.vertexBufferData[baseIndex*floatsPerVertex + 14] = sortedParticle.normal[0];
					staticData.vertexBufferData[baseIndex*floatsPerVertex + 15] = sortedParticle.normal[1];
					staticData.vertexBufferData[baseIndex*floatsPerVertex + 16] = sortedParticle.normal[2];
        		}
        		i++;
        	}


        	// Stale data from earlier frames may remain past this count, but only numTris
        	// triangles are drawn. For example, 10 particles give 40 vertices and 20 triangles.
        	numVerts = numSortedParticles * 4;
        	numTris = (numVerts/4) * 2;
        }
        
        @Override
        public RenderMethod getRenderMethod() {
            return RenderMethod.UNDEFINED;
        }
        
    	@Override
    	public boolean setVertexAttribPointers(RenderMethod mode, VertexAttribute attribute, int attribLocation) {
    		int stride = floatsPerVertex*4; //4 bytes per float
    		if(attribute == VertexAttribute.POSITION) {
    			int attribSize = 2;
                // Byte offset of this mesh's slot: a slot spans 200 particles × 4 vertices × 17
                // floats = 13600 floats. Slot 1 therefore starts at 4 × 13600 = 54400 bytes, and
                // each field adds 4 bytes per float.
                GLES20.glVertexAttribPointer(attribLocation, attribSize, GLES20.GL_FLOAT, false, stride, 4*(vertBufferOffset*4*floatsPerVertex + 0));

    		} else if( attribute == VertexAttribute.INSTANCE_TRANSFORM ) {
                int attribSize = 4;
                // Reads 4 floats: position xyz plus size.
                GLES20.glVertexAttribPointer(attribLocation, attribSize, GLES20.GL_FLOAT, false, stride, 4*(vertBufferOffset*4*floatsPerVertex + 2));

    		} else if( attribute == VertexAttribute.TEXCOORD ) {
    			//This is where the texture is specified!
    			int attribSize = 4;
                GLES20.glVertexAttribPointer(attribLocation, attribSize, GLES20.GL_FLOAT, false, stride, 4*(vertBufferOffset*4*floatsPerVertex + 6));

    		} else if( attribute == VertexAttribute.VERTEX_COLOR ) {
    			int attribSize = 4;
                GLES20.glVertexAttribPointer(attribLocation, attribSize, GLES20.GL_FLOAT, false, stride, 4*(vertBufferOffset*4*floatsPerVertex + 10));

    		} else if( attribute == VertexAttribute.NORMAL ) {
    			int attribSize = 3;
                GLES20.glVertexAttribPointer(attribLocation, attribSize, GLES20.GL_FLOAT, false, stride, 4*(vertBufferOffset*4*floatsPerVertex + 14));

            } else {
    			return false;
    		}
    		
    		return true;
    	}
              
        @Override
        public Integer getVertexBuffer() {
    		// The mesh constructor sets READY, so this returns the shared handle after
    		// construction.
    		return (state==ManagedObject.State.READY)?ParticleSystemActor.getStaticData().vertexBuffer:null;
        }

        @Override
        public Integer getIndexBuffer() {
    		return (state==ManagedObject.State.READY)?ParticleSystemActor.getStaticData().indexBuffer:null;
        }


        @Override
        public int getNumIndices() {
        	return numTris * 3;
        }
        
    	@Override
		public void release() {
		}
    	
    	@Override
		public void renew() {
		}

    	public void update() {
    		computeBufferData();
    	}
    }
    
    public class ParticleSystemComponent extends ModelComponent {
        
        public ParticleSystemComponent(String name, Mesh mesh, Texture texture, Shader shader, Skeleton.Bone exclusiveBone, Pose.BoneTransform parentFromBone) {
        	super(name, mesh, texture, shader, exclusiveBone, parentFromBone);
        }           
             
        @Override
        public boolean getVisible() {
            // Disabling particles globally hides every particle component, regardless of its own
            // visible flag.
            return visible && ParticleSystemActor.ENABLED;
        }
    }

    /**
     * Shader used for particle systems by default
     */
    public static final String PARTICLE_SYSTEM_DEFAULT_VERTEX_SHADER = "shaders/particle_system.vsh";
    public static final String PARTICLE_SYSTEM_DEFAULT_FRAGMENT_SHADER = "shaders/particle_system.fsh";

    private ParticleSystemEmitter particleSystemEmitter = null;
    
    private Shader particleSystemShader = null;
    private Shader particleSystemGlowShader = null;
    private Texture particleSystemTexture = null;    
    
    /**
     * Abstract implementation of a particle emitter.
     * Sub-classes create particles and hand them to the particle system through emitParticle.
     */
    public static abstract class ParticleSystemEmitter {

    	/**
    	 * Particle system parent, data goes into the particle system
    	 */
    	private ParticleSystemActor particleSystemActor = null;
    	
    	/**
    	 * The shader used for all particles in a particle system
    	 */
    	protected Shader shader;
    	
    	/**
    	 * The texture used for all particles in a particle system
    	 */
    	protected Texture texture;
    	
    	/**
         * The shader used for this pass when glow is the active shader effect for the object
         */
        protected Shader glowShader = null;
        
    	/**
    	 * Creates the particle system emitter with the default particle shader
    	 * @param texture
    	 */
    	public ParticleSystemEmitter(Texture texture) {
    		this.texture = texture;
    		this.shader = ShaderManager.getInstance().loadShader(PARTICLE_SYSTEM_DEFAULT_VERTEX_SHADER, PARTICLE_SYSTEM_DEFAULT_FRAGMENT_SHADER);
    	}

    	/**
    	 * Creates the particle system emitter
    	 * @param texture
    	 * @param shader
    	 */
    	public ParticleSystemEmitter(Texture texture, Shader shader) {
    		this.texture = texture;
    		this.shader = shader;
    	}

    	private void attachParticleSystem(ParticleSystemActor psa) {
    		particleSystemActor = psa;
    	}
    	
    	/**
    	 * Requires attachment to an actor, which the ParticleSystemActor constructor performs.
    	 */
    	protected void emitParticle(Particle particle) {
    		particleSystemActor.addParticle(particle);
    	}

    	private Texture getTexture() {
    		return texture;
    	}

    	private Shader getShader() {
    		return shader;
    	}

    	private Shader getGlowShader() {
    		return glowShader;
    	}

    	public void update(float dt) {

    	}

    	public void freeMemory() {

    	}
    }

    public static class Particle implements Comparable {
    	
    	/**
    	 * All particles have a size parameter
    	 */
    	float size = 1.0f;
    	
    	/**
    	 * All particles have a position vector
    	 */
    	float[] position = {0.0f, 0.0f, 0.0f};
    	
    	/**
    	 * All particles have: { tex_u, tex_v, tex_scale_u, tex_scale_v}
    	 */
    	float[] texture = {0.0f, 0.0f, 1.0f, 1.0f};
    	
    	/**
    	 * All particles have color data
    	 */
    	float[] color = {1.0f, 1.0f, 1.0f, 1.0f};  
    	
        /**
         * All particles have a normal vector
         */
    	float[] normal = { 0.0f, 1.0f, 0.0f };
    	
    	private float[] lookVector = {0.0f, 0.0f, 0.0f};
    	private float[] camera = {0.0f, 0.0f, 0.0f};

    	/**
    	 * Keeps the default upward normal (0, 1, 0).
    	 */
    	public Particle(float size, 
    			float x, float y, float z, 
    			float tex_u, float tex_v, float tex_scale_u, float tex_scale_v, 
    			float r, float g, float b, float a)
    	{
    		setData(size, x, y, z, tex_u, tex_v, tex_scale_u, tex_scale_v, r, g, b, a);
    	}

    	public Particle(float size,
    			float x, float y, float z,
    			float tex_u, float tex_v, float tex_scale_u, float tex_scale_v,
    			float r, float g, float b, float a,
    			float n0, float n1, float n2)
    	{
    		setData(size, x, y, z, tex_u, tex_v, tex_scale_u, tex_scale_v, r, g, b, a, n0, n1, n2);
    	}

    	protected void setData(float size, float x, float y, float z, float tex_u, float tex_v, float tex_scale_u, float tex_scale_v, float r, float g, float b, float a) 
    	{
    		this.size = size;
    		
    		position[0] = x;
    		position[1] = y;
    		position[2] = z;

    		texture[0] = tex_u;
    		texture[1] = tex_v;
    		texture[2] = tex_scale_u;
    		texture[3] = tex_scale_v;

    		color[0] = r;
    		color[1] = g;
    		color[2] = b;
    		color[3] = a;
    	}
    	
    	protected void setData(float size, float x, float y, float z, float tex_u, float tex_v, float tex_scale_u, float tex_scale_v, float r, float g, float b, float a, float n0, float n1, float n2)
    	{
    		this.size = size;
    		
    		position[0] = x;
    		position[1] = y;
    		position[2] = z;

    		texture[0] = tex_u;
    		texture[1] = tex_v;
    		texture[2] = tex_scale_u;
    		texture[3] = tex_scale_v;

    		color[0] = r;
    		color[1] = g;
    		color[2] = b;
    		color[3] = a;

    		normal[0] = n0;
    		normal[1] = n1;
    		normal[2] = n2;
    	}

    	public boolean isAlive() {
    		return true;
    	}
    	
    	public void onRemoved(){}

    	public void update(float dt) {

    	}  
    	
    	/**
    	 * Copies the values, so later changes to the caller's arrays do not affect sorting.
    	 */
    	private void setViewData(float[] look, float[] cam)
    	{
    		for(int i=0;i<3;i++) {
    			lookVector[i] = look[i];
    			camera[i] = cam[i];
    		}
    	}
    	
    	/**
    	 * Compute how far along the view vector this particle is
    	 * @return the distance along the view
    	 */
    	private float alongView() {
    		float d = 0.0f;
    		for(int i=0;i<3;i++) {
    			// This is the dot product of (position - camera) with the look vector. It is
    			// negative for points behind the camera.
    			d += (position[i] - camera[i]) * lookVector[i];
    		}
    		return d;
    	}
    	
		/**
		 * Alive particles sort before dead ones. Otherwise the particle with the smaller distance
		 * along the view sorts first, so polling yields near-to-far order. Both particles must
		 * have had setViewData called with the same view beforehand.
		 */
		@Override
		public int compareTo(Object arg0) {
			//USE THE CAMERA/LOOK FOR ALL THESE COMPARISONS...
			
			int retVal = 0;
			//if we're alive, put us ahead of this particle
			if(isAlive() && !((Particle)arg0).isAlive()) {
				retVal = -1;
			} else if(!isAlive() && ((Particle)arg0).isAlive()) {
				retVal = 1;
			} else {
				float a = alongView();
				float b = ((Particle)arg0).alongView();
				if( a > b ) {
					retVal =  1;
				} else if( b > a ) {
					retVal =  -1;					
				}
			}
			
			return retVal;
		}
    }

    /**
     * Allows particle systems to be created, which manage their own collections
     * of particles for rendering
     * @param particleSystemEmitter - the emitter that creates the particles of this system
     */
    public ParticleSystemActor(ParticleSystemEmitter particleSystemEmitter) {
    	this.particleSystemEmitter = particleSystemEmitter;
    	// The emitter is attached before setup so particles it emits reach this actor.
    	particleSystemEmitter.attachParticleSystem(this);
     
    	// Shader, glow shader and texture must be read before setup, which builds the component
    	// from them.
    	this.particleSystemShader = particleSystemEmitter.getShader();
    	this.particleSystemGlowShader = particleSystemEmitter.getGlowShader();
    	this.particleSystemTexture = particleSystemEmitter.getTexture();
    	
    	setup();
    }

    protected void setup() {
    	// Sizes the list once to the particle cap so adding particles up to the cap does not grow
    	// it.
    	particles.ensureCapacity(MAX_NUM_PARTICLES);	
    	// Creating the mesh consumes one slot of the shared vertex buffer.
    	particleSystemMesh = new ParticleSystemMesh();
    	
    	ParticleSystemComponent particleSystemComponent = new ParticleSystemComponent(PARTICLE_COMPONENT_NAME, particleSystemMesh, particleSystemTexture, particleSystemShader, null, null);
        particleSystemComponent.setRenderPriority(PARTICLE_RENDER_PRIORITY);
        particleSystemComponent.setSolidity(false);
        particleSystemComponent.setGlowShader(particleSystemGlowShader);
        components.put(PARTICLE_COMPONENT_NAME, particleSystemComponent);
        componentsList.add(particleSystemComponent);
        particleSystemModelComponent = particleSystemComponent;

        ReloadManager.getInstance().registerAssetForReloading(this);
    }
    
    /**
     * Adds this particle system to the specified scene
     * @param scene
     */
    public void attachToScene(Scene scene) {
    	sceneCamera = scene.getCamera();
    	sceneLookAt = scene.getLookAt();
    	scene.addActor(this);
    }
    
    private boolean addParticle(Particle particle) {
    	boolean acceptable = false;
    	// When the system is full, the particle is dropped and false is returned. emitParticle
    	// ignores the result.
    	if(particles.size()<MAX_NUM_PARTICLES) {
    		particles.add(particle);
    		acceptable = true;
    	}

    	return acceptable;
    }
    
    private float[] _lookVector = {0,0,0};

    @Override
    public void update(float dt) {
    	// When disabled, neither emitter nor particles advance and the mesh data is left as it
    	// was.
    	if(ENABLED)
    	{
	    	particleSystemEmitter.update(dt);

	    	// Sorting needs sceneCamera and sceneLookAt, which are set only by attachToScene.
	    	if(SORT_PARTICLES) {
	    		//PRE-SORT ALL THE PARTICLES
	    		for(int i=0;i<particles.size();i++) {
	    			particles.get(i).update(dt);
	    		}

	    		//MAKE CAMERA VECTOR
	    		float vLen = 0.0f;
	    		for(int i=0;i<3;i++){
	    			_lookVector[i] = sceneLookAt[i]-sceneCamera[i];
	    			vLen += _lookVector[i]*_lookVector[i];
	    		}

	    		//NORMALIZE THE LOOK VECTOR
	    		vLen = (float) Math.sqrt(vLen);

	    		// When camera and look-at coincide, the look vector stays zero. All distances are
	    		// then 0, and particles are ordered only by whether they are alive.
	    		if( vLen > 0 )
	    			for(int i=0;i<3;i++)
	    				_lookVector[i] /= vLen;

	    		//PUT THEM INTO THE SORTED PARTICLES ARRAY
	    		for(int i=0;i<particles.size();i++) {
	        		particles.get(i).setViewData(_lookVector, sceneCamera);
	        		sortedParticles.add(particles.get(i));
	        	}

	    		//POP THEM BACK INTO ORDERED ARRAY, ONLY THOSE THAT ARE ALIVE!
	    		particles.clear();

	        	//POP THEM OFF THE QUEUE
	        	while(sortedParticles.size()>0)
	        	{
	        		Particle p = sortedParticles.poll();
	        		if(p.isAlive())
	        			particles.add(p);
	        		else p.onRemoved();
	        	}
	    	} else {
		    	// Live particles are copied to the back buffer and the two lists are swapped. This
		    	// avoids allocating a list each frame and keeps the original order.
		    	particlesBackBuffer.clear();
		    	for( int i=0;i<particles.size();i++ ) {
		    		if ( particles.get(i).isAlive() ) {
		    			particles.get(i).update(dt);
		    			particlesBackBuffer.add(particles.get(i));
		    		} else {
		    			particles.get(i).onRemoved();
		    		}
		    	}
		    	ArrayList<Particle> tempParticleList = particlesBackBuffer;
		    	particlesBackBuffer = particles;
		    	particles = tempParticleList;
	    	}

	    	// This runs after the list is rebuilt, so the mesh writes only surviving particles.
	    	particleSystemMesh.update();
    	}
    }
    
    @Override
    public void freeMemory() {
    	super.freeMemory();
    	particleSystemEmitter.freeMemory();
    }
}
