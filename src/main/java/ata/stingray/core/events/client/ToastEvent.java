/*
 * Read-only toast request holding text and, optionally, a call-to-action label along with an
 * ActionCallback to run.
 */
package ata.stingray.core.events.client;

public class ToastEvent {
    private String text;
    private String callToActionLabel;
    private ActionCallback callback;

    /**
     * Leaves the label and callback null, so receivers can treat this toast as having no action.
     */
    public ToastEvent(String text) {
        this.text = text;
    }

    public ToastEvent(String text, String callToActionLabel, ActionCallback callback) {
        this.text = text;
        this.callToActionLabel = callToActionLabel;
        this.callback = callback;
    }

    public String getText() {
        return text;
    }

    public String getCallToActionLabel() {
        return callToActionLabel;
    }

    public ActionCallback getCallback() {
        return callback;
    }

    public abstract static class ActionCallback {
        public abstract void onAction();
    }
}
