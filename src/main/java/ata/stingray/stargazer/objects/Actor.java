package ata.stingray.stargazer.objects;

import android.support.v4.util.SimpleArrayMap;

import ata.stingray.stargazer.common.ManagedObject;
import ata.stingray.stargazer.common.Transform;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.objects.Pose.BoneTransform;
import ata.stingray.stargazer.objects.Skeleton.Bone;

import java.util.ArrayList;

/**
 * An actor is a set of named model components, optionally driven by a skeleton's pose and placed
 * by one actor transform. Configurables map one parameter name onto shader uniforms of several
 * components.
 */
public class Actor extends ManagedObject {

	/**
	 * Database mapping names to actor components that make up the actor 
	 */
	protected SimpleArrayMap<String, ModelComponent> components = new SimpleArrayMap<String, ModelComponent>();
	
	/**
	 * Array storing the same components for quickly looping over when operating on 
	 * all the components that make up the actor
	 */
	protected ArrayList<ModelComponent> componentsList = new ArrayList<ModelComponent>();
	
	/**
	 * The skeleton that this actor uses (may be null)
	 */
	protected Skeleton skeleton = null;
	
	/**
	 * The pose used by the actor (will be null if skeleton is null)
	 */
	protected Pose pose = null;
	
	/**
	 * The current transform of the actor
	 */
	protected Transform transform = null;
	
	/**
	 * Configurable parameter name, then shader uniform name, then the components whose uniform
	 * follows that parameter. Nothing removes duplicates, so adding the same component twice makes
	 * it receive each change twice.
	 */
	protected SimpleArrayMap<String, SimpleArrayMap<String, ArrayList<ModelComponent>>> configurables = new SimpleArrayMap<String, SimpleArrayMap<String,ArrayList<ModelComponent>>>();
	
	/**
	 * Without a skeleton the actor stays in LOADING_FROM_DISK until attachSkeleton sets READY.
	 */
	public Actor() {
		transform  = new Transform();
		state = State.LOADING_FROM_DISK;
	}
	
	/**
	 * Constructs the actor along with its skeleton
	 * @param skeleton Skeleton that this actor will use
	 */
	public Actor(Skeleton skeleton) {
		// Pose is built from the skeleton, so the skeleton must not be null here.
		this.skeleton = skeleton;
		pose = new Pose(skeleton);
		transform = new Transform();
		state = State.READY;
	}
	
	public Transform getTransform() {
		return transform;
	}
	
	protected float[] getActorTransform() {
		return transform.toMatrix();
	}
	
	protected float[] getActorInverseTransposeTransform() {
		return transform.toInvTranspMatrix();
	}
	
	/**
	 * Attach a skeleton to the actor
	 * Only call this if the actor was not initialized with a skeleton
	 * @param skeleton Skeleton to attach to this actor
	 */
	public void attachSkeleton(Skeleton skeleton) {
		// Replacing a skeleton gives a new pose, but components already attached keep the bone
		// transforms of the old pose.
		this.skeleton = skeleton;
		pose = new Pose(skeleton);
		state = State.READY;
	}
	
	/**
	 * Attach a component to the actor and give it a name
	 * @param componentName Name to give the model component (used to reference it later)
	 * @param mesh Mesh of the model component
	 * @param texture Texture of the model component
	 * @param shader Shader used by the model component
	 * @param boneName Name of the bone that the model component is attached to
	 * @param defaultShaderValues Map of default shader values (name/value pairs) used by the model component (never pass in null)
	 * @param solid Indicates to the renderer if the mesh has no transparent pixels at all
	 * @param defaultVisibility Indicates if the component should default to being visible or not
	 * @param renderPriority The render priority of the model component.
	 * @param renderBackfaces Indicates whether backfaces of the model component should be rendered
	 * @param convexTransparentShell Indicates whether the mesh is a convex shell and has transparency such as those used for dappled lighting
	 * @param frameDuration The duration of each frame in the animated texture, if not using an animated texture, it is ignored
	 * @param glowShader Optional shader used when the component is glowing
	 * @return Returns the newly created model component
	 */
	public ModelComponent attachComponent(String componentName, Mesh mesh, Texture texture, Shader shader, 
			String boneName, SimpleArrayMap<String, UniformValue> defaultShaderValues,  boolean solid,
			boolean defaultVisibility, float renderPriority, boolean renderBackfaces, boolean convexTransparentShell,
			int frameDuration, Shader glowShader) {
		
		// The bone and its transform are looked up only at attach time. Components attached before
		// attachSkeleton keep a null bone transform and render with the actor transform alone.
		Skeleton.Bone bone = null;
		if (skeleton != null) {
			bone = skeleton.getBone(boneName);
		}
		
		Pose.BoneTransform boneTransform = null;
		if (pose != null) {
			boneTransform = pose.getBoneTransformForBoneName(boneName);
		}
		
		ModelComponent component = new ModelComponent(componentName, mesh, texture, shader, bone, boneTransform);
		
		// defaultShaderValues must not be null; size() on null throws here.
		for (int i = 0; i < defaultShaderValues.size(); i++) {
			String uniformName = defaultShaderValues.keyAt(i);
			component.shaderValues.put(uniformName, new UniformValue(defaultShaderValues.valueAt(i)));
		}
		
		component.setVisible(defaultVisibility);
		component.setRenderPriority(renderPriority);
		component.setRenderBackfaces(renderBackfaces);
		component.setConvexTransparentShell(convexTransparentShell);
		component.setSolidity(solid);
		component.setAnimationFrameDuration(frameDuration);
		component.setGlowShader(glowShader);
		
		// A reused name replaces the map entry, but componentsList keeps both components. Name
		// lookups then see only the newest one, while the loops over componentsList still visit
		// the older one.
		components.put(componentName, component);
		componentsList.add(component);
		
		return component;
	}
	
	/**
	 * The inner map and list are created on first use. Nothing is removed, and repeated calls
	 * append again.
	 */
	public void addConfigurable(String configurableParameterName, ModelComponent component, String shaderUniformName) {
		if (!configurables.containsKey(configurableParameterName)) {
			configurables.put(configurableParameterName, new SimpleArrayMap<String, ArrayList<ModelComponent>>());
		}
		
		if (!configurables.get(configurableParameterName).containsKey(shaderUniformName)) {
			configurables.get(configurableParameterName).put(shaderUniformName, new ArrayList<ModelComponent>());
		}
		
		configurables.get(configurableParameterName).get(shaderUniformName).add(component);
	}
	
	public void linkConfigurables(SimpleArrayMap<String, ArrayList<String>> configurables) {
		for (int i = 0; i < configurables.size(); i++) {
			String configurableName = configurables.keyAt(i);
			ArrayList<String> configurableValues = configurables.valueAt(i);
			for (int j = 0; j < configurableValues.size(); j++) {
				String configData = configurableValues.get(j);
				// Each entry has the form "componentName.uniformName"
				String[] data = configData.split("\\.");
				// Components must already be attached. An unknown name stores null here, and a
				// later modifyParameters or resetParameters on that parameter then throws.
				addConfigurable(configurableName, components.get(data[0]), data[1]);
			}
		}
	}
	
	@Override
	public void transferToGPU() {
		
	}
	
	/**
	 * Retrieves a model component that makes up the actor, otherwise, it returns null
	 * @param componentName Name of component to retrieve
	 * @return Returns the named model component, or null, if the component was not found
	 */
	public ModelComponent getComponent(String componentName) {
		// Map lookup; an absent name gives null.
		if (components.containsKey(componentName)) {
			return components.get(componentName);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Retrieves all model components that compose this actor
	 * @return Array of model components that compose this object
	 */
	public ArrayList<ModelComponent> getAllComponents() {
		// This returns the live list, so changes by the caller affect the actor's loops.
		return componentsList;
	}
	
	/**
	 * Resets the value on all shader parameters linked to the configurable parameter
	 * @param configurableParameterName Name of the configurable parameter to clear
	 */
	public void resetParameters(String configurableParameterName) {
		// An unknown parameter name does nothing.
		if (configurables.containsKey(configurableParameterName)) {
			for (int i = 0; i < configurables.get(configurableParameterName).size(); i++) {
				String shaderValue = configurables.get(configurableParameterName).keyAt(i);
				ArrayList<ModelComponent> affectedComponents = configurables.get(configurableParameterName).valueAt(i);
	
				for (int j = 0; j < affectedComponents.size(); j++) {
					affectedComponents.get(j).resetShaderValue(shaderValue);
				}
			}
		}
	}
	
	/**
	 * One instance is shared by every call. It is filled and read only while modifyParameters
	 * holds the actor's monitor.
	 */
	private UniformValue _modifyParametersValue = UniformValue.reusableInstance();
	/**
	 * Modifies the shader parameters linked to the configurable parameter with a new value
	 * @param configurableParameterName Name of the configurable parameter to modify
	 * @param value New value of shader variable to use for the uniform
	 */
	public synchronized void modifyParameters(String configurableParameterName, UniformValue value) {
		// This is the same monitor the synchronized method already holds. The lock is reentrant,
		// so this does not block.
		synchronized (this) {
			// The caller's value, for example a UniformValue.tempInstance from update, is copied
			// into the shared instance before the components read it.
			_modifyParametersValue.setValue(value);
			if (configurables.containsKey(configurableParameterName)) {
				for (int i = 0; i < configurables.get(configurableParameterName).size(); i++) {
					String shaderValue = configurables.get(configurableParameterName).keyAt(i);
					ArrayList<ModelComponent> affectedComponents = configurables.get(configurableParameterName).valueAt(i);
					for (int j = 0; j < affectedComponents.size(); j++) {
						affectedComponents.get(j).modifyShaderValue(shaderValue, _modifyParametersValue);
					}
				}
			}
		}
	}

	/**
	 * Retrieves the bone transformation for the given bone name if a pose exists with the named bone;
	 * otherwise, returns null
	 * @param boneName Name of the bone to get the transformation for
	 * @return Returns the reference to bone transformation of the named bone, if it exists, or null
	 */
	public BoneTransform getBoneTransform(String boneName) {
		if (pose != null) {
			return pose.getBoneTransformForBoneName(boneName);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Scales the named bone by the x, y, and z scale values provided
	 * @param boneName Name of the bone to scale
	 * @param x Amount to scale the bone in the x-axis
	 * @param y Amount to scale the bone in the y-axis
	 * @param z Amount to scale the bone in the z-axis
	 */
	public void scaleBone(String boneName, float x, float y, float z) {
		// Requires a skeleton. Without one pose is null and this throws, unlike getBoneTransform,
		// which returns null. An unknown bone name is ignored.
		BoneTransform boneTransform = pose.getBoneTransformForBoneName(boneName);
		if (boneTransform != null) {
			boneTransform.scaleBy(x, y, z);
		}
	}
	
	/**
	 * Rotates the named bone by the rotation provided
	 * @param boneName Name of the bone to rotate
	 * @param rotation Rotation to apply to the bone
	 */
	public void rotateBone(String boneName, double[] rotation) {
		// Requires a skeleton, as in scaleBone. An unknown bone name is ignored.
		BoneTransform boneTransform = pose.getBoneTransformForBoneName(boneName);
		if (boneTransform != null) {
			boneTransform.rotateBy(rotation);
		}
	}
	
	public void rotateBeforeBone(String boneName, double[] rotation) {
		// Requires a skeleton, as in scaleBone. It calls rotateBefore rather than rotateBy, and an
		// unknown bone name is ignored.
		BoneTransform boneTransform = pose.getBoneTransformForBoneName(boneName);
		if (boneTransform != null) {
			boneTransform.rotateBefore(rotation);
		}
	}
	
	/**
	 * Translates a named bone by the x, y, and z values provided
	 * @param boneName Name of the bone to translate
	 * @param x Amount to translate the bone in the x-axis
	 * @param y Amount to translate the bone in the y-axis
	 * @param z Amount to translate the bone in the z-axis
	 */
	public void translateBone(String boneName, float x, float y, float z) {
		// Requires a skeleton, as in scaleBone. An unknown bone name is ignored.
		BoneTransform boneTransform = pose.getBoneTransformForBoneName(boneName);
		if (boneTransform != null) {
			boneTransform.translateBy(x, y, z);
		}
	}

	/**
	 * Sets the named bone to a rotation, erasing any previous rotation assigned to the bone
	 * @param boneName The name of the bone to have the new rotation assigned to
	 * @param quat The quaternion to set as the raw rotation of the bone
	 */
	public void setBoneRotation(String boneName, double[] quat) {
		// Requires a skeleton, and quat must have at least four elements, passed in index order 0
		// to 3.
		BoneTransform boneTransform = pose.getBoneTransformForBoneName(boneName);
		if (boneTransform != null) {
			boneTransform.setRotate(quat[0], quat[1], quat[2], quat[3]);
		}
	}
	
	/**
	 * Sets the named bone to translate to a new position, erasing any previous position that was set for that bone
	 * @param boneName The name of the bone to have the new position assigned to
	 * @param x Position of the bone in the x-axis
	 * @param y Position of the bone in the y-axis
	 * @param z Position of the bone in the z-axis
	 */
	public void setBoneTranslate(String boneName, float x, float y, float z) {
		// Requires a skeleton, as in scaleBone. An unknown bone name is ignored.
		BoneTransform boneTransform = pose.getBoneTransformForBoneName(boneName);
		if (boneTransform != null) {
			boneTransform.setTranslate(x, y, z);
		}
	}
	
	/**
	 * Sets the transform of this actor to translate by x, y, and z
	 * @param x Amount to set the translation of the actor in the x-axis
	 * @param y Amount to set the translation of the actor in the y-axis
	 * @param z Amount to set the translation of the actor in the z-axis
	 */
	public void setTranslate(float x, float y, float z) {
		transform.setTranslate(x, y, z);
	}
	
	/**
	 * Sets the rotate transform of this actor to rotate by x, y, and z
	 * @param x Amount to rotate the actor in the x-axis
	 * @param y Amount to rotate the actor in the y-axis
	 * @param z Amount to rotate the actor in the z-axis
	 */
	public void setRotate(float x, float y, float z) {
		transform.setRotate(x, y, z);
	}
	
	/**
	 * Scales the actor in each dimension
	 * @param x Amount to scale the actor in the x-axis
	 * @param y Amount to scale the actor in the y-axis
	 * @param z Amount to scale the actor in the z-axis
	 */
	public void setScale(float x, float y, float z) {
		transform.setScale(x, y, z);
	}
	
	/**
	 * Sets the rendering priority of all currently loaded components of this actor
	 * @param renderPriority The render priority to assign.  Negative values are acceptable
	 */
	public void setRenderPriority(int renderPriority) {
		// This does the same as setAllComponentRenderPriority. It only affects components attached
		// so far.
		for (int i = 0; i < componentsList.size(); i++) {
			componentsList.get(i).setRenderPriority(renderPriority);
		}
	}
	
	/**
	 * Sets the visibility of a named component to visible or not
	 * If the named component is not found, nothing is done.  No exception is thrown
	 * 
	 * @param componentName Name of the component to set visibility of
	 * @param visibility (true = visible), (false = not visible)
	 */
	public void setComponentVisibility(String componentName, boolean visibility) {
		// An unknown name does nothing, so the component must be attached first.
		if (components.containsKey(componentName)) {
			components.get(componentName).setVisible(visibility);
		}
	}
	
	/**
	 * Hides a named model component from being rendered. 
	 * If the named component is not found, nothing is done.  No exception is thrown
	 * 
	 * @param componentName Name of the model component to hide
	 */
	public void hideComponent(String componentName) {
		setComponentVisibility(componentName, false);
	}
	
	/**
	 * Shows a named model component from being rendered. 
	 * If the named component is not found, nothing is done.  No exception is thrown
	 * 
	 * @param componentName Name of the model component to show
	 */
	public void showComponent(String componentName) {
		setComponentVisibility(componentName, true);
	}
	
	/**
	 * Sets the visibility of the all components to visible or not
	 * @param visibility (true = visible), (false = not visible)
	 */
	public void setAllComponentVisibility(boolean visibility) {
		for (int i = 0; i < componentsList.size(); i++) {
			componentsList.get(i).setVisible(visibility);
		}
	}
	
	/**
	 * Sets the render priority of the all components to the same value
	 * @param priority The render priority to assign.  Negative values are acceptable
	 */
	public void setAllComponentRenderPriority(int priority) {
		for (int i = 0; i < componentsList.size(); i++) {
			componentsList.get(i).setRenderPriority(priority);
		}
	}
	
	/**
	 * Sets the solidity of all components that make up this actor
	 * @param solitidy Whether the components have no transparent pixels
	 */
	public void setAllSolidity(boolean solitidy) {
		for (int i = 0; i < componentsList.size(); i++) {
			componentsList.get(i).setSolidity(solitidy);
		}
	}
	
	public void hideAllComponents() {
		setAllComponentVisibility(false);
	}
	
	/**
	 * Shows all components of this actor
	 */
	public void showAllComponents() {
		setAllComponentVisibility(true);
	}

	/**
	 * Updates the internal state of components that make up this actor
	 * @param dt Current update delta time
	 */
	public void update(float dt) {
		for (int i = 0; i < componentsList.size(); i++) {
			componentsList.get(i).update(dt);
		}
	}

	@Override
	public void renew() {
		// Components are renewed first, then the skeleton if there is one.
		for (int i = 0; i < componentsList.size(); i++) {
			componentsList.get(i).renew();
		}
		if (skeleton != null) {
			skeleton.renew();
		}
	}

	@Override
	public void release() {
		// Components are released first, then the skeleton if there is one.
		for (int i = 0; i < componentsList.size(); i++) {
			componentsList.get(i).release();
		}
		if (skeleton != null) {
			skeleton.release();
		}
	}

	@Override
	public void freeMemory() {
		// This covers components only; the skeleton is not touched.
		for (int i = 0; i < componentsList.size(); i++) {
			componentsList.get(i).freeMemory();
		}
	}

	
	/**
	 * A named part of the actor, combining a mesh, texture and shader, optionally attached to a bone
	 */
	public class ModelComponent {
		
		/**
		 * Name of the model component
		 */
		String name;
		
		/**
		 * Reference to the Mesh associated with this model component
		 */
		protected Mesh mesh;
		
		public void setMesh(Mesh mesh) {
			this.mesh = mesh;
		}

		/**
		 * Reference to the optional glow shader used to apply custom glow when this component is glowing
		 */
		protected Shader glowShader = null;
		
		public void setGlowShader(Shader glowShader) {
			this.glowShader = glowShader;
		}
		
		public Shader getGlowShader() {
			return glowShader;
		}
		
		/**
		 * Reference to the Texture associated with this model component
		 */
		protected Texture texture;
		
		protected SimpleArrayMap<String, UniformValue> _combinedShaderModifiedValues = new SimpleArrayMap<String, UniformValue>();
		
		/**
		 * Reference to the Shader associated with this model component
		 */
		protected Shader shader;
		
		/**
		 * Name-value pairs for shader values used in this model component
		 */
		protected SimpleArrayMap<String, UniformValue> shaderValues;
		
		/**
		 * Values of all uniforms that have been modified on this model component along with current value
		 */
		protected SimpleArrayMap<String, UniformValue> modifiedValues;
		
		/**
		 * Reference to the Bone of a parent Skeleton that this model component is attached to (may be null)
		 */
		protected Bone bone;
		
		/**
		 * Transform that is applied to the bone that this model component is attached to
		 */
		protected BoneTransform boneTransform;
		
		/**
		 * Final transform matrix that stores the results of combining the 
		 * transform of this part combined with that of its attached parent
		 */
		protected float[] transformMatrix = null;
		
		/**
		 * Final inverse transpose transform matrix that stores the results of combining the 
		 * transform of this part combined with that of its attached parent
		 */
		protected float[] inverseTransposeTransformMatrix = null;
		
		/**
		 * Stays null unless the texture was an AnimatedTexture when the component was built.
		 */
		protected AnimationController animationController = null;
		
		protected SimpleArrayMap<Integer, Texture> additionalTextures;
		
		
		/**
		 * Determines the visibility of the component (true = visible, false = not visible)
		 */
		protected boolean visible = true;
		
		/**
		 * Indicates to the renderer if the mesh has no transparent pixels at all
		 */
		protected boolean solid = true;
		
		/**
		 * Indicates to the renderer, if backfaces should be rendered as well
		 */
		protected boolean renderBackfaces = false;
		
		/**
		 * Indicates whether the mesh is a convex shell and has transparency such as those used for dappled lighting
		 */
		protected boolean convexTransparentShell = false;
		
		/**
		 * The render priority of the model component. Negative values are acceptable.
		 */
		protected float renderPriority = 0;
		
		/**
		 * The duration of each frame in the animated texture, if not using an animated texture, it is ignored
		 */
		protected int animationFrameDuration = 100;
		
		
		/**
		 * These names are set only for an animated texture. Otherwise update never reads them.
		 */
		protected String offsetUniformName = null;
		protected String scaleUniformName = null;
		protected String minUniformName = null;
		protected String maxUniformName = null;
		protected String offsetConfigName = null;
		protected String scaleConfigName = null;
		protected String minConfigName = null;
		protected String maxConfigName = null;
		
		/**
		 * Constructs a model component.  If the texture is animated, the texture animation uniforms
		 * are registered as configurables of the actor and an animation controller is created.
		 */
		public ModelComponent(String name, Mesh mesh, Texture texture, 
				Shader shader, Bone bone, BoneTransform boneTransform) {
			
			this.name = name;
			this.mesh = mesh;
			
			this.texture = texture;
			
			this.shader = shader;
			this.shaderValues = new SimpleArrayMap<String, UniformValue>();
			this.modifiedValues = new SimpleArrayMap<String, UniformValue>();
			
			this.bone = bone;
			this.boneTransform = boneTransform;
			
			// 4x4 matrices as 16 floats, the layout android.opengl.Matrix expects.
			this.transformMatrix = new float[16];
			this.inverseTransposeTransformMatrix = new float[16];
			
			this.additionalTextures = new SimpleArrayMap<Integer, Texture>(); 
			
			// Only a texture that is an AnimatedTexture when the component is built gets the
			// animation uniforms and a controller. Each configurable name is "__" + component name
			// + uniform name, so a component "wing" gets "__winguTextureAnimationOffset". The
			// prefix keeps two animated components from sharing one configurable.
			if (texture instanceof AnimatedTexture) {
				offsetUniformName = "uTextureAnimationOffset";
				scaleUniformName = "uTextureAnimationScale";
				minUniformName = "uTextureAnimationMin";
				maxUniformName = "uTextureAnimationMax";
				offsetConfigName = "__" + name + offsetUniformName;
				scaleConfigName = "__" + name + scaleUniformName;
				minConfigName = "__" + name + minUniformName;
				maxConfigName = "__" + name + maxUniformName;
				// This is the enclosing Actor's addConfigurable. It can pass this before
				// attachComponent has put the component into components.
				addConfigurable(offsetConfigName, this, offsetUniformName);
				addConfigurable(scaleConfigName, this, scaleUniformName);
				addConfigurable(minConfigName, this, minUniformName);
				addConfigurable(maxConfigName, this, maxUniformName);
				animationController = new AnimationController(Actor.this, (AnimatedTexture)texture);
			}
		}
		
		public void update(float dt) {
			if (animationController != null) {
				animationController.update(dt);
				
				float[] offset = animationController.getTextureOffset();
				float[] scale = animationController.getTextureScale();
				float[] min = animationController.getTextureMin();
				float[] max = animationController.getTextureMax();
				
				// Every frame this pushes four two-component values through the actor's
				// configurables into modifiedValues. A resetParameters call on one of these names
				// holds only until the next update.
				modifyParameters(this.offsetConfigName, UniformValue.tempInstance(offset[0], offset[1]));
				modifyParameters(this.scaleConfigName, UniformValue.tempInstance(scale[0], scale[1]));
				modifyParameters(this.minConfigName, UniformValue.tempInstance(min[0], min[1]));
				modifyParameters(this.maxConfigName, UniformValue.tempInstance(max[0], max[1]));
			}
		}		
		
		/**
		 * Modifies a shader value for this model component
		 * @param uniformName Name of the uniform value in the shader to modify
		 * @param value Value for the uniform for this model component
		 */
		public void modifyShaderValue(String uniformName, UniformValue value) {
			// Overrides live apart from shaderValues, so resetShaderValue can drop them and fall
			// back to the configured value. The first change stores a new instance, and later
			// changes overwrite that instance in place.
			if (!modifiedValues.containsKey(uniformName)) {
				modifiedValues.put(uniformName, new UniformValue(value));
			}
			else {
				modifiedValues.get(uniformName).setValue(value);
			}
		}
		
		/**
		 * Resets the modification to the shader value to the default value set when initialized
		 * @param uniformName The name of the shader value to reset
		 */
		public void resetShaderValue(String uniformName) {
			// Removing a uniform that was never modified does nothing.
			modifiedValues.remove(uniformName);
		}
		
		public void setShader(Shader newShader) {
			shader = newShader;
		}
		
		public Shader getShader() {
			return shader;
		}
		
		public Mesh getMesh() {
			return mesh;
		}
		
		public Texture getTexture() {
			// Decided by the current texture, not the one given at construction. If an
			// AnimatedTexture is set on a component built with a plain texture,
			// animationController is null and this throws.
			if (texture instanceof AnimatedTexture) {
				return animationController.getTexture();
			}
			return texture;
		}
		
		public void setTexture(Texture texture) {
			this.texture = texture;
		}
		
		/**
		 * The duration is stored even when there is no controller. attachComponent calls this
		 * after construction, so a new controller always receives it.
		 */
		public void setAnimationFrameDuration(int duration) {
			animationFrameDuration = duration;
			if (animationController != null) {
				animationController.setAnimationFrameDuration(animationFrameDuration);
			}
		}
		
		public boolean hasAdditionalTextures() {
			return additionalTextures.size() > 0;
		}
		
		/**
		 * This returns the live map, keyed by texture slot number.
		 */
		public SimpleArrayMap<Integer, Texture> getAdditionalTextures() {
			return additionalTextures;
		}
		
		public void setAdditionalTexture(Integer slotNumber, Texture texture) {
			additionalTextures.put(slotNumber, texture);
		}
		
		/**
		 * multiplyMM computes actor matrix times bone matrix, so the bone transform is applied
		 * before the actor transform. The returned array is reused and is overwritten by the next
		 * call. A component with no bone transform gets the actor transform alone.
		 */
		public float[] getTransform() {
			if (boneTransform != null) {
				android.opengl.Matrix.multiplyMM(transformMatrix, 0, getActorTransform(), 0, boneTransform.getFlatTransformMatrix(), 0);
				return transformMatrix;
			}
			else {
				return getActorTransform();
			}
		}
		
		/**
		 * Built like getTransform, from the inverse-transpose matrices. It returns the same reused
		 * array on every call, or the actor's inverse transpose when there is no bone transform.
		 */
		public float[] getInverseTranspose() {
			if (boneTransform != null) {
				android.opengl.Matrix.multiplyMM(inverseTransposeTransformMatrix, 0, getActorInverseTransposeTransform(), 0, boneTransform.getInverseTransposeFlatTransformMatrix(), 0);
				return inverseTransposeTransformMatrix;
			}
			else {
				return getActorInverseTransposeTransform();
			}
		}
		
		public boolean getRenderBackfaces() {
			return renderBackfaces;
		}
		
		/**
		 * Sets whether backfaces of this model component should be rendered
		 * @param renderBackfaces Whether to render backfaces or not
		 */
		public void setRenderBackfaces(boolean renderBackfaces) {
			this.renderBackfaces = renderBackfaces;
		}
		
		public boolean getConvexTransparentShell() {
			return convexTransparentShell;
		}
		
		/**
		 * Sets whether this model component represents a shell type model
		 * useful for applying dappled lighting or similar types of effects
		 * @param convexTransparentShell True means the mesh is a convex shell and has transparency
		 */
		public void setConvexTransparentShell(boolean convexTransparentShell) {
			this.convexTransparentShell = convexTransparentShell;
		}
		
		/**
		 * Sets the value of the shader parameter to the given uniform value
		 * @param uniformName Name of the shader uniform to set
		 * @param value Value to assign to the uniform
		 */
		public void setUniform(String uniformName, UniformValue value) {
			// An existing entry is updated in place, so any reference already taken from
			// getShaderValues sees the new value.
			if (shaderValues.containsKey(uniformName)) {
				shaderValues.get(uniformName).setValue(value);
			}
			else {
				shaderValues.put(uniformName, new UniformValue(value));
			}
		}
		
		/**
		 * Retrieves the original shader values configured for this model component
		 * @return The database of shader values
		 */
		public SimpleArrayMap<String, UniformValue> getShaderValues() {
			return shaderValues;
		}
		
		/**
		 * This returns the live map of overrides, including the animation values written each
		 * update.
		 */
		public SimpleArrayMap<String, UniformValue> getModifiedShaderUniforms() {
			return modifiedValues;
		}
		
		public String getName() {
			return name;
		}

		public float getRenderPriority() {
			return renderPriority;
		}
		
		public void setRenderPriority(float renderPriority) {
			this.renderPriority = renderPriority;
		}
		
		public boolean getVisible() {
			return visible;
		}
		
		public void setVisible(boolean visible) {
			this.visible = visible;
		}
		
		public void setSolidity(boolean solid) {
			this.solid = solid;
		}
		
		public boolean getSolidity() {
			return this.solid;
		}
		
		/**
		 * The glow shader is not freed here, though renew and release handle it.
		 */
		public void freeMemory() {
			if (shader != null) {
				shader.freeMemory();
			}
			if (texture != null) {
				texture.freeMemory();
			}
			if (mesh != null) {
				mesh.freeMemory();
			}
		}
		
		public void renew() {
			if (mesh != null ) {
				mesh.renew();
			}
			if (texture != null) {
				texture.renew();
			}
			if (shader != null) {
				shader.renew();
			}
			if (glowShader != null) {
				glowShader.renew();
			}
		}
		
		public void release() {
			if (mesh != null ) {
				mesh.release();
			}
			if (texture != null) {
				texture.release();
			}
			if (shader != null) {
				shader.release();
			}
			if (glowShader != null) {
				glowShader.release();
			}
		}
	}
}
