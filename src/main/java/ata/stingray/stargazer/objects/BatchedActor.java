package ata.stingray.stargazer.objects;

import android.support.v4.util.SimpleArrayMap;

import ata.stingray.stargazer.common.Transform;
import ata.stingray.stargazer.managers.ReloadManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Merges the components of the added actors into shared meshes, one per render state, with
 * vertices already moved into world space.
 */
public class BatchedActor extends Actor
{

	/**
	 * Appended for UNDEFINED render methods so their keys never match and such components are
	 * never merged.
	 */
	private int _uniquenessCounter = 0;
	
	protected ArrayList<Actor> batchedActors;

	public BatchedActor()
	{
		super();
		batchedActors = new ArrayList<Actor>();
		skeleton = null;
		pose = null;
		transform = new Transform();
		ReloadManager.getInstance().registerAssetForReloading(this);
		// Starts in TRANSFERRING_TO_GPU so the first transferToGPU builds the batches; every actor
		// must be added before that.
		state = State.TRANSFERRING_TO_GPU;
	}
	
	public void addActorForBatching(Actor actor)
	{
		batchedActors.add(actor);
	}

	/**
	 * Components whose render method, texture, shaders, solid and backface flags match get the
	 * same key and are merged into one mesh.
	 */
	private String getBatchingKeyForComponent(ModelComponent component)
	{
		String returnValue = "";
		returnValue += (component.mesh.getRenderMethod() == Mesh.RenderMethod.UNDEFINED) ? ("UNIQ" + _uniquenessCounter++ + ";")
				: (component.mesh.renderMethod + ";");
		returnValue += ((component.texture == null) ? ("null;") : (component.texture.filename + ";"));
		returnValue += ((component.shader == null) ? ("null;") : (component.shader.getVertexShaderFilename() + ";"));
		returnValue += ((component.shader == null) ? ("null;") : (component.shader.getFragmentShaderFilename() + ";"));
		returnValue += ((component.glowShader == null) ? ("null;") : (component.glowShader.getVertexShaderFilename() + ";"));
		returnValue += ((component.glowShader == null) ? ("null;") : (component.glowShader.getFragmentShaderFilename() + ";"));
		returnValue += (component.solid) ? ("true;") : ("false;");
		returnValue += (component.renderBackfaces) ? ("true;") : ("false;");
		
		return returnValue;
	}
	
	protected class BatchTuple
	{
		public ModelComponent component;
		public Transform actorTransform;
		public SimpleArrayMap<String, String> parametersToUniformNames = new SimpleArrayMap<String, String>();
		
		/**
		 * Set by prepareForTransform; applyTransform reads it and must not run first.
		 */
		protected float[] transformMatrix = null;
		
		public void prepareForTransform()
		{
			transformMatrix = actorTransform.toMatrix();
		}
		
		/**
		 * The first three floats are the position and get the full transform; every other
		 * component, including any normal, is copied as is.
		 */
		public void applyTransform(float[] dstVertBuff, int dstOffset, float[] srcVertBuff, int srcOffset, int numComponentsPerVert)
		{
			float px, py, pz;
			
			px = srcVertBuff[srcOffset + 0];
			py = srcVertBuff[srcOffset + 1];
			pz = srcVertBuff[srcOffset + 2];
			
			// Affine transform of the position by the column-major matrix
			dstVertBuff[dstOffset + 0] = transformMatrix[0] * px + transformMatrix[4] * py + transformMatrix[8] * pz + transformMatrix[12];
			dstVertBuff[dstOffset + 1] = transformMatrix[1] * px + transformMatrix[5] * py + transformMatrix[9] * pz + transformMatrix[13];
			dstVertBuff[dstOffset + 2] = transformMatrix[2] * px + transformMatrix[6] * py + transformMatrix[10] * pz + transformMatrix[14];

			for (int vertComponentIndex = 3; vertComponentIndex < numComponentsPerVert; vertComponentIndex++)
			{
			    dstVertBuff[dstOffset + vertComponentIndex] = srcVertBuff[srcOffset + vertComponentIndex];
			}
		}
		
		public void finishTransforms()
		{
		}
	}
	
	protected ArrayList<BatchTuple> extractBatchedTuples()
	{
		ArrayList<BatchTuple> batchTuples = new ArrayList<BatchTuple>();

		for(int i = 0; i < batchedActors.size(); i++)
		{
			Actor actor = batchedActors.get(i);
			
			// Every component named in the actor's configurables must be in its componentsList, or
			// get() returns null and the put throws.
			HashMap<ModelComponent, BatchTuple> componentToTupleMap = new HashMap<ModelComponent, BatchTuple>();
			
			for(int j = 0; j < actor.componentsList.size(); j++)
			{
				ModelComponent component = actor.componentsList.get(j);
				BatchTuple batchTuple = new BatchTuple();
				batchTuple.component = component;
				batchTuple.actorTransform = actor.transform;
				
				componentToTupleMap.put(component, batchTuple);
				batchTuples.add(batchTuple);
			}

			for(int k = 0; k < actor.configurables.size(); k++)
			{
				String parameterName = actor.configurables.keyAt(k);
				SimpleArrayMap<String, ArrayList<ModelComponent>> affectedComponents = actor.configurables.valueAt(k);
				for(int l = 0; l < affectedComponents.size(); l++)
				{
					String uniformName = affectedComponents.keyAt(l);
					for(ModelComponent component : affectedComponents.valueAt(l))
					{
						componentToTupleMap.get(component).parametersToUniformNames.put(parameterName, uniformName);
					}
				}
			}
		}

		return batchTuples;
	}

	public void generateMesh()
	{
		// TODO: This transfer may also need to find a home in the child class.
		// TODO: check to make sure that vertex attributes are 3.2 or lower
		// TODO: check to make sure that no one is rendering the same mesh twice
		//			(if rendering twice is trulyDesired, it should be done through instancing)

		// If we are in the transferring state OR we've been released
		if (state == State.TRANSFERRING_TO_GPU || state == State.RELEASED)
		{
			// Grab all of the BatchTuples (which wrap the componet together with the state 
			// we want to batch it at).
			ArrayList<BatchTuple> batchTuples = extractBatchedTuples();
			
			// At this point, all of the sources of state update must have been adeded, so I believe it is
			// safe to bin the components by batching type.
			SimpleArrayMap<String, ArrayList<BatchTuple>> groupedBatchedTuples = new SimpleArrayMap<String, ArrayList<BatchTuple>>();
			// All actors must be added by now, since grouping happens once per build.
			for(BatchTuple batchTuple : batchTuples)
			{
				String key = getBatchingKeyForComponent(batchTuple.component);
				if(!groupedBatchedTuples.containsKey(key))
				{
					groupedBatchedTuples.put(key, new ArrayList<BatchTuple>());
				}
				
				groupedBatchedTuples.get(key).add(batchTuple);
			}
			
			// At this point, we know that we have a number of states that all would need to be batched together.
			// We're now going to use the remap information to create over-arching configurations.
			for(int i = 0; i < groupedBatchedTuples.size(); i++)
			{
				ArrayList<BatchTuple> tuples = groupedBatchedTuples.valueAt(i);
				ArrayList<ModelComponent> components = makeInstanced(tuples);			
				
				// At this point we have a set of ModelComponents which are instances
				for(BatchTuple tuple : tuples)
				{
					for(int j = 0; j < tuple.parametersToUniformNames.size(); j++)
					{
						String parameterName = tuple.parametersToUniformNames.keyAt(j);
						String uniformName = tuple.parametersToUniformNames.valueAt(j);
						
						// Every batched mesh of the group receives the parameter mappings of every
						// tuple in it, so one actor's parameter reaches the whole group.
						for(ModelComponent component : components)
						{
							addConfigurable(parameterName, component, uniformName);
						}
					}
				}
			}

			// Mark state as ready.
			state = State.READY;
		}
	}

	private ArrayList<ModelComponent> makeInstanced(ArrayList<BatchTuple> tuples)
	{
		// Each batch will contain an array of BatchTuples that will all be batched into a single mesh
		ArrayList<ArrayList<BatchTuple>> batches = new ArrayList<ArrayList<BatchTuple>>();
		ArrayList<BatchTuple> currentBatch = new ArrayList<BatchTuple>();

		// We will prepare for the batched data by figuring out how many verts and indices each
		// batch has.  If we figure out how many vertices we'll need and our model has N components,
		// we will have Vx(N).  Indices will have Ix(N).
		ArrayList<Integer> batchVertCounts = new ArrayList<Integer>();
		ArrayList<Integer> batchIndexCounts = new ArrayList<Integer>();
		
		// keep a running vertex and index counts as we go.  This makes sure we don't overrun the
		// 2^16 index count of short indices.
		int runningNumVerts = 0;
		int runningNumIndices = 0;
		
		// Go through each of the components and build the instancing groupd
		for (BatchTuple batchTuple : tuples)
		{
			// If the number of mesh data would be below the limit with this batch tuple
			if(batchTuple.component.mesh.getNumVertices() + runningNumVerts < 65536)
			{
				// add the components to the current batch and increase the vert and index counts
				currentBatch.add(batchTuple);
				runningNumVerts += batchTuple.component.mesh.getNumVertices();
				runningNumIndices += batchTuple.component.mesh.getNumIndices();
			}
			else
			{
				// store the current batch, instatiate a new one, copy in the current component,
				// and reset the running counts
				batches.add(currentBatch);
				currentBatch = new ArrayList<BatchTuple>();
				currentBatch.add(batchTuple);
				
				// The running counts will have different values than if we had continued on without the
				// offending tuple, so, we need to grab these totals and store them in separate arrays.
				batchVertCounts.add(runningNumVerts);
				batchIndexCounts.add(runningNumIndices);
				runningNumVerts = batchTuple.component.mesh.getNumVertices();
				runningNumIndices = batchTuple.component.mesh.getNumIndices();
			}
		}
		
		// The last batch is still open after the loop, so store it together with its counts.
		batches.add(currentBatch);
		batchVertCounts.add(runningNumVerts);
		batchIndexCounts.add(runningNumIndices);
		
		// This is the array of ModelComponents we're going to define
		ArrayList<ModelComponent> batchedResults = new ArrayList<ModelComponent>();
		
		// Component against which this data is being batched (we will only worry about state
		// that is actually saved in a ModelComponent
		ModelComponent representative = batches.get(0).get(0).component;
		int numComponentsPerVert = Mesh.numComponentsForRenderMethod(representative.mesh.renderMethod);
		
		// For each batch
		for(int i = 0; i < batches.size(); i++)
		{
			// Grab the current batch
			ArrayList<BatchTuple> batch = batches.get(i);

			// ... and the accompanying vert and index count for this batch
			int vertCount = batchVertCounts.get(i);
			int indexCount = batchIndexCounts.get(i);

			// Reserve a flat buffer for the vertex and index data
			float[] vertexBufferFloats = new float[vertCount * numComponentsPerVert];
			short[] indexBufferShorts = new short[indexCount];
			
			// We will item each in the batch byte offset into the bufferes by keeping a neat
			// vertex count and a neat indices count
			int vertOffset = 0;
			int indexOffset = 0;
			
			// For each tuple in the current batch
			for (BatchTuple tuple : batch)
			{
				// Pull each of the mesh buffers from the component
				float[] baseVertexBuffer = tuple.component.mesh.vertexBufferData;
				short[] baseIndexBuffer = tuple.component.mesh.indexBufferData;
				int numVertsThisMesh = tuple.component.mesh.getNumVertices();
				int numIndicesThisMesh = tuple.component.mesh.getNumIndices();
			
				// Build the world matrix
				tuple.actorTransform.toMatrix();
				
				tuple.prepareForTransform();
				for (int vert = 0; vert < numVertsThisMesh; vert++)
				{
					tuple.applyTransform(vertexBufferFloats, (vertOffset+vert) * numComponentsPerVert, baseVertexBuffer, vert * numComponentsPerVert, numComponentsPerVert);
				}
				tuple.finishTransforms();
				
				for (int indexIndex = 0; indexIndex < numIndicesThisMesh; indexIndex++)
				{
					// Indices are rebased by the vertices already written; after 100 vertices,
					// index 5 becomes 105. Values above 32767 wrap negative in Java but keep their
					// 16-bit pattern.
					indexBufferShorts[indexOffset + indexIndex] = (short) (baseIndexBuffer[indexIndex] + vertOffset);
				}

				// The next index to which an index will be written needs to be offset by the number of vertices
				// already added to the buffer.
				vertOffset += numVertsThisMesh;
				indexOffset += numIndicesThisMesh;
			}
		
			// Create the mesh and transfer it to the GPU
			Mesh instancedMesh = new Mesh(null, vertexBufferFloats, indexBufferShorts, representative.mesh.renderMethod);		
			instancedMesh.transferToGPU();
			
			// For an UNDEFINED method this key call draws a new counter value, so the name differs
			// from the grouping key.
			StringBuffer batchName = new StringBuffer(getBatchingKeyForComponent(representative));
			batchName.append(".");
			batchName.append(i);
			
			ModelComponent batchedComponent = attachComponent(batchName.toString(), 
					instancedMesh, 
					representative.texture, 
					representative.shader, 
					representative.bone.name, 
					representative.shaderValues, 
					representative.solid, 
					representative.visible, 
					representative.renderPriority, 
					representative.renderBackfaces, 
					representative.convexTransparentShell, 
					representative.animationFrameDuration, 
					representative.glowShader);
			
			batchedResults.add(batchedComponent);
		}
		
		return batchedResults;
	}

	@Override
	public void transferToGPU()
	{
		
		if (state == State.TRANSFERRING_TO_GPU || state == State.RELEASED)
		{
			generateMesh();
			state = State.READY;
		}
	}
	
	@Override
	public void freeMemory()
	{
		super.freeMemory();
		
		// The source actors are freed along with the batch.
		for (Actor batchedActor : batchedActors)
		{
			batchedActor.freeMemory();
		}
	}
}
