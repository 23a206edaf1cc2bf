/*
 * A member-less interface; no endpoint is defined on it.
 */
package ata.apekit.clients;

public interface NotificationClient {
}
