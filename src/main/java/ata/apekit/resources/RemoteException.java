/*
 * Holder for an exception string; it does not extend Throwable and cannot be thrown.
 */
package ata.apekit.resources;

public class RemoteException {
    public String exception;
}
