/*
 * Shows a row of parked cars laid out along the x axis across repeated parking lots, with a camera
 * the user pans by dragging. Touch handlers only move target offsets. Each update eases the live
 * camera offsets and view distance toward those targets, rebuilds the camera from spherical
 * coordinates, then shows the cars within two indices of the car under the camera and hides the
 * previous window. addCar puts each new car in the next slot and wraps into the next lot. The
 * public camera and light setters are empty, so only the private setupCamera positions the camera.
 */
package ata.stingray.core.scenes;

import android.opengl.Matrix;

import ata.stingray.stargazer.common.FullscreenShaderQuad;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.Scene;

import java.util.ArrayList;

public class ParkingLotScene extends Scene {
	public static final String TAG = ParkingLotScene.class.getCanonicalName();
	
	static final float carOffset = 6;
	public static final float INITIAL_LOT_OFFSET = 72.0f;
	/**
	 * Spacing between lots: lot i starts at INITIAL_LOT_OFFSET + i * 368. SceneManager uses this
	 * to place the lot models, and addCar uses it to place the cars.
	 */
	public static final float PARKING_GARAGE_OFFSET = 368.0f;
	public static final int CARS_PER_LOT = 10;
	/**
	 * Slot x positions within one lot, relative to that lot's offset. The ten entries match
	 * CARS_PER_LOT.
	 */
	public static final float[] PARKING_LOT_SLOTS = new float[] {
		-166.0f,
		-130.0f,
		-87.0f,
		-54.0f,
		-19.0f,
		23.0f,
		56.0f,
		88.0f,
		132.0f,
		165.0f,
	};
	
	public static final float DEFAULT_VIEW_DISTANCE = 100.0f;
	/**
	 * Camera angles in radians. theta turns around the vertical axis in the x-z plane, and phi
	 * lifts the camera above the ground. setupCamera reads both on every update.
	 */
	float theta = 1.9f;
	float viewDistance = DEFAULT_VIEW_DISTANCE;
	float phi = 0.2f;
	float cameraXOffset = 0.0f, cameraYOffset = 0.0f;
	/**
	 * Drag targets. On each update the live offsets move 20% of the remaining gap toward these.
	 */
	float desiredCameraXOffset = 32.0f, desiredCameraYOffset = 0.0f;
	float desiredViewDistance = viewDistance;
	int selectedCar = 0;
	private FullscreenShaderQuad transition;
	private int currentScene =0;
	
	private int numCars = 0;
	private int numLots = 1;
	/**
	 * The first car goes in slot 3 of the lot at offset 72.
	 */
	private int nextSlot = 3;
	private float slotOffset = INITIAL_LOT_OFFSET;
	private ArrayList<Actor> cars = new ArrayList<Actor>();
	/**
	 * Center index of the shown window of cars. It starts at -1, so before the first update addCar
	 * shows only cars 0 and 1.
	 */
	private int lastViewedCar = -1;
	private final static int VIEWED_CAR_WIDTH = 2;
	
	/* GESTURE TRACKING */
	private float lastX = 0;
	private float lastY = 0;
	private boolean fingerDown = false;
	private float carRotate = 0;
	private float thetaVelocity = 0;
	private Float targetCarRotate = null;
	private long tapBeginTime;
	private float downX = 0, downY = 0;
	
	public ParkingLotScene(BlendMode b, float cutoffAlpha) {
		super(b, cutoffAlpha);
		setupDepthOfField();
		setupCamera();
	}
	
	public ParkingLotScene() {
		setupDepthOfField();
		setupCamera();
	}
	
	private void setupDepthOfField(){
		setEnableDepthOfField(true);
		setInFocusDistance(100.0f);
		setBlurDistance(175.0f);
		
	}
	
	/**
	 * With theta 1.9, phi 0.2, distance 100 and no offsets, the eye sits near (-31.7, 19.9, 92.7)
	 * looking at (0, 10, 0). Adding cameraXOffset moves the eye and the target together along x.
	 */
	private void setupCamera(){
		/* Spherical coordinates based camera */
		super.setCamera(viewDistance * (float)Math.cos(theta) * (float)Math.cos(phi) + 
				cameraXOffset, 
				viewDistance * (float)Math.sin(phi) + 
				0.0f + cameraYOffset, 
				viewDistance * (float)Math.sin(theta) * (float)Math.cos(phi));
		super.setLookAt(cameraXOffset, 10.0f, 0.0f);
		
		
	}
	
	
	/**
	 * Left empty, so outside calls do not move the camera. setupCamera reaches the base version
	 * through super.
	 */
	public void setCamera(float x, float y, float z){
		// nothing
	}
	
	public void setLookAt(float x, float y, float z){
		// nothing
	}
	
	@Override
	public void setLightColor(float r, float g, float b) {
		// nothing
	}
	
	public void setAmbientLightColor(float r, float g, float b) {
		// nothing
	}

	public void setLightDirection(float x, float y, float z) {
		// nothing
	}
	
	/** Set the projection matrix based on the aspect ratio of the screen. */
	@Override
	protected void updateProjectionMatrix(int width, int height) {
		// Recomputes only when the surface size changes. The null checks cover the first call.
		if (lastWidth == null || lastHeight == null 
				|| width != lastWidth || height != lastHeight) {
			lastHeight = height;
			lastWidth = width;
			
			float left = -8.0f,
					right = 8.0f,
					bottom = -8.0f,
					top = 8.0f,
					near = 32.0f,
					far =  512.0f;
			
			// For 1920x1080 the aspect is 1.778, so h_mult is 0.5625 and the frustum spans x ±8
			// and y ±4.5. In portrait the width shrinks instead.
			float aspect = width / (float)height;
			float w_mult = 1, h_mult =1;
			
			if (aspect > 1.0) {
				h_mult = 1.0f / aspect;
			}
			if (aspect < 1.0) {
				w_mult = aspect;
			}
			
			/* Setup the projection matrix. */
			Matrix.frustumM(projectionMatrix, 0, left * w_mult , right * w_mult, bottom * h_mult, top * h_mult, near, far);
		}
	}
	
	/**
	 * Cars outside the shown window start hidden until updateVisibleCars shows them. Starting at
	 * slot 3, the 8th car wraps to slot 0 in the next lot, at -166 + 72 + 368 = 274.
	 */
	public synchronized void addCar(Actor car) {
		synchronized (ParkingLotScene.class) {
			car.setTranslate(this.PARKING_LOT_SLOTS[nextSlot] + slotOffset,0,0);
			car.hideAllComponents();
			addActor(car);
			cars.add(car);
			// cars.size() - 1 is the new car's index. The car is shown at once only if it falls
			// within two of lastViewedCar.
			if (Math.abs(cars.size() - 1 - lastViewedCar) <= VIEWED_CAR_WIDTH) {
				car.showAllComponents();
			}
			numCars++;
			nextSlot++;
			if (nextSlot >= PARKING_LOT_SLOTS.length) {
				nextSlot = 0;
				slotOffset += PARKING_GARAGE_OFFSET;
			}
		}
	}
	
	public int getNumCars() {
		return numCars;
	}

	public void setLotCount(int lots) {
		numLots = lots;
	}
	
	private void updateVisibleCars(float dt) {
		// Each car is treated as 36.8 units wide. An offset of 100 gives center 2, so cars 0 to 4
		// are shown.
		int centerCarSlot = (int)(cameraXOffset / 36.8f);
		
		// Hides the old window before showing the new one, so cars that lie in both windows end up
		// visible.
		if (lastViewedCar != centerCarSlot) {
			for (int i = lastViewedCar - VIEWED_CAR_WIDTH; i < lastViewedCar + VIEWED_CAR_WIDTH + 1; i++) {
				if (i < 0 || i >= cars.size()) continue;
				cars.get(i).hideAllComponents();
			}
			
			for (int i = centerCarSlot - VIEWED_CAR_WIDTH; i < centerCarSlot + VIEWED_CAR_WIDTH + 1; i++) {
				if (i < 0 || i >= cars.size()) continue;
				cars.get(i).showAllComponents();
			}
			
			lastViewedCar = centerCarSlot;
		}
	}

	public void update(float dt) {
		// Exponential easing. Starting at 0 with a target of 32, the offset becomes 6.4 and then
		// 11.52.
		cameraXOffset = cameraXOffset * 0.8f + desiredCameraXOffset * 0.2f;
		cameraYOffset = cameraYOffset * 0.8f + desiredCameraYOffset * 0.2f;
		// Pulling the camera up also pulls it back. Since cameraYOffset stays in 0..60, the
		// distance settles between 100 and 160.
		desiredViewDistance = ParkingLotScene.DEFAULT_VIEW_DISTANCE + 1.0f * cameraYOffset;
		if (desiredViewDistance < ParkingLotScene.DEFAULT_VIEW_DISTANCE) desiredViewDistance = ParkingLotScene.DEFAULT_VIEW_DISTANCE;
		viewDistance = viewDistance * 0.8f + desiredViewDistance * 0.2f;
		setupCamera();
		updateVisibleCars(dt);
	}

	/** Helper function to set or add uniforms. */
	private void setUniform(String uniformName, UniformValue value) {
		// Changes an existing UniformValue in place if the name is already present, and otherwise
		// stores the given value.
		if (uniforms.containsKey(uniformName)) {
			uniforms.get(uniformName).setValue(value);
		} else {
			uniforms.put(uniformName, value);
		}
	}
	
	@Override
	public boolean onTouchMove(float x, float y, int id) {
		if (fingerDown) {
			float yDiff =  (y - lastY);
			float xDiff = (x - lastX);
			// A move of 0.5 in x lowers the target by 40. Moving the finger left pans the camera
			// right.
			desiredCameraXOffset -= xDiff * 80.0f;
			desiredCameraYOffset += yDiff * 80.0f;

			if (desiredCameraXOffset < 0) {
				desiredCameraXOffset = 0;
			}
			
			// With 3 cars the camera can pan to at most 147.2, one car width past the last car
			// index.
			final float cameraXLimit = (numCars + 1) * 36.8f;
			
			if (desiredCameraXOffset > cameraXLimit) {
				desiredCameraXOffset = cameraXLimit;
			}
			
			if (desiredCameraYOffset < 0) {
				desiredCameraYOffset = 0;
			}
			
			if (desiredCameraYOffset > 60) {
				desiredCameraYOffset = 60;
			}
		}
		
		// Stored on every move, so each move measures its change from the previous event.
		lastX = x;
		lastY = y;
		
		
		return true;
	}
	
	@Override
	public boolean onTouchDown(float x, float y, int id) {
		fingerDown = true;
		lastX = x;
		lastY = y;
		downX = x;
		downY = y;
		tapBeginTime = System.currentTimeMillis();
		return true;
	}
	
	@Override
	public boolean onTouchUp(float x, float y, int id) {
		fingerDown = false;
		return true;
	}

}
