/*
 * Declares asynchronous Retrofit calls for public chat: one GET polls both the global and group
 * streams by the ids already seen, and one POST sends to the global stream.
 */
package ata.apekit.clients;

import ata.apekit.resources.GlobalMessagePacket;
import ata.apekit.resources.PublicChatPacket;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface PublicChatClient {
    /**
     * Messages newer than the given global and group message ids, oldest first.
     */
    @GET("/chat")
    public void getPublicChat(@Query("last_global_id") int lastGlobalId, @Query("last_group_id") int lastGroupId,
            Callback<PublicChatPacket> callback);

    @FormUrlEncoded
    @POST("/chat/global")
    public void sendGlobalMessage(@Field("message") String message, Callback<GlobalMessagePacket> callback);
}
