/*
 * Loads a bone hierarchy from a binary asset and exposes the bones both in file order and by name.
 * Each Bone keeps its scale, rotation quaternion and translation, and precomputes the local
 * transform T*R*S along with its inverse. Bones are built in file order, and each looks up its
 * parent by index among the bones already read, so a parent must come earlier in the file than its
 * children. The GPU and lifetime hooks do nothing, because the skeleton holds only CPU-side data.
 */
package ata.stingray.stargazer.objects;

import android.opengl.Matrix;

import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.common.AssetLoader;
import ata.stingray.stargazer.common.ManagedObject;
import ata.stingray.stargazer.common.Quaternion;
import ata.stingray.stargazer.common.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class Skeleton extends ManagedObject {
	private String filename = null;
	
	/**
	 * One node of the hierarchy; the constructor adds it to its parent's children list, so the
	 * tree is complete once every bone is built.
	 */
	public static class Bone {
		final Bone parent;

		ArrayList<Bone> children = new ArrayList<Bone>();
		final String name;
		final float[] scaleValue = new float[3];
		final double[] rotateQuaternion = new double[4];
		float[] translateValue = new float[3];

		final float[] scaleMatrix = new float[16];
		final float[] rotateMatrix = new float[16];
		final float[] translateMatrix = new float[16];
		final float[] invScaleMatrix = new float[16];
		final float[] invRotateMatrix = new float[16];
		final float[] invTranslateMatrix = new float[16];
		final float[] transformMatrix = new float[16];
		final float[] invTransformMatrix = new float[16];

		public Bone(Bone parent, String name, float[] scale, float[] rotate, float[] translate) {
			this.parent = parent;
			this.name = name;

			float[] _tempMatrix = new float[16];

			// Add this bone to this parent's list of children
			if (parent != null) {
				parent.children.add(this);
			}

			for (int i = 0; i < 3; i++) {
				scaleValue[i] = scale[i];
				translateValue[i] = translate[i];
			}

			for (int i = 0; i < 4; i++) {
				rotateQuaternion[i] = rotate[i];
			}

			Matrix.setIdentityM(scaleMatrix, 0);
			Matrix.setIdentityM(rotateMatrix, 0);
			Matrix.setIdentityM(translateMatrix, 0);
			Matrix.setIdentityM(invRotateMatrix, 0);
			Matrix.setIdentityM(invScaleMatrix, 0);

			Matrix.scaleM(scaleMatrix, 0, scaleValue[0], scaleValue[1], scaleValue[2]);
			Quaternion.quaternionToMatrix(rotateMatrix, 0, rotateQuaternion, 0);
			Matrix.translateM(translateMatrix, 0, translateValue[0], translateValue[1], translateValue[2]);

			double[] invRotateQuaternion = new double[4];
			Quaternion.invertQ(invRotateQuaternion, 0, rotateQuaternion, 0);
			Matrix.setIdentityM(invRotateMatrix, 0);
			Quaternion.quaternionToMatrix(invRotateMatrix, 0, invRotateQuaternion, 0);

			float[] invScale = new float[3];
			for (int i = 0; i < 3; i++) {
				// A zero scale axis maps to a zero inverse instead of infinity, so the inverse
				// collapses that axis rather than producing non-finite values.
				if (scaleValue[i] != 0) {
					invScale[i] = 1f / scaleValue[i];
				} else {
					invScale[i] = 0f;
				}
			}

			Matrix.setIdentityM(invScaleMatrix, 0);
			Matrix.setIdentityM(invTranslateMatrix, 0);
			Matrix.scaleM(invScaleMatrix, 0, invScale[0], invScale[1], invScale[2]);
			Matrix.translateM(invTranslateMatrix, 0, -translateValue[0], -translateValue[1], -translateValue[2]);

			Matrix.setIdentityM(transformMatrix, 0);
			// multiplyMM computes lhs * rhs, so transformMatrix = translate * rotate * scale: a
			// column vector is scaled first, then rotated, then translated.
			Matrix.multiplyMM(_tempMatrix, 0, rotateMatrix, 0, scaleMatrix, 0);
			Matrix.multiplyMM(transformMatrix, 0, translateMatrix, 0, _tempMatrix, 0);

			Matrix.setIdentityM(invTransformMatrix, 0);
			// invTransformMatrix = invScale * invRotate * invTranslate, which undoes translation,
			// rotation and scale in the reverse order.
			Matrix.multiplyMM(_tempMatrix, 0, invRotateMatrix, 0, invTranslateMatrix, 0);
			Matrix.multiplyMM(invTransformMatrix, 0, invScaleMatrix, 0, _tempMatrix, 0);
		}
	}
	
	/**
	 * List index equals the bone's position in the file, which is what the file's parent indices
	 * refer to.
	 */
	ArrayList<Bone> skeleton = new ArrayList<Bone>();
	/**
	 * If two bones share a name, the later one replaces the earlier one here, while the list keeps
	 * both.
	 */
	HashMap<String, Bone> boneMap = new HashMap<String, Bone>();

	public Skeleton(String filename) {
		this.filename = filename;
		state = State.LOADING_FROM_DISK;
	}

	/**
	 * Expected layout is a bone count, then for each bone a name length, the name, a property
	 * count that must be 11, and that many floats. On any IOException the state goes through
	 * setError and never reaches READY.
	 */
	public void loadFromFile() {
		if (state == State.LOADING_FROM_DISK) {
			InputStream skeletonStream = null;
			try {
				skeletonStream = AssetLoader.getAssetLoader().assetToInputStream(filename);
				int numBones = Utils.getNextInt(skeletonStream);

				for (int i = 0; i < numBones; i++) {
					int nameLength = Utils.getNextInt(skeletonStream);
					String boneName = Utils.getNextString(skeletonStream, nameLength);
					int numProperties = Utils.getNextInt(skeletonStream);
					// Each bone holds parent index, scale (3), rotation quaternion (4) and translation (3)
					if (numProperties != 11) {
						setError(new AssetLoadException(new Exception("Invalid skeleton file format:" + filename)));
						skeletonStream.close();
						return;
					}

					FloatBuffer arrayData = Utils.getNextFloatBuffer(skeletonStream, numProperties);
					// The parent index is stored as a float and truncated to int, and a negative
					// value marks a root bone.
					int parentIndex = (int)arrayData.get(0);
					float[] scale = new float[3];
					float[] rotate = new float[4];
					float[] translate = new float[3];
					scale[0] = arrayData.get(1);
					scale[1] = arrayData.get(2);
					scale[2] = arrayData.get(3);
					rotate[0] = arrayData.get(4);
					rotate[1] = arrayData.get(5);
					rotate[2] = arrayData.get(6);
					rotate[3] = arrayData.get(7);
					translate[0] = arrayData.get(8);
					translate[1] = arrayData.get(9);
					translate[2] = arrayData.get(10);
					
					Bone parent = null;
					if (parentIndex >= 0) {
						// Only bones read earlier can be found here, which is why parents must
						// come before their children.
						parent = skeleton.get(parentIndex);
					}
					Bone newBone = new Bone(parent, boneName, scale, rotate, translate);
					skeleton.add(newBone);
					boneMap.put(newBone.name, newBone);
				}
				skeletonStream.close();
				state = State.READY;
			} catch (IOException e) {
				setError(e);
			} finally {
				// Runs on every exit path, so on success and on the format-error return the stream
				// gets a second close, and any exception from it is ignored.
				if (skeletonStream != null) {
					try {
						skeletonStream.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	@Override
	public void transferToGPU() {
		
	}
	
	public Bone getBone(String boneName) {
		// Returns null for a name that was never loaded.
		return (boneMap.containsKey(boneName)) ? boneMap.get(boneName) : null;
	}
	
	/**
	 * Bones come back in file order, so every parent precedes its children.
	 */
	public ArrayList<Bone> getAllBones() {
		return skeleton;
	}

	@Override
	public void renew() {
		
	}

	@Override
	public void release() {
		
	}
}
