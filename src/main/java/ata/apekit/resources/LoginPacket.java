/*
 * Response event holding a user, a startup notice, a server time, and access and refresh tokens.
 */
package ata.apekit.resources;

import ata.apekit.events.ResponseEvent;

public class LoginPacket extends ResponseEvent {
    public User user;
    public StartupNotice startupNotice;
    public int serverTime;
    public String accessToken;
    public String refreshToken;
}
