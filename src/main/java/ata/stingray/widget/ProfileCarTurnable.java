package ata.stingray.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.widget.PerPixelOnTouchListener;
import ata.stingray.R;
import ata.stingray.core.CarBitmapConfig;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.events.client.CarSelectedEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.techtree.CarType;

import com.squareup.otto.Bus;

import java.util.LinkedList;
import java.util.List;

/**
 * Shows up to five cars on a diagonal, with the front car at the lower left and smaller cars
 * toward the upper right. A drag or fling moves the selection one car per animation step.
 */
public class ProfileCarTurnable extends FrameLayout
{
    private static final int ANIMATION_LENGTH = 300;
    private static final int MINIMUM_FLING_VELOCITY = 8000;
    private static final int INVALID_POINTER = -1;
    public static final String TAG = ProfileCarTurnable.class.getCanonicalName();

    private List<Car> cars = null;
    private int carIndex = 0;
    private int targetIndex = 0;
    /**
     * Index i of layouts, carViews and the transitions line up: view i sits in slot i and shows
     * car carIndex + i - 1.
     */
    private LayoutParams[] layouts = new LayoutParams[5];
    private AnimatedImageView[] carViews = new AnimatedImageView[5];
    private AnimationSet[] forwardTransitions = new AnimationSet[4];
    private AnimationSet[] backwardTransitions = new AnimationSet[4];
    private VelocityTracker velocityTracker;
    private int activePointerId;
    private boolean canScroll;
    private int touchSlop;
    private boolean lookingForDrag;
    private boolean isBeingDragged;
    private int lastMotionY;
    private int lastMotionX;
    private int dragTriggerDist;
    private Bus bus;
    private Drawable[] carDrawables;
    private List<ApeBitmap> carBitmaps;

    public ProfileCarTurnable(Context context) {
        super(context);
        setup(context);
    }

    public ProfileCarTurnable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    // sets up the internal variables at the beginning of the lifecycle of this object
    private void setup(Context context) {
        dragTriggerDist = 50;
        isBeingDragged = false;
        lookingForDrag = false;
        canScroll = true;
        activePointerId = INVALID_POINTER;
        touchSlop = 10;
        lastMotionY = 0;
        carBitmaps = new LinkedList<>();

        // initalize the layout params
        for (int i = 0; i < layouts.length; i++)
            layouts[i] = new LayoutParams(1, 1, Gravity.BOTTOM | Gravity.LEFT);

        // initialize the images
        for (int i = carViews.length - 1; i >= 0; i--)
        {
            // Views are added from the back slot first, so view 0 is added last and drawn on top
            // of the others.
            carViews[i] = new AnimatedImageView(context);
            carViews[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            carViews[i].setImageDrawable(getResources().getDrawable(R.drawable.race_prep_vs_car_0));
            carViews[i].setDrawingCacheEnabled(true);
            addView(carViews[i], layouts[i]);
        }
        // Only view 1 is animated in both directions (forward set 1 and backward set 0), so its
        // end callback drives every further step.
        carViews[1].setAnimationListener(animationChainListener);
    }

    /**
     * Sets the list of cars and triggers a reload of car bitmaps
     * @param cars The new list of cars in the profile
     */
    public void setCars(StingrayAssetManager assetManager, StingrayTechTree techTree, List<Car> cars, int user)
    {
        // first, runs a pass to check which drawables can be reused vs. which drawables need to be rebuilt
        Drawable[] newDrawables = new Drawable[cars.size()];
        // A drawable is reused only when the same car sits at the same index in both lists. Every
        // other slot gets a placeholder and a background load.
        for (int i = 0; i < cars.size(); i++)
        {
            // if there are drawables and the new car list is the same as the old car list at the current index
            // if there are no drawables, the drawables can't be reused
            // if this is a truly new car list (for instance, when the profile is changed) this will pass because this.cars == null
            // if the car list has changed, but the drawable at the current index is the same, then that drawable is reused
            if (this.cars != null && (i < this.cars.size() && cars.get(i).equals(this.cars.get(i))))
            {
                // between invalidate calls, all reused bitmaps must be the same instance. So you have to actually
                // transfer them into the array in the same order.
                newDrawables[i] = carDrawables[i];
            }
            else
            {
                // If this is not a brand new list, and there is a drawable in this slot, and the drawable is a BitmapDrawable, free it
                if (this.cars != null && i < this.cars.size() && carDrawables[i] instanceof BitmapDrawable)
                {
                    ((BitmapDrawable) carDrawables[i]).getBitmap().recycle();
                }

                // If we are here, then the car has changed at index i
                // add an empty image to be filled in later
                newDrawables[i] = getResources().getDrawable(R.drawable.abc_spinner_ab_holo_dark);
                final int iFinal = i;
                final Drawable placeholder = newDrawables[i];
                // generate a car bitmap
                final CarType carType = techTree.getCarType(cars.get(i).typeId);
                CarBitmapConfig config = CarBitmapConfig.createForPlayer(cars.get(i), carType, CarBitmapConfig.PlayerBitmapLocations.TURNABLE);
                config.dimension = (int) getResources().getDimension(R.dimen.profile_turnable_bitmap_size);
                config.angle = 45.0f;
                config.distance = carType.cameraDistance;
                // Keeps the camera height proportional to distance, so every car type is seen from
                // the same angle: distance 70 gives height 22, and 140 gives 44.
                config.cameraHeight = 22.0f * (carType.cameraDistance / 70.0f);
                assetManager.loadCarBitmapInBackground(config, new ApeAssetManager.ApeBitmapLoadedCallback() {
                    @Override
                    public void onSuccess(ApeBitmap bitmap) {
                        // Kept so that recycleBitmaps can free every bitmap loaded here.
                        carBitmaps.add(bitmap);
                        // Fills the slot only while it still waits for this car; a later setCars may
                        // have kept it or put another car there.
                        if (iFinal < carDrawables.length && carDrawables[iFinal] == placeholder)
                            carDrawables[iFinal] = new BitmapDrawable(getResources(), bitmap.getBitmap());
                        updateCarDrawables();
                        invalidate();
                    }
                });
            }
        }

        carDrawables = newDrawables;
        this.cars = cars;
        // Falls back to the first car when the new list is shorter than the old selection.
        if (carIndex >= cars.size())
            carIndex = 0;

        updateCarDrawables();
        invalidate();
    }

    /**
     * This method is for obtaining the selected car.
     * @return The currently selected car
     */
    public Car getCurrentCar() {
        // Requires setCars to have been called with a non-empty list.
        return cars.get(carIndex);
    }

    private void updateCarDrawables()
    {
        for (int i = 0; i < carViews.length; i++)
        {
            // View 0 shows the car before the selection, view 1 the selected car, and views 2 to 4
            // the cars after it. Positions outside the list show an empty slot.
            int currentIndex = carIndex + i - 1;
            if (currentIndex >= 0 && currentIndex < cars.size())
            {
                carViews[i].setImageDrawable(carDrawables[currentIndex]);
                final int finalCurrentIndex = currentIndex;
                carViews[i].setOnTouchListener(new PerPixelOnTouchListener(carViews[i]) {
                    @Override
                    public boolean onVisibleTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // setBus must have been called before the first touch. Tapping a car
                            // other than the selected one animates step by step toward it.
                            bus.post(new CarSelectedEvent(cars.get(finalCurrentIndex)));
                            if (finalCurrentIndex != carIndex) {
                                targetIndex = finalCurrentIndex;
                                continueAnimations();
                            }
                        }
                        return true;
                    }
                });
            }
            else
            {
                carViews[i].setImageDrawable(getResources().getDrawable(R.drawable.profile_empty_car_slot));
                carViews[i].setOnTouchListener(new PerPixelOnTouchListener(carViews[i]) {
                    @Override
                    public boolean onVisibleTouch(View v, MotionEvent event) {
                        // An empty slot posts a null selection on any touch action, not only on
                        // ACTION_UP.
                        bus.post(new CarSelectedEvent(null));
                        return true;
                    }
                });
            }
        }
    }

    private void transitionForward(int indices)
    {
        if (cars != null && carIndex < cars.size() - 1)
        {
            // Clamps to the last car: with carIndex 2, 3 steps and 4 cars, the target is 3. The
            // selection is posted at once, before the animation gets there.
            targetIndex = carIndex + indices < cars.size() ? carIndex + indices : cars.size() - 1;
            bus.post(new CarSelectedEvent(cars.get(targetIndex)));
            continueAnimations();
        }
    }

    private void transitionBackward(int frames)
    {
        if (cars != null && carIndex > 0)
        {
            // Clamps to the first car.
            targetIndex = carIndex - frames >= 0 ? carIndex - frames : 0;
            bus.post(new CarSelectedEvent(cars.get(targetIndex)));
            continueAnimations();
        }
    }

    private void stopAnimations()
    {
        for (int i = 0; i < carViews.length; i++)
        {
            carViews[i].clearAnimation();
        }
    }

    private void continueAnimations()
    {
        if (targetIndex != carIndex)
        {
            // The step length is recomputed from the remaining distance each time. A run of 3
            // steps therefore takes 100, then 150, then 300 ms, and any step with 6 or more to go
            // takes 50 ms.
            int speed = ANIMATION_LENGTH / Math.min(Math.abs(targetIndex - carIndex), 6);

            if (targetIndex > carIndex)
            {
                // carIndex moves before the images shift, so each view already shows its new car
                // and the animation slides it in from the neighbouring slot.
                carIndex += 1;
                updateCarDrawables();
                // View 4 is not animated; view i slides from slot i + 1 into its own slot.
                for (int i = 0; i < forwardTransitions.length; i++)
                {
                    forwardTransitions[i].setDuration(speed);
                    carViews[i].startAnimation(forwardTransitions[i]);
                }
            }
            else
            {
                carIndex -= 1;
                updateCarDrawables();
                // View 0 is not animated; view i + 1 slides from slot i into its own slot.
                for (int i = 0; i < backwardTransitions.length; i++)
                {
                    backwardTransitions[i].setDuration(speed);
                    carViews[i + 1].startAnimation(backwardTransitions[i]);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Slots and animations are rebuilt before super.onMeasure, so children are measured at the
        // new slot sizes and the animations use the new offsets.
        updateLayoutParams(width - getPaddingLeft() - getPaddingRight(), height - getPaddingBottom() - getPaddingTop());
        updateAnimations();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * These LayoutParams are the same objects the children were added with, so changing them here
     * moves and resizes the children.
     */
    private void updateLayoutParams(int width, int height)
    {
        // Slots scale with the smaller side. For a 1000 x 800 area, minSize is 800, the drag
        // threshold is 160 px, and the front car is 720 px with a left margin of -520, so it hangs
        // partly off the lower-left edge.
        int minSize = width > height ? height : width;

        dragTriggerDist = minSize / 5;

        // front car
        layouts[0].width = layouts[0].height =(int)(minSize * 0.9f);
        layouts[0].bottomMargin = (int) (minSize * -0.7f) - getPaddingBottom();
        layouts[0].leftMargin = (int) (minSize * -0.65f);

        layouts[1].width = layouts[1].height = (int) (minSize * 0.75f);
        layouts[1].bottomMargin = 0;
        layouts[1].leftMargin = 0;

        layouts[2].width = layouts[2].height = (int) (minSize * 0.64f);
        layouts[2].bottomMargin = (int) (height * 0.23f);
        layouts[2].leftMargin = (int) (width * 0.25f);

        layouts[3].width = layouts[3].height = (int) (minSize * 0.52f);
        layouts[3].bottomMargin = (int) (height * 0.43f);
        layouts[3].leftMargin = (int) (width * 0.5f);

        layouts[4].width = layouts[4].height = (int) (minSize * 0.45f);
        layouts[4].bottomMargin = (int) (height * 0.6f);
        layouts[4].leftMargin = (int) (width * 1f);
    }

    private void updateAnimations()
    {
        for (int i = 0; i < forwardTransitions.length; i++)
        {
            forwardTransitions[i] = new AnimationSet(true);
            forwardTransitions[i].addAnimation(generateScaleAnimation(i + 1, i));
            forwardTransitions[i].addAnimation(generateTranslationAnimation(i + 1, i));
            forwardTransitions[i].setInterpolator(new DecelerateInterpolator());
            forwardTransitions[i].setDuration(ANIMATION_LENGTH);
        }

        for (int i = 0; i < backwardTransitions.length; i++)
        {
            backwardTransitions[i] = new AnimationSet(true);
            backwardTransitions[i].addAnimation(generateScaleAnimation(i, i + 1));
            backwardTransitions[i].addAnimation(generateTranslationAnimation(i, i + 1));
            backwardTransitions[i].setInterpolator(new DecelerateInterpolator());
            backwardTransitions[i].setDuration(ANIMATION_LENGTH);
        }
    }

    private TranslateAnimation generateTranslationAnimation(int startIndex, int finishIndex)
    {
        // Each offset starts at the start slot's position relative to the finish slot and ends at
        // 0. The bottom margins are subtracted in reverse order because a larger bottom margin
        // sits higher on screen.
        TranslateAnimation result = new TranslateAnimation(Animation.ABSOLUTE, layouts[startIndex].leftMargin - layouts[finishIndex].leftMargin, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, layouts[finishIndex].bottomMargin - layouts[startIndex].bottomMargin, Animation.ABSOLUTE, 0f);
        result.setDuration(ANIMATION_LENGTH);
        result.setInterpolator(new AccelerateDecelerateInterpolator());
        return result;
    }

    private ScaleAnimation generateScaleAnimation(int startIndex, int finishIndex)
    {
        // Pivots at the view's lower-left corner, matching the BOTTOM | LEFT gravity, so the car
        // grows from the corner its slot is anchored to.
        ScaleAnimation result = new ScaleAnimation((float)layouts[startIndex].width / layouts[finishIndex].width, 1f, (float)layouts[startIndex].height / layouts[finishIndex].height, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        result.setDuration(ANIMATION_LENGTH);
        result.setInterpolator(new AccelerateDecelerateInterpolator());
        return result;
    }

    private Animation.AnimationListener animationChainListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Each finished step starts the next one until carIndex reaches targetIndex.
            continueAnimations();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /*
    * Touch handling stuff
     */

    @Override
    public boolean shouldDelayChildPressedState() {
        // Pressed state is delayed because a touch here may turn into a drag.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        if ((action == MotionEvent.ACTION_MOVE) && (isBeingDragged)) {
            // Keep intercepting moves while a drag is in progress.
            return true;
        }

        if (!canScroll) {
            return false;
        }

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
        /*
         * isBeingDragged == false, but we know onInterceptTouchEvent has seen a touch
         * down event, so if we see that this pointer has moved far enough to trigger
         * dragging, okay.
         */
                final int activePointerId = this.activePointerId;
                if (activePointerId == INVALID_POINTER) {
                    // If we don't have a valid id, the touch down wasn't on content.
                    break;
                }

                final int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex == -1) {
                    Log.e(TAG, "Invalid pointerId=" + activePointerId
                            + " in onInterceptTouchEvent");
                    break;
                }

                final int y = (int) ev.getY(pointerIndex);
                final int yDiff = Math.abs(y - lastMotionY);
                final int x = (int) ev.getX(pointerIndex);
                final int xDiff = Math.abs(x - lastMotionX);
                // A drag starts only after more than touchSlop (10 px) of movement. Until then,
                // taps reach the cars' own per-pixel touch listeners.
                int offset = (int) Math.sqrt((xDiff * xDiff) + (yDiff * yDiff));
                if (offset > touchSlop) {
                    isBeingDragged = true;
                    lookingForDrag = false;
                    lastMotionY = y;
                    lastMotionX = x;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        // Stops an enclosing container from taking the gesture once the drag has
                        // started.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_DOWN: {
          /*
           * Remember location of down touch.
           */
                final int y = (int) ev.getY();
                final int x = (int) ev.getX();
                lastMotionY = y;
                lastMotionX = x;
                activePointerId = ev.getPointerId(0);

          /*
           * Start looking for a drag unless one is already in progress.
           */
                lookingForDrag = !isBeingDragged;
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
        /* Release the drag */
                isBeingDragged = false;
                activePointerId = INVALID_POINTER;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
        }

    /*
     * The only time we want to intercept motion events is if we are in the
     * drag mode.
     */
        return isBeingDragged;
    }

    /**
     * Frees every bitmap loaded by setCars since the view was created.
     */
    public void recycleBitmaps() {
        for (ApeBitmap bitmap : carBitmaps)
            bitmap.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        boolean result = false;

        if (isBeingDragged) {
            // Velocity is tracked only while dragging, so endDrag measures motion from the drag
            // onward.
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(ev);
        }

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                if (isBeingDragged)  {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }

          // Remember where the motion event started
                lastMotionY = (int) ev.getY();
                lastMotionX = (int) ev.getX();
                activePointerId = ev.getPointerId(0);
                lookingForDrag = !isBeingDragged;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Only continue checking if the user has just started looking for a drag
                //  or is already in a drag
                if (!isBeingDragged && !lookingForDrag)
                    return result;

                final int activePointerIndex = ev.findPointerIndex(activePointerId);
                if (activePointerIndex == -1) {
                    Log.e(TAG, "Invalid pointerId=" + activePointerId + " in onTouchEvent");
                    break;
                }

                final int y = (int) ev.getY(activePointerIndex);
                final int x = (int) ev.getX(activePointerIndex);
                final int yDiff = lastMotionY - y;
                final int xDiff = lastMotionX - x;
                final int absDiff = (int) Math.sqrt((xDiff * xDiff) + (yDiff * yDiff));

                if (absDiff > touchSlop && !isBeingDragged) {
                    isBeingDragged = true;
                    lookingForDrag = false;
                    // The origin is reset when the drag starts, so the release distance counts
                    // from the drag start, not from the touch down.
                    lastMotionY = y;
                    lastMotionX = x;
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                final int activePointerIndex = ev.findPointerIndex(activePointerId);
                if (activePointerIndex == -1) {
                    Log.e(TAG, "Invalid pointerId=" + activePointerId + " in onTouchEvent");
                    break;
                }

                final int yDiff = lastMotionY - (int)ev.getY(activePointerIndex);
                final int xDiff = lastMotionX - (int)ev.getX(activePointerIndex);
                final int dist = (int) Math.sqrt((xDiff * xDiff) + (yDiff * yDiff));

                if (isBeingDragged) {
                    activePointerId = INVALID_POINTER;
                    // A release at least dragTriggerDist (a fifth of the smaller side) from the
                    // drag origin counts as one step.
                    endDrag(dist >= dragTriggerDist, xDiff - yDiff);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Let the system know that we are not handling pointer events
                return result;
        }
    /*
     * All other events are consumed.
     */
        return true;
    }

    private void endDrag(boolean distHit, int dragDot)
    {
        int frames = 0;
        isBeingDragged = false;

        if (distHit)
            frames = 1;

        // Velocities are in pixels per second.
        velocityTracker.computeCurrentVelocity(1000);

        final int initXVelo = (int) velocityTracker.getXVelocity();
        final int initYVelo = (int) velocityTracker.getYVelocity();
        // A fling adds steps only when |vx| + |vy| exceeds 8000 px/s.
        if ((Math.abs(initXVelo) + Math.abs(initYVelo) > MINIMUM_FLING_VELOCITY)
                && getChildCount() > 0) {

            // For example, vx -6000 and vy 6000 pass the check (12000). The magnitude is about
            // 8485, so fling adds 2 steps, or 3 in total when the distance was also reached.
            frames += fling(-initXVelo, -initYVelo);
        }

        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }

        if (frames > 0) {
            // project the velocity onto the diagonal along which the cars are laid out
            float dot = (float)initXVelo * -1f + (float)initYVelo * 1f;
            // A release with almost no velocity follows the drag itself.
            if (Math.abs(dot) <= 5)
                dot = dragDot;
            if (dot > 5)
                transitionForward(frames);
            else if (dot < -5)
                transitionBackward(frames);
        }
    }

    /**
     * Converts a fling velocity into the number of cars it should turn
     *
     * @param xVelo The initial x velocity of the fling
     * @param yVelo The initial y velocity of the fling
     */
    private int fling(int xVelo, int yVelo) {
        // Each full 4000 px/s of speed adds one step; any remainder is dropped.
        int totalVelo = (int) Math.sqrt((xVelo * xVelo) + (yVelo * yVelo));
        return totalVelo / 4000;
    }

    public void setBus(Bus bus) {
        this.bus = bus;
    }
}
