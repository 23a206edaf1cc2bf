package ata.stingray.core.events.client;

/**
 * Used to trigger a purchase confirmation dialog
 */
public class DisplayConfirmPurchaseEvent {
    /**
     * All fields are final, so an event cannot be altered after it is built.
     */
    public final int displayImageResourceId;
    public final String descriptionText;
    /**
     * 0 means no cost in that currency, per the constructor docs.
     */
    public final int cashCost;
    public final int premiumCost;
    public final Runnable onConfirm;

    /**
     * Creates a new confirmation dialog with the given params
     * @param displayImageResourceId image to show
     * @param cashCost cash cost, provide 0 for none
     * @param premiumCost premium currency cost, provide 0 for a free item :)
     * @param onConfirm the code to run if the user wants to confirm
     */
    public DisplayConfirmPurchaseEvent(int displayImageResourceId, String descriptionText, int cashCost, int premiumCost, Runnable onConfirm) {
        // Both costs may be nonzero at once; nothing here requires a single currency.
        this.displayImageResourceId = displayImageResourceId;
        this.descriptionText = descriptionText;
        this.cashCost = cashCost;
        this.premiumCost = premiumCost;
        this.onConfirm = onConfirm;
    }
}
