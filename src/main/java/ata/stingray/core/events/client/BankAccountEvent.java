package ata.stingray.core.events.client;

import ata.stingray.core.resources.BankAccount;

/**
 * Broadcast containing a user's most up-to-date cash and premium balance
 */
public class BankAccountEvent {

    public static final int CASH_CHANGED = 1;

    public static final int PREMIUM_CHANGED = 0;

    public int flags;

    public BankAccount bankAccount;

    /**
     * Stores both arguments as given; nothing here checks flags against the constants above.
     */
    public BankAccountEvent(int flags, BankAccount bankAccount) {
        this.flags = flags;
        this.bankAccount = bankAccount;
    }
}
