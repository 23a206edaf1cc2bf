/*
 * Pairs a LoginPacket result with a Retrofit Response. Both fields are final and are set once in
 * the constructor.
 */
package ata.apekit.events;

import ata.apekit.resources.LoginPacket;

import retrofit.client.Response;

public class BaseLoginEvent {
    public final LoginPacket result;
    public final Response response;

    public BaseLoginEvent(LoginPacket result, Response response) {
        this.result = result;
        this.response = response;
    }
}
