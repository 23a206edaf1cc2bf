package ata.stingray.core.events.client;

/**
 * Triggered when we want to change the state of the status bar
 */
public class ChangeStatusBarStateEvent {

    /** TARGETS -- whether or not we want to change the state of the status bar or the bottom bar (or both) **/
    public static final int BOTTOM_BAR = 0x01;
    public static final int STATUS_BAR = 0x02;

    /** whether the bars are hidden or shown **/
    public enum State {
        HIDE, SHOW;
    }
    public State state;
    public int target;

    /** state we want to restore back to (if applicable) **/
    public ChangeStatusBarStateEvent restoreFromState;

    /**
     * Creates a new {@see ChangeStatusBarStateEvent} with the given state
     */
    public ChangeStatusBarStateEvent(State s) {
        state = s;
        target = BOTTOM_BAR | STATUS_BAR; // assume target to be both bars
        restoreFromState = null;
    }

    /**
     * Creates a new {@see ChangeStatusBarStateEvent} with the given state and the given target
     */
    public ChangeStatusBarStateEvent(State s, int target) {
        state = s;
        this.target = target;
        restoreFromState = null;
    }

    public ChangeStatusBarStateEvent(State s, int target, ChangeStatusBarStateEvent restoreFromState) {
        state = s;
        this.target = target;
        this.restoreFromState = restoreFromState;
    }

    public boolean changeStatusBar() {
        // Bit test on the mask: target 0x03 selects both bars, so both checks return true.
        return (target & STATUS_BAR) > 0;
    }


    public boolean changeBottomBar() {
        return (target & BOTTOM_BAR) > 0;
    }

    /**
     * @return whether the Status Bar should be shown
     */
    public boolean showStatusBar() {
        // A bar outside the target always reads as shown; HIDE only hides targeted bars.
        return changeStatusBar() ? state != State.HIDE : true;
    }

    /**
     * @return whether the Bottom Bar should be shown
     */
    public boolean showBottomBar() {
        // Same rule as the status bar: with target STATUS_BAR and HIDE this still returns true.
        return changeBottomBar() ? state != State.HIDE : true;
    }
}
