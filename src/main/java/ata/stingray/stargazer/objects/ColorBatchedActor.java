/*
 * Merges several actors into one batch and gives each actor its own RGBA tint. The tint is
 * multiplied into the vertex colors when vertices are written. addActorForBatching stores actors
 * and colors in parallel lists, and extractBatchedTuples pairs them by index. It also builds one
 * ColorBatchTuple per component and copies each actor's parameter-to-uniform mappings onto those
 * tuples. generateMesh then registers the "uColor" configurable on every component.
 */
package ata.stingray.stargazer.objects;

import android.support.v4.util.SimpleArrayMap;

import java.util.ArrayList;
import java.util.HashMap;

public class ColorBatchedActor extends BatchedActor {
	public static final String COLOR_FADE_UNIFORM = "uColor";
	public static final String COLOR_FADE_PARAMETER = "uColor";
	
	/**
	 * Must stay index-aligned with batchedActors. An actor added without a matching color leaves
	 * colors.get(i) out of range in extractBatchedTuples.
	 */
	protected ArrayList<float[]> colors = new ArrayList<float[]>();

	public ColorBatchedActor() {
		super();
	}
	
	public void addActorForBatching(Actor actor, float r, float g, float b, float a) {
		batchedActors.add(actor);
		colors.add(new float[] { r,g,b,a });
	}
	
	protected class ColorBatchTuple extends BatchedActor.BatchTuple {
		public float[] color;
		
		protected ColorBatchTuple() {
			super();
			// Defaults to opaque white, which leaves vertex colors unchanged.
			color = new float[] { 1,1,1,1 };
		}
		
		@Override
		public void applyTransform(float[] output_vertex_data, int vertexStartIndex, float[] vertex_data, int offset, int verticesArrayIndicies) {
			// transform vertex positions to matrix coords and tint the vertex colors
			float x = vertex_data[offset + 0];
			float y = vertex_data[offset + 1];
			float z = vertex_data[offset + 2];
	
			output_vertex_data[vertexStartIndex + 0] = transformMatrix[0 + 0] * x + transformMatrix[4 + 0] * y + transformMatrix[8 + 0] * z + transformMatrix[12 + 0];
			output_vertex_data[vertexStartIndex + 1] = transformMatrix[0 + 1] * x + transformMatrix[4 + 1] * y + transformMatrix[8 + 1] * z + transformMatrix[12 + 1];
			output_vertex_data[vertexStartIndex + 2] = transformMatrix[0 + 2] * x + transformMatrix[4 + 2] * y + transformMatrix[8 + 2] * z + transformMatrix[12 + 2];
	
			output_vertex_data[vertexStartIndex + 8] = color[0] * vertex_data[offset + 8];
			output_vertex_data[vertexStartIndex + 9] = color[1] * vertex_data[offset + 9];
			output_vertex_data[vertexStartIndex + 10] =color[2] *  vertex_data[offset + 10];
			output_vertex_data[vertexStartIndex + 11] =color[3] *  vertex_data[offset + 11];
	
			// Copies elements 3 up to the fourth-from-last, skipping the final four color slots.
			// With a stride of 12, for example, elements 3–7 are copied and 8–11 keep their tinted
			// values.
			for (int vertComponentIndex = 3; vertComponentIndex < verticesArrayIndicies - 4; vertComponentIndex++) {
				output_vertex_data[vertexStartIndex + vertComponentIndex] = vertex_data[offset + vertComponentIndex];
			}
		}
	}
	
	@Override
	protected ArrayList<BatchTuple> extractBatchedTuples()
	{
		ArrayList<BatchTuple> batchTuples = new ArrayList<BatchTuple>();
		
		for (int i = 0; i < batchedActors.size(); i++) {
			Actor actor = batchedActors.get(i);
			float[] color = colors.get(i);
			
			// Rebuilt for each actor so that parameter mappings reach only that actor's tuples.
			// Every component named in the actor's configurables must be in its componentsList, or
			// get returns null.
			HashMap<Actor.ModelComponent, BatchTuple> componentToTupleMap = new HashMap<Actor.ModelComponent, BatchTuple>();
			for (int j = 0; j < actor.componentsList.size(); j++) {
				ModelComponent component = actor.componentsList.get(j);
				ColorBatchTuple batchTuple = new ColorBatchTuple();
				batchTuple.component = component;
				batchTuple.actorTransform = actor.transform;
				// Every tuple of one actor holds the same array from colors, not a copy.
				batchTuple.color = color;
				componentToTupleMap.put(component, batchTuple);
				batchTuples.add(batchTuple);
			}
			for (int k = 0; k < actor.configurables.size(); k++)
			{
				String parameterName = actor.configurables.keyAt(k);
				SimpleArrayMap<String, ArrayList<ModelComponent>> affectedComponents = actor.configurables.valueAt(k);
				for (int l = 0; l < affectedComponents.size(); l++)
				{
					String uniformName = affectedComponents.keyAt(l);
					ArrayList<ModelComponent> components = affectedComponents.valueAt(l);
					for (ModelComponent component : components)
					{
						componentToTupleMap.get(component).parametersToUniformNames.put(parameterName, uniformName);
					}
				}
			}
		}
		return batchTuples;
	}
	
	@Override
	public void generateMesh() {
		super.generateMesh();
		for (int i = 0; i < componentsList.size(); i++) {
			// Runs after super.generateMesh, so the configurable is added to each component
			// present once the mesh is generated.
			addConfigurable(COLOR_FADE_PARAMETER, componentsList.get(i), COLOR_FADE_UNIFORM);
		}
	}
	
	@Override
	public void freeMemory()
	{
		super.freeMemory();
	}
}
