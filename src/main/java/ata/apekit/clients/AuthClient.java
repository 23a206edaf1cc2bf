/*
 * An interface with no methods; it declares no server calls.
 */
package ata.apekit.clients;

public interface AuthClient {
}
