/*
 * Request body for creating a user, carrying a refresh token, a username, the requested scopes and
 * client information; every instance gets channelId 16 from the constructor.
 */
package ata.apekit.requests;

import ata.apekit.util.ClientInformation;

public class CreateUserRequest {
    public final int channelId;

    public String refreshToken;
    public String username;
    public String[] scope;
    public ClientInformation clientInformation;

    public CreateUserRequest(String refreshToken, String username, String[] scope,
            ClientInformation clientInformation) {
        channelId = 16;
        this.refreshToken = refreshToken;
        this.username = username;
        this.scope = scope;
        this.clientInformation = clientInformation;
    }
}
