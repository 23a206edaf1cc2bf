/*
 * Declares no methods, so it provides no requests of its own.
 */
package ata.apekit.clients;

public interface MailGunClient {
}
