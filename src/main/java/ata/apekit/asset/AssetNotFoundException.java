/*
 * Checked exception for an asset that cannot be found, with or without a message.
 */
package ata.apekit.asset;

public class AssetNotFoundException extends Exception {
    public AssetNotFoundException(){
        super();
    }

    public AssetNotFoundException(String message) {
        super(message);
    }
}
