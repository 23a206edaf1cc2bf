/*
 * Renders camera-facing ribbon trails whose node lists are filled by a RibbonController. A
 * singleton holds one CPU float array and one GL vertex buffer and index buffer, all shared by
 * every ribbon. Each RibbonMesh claims a fixed slot of RIBBON_MAX_NODES nodes in that array when
 * it is built. Each frame, update runs the controller, rewrites the mesh's slot and pushes
 * uniforms, and the static transferBufferData then uploads the whole array. resetStaticData must
 * have run before a ribbon draws, since it creates the buffers and the array.
 */
package ata.stingray.stargazer.objects;

import android.opengl.GLES20;
import android.support.v4.util.SimpleArrayMap;

import ata.stingray.stargazer.common.ManagedObject;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.managers.ReloadManager;
import ata.stingray.stargazer.managers.ShaderManager;
import ata.stingray.stargazer.managers.SingletonManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class RibbonTrailActor extends Actor {

    /*=====================================================================*\
     * OBJECT DATA                                                         *
    \*=====================================================================*/

	/**
	 * Static data for RibbonTrailActors
	 */
	private static class RibbonTrailActorStaticData extends SingletonManager {
		private boolean initialized = false;

		private int indexBuffer;
		private int vertexBuffer;
		private FloatBuffer vertexFloatBuffer = null;
		private float[] vertexBufferData = null;
		/**
		 * Next free slot start, counted in nodes, not floats. Each new RibbonMesh takes the
		 * current value and advances it by RIBBON_MAX_NODES.
		 */
		private int vertexBufferDataOffset = 0;
		
		private RibbonTrailActorStaticData() {
			initialized = false;
			vertexFloatBuffer = null;
			vertexBufferData = null;
			vertexBufferDataOffset = 0;
		}
		
		/**
		 * Gets an instance of this manager.
		 */
		public static RibbonTrailActorStaticData getInstance() {
			return (RibbonTrailActorStaticData) getInstanceOfClass(RibbonTrailActorStaticData.class);
		}
		
		public synchronized void resetStaticData(boolean force) {		
			// GL buffers and arrays are created only on the first call or when force is set. Later
			// calls only reset the slot offset.
			if (!initialized || force) {
				int[] buffers = new int[2];
		    	GLES20.glGenBuffers(2, buffers, 0);
		        vertexBuffer = buffers[0];
		        indexBuffer = buffers[1];

				// RIBBON_MAX_TOTAL_NODES nodes × 2 vertices × 5 floats × 4 bytes = 96000 bytes.
				ByteBuffer vbb = ByteBuffer.allocateDirect(RIBBON_MAX_TOTAL_NODES*2*5*4);
				vbb.order(ByteOrder.nativeOrder());
		        vertexFloatBuffer = vbb.asFloatBuffer();
		        vertexFloatBuffer.position(0);
		        
		        // One index list serves every slot: (RIBBON_MAX_NODES − 1) segments × 2 triangles
		        // × 3 indices × 2 bytes = 1188 bytes.
		        ByteBuffer sbb = ByteBuffer.allocateDirect((RIBBON_MAX_NODES - 1) * 2 * 3 * 2);
		        sbb.order(ByteOrder.nativeOrder());
		        ShortBuffer indexShortBuffer = sbb.asShortBuffer();
		        indexShortBuffer.position(0);

		        vertexBufferData = new float[RIBBON_MAX_TOTAL_NODES * 2 * 5];

		        short[] indexBufferRaw = new short[(RIBBON_MAX_NODES - 1) * 2 * 3];
		        // Segment i joins vertex pairs i and i+1. For i = 0 the indices are 0,1,2 and
		        // 2,1,3. The largest index is 199, which fits in a short.
		        for (int i = 0; i < RIBBON_MAX_NODES - 1; i++) {
		        	indexBufferRaw[i * 6 + 0] = (short)((i + 0)*2 + 0);
		        	indexBufferRaw[i * 6 + 1] = (short)((i + 0)*2 + 1);
		        	indexBufferRaw[i * 6 + 2] = (short)((i + 1)*2 + 0);
		        	indexBufferRaw[i * 6 + 3] = (short)((i + 1)*2 + 0);
		        	indexBufferRaw[i * 6 + 4] = (short)((i + 0)*2 + 1);
		        	indexBufferRaw[i * 6 + 5] = (short)((i + 1)*2 + 1);
		        }
		        
		        indexShortBuffer.put(indexBufferRaw);
		        indexShortBuffer.position(0);
		       
		        // Setting up GL index buffer
		        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
				// The indices never change, so they are uploaded once as static data.
				GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferRaw.length * 2, indexShortBuffer, GLES20.GL_STATIC_DRAW);
				
				// Initializing the vertex buffer
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
				// Allocates the full vertex store. A direct ByteBuffer starts zeroed, so the first
				// upload is all zeros.
				GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBufferData.length * 4, vertexFloatBuffer, GLES20.GL_DYNAMIC_DRAW);
		        
		        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		        initialized = true;
			}
			
			// The offset goes back to 0 on every call, including calls that do not reinitialize.
			vertexBufferDataOffset = 0;
		}

		public void releaseStaticData() {
			if (initialized) {
				int[] buffersToRelease = new int[] {vertexBuffer, indexBuffer};
				GLES20.glDeleteBuffers(2, buffersToRelease, 0);
				// Clearing initialized makes the next resetStaticData create new buffers.
				vertexBuffer = -1;
				indexBuffer = -1;
				vertexBufferDataOffset = 0;
				vertexBufferData = null;
				vertexFloatBuffer = null;
				initialized = false;
			}
		}

		public synchronized void transferBufferData() {
			if (initialized && ENABLED) {
				// put leaves the position at the end, so rewinding to 0 is needed before
				// glBufferData reads from the buffer.
				vertexFloatBuffer.put(vertexBufferData);
				vertexFloatBuffer.position(0);

				final int numVerts = RIBBON_MAX_TOTAL_NODES * 2;

				final int numDataUsed = numVerts * 5;
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
				// Re-uploads all 48000 floats on each call, whether or not every slot is in use.
				GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, numDataUsed * 4, vertexFloatBuffer, GLES20.GL_DYNAMIC_DRAW);
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			}
		}
	}
	
	public static RibbonTrailActorStaticData getStaticData() {
		return RibbonTrailActorStaticData.getInstance();
	}
	
	public synchronized static void transferBufferData() {
		getStaticData().transferBufferData();
	}
	
	public synchronized static void resetStaticData() {
		resetStaticData(false);
	}
	
	public synchronized static void resetStaticData(boolean force) {
		getStaticData().resetStaticData(force);
	}
	
	public static void releaseStaticData() {
		getStaticData().releaseStaticData();
	}
	
	/**
	 * One flag for all ribbons. It gates update, transferBufferData and component visibility.
	 */
	private static boolean ENABLED = true;
	
	public synchronized static void setEnabled(boolean enabled) {
		ENABLED = enabled;
	}
	
	/**
	 * The maximum number of nodes per RibbonActor; this is used
	 * by the Mesh to determine how much room it needs in the
	 * static vertex buffer.
	 */
	public static final int RIBBON_MAX_NODES = 100;
	/**
	 * Total nodes across all meshes. At 100 per mesh that gives 24 slots, with offsets 0 to 2300.
	 */
	private static final int RIBBON_MAX_TOTAL_NODES = 2400;
	
	public static final int RIBBON_RENDER_PRIORITY = -5;
	
	/**
	 * The default RibbonTrail vertex shader.
	 */
	protected static final String RIBBON_DEFAULT_VERTEX_SHADER = "shaders/ribbon.vsh";
	
	/**
	 * The default RibbonTrail fragment shader.
	 */
	protected static final String RIBBON_DEFAULT_FRAGMENT_SHADER = "shaders/ribbon.fsh";
	
	/**
	 * x, y, z position followed by u, v texture coordinates.
	 */
	private static final int floatsPerVertex = 5;
	
	/**
	 * The same list object is handed to the controller, so nodes the controller writes are the
	 * ones the mesh reads.
	 */
	private ArrayList<RibbonNode> ribbonNodes = new ArrayList<RibbonNode>();
	
	private float[] sceneLookAt = null;
	/**
	 * Set by attachToScene and read by computeBufferData, so attachToScene must run before a frame
	 * with two or more nodes.
	 */
	private float[] sceneCamera = null;

	private static final String RIBBON_COMPONENT_NAME = "RIBBON";
	
	private Actor.ModelComponent ribbonComponent;
	
	private RibbonMesh ribbonMesh;
	private Shader ribbonShader;
	private Shader ribbonGlowShader;
	private Texture ribbonTexture;
	
	private RibbonController ribbonController;

    /*=====================================================================*\
     * OPERATIONS                                                          *
    \*=====================================================================*/
	
	public static abstract class RibbonController {
		/**
		 * Assigned by the actor's constructor to the actor's own node list. A subclass's update
		 * fills it.
		 */
		protected ArrayList<RibbonNode> ribbonNodes = null;
		protected Shader shader = null;
		protected Shader glowShader = null;
		protected Texture texture = null;
		protected SimpleArrayMap<String, UniformValue> uniforms = null;

		public RibbonController(Texture texture) {
			this.texture = texture;
			this.shader = ShaderManager.getInstance().loadShader(RIBBON_DEFAULT_VERTEX_SHADER, RIBBON_DEFAULT_FRAGMENT_SHADER);
			this.uniforms = new SimpleArrayMap<String, UniformValue>();
		}
		
		public RibbonController(Texture texture, Shader shader) {
			this.texture = texture;
			this.shader = shader;
			this.uniforms = new SimpleArrayMap<String, UniformValue>();
		}
		
		/**
		 * Private, but still callable from the enclosing RibbonTrailActor, which is its only
		 * caller here.
		 */
		private void setRibbonNodes(ArrayList<RibbonNode> ribbonNodes) {
			this.ribbonNodes = ribbonNodes;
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
		
		private SimpleArrayMap<String, UniformValue> getUniforms() {
			return uniforms;
		}
		
		public void update(float dt) {
			
		}

		public void freeMemory() {
		}
	}

	/**
	 * Texture and shaders are read from the controller before setup, because setup passes them to
	 * the component.
	 */
	public RibbonTrailActor(RibbonController ribbonController) {
		this.ribbonTexture = ribbonController.getTexture();
		this.ribbonShader = ribbonController.getShader();
		this.ribbonGlowShader = ribbonController.getGlowShader();
		this.ribbonController = ribbonController;
		ribbonController.setRibbonNodes(ribbonNodes);
		setup();
	}
	
	protected void setup() {
		// Set the node list to its maximum size. This is to avoid unnecessary reallocation
        ribbonNodes.ensureCapacity(RIBBON_MAX_NODES);
        
        // Building the mesh claims the next slot in the shared vertex array.
        ribbonMesh = new RibbonMesh();

        // Creates the ribbon model component.
        ribbonComponent = new RibbonTrailComponent(RIBBON_COMPONENT_NAME, ribbonMesh, ribbonTexture, ribbonShader, null, null);
        // Solidity false, glow shader and priority are passed to the base component.
        ribbonComponent.setSolidity(false);
        ribbonComponent.setGlowShader(ribbonGlowShader);
        ribbonComponent.setRenderPriority(RIBBON_RENDER_PRIORITY);
        // Register the highest-level component of this actor
        components.put(RIBBON_COMPONENT_NAME, ribbonComponent);
        componentsList.add(ribbonComponent);
		
		// Ask to be reloaded whenever the context is lost
		ReloadManager.getInstance().registerAssetForReloading(this);
	}
	
	public void attachToScene(Scene scene) {
		sceneCamera = scene.getCamera();
		sceneLookAt = scene.getLookAt();
		scene.addActor(this);
	}
	
	private void removeDuplicates() {
	}

	@Override
	public void update(float dt) {
		if (ENABLED) {
			// Order matters: the controller moves the nodes first, then the mesh rebuilds its
			// vertices from them, then uniforms are copied. The vertices reach the GPU only when
			// transferBufferData runs.
			ribbonController.update(dt);
			
			removeDuplicates();
	
			ribbonMesh.update();
			
			SimpleArrayMap<String, UniformValue> uniforms = ribbonController.getUniforms();
			// Every uniform the controller holds is pushed to the component each frame.
			for (int i=0; i<uniforms.size(); i++) {
				ribbonComponent.setUniform(uniforms.keyAt(i), uniforms.valueAt(i));
			}
		}
	}

	@Override
	public void freeMemory() {
		super.freeMemory();
		ribbonController.freeMemory();
	}

    /*=====================================================================*\
     * INNER CLASSES                                                       *
    \*=====================================================================*/
	
	public class RibbonTrailComponent extends Actor.ModelComponent {
		public RibbonTrailComponent(String name, Mesh mesh, Texture texture,
				Shader shader, Skeleton.Bone attachBone,
				Pose.BoneTransform boneTransform) {
			super(name, mesh, texture, shader, attachBone, boneTransform);
		}
		
		@Override
		public boolean getVisible() {
			// Shown only if the component's own flag and the global flag are both set.
			return visible && ENABLED;
		}
	}
	
	/**
	 * Single position in a Ribbon Trail. Each trail is composed of
	 * several of these nodes.
	 */
	public static class RibbonNode {
		public float x, y, z;
		public float width;
		
		/**
		 * u runs across the ribbon: vertex A gets texUMin and vertex B gets texUMax. Both get
		 * texV.
		 */
		public float texUMin = 0.0f;
		public float texV;
		public float texUMax = 1.0f;
	}
	
	/**
	 * A RibbonMesh is a completely separate Mesh that is based off of an array
	 * of RibbonNodes. The RibbonMesh's job is simple: on "update", it just looks
	 * through the ArrayList of RibbonNodes it has, and builds the appropriate
	 * vertex data.
	 */
	protected class RibbonMesh extends Mesh {
		/**
		 * Counts from the last computeBufferData. They are 0 when nothing should be drawn.
		 */
		int numVerts = 0, numTris = 0;
		
		private float[] computeBufferLookVector = new float[3];
		private float[] computeBufferUpVector = new float[3];
		private float[] computeBufferTangent = new float[3];
		
		/**
		 * Start of this mesh's slot, in nodes. It is fixed for the life of the mesh.
		 */
		private final int vertBufferOffset;
		
		public RibbonMesh() {
			super("");
			vertBufferOffset = getStaticData().vertexBufferDataOffset;
			// RibbonMesh uniquely requires its own area in the buffer
			getStaticData().vertexBufferDataOffset += RIBBON_MAX_NODES;
			state = ManagedObject.State.READY;
		}
		
		private float length(float[] vector) {
			return (float) Math.sqrt(vector[0]*vector[0] + vector[1]*vector[1] + vector[2]*vector[2]);
		}
		
		public void computeBufferData() {
			// Nodes past RIBBON_MAX_NODES are ignored.
			int numWayPoints = Math.min(ribbonNodes.size(), RIBBON_MAX_NODES);
			
			// Need at least two nodes and a slot inside the shared buffer to do a trail
			if (numWayPoints < 2 || vertBufferOffset + RIBBON_MAX_NODES > RIBBON_MAX_TOTAL_NODES) {
				numVerts = 0;
				numTris = 0;
			} else {
				// Unit vector from the camera toward the look-at point.
				computeBufferLookVector[0] = sceneLookAt[0] - sceneCamera[0];
				computeBufferLookVector[1] = sceneLookAt[1] - sceneCamera[1];
				computeBufferLookVector[2] = sceneLookAt[2] - sceneCamera[2];
				float len = length(computeBufferLookVector);
				computeBufferLookVector[0] /= len;
				computeBufferLookVector[1] /= len;
				computeBufferLookVector[2] /= len;
				
				RibbonTrailActorStaticData staticData = getStaticData();
				
				for (int i = 0; i < numWayPoints; i++) {
					int before, next;
					// Tangents use the neighbors on both sides, clamped at the ends. With 3 nodes:
					// i=0 uses nodes 0→1, i=1 uses 0→2, and i=2 uses 1→2.
					before = (i > 0) ? i - 1 : 0;
					next = (i < numWayPoints - 1) ? i + 1 : numWayPoints - 1;
					
					computeBufferTangent[0] = ribbonNodes.get(next).x - ribbonNodes.get(before).x; 
					computeBufferTangent[1] = ribbonNodes.get(next).y - ribbonNodes.get(before).y;
					computeBufferTangent[2] = ribbonNodes.get(next).z - ribbonNodes.get(before).z;
					
					float tanlen = length(computeBufferTangent);
					computeBufferTangent[0] /= tanlen;
					computeBufferTangent[1] /= tanlen;
					computeBufferTangent[2] /= tanlen;
					
					// Compute the cross product of the tangent of the curve with the look vector,
					// then normalize it to get the up vector.
					computeBufferUpVector[0] = computeBufferTangent[1]*computeBufferLookVector[2] - computeBufferTangent[2]*computeBufferLookVector[1];
					computeBufferUpVector[1] = computeBufferTangent[2]*computeBufferLookVector[0] - computeBufferTangent[0]*computeBufferLookVector[2];
					computeBufferUpVector[2] = computeBufferTangent[0]*computeBufferLookVector[1] - computeBufferTangent[1]*computeBufferLookVector[0];
					
					float upVecLen = length(computeBufferUpVector);
					// When the tangent is parallel to the view direction, the cross product is
					// zero. It is left as zero, so both vertices fall on the node.
					if (upVecLen != 0.0f) {
						computeBufferUpVector[0] /= upVecLen;
						computeBufferUpVector[1] /= upVecLen;
						computeBufferUpVector[2] /= upVecLen;
					}
					
					RibbonNode thisNode = ribbonNodes.get(i);
					// Float offsets of this node's two vertices. At slot offset 100 with i = 0, A
					// starts at 1000 and B at 1005.
					int AIndex = ((vertBufferOffset + i)*2 + 0) * 5;
					int BIndex = ((vertBufferOffset + i)*2 + 1) * 5;
					
					staticData.vertexBufferData[AIndex + 3] = thisNode.texUMin;
					staticData.vertexBufferData[AIndex + 4] = thisNode.texV;
					staticData.vertexBufferData[BIndex + 3] = thisNode.texUMax;
					staticData.vertexBufferData[BIndex + 4] = thisNode.texV;
					
					// Each vertex sits width away from the node on opposite sides, so the ribbon
					// is 2 × width wide.
					float distance = thisNode.width;
					staticData.vertexBufferData[AIndex + 0] = thisNode.x + computeBufferUpVector[0]*distance;
					staticData.vertexBufferData[AIndex + 1] = thisNode.y + computeBufferUpVector[1]*distance;
					staticData.vertexBufferData[AIndex + 2] = thisNode.z + computeBufferUpVector[2]*distance;
					staticData.vertexBufferData[BIndex + 0] = thisNode.x + -distance*computeBufferUpVector[0];
					staticData.vertexBufferData[BIndex + 1] = thisNode.y + -distance*computeBufferUpVector[1];
					staticData.vertexBufferData[BIndex + 2] = thisNode.z + -distance*computeBufferUpVector[2];
				}
				
				// For n nodes there are 2n vertices and 2(n−1) triangles, which is 6(n−1) indices.
				numVerts = numWayPoints*2;
				numTris = (numWayPoints - 1)*2;
			}
		
		}

		@Override
		public boolean setVertexAttribPointers(RenderMethod renderMethod,
				VertexAttribute attribute, int attributeLocation) {
			// 20 bytes per vertex.
			int stride = 4*floatsPerVertex;
			if (attribute == VertexAttribute.POSITION) {
				GLES20.glVertexAttribPointer(attributeLocation, 3, GLES20.GL_FLOAT, false, stride,
						(vertBufferOffset*2*floatsPerVertex + 0)*4);
			} else {
				if (attribute == VertexAttribute.TEXCOORD) {
					GLES20.glVertexAttribPointer(attributeLocation, 2, GLES20.GL_FLOAT, false, stride,
							(vertBufferOffset*2*floatsPerVertex + 3)*4);
				} else {
					// Returns false for any attribute other than position and texture coordinates.
					return false;
				}
			}
			return true;
		}

		@Override
		public RenderMethod getRenderMethod() {
			// Ribbon Trail Mesh is a special case, since renderMethod is undefined due to
			// the fact that it's building the triangle index
			return RenderMethod.UNDEFINED;
		}

		@Override
		public Integer getVertexBuffer() {
			// Returns the shared buffer handle. The constructor sets READY, so this returns null
			// only if state is changed elsewhere.
			return (state == ManagedObject.State.READY) ? ((Integer) getStaticData().vertexBuffer) : null;
		}

		@Override
		public Integer getIndexBuffer() {
			return (state == ManagedObject.State.READY) ? ((Integer) getStaticData().indexBuffer) : null;
		}
		
		public void update() {
			computeBufferData();
		}
		
		@Override
		public void renew() {
		}

		@Override
		public void release() {
		}

		@Override
		protected int getNumVertices() {
			return numVerts;
		}

		@Override
		public int getNumIndices() {
			return numTris*3;
		}
	}
}
