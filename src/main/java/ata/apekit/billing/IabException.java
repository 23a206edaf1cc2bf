package ata.apekit.billing;

/**
 * A failed billing operation; the message carries the response code.
 */
public class IabException extends Exception {
    public IabException(int response, String message) {
        super(new IabResult(response, message).getMessage());
    }
}
