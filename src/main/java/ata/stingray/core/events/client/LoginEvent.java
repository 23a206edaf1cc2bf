/*
 * Login event that passes the packet and HTTP response to its base class and also keeps the packet
 * under its Stingray-specific type.
 */
package ata.stingray.core.events.client;

import ata.apekit.events.BaseLoginEvent;
import ata.stingray.core.resources.StingrayLoginPacket;

import retrofit.client.Response;

public class LoginEvent extends BaseLoginEvent {

    public StingrayLoginPacket result;

    public LoginEvent(StingrayLoginPacket result, Response response) {
        super(result, response);
        this.result = result;
    }
}
