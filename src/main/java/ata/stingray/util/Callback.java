/*
 * Supplies success and failure methods that do nothing, so subclasses override only the outcome
 * they need.
 */
package ata.stingray.util;

public class Callback {
    public void success(){

    }
    public void failure(){

    }
}
