/*
 * Holds a local scale, rotation and translation for each bone of one skeleton and turns them into
 * matrices only when they are read. The constructor creates one BoneTransform per bone, keyed by
 * bone name, linked to its parent's BoneTransform and starting at identity. Setters mark a
 * BoneTransform dirty, and every getter rebuilds it first. A child also counts as dirty when its
 * parent is dirty or has been rebuilt since the child last read it, so a change to one bone flows
 * down to all its descendants. Each flat matrix is the parent's flat matrix times the bone's base
 * matrix times the local matrix.
 */
package ata.stingray.stargazer.objects;

import android.opengl.Matrix;
import android.util.Log;

import ata.stingray.stargazer.common.Quaternion;
import ata.stingray.stargazer.common.Transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Pose {
	
    /*=====================================================================*\
     * OBJECT DATA                                                         *
    \*=====================================================================*/
	
	/**
	 * The filename of the file used to load the Pose data, if loaded from a file.
	 */
	private String filename = null;
	
	/**
	 * Keyed by Skeleton.Bone name. If two bones share a name, the later put replaces the earlier
	 * entry, and only the last one can be looked up.
	 */
	private HashMap<String, BoneTransform> boneTransforms = new HashMap<String, BoneTransform>();
	
    /**
     * The Skeleton this Pose is built off of. It is "final" because there is only a
     * single skeleton in any Actor; once you set it, it cannot be changed.
     */
    private final Skeleton baseSkeleton;
    
    /*=====================================================================*\
     * OPERATIONS                                                          *
    \*=====================================================================*/
    
	/**
	 * The constructor builds a Pose that reflects the bind position of the
	 * baseSkeleton. To change this Pose, call the various methods.
	 * @param m: the base skeleton.
	 */ 
	public Pose(Skeleton m) {
		baseSkeleton = m;
		
		// Parents are found in the map while it is being filled. So getAllBones must list every
		// parent before its children.
		ArrayList<Skeleton.Bone> bones = baseSkeleton.getAllBones();
		for (int i=0; i<bones.size(); i++) {
			Skeleton.Bone bone = bones.get(i);
			BoneTransform parent = null;
			if (bone.parent != null) {
				// If the parent has not been inserted yet, an error is logged and the bone keeps a
				// null parent. computeTransform then treats it as a root and ignores its real
				// ancestors.
				if (boneTransforms.containsKey(bone.parent.name))
					parent = boneTransforms.get(bone.parent.name);
				else
					Log.e("POSE LOADING", "Unable to find BoneTransform object associated with: " + bone.parent.name);
			}
			// Identity values. The rotation is a quaternion with w last, so {0,0,0,1} means no
			// rotation. With these values each flat matrix starts as the composed base bone
			// matrices.
			float[] scale = { 1, 1, 1 };
			float[] rotate = { 0, 0, 0, 1 };
			float[] translate = { 0, 0, 0 };
			boneTransforms.put(bone.name, new BoneTransform(parent, bone, scale, rotate, translate));
		}
	}
	
	/**
	 * HashMap iteration order is arbitrary, but that is harmless here. A child's rebuild calls its
	 * parent's getFlatTransformMatrix, which rebuilds the parent first.
	 */
	public void computeTransforms() {
		Iterator<BoneTransform> boneTransformIterators = boneTransforms.values().iterator();
		while (boneTransformIterators.hasNext()) {
			BoneTransform b = boneTransformIterators.next();
			b.computeTransform();
		}
	}
	
	/**
	 * Returns null for an unknown name. Otherwise it returns the flat Transform, rebuilt first if
	 * needed.
	 */
	public Transform getTransformForBoneName(String boneName) {
		return boneTransforms.containsKey(boneName) ? boneTransforms.get(boneName).getFlatTransform() : null;
	}
	
	public BoneTransform getBoneTransformForBoneName(String boneName) {
		return boneTransforms.containsKey(boneName) ? boneTransforms.get(boneName) : null;
	}
	
    /*=====================================================================*\
     * INNER CLASSES                                                       *
    \*=====================================================================*/
	
	public static class BoneTransform {
		/**
		 * Local components as set by callers: scale x,y,z, a rotation quaternion x,y,z,w, and
		 * translation x,y,z.
		 */
		private float[] scaleValue = new float[3];
		private double[] rotateQuaternion = new double[4];
		private float[] translateValue = new float[3];
		
		/**
		 * transformMatrix is the local matrix. flatTransformMatrix also folds in the parent chain
		 * and the base bone.
		 */
		float[] transformMatrix = new float[16];
		float[] flatTransformMatrix = new float[16];
		float[] inverseTransposeFlatTransformMatrix = new float[16];
		Transform transform = new Transform();
		Transform flatTransform = new Transform();
		
		/**
		 * Scratch matrices reused on every rebuild so that no arrays are allocated per call.
		 */
		float[] _tempMatrix = new float[16];
		float[] scaleMatrix = new float[16];
		float[] rotateMatrix = new float[16];
		float[] translateMatrix = new float[16];
		
		boolean dirtyFlag = true;
		/**
		 * computeCount rises with each rebuild. parentComputeCount records the parent's count seen
		 * at the last rebuild; it starts at -1, so it matches no count the parent can reach.
		 */
		int computeCount = 0;
		int parentComputeCount = -1;
		
		BoneTransform parent;
		Skeleton.Bone baseBone;
		
		/**
		 * Copies the values, so the caller's arrays are not kept. scale and translate need at
		 * least 3 elements and rotate at least 4.
		 */
		public BoneTransform(BoneTransform parent, Skeleton.Bone baseBone, float[] scale, float[] rotate, float[] translate) {
			this.parent = parent;
			this.baseBone = baseBone;
			
			for (int i=0; i<3; i++) {
				scaleValue[i] = scale[i];
				translateValue[i] = translate[i];
			}
			for (int i=0; i<4; i++) {
				rotateQuaternion[i] = rotate[i];
			}
			
			Quaternion.normalize(rotateQuaternion, 0);
		}
		
		public void setScale(float x, float y, float z) {
			scaleValue[0] = x;
			scaleValue[1] = y;
			scaleValue[2] = z;
			dirtyFlag = true;
		}
		
		public void setRotate(double x, double y, double z, double w) {
			rotateQuaternion[0] = x;
			rotateQuaternion[1] = y;
			rotateQuaternion[2] = z;
			rotateQuaternion[3] = w;
			dirtyFlag = true;
		}
		
		public void setTranslate(float x, float y, float z) {
			translateValue[0] = x;
			translateValue[1] = y;
			translateValue[2] = z;
			dirtyFlag = true;
		}
		
		/**
		 * Multiplies the current scale per axis. For example, a scale of 2 followed by
		 * scaleBy(0.5, 1, 1) gives 1 on x.
		 */
		public void scaleBy(float x, float y, float z) {
			scaleValue[0] *= x;
			scaleValue[1] *= y;
			scaleValue[2] *= z;
			dirtyFlag = true;
		}
		
		public void rotateBy(double[] Q) {
			// Multiplies rotateQuaternion by Q
			Quaternion.multiplyQQ(rotateQuaternion, 0, rotateQuaternion, 0, Q, 0);
			// Renormalizing keeps the quaternion at unit length, so rounding error does not build
			// up over repeated rotations.
			Quaternion.normalize(rotateQuaternion, 0);
			dirtyFlag = true;
		}
		
		/**
		 * Uses the opposite operand order from rotateBy. Quaternion products do not commute, so
		 * the two methods give different rotations unless the quaternions share an axis.
		 */
		public void rotateBefore(double[] Q) {
			// Multiplies Q by rotateQuaternion
			Quaternion.multiplyQQ(rotateQuaternion, 0, Q, 0, rotateQuaternion, 0);
			Quaternion.normalize(rotateQuaternion, 0);
			dirtyFlag = true;
		}
		
		public void translateBy(float x, float y, float z) {
			translateValue[0] += x;
			translateValue[1] += y;
			translateValue[2] += z;
			dirtyFlag = true;
		}

		/**
		 * A transform is also dirty while any ancestor is dirty or the parent was recomputed since
		 * this one was built, so moving a parent forces its children to be rebuilt.
		 */
		public boolean isDirty() {
			// Recurses to the root, so the cost grows with the bone's depth.
			return dirtyFlag ? true : (parent != null ? (parent.isDirty() || parent.computeCount != parentComputeCount) : false);
		}
		
		public void computeTransform() {
			if (isDirty()) {
				// Building the actual bone matrix for this bone
				Matrix.setIdentityM(transformMatrix, 0);
				Matrix.setIdentityM(_tempMatrix, 0);
				// STEP 1: Scale
				Matrix.setIdentityM(scaleMatrix, 0);
				Matrix.scaleM(scaleMatrix, 0, scaleValue[0], scaleValue[1], scaleValue[2]);
				// STEP 2: Rotate
				Quaternion.quaternionToMatrix(rotateMatrix, 0, rotateQuaternion, 0);
				// _tempMatrix = scale × rotate.
				Matrix.multiplyMM(_tempMatrix, 0, scaleMatrix, 0, rotateMatrix, 0);
				// STEP 3: Translate
				Matrix.setIdentityM(translateMatrix, 0);
				Matrix.translateM(translateMatrix, 0, translateValue[0], translateValue[1], translateValue[2]);
				// Apply the operations, grab result into transformMatrix
				
				Matrix.multiplyMM(transformMatrix, 0, translateMatrix, 0, _tempMatrix, 0);
				if (parent != null) {
					Matrix.setIdentityM(flatTransformMatrix, 0);
					// Reading the parent's flat matrix rebuilds the parent if needed and may raise
					// its computeCount.
					Matrix.multiplyMM(_tempMatrix, 0, parent.getFlatTransformMatrix(), 0, baseBone.transformMatrix, 0);
					// Recorded after the getter above, so it holds the count from the parent's
					// latest rebuild. Recording it earlier would leave the child permanently
					// dirty.
					parentComputeCount = parent.computeCount;
					Matrix.multiplyMM(flatTransformMatrix, 0, _tempMatrix, 0, transformMatrix, 0);
				} else {
					Matrix.setIdentityM(flatTransformMatrix, 0);
					// A root has no parent term, so its flat matrix is base bone × local.
					Matrix.multiplyMM(flatTransformMatrix, 0, baseBone.transformMatrix, 0, transformMatrix, 0);
				}
				// _tempMatrix is free to reuse at this point because both products that used it
				// are done.
				Matrix.invertM(_tempMatrix, 0, flatTransformMatrix, 0);
				Matrix.transposeM(inverseTransposeFlatTransformMatrix, 0, _tempMatrix, 0);
				transform.setTransform(transformMatrix);
				flatTransform.setTransform(flatTransformMatrix);
				// Raising the count makes every child see a mismatch and rebuild the next time it
				// is read.
				computeCount++;
				dirtyFlag = false;
			}
		}
		
		public final Transform getTransform() {
			computeTransform();
			return transform;
		}
		
		public final Transform getFlatTransform() {
			computeTransform();
			return flatTransform;
		}
		
		/**
		 * Returns the internal array, not a copy. Writing into it changes the stored matrix until
		 * the next rebuild.
		 */
		public final float[] getTransformMatrix() {
			computeTransform();
			return transformMatrix;
		}
		
		public final float[] getFlatTransformMatrix() {
			computeTransform();
			return flatTransformMatrix;
		}
		
		public final float[] getInverseTransposeFlatTransformMatrix() {
			computeTransform();
			return inverseTransposeFlatTransformMatrix;
		}
	}
}
