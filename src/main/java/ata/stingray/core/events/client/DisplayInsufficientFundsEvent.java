package ata.stingray.core.events.client;

import ata.stingray.app.fragments.common.StoreFragment;

/**
 * Sent when a user does not have enough funds to purchase
 * something
 */
public class DisplayInsufficientFundsEvent {

    public StoreFragment.StoreState fundType;
    /**
     * The shortfall, the extra money still needed, not the item's full price.
     */
    public int fundAmount;

    /**
     * Creates a new InsufficientFundsEvent, with the type of money, and the amount
     * of additional money that we need
     */
    public DisplayInsufficientFundsEvent(StoreFragment.StoreState type, int amount) {
        this.fundType = type;
        this.fundAmount = amount;
    }

    /**
     * Creates a new InsufficientFundsEvent, with the amount of additional
     * money that we need. The fund type assumes the Cash state
     */
    public DisplayInsufficientFundsEvent(int amount) {
        // Cash is assumed; a premium shortfall must use the two-argument constructor.
        this.fundType = StoreFragment.StoreState.CASH;
        this.fundAmount = amount;
    }
}
