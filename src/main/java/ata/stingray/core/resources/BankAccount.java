/*
 * Holds two long balances for an account: cash and premium.
 */
package ata.stingray.core.resources;

public class BankAccount {
	public long cash;
	public long premium;
}
