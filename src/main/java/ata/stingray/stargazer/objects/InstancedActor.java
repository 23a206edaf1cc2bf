package ata.stingray.stargazer.objects;

import android.support.v4.util.SimpleArrayMap;

import ata.stingray.stargazer.common.ManagedObject;
import ata.stingray.stargazer.common.Transform;
import ata.stingray.stargazer.managers.ReloadManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rather than drawing a static mesh using a Uniform to update its position,
 * we want to load the whole mesh into memory multiple times, using all the
 * UNIFORMS we've got for materials.
 */
public class InstancedActor extends Actor
{
	protected Actor baseActor = null;
	
	protected int numInstances = 0;
	
	// All transforms are in the model's local space.
	protected ArrayList<Transform> instanceTransforms = new ArrayList<Transform>();
	
	// Instanced components will get their own names, like "torso.0" or
	// "torso.1". We'll keep a map of original name->instance to make
	// our job easier.
	protected HashMap<String, ArrayList<ModelComponent>> modelComponentsByBaseName =
			new HashMap<String, ArrayList<ModelComponent>>();
	
	public InstancedActor(Actor baseActor)
	{
		this.baseActor = baseActor;
		
		// The skeleton is shared with the base actor, but the pose is separate.
		skeleton = baseActor.skeleton;
		pose = new Pose(skeleton);
		transform = new Transform();
		
		ReloadManager.getInstance().registerAssetForReloading(this);
		// This state lets the first transferToGPU or generateMesh build the batches.
		state = ManagedObject.State.TRANSFERRING_TO_GPU;
	}
	
	/**
	 * Add a particular instance of the actor to this batch.
	 */
	public void addInstance(Transform transform)
	{
		instanceTransforms.add(transform);
		// numInstances must match instanceTransforms.size(). Instances added after a build are
		// only baked on the next rebuild from TRANSFERRING_TO_GPU or RELEASED.
		numInstances++;
	}

	/**
	 * Get the number of instances in this batch.
	 */
	public int getNumInstances()
	{
		return numInstances;
	}
	
	/**
	 * Create the combined mesh of all instances of this actor. We may
	 * need to create multiple meshes, since we can't have an index buffer
	 * larger than 65536.
	 */
	public void generateMesh()
	{
		// Any other state returns without touching the meshes or configurables.
		if (state != ManagedObject.State.TRANSFERRING_TO_GPU && state != ManagedObject.State.RELEASED)
			return;

		// First, put every model component in the GL.
		for (int i = 0; i < baseActor.componentsList.size(); i++)
		{
			ModelComponent component = baseActor.componentsList.get(i);
			makeInstanced(component);
		}

		// Now create instances of the uniform values for each component.
		for (int i = 0; i < baseActor.configurables.size(); i++)
		{
			String name = baseActor.configurables.keyAt(i);
			SimpleArrayMap<String, ArrayList<ModelComponent>> uniforms = 
					baseActor.configurables.get(name);
			
			// Get all the components that go with each uniform, and store
			// those as the new GL objects.
			SimpleArrayMap<String, ArrayList<ModelComponent>> newUniforms =
					new SimpleArrayMap<String, ArrayList<ModelComponent>>();
			for (int j = 0; j < uniforms.size(); j++)
			{
				String uniformName = uniforms.keyAt(j);
				ArrayList<ModelComponent> modelComponents = uniforms.get(uniformName);
				
				ArrayList<ModelComponent> newModelComponents = new ArrayList<ModelComponent>();
				for (int k = 0; k < modelComponents.size(); k++)
				{
					// Null entries and components with no instanced batches are dropped, so each
					// uniform lists only batch components.
					if (modelComponents.get(k) == null)
						continue;
					
					String componentName = modelComponents.get(k).name;
					if (!modelComponentsByBaseName.containsKey(componentName))
						continue;
					ArrayList<ModelComponent> componentsWithMatchingBaseName = 
							modelComponentsByBaseName.get(componentName);
					for (int l = 0; l < componentsWithMatchingBaseName.size(); l++)
					{
						newModelComponents.add(componentsWithMatchingBaseName.get(l));
					}
				}
				
				newUniforms.put(uniformName, newModelComponents);
			}
			// The keys are the same as the base actor's, so callers configure instanced and base
			// actors alike.
			configurables.put(name, newUniforms);
		}

		state = ManagedObject.State.READY;
	}
	
	/**
	 * Take a given model component, and bake all instances of it into
	 * one giant vertex/index buffer.
	 */
	private void makeInstanced(ModelComponent component)
	{
		Mesh baseMesh = component.getMesh();
		int MAX_VERTS_PER_BATCH = 65536;
		
		ArrayList<ModelComponent> componentsWithTheSameBaseName =
				new ArrayList<ModelComponent>();
		
		// First, set up some important constants.
		int numVerts = baseMesh.vertexFloatBufferLength /
				Mesh.numComponentsForRenderMethod(baseMesh.getRenderMethod());
		// Integer division already floors. For example, 300 vertices give 65536 / 300 = 218
		// instances per batch, and 500 instances need ceil(500 / 218) = 3 batches of 218, 218 and
		// 64. A mesh with no vertices throws, and zero instances makes no batches.
		int instancesPerBatch = (int) Math.floor(MAX_VERTS_PER_BATCH / numVerts);
		int numBatches = (int) Math.ceil(((float)numInstances)/instancesPerBatch);
		int numComponentsPerVert = Mesh.numComponentsForRenderMethod(baseMesh.getRenderMethod());
		float baseVertexBuffer[] = baseMesh.vertexBufferData;
		short baseIndexBuffer[] = baseMesh.indexBufferData;
		
		int instancesLeft = numInstances;
		int instancesProcessed = 0;
		for (int batchNum = 0; batchNum < numBatches; batchNum++)
		{
			int instancesThisBatch = instancesPerBatch;
			if (instancesLeft < instancesThisBatch)
				instancesThisBatch = instancesLeft;
			instancesLeft -= instancesThisBatch;
			
			// Now create the vertex and index buffer for this batch.
			float vertexBufferFloats[] = new float[baseMesh.vertexFloatBufferLength * instancesThisBatch];
			short indexBufferShorts[] = new short[baseMesh.numIndices * instancesThisBatch];
			
			// Copy over vertex information, and apply the transformations to the
			// vertex positions.
			for (int instance = 0; instance < instancesThisBatch; instance++)
			{
				// Each instance's block starts numVerts vertices after the previous one.
				int instanceOffset = instance * numVerts;
				// The column-major matrix moves only the position, e.g. x' = m0*x + m4*y + m8*z +
				// m12.
				float matrix[] = instanceTransforms.get(instance + instancesProcessed).toMatrix();
				for (int i = 0; i < numVerts; i++)
				{
					// X, Y, and Z have to change, but normal and textures don't.
					float x = baseVertexBuffer[(i)*numComponentsPerVert + 0];
					float y = baseVertexBuffer[(i)*numComponentsPerVert + 1];
					float z = baseVertexBuffer[(i)*numComponentsPerVert + 2];
					
					vertexBufferFloats[(instanceOffset+i)*numComponentsPerVert + 0] =
							matrix[0]*x + matrix[4]*y + matrix[8]*z + matrix[12];
					
					vertexBufferFloats[(instanceOffset+i)*numComponentsPerVert + 1] =
							matrix[1]*x + matrix[5]*y + matrix[9]*z + matrix[13];
					
					vertexBufferFloats[(instanceOffset+i)*numComponentsPerVert + 2] =
							matrix[2]*x + matrix[6]*y + matrix[10]*z + matrix[14];
					
					// Components from index 3 on, such as normals and texture coordinates, are
					// copied unchanged.
					for (int vertComponentIndex = 3; vertComponentIndex < numComponentsPerVert;
							vertComponentIndex++)
					{
						vertexBufferFloats[(instanceOffset+i)*numComponentsPerVert + vertComponentIndex] =
								baseVertexBuffer[(i)*numComponentsPerVert + vertComponentIndex];
					}
				}
			}
			
			// Now set all of the triangle indices to target the correct verts.
			for (int instance = 0; instance < instancesThisBatch; instance++)
			{
				int instanceOffset = instance * baseMesh.numIndices;
				int vertexOffset = instance * numVerts;
				for (int i = 0; i < baseMesh.numIndices; i++)
				{
					// Indices are shifted to point at this instance's block of vertices.
					indexBufferShorts[instanceOffset + i] = (short) (baseIndexBuffer[i] + vertexOffset);
				}
			}
			
			// We've got the necessary buffers.
			Mesh instancedMesh = new Mesh(null, vertexBufferFloats, 
					indexBufferShorts, baseMesh.renderMethod);
			instancedMesh.transferToGPU();
			
			// Batch names take the form "torso.0", "torso.1", and so on.
			StringBuffer batchName = new StringBuffer(component.name);
			batchName.append(".");
			batchName.append(batchNum);
			
			// Attach a component for this batch, copying the settings of
			// the base component.
			ModelComponent instancedComponent =
					attachComponent(batchName.toString(), instancedMesh, component.texture, 
							component.shader, component.bone.name, component.shaderValues, 
							component.solid, component.visible, component.renderPriority,
							component.renderBackfaces, component.convexTransparentShell, component.animationFrameDuration,
							component.glowShader);

			componentsWithTheSameBaseName.add(instancedComponent);
			
			instancesProcessed += instancesThisBatch;
		}
		
		// Keyed by the base component's name; generateMesh and getComponentsByBaseName rely on
		// this.
		modelComponentsByBaseName.put(component.name, componentsWithTheSameBaseName);
	}
	

	/**
	 * Returns null for a base name that has not been instanced.
	 */
	public ArrayList<ModelComponent> getComponentsByBaseName(String baseName)
	{
		if (modelComponentsByBaseName.containsKey(baseName))
		{
			return modelComponentsByBaseName.get(baseName);
		} else
		{
			return null;
		} 
	}
	
	@Override
	public void transferToGPU()
	{
		if (state == ManagedObject.State.TRANSFERRING_TO_GPU || state == ManagedObject.State.RELEASED)
		{
			generateMesh();

			state = ManagedObject.State.READY;
		}
	}

	@Override
	public void freeMemory()
	{
		super.freeMemory();
		
		// The base actor's memory is freed along with this one.
		baseActor.freeMemory();
		instanceTransforms.clear();
		modelComponentsByBaseName.clear();
	}
	
	/**
	 * An extension of the basic ModelComponent that contains which base name
	 * this component is an instance of.
	 */
	protected class InstancedModelComponent extends ModelComponent
	{
		public final String baseName;
		
		public InstancedModelComponent(String name, String baseName, Mesh mesh, Texture texture,
				Shader shader, Skeleton.Bone bone, Pose.BoneTransform boneTransform)
		{
			super(name, mesh, texture, shader, bone, boneTransform);
			
			this.baseName = baseName;
		}
	}
}
