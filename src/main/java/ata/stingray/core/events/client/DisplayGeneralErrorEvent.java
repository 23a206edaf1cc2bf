package ata.stingray.core.events.client;

/**
 * Event used to communicate errors to the user of the application
 * during gameplay.
 */
public class DisplayGeneralErrorEvent {

    // Default error message, used unless custom message is supplied
    public static final String DEFAULT_ERROR_MESSAGE = "An error has occurred. Please try again later. Or restart your app!";

    // Default text for the button
    public static final String DEFAULT_BUTTON_TEXT = "CLOSE";

    /**
     * Final fields fix the message and button once the event is built.
     */
    public final String errorMessage;
    public final String buttonText;
    public final boolean showButton;

    public DisplayGeneralErrorEvent() {
        this.errorMessage = DEFAULT_ERROR_MESSAGE;
        this.buttonText = DEFAULT_BUTTON_TEXT;
        this.showButton = true;
    }

    /**
     * A null message is stored as is; it does not fall back to DEFAULT_ERROR_MESSAGE.
     */
    public DisplayGeneralErrorEvent(String errorMessage) {
        this.errorMessage = errorMessage;
        this.buttonText = DEFAULT_BUTTON_TEXT;
        this.showButton = true;
    }

    public DisplayGeneralErrorEvent(String errorMessage, String buttonText){
        this.errorMessage = errorMessage;
        this.buttonText = buttonText;
        this.showButton = true;
    }

    /**
     * Only this constructor can hide the button; every other one sets showButton true.
     */
    public DisplayGeneralErrorEvent(String errorMessage, String buttonText, boolean showButton) {
        this.errorMessage = errorMessage;
        this.buttonText = buttonText;
        this.showButton = showButton;
    }

}
