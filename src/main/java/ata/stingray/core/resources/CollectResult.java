/*
 * Cash and premium amounts held as longs for a collect.
 */
package ata.stingray.core.resources;

public class CollectResult {

	public long cash;
	public long premium;
}
