package ata.stingray.core.events.client;

/**
 * Dispatched when the user releases while in the CANCEL-ing zone. This
 * will cause the effects of the button to NOT apply
 */
public class BalanceBarCancelEvent { }
