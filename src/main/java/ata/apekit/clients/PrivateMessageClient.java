/*
 * Declares asynchronous Retrofit calls for private messages: the unread counter and its reset, the
 * paged inbox, and the conversation with one other user. Both counter calls deliver a
 * PrivateMessageUnreadCountPacket.
 */
package ata.apekit.clients;

import ata.apekit.resources.privatemessage.InboxPacket;
import ata.apekit.resources.privatemessage.PrivateMessagePacket;
import ata.apekit.resources.privatemessage.PrivateMessageUnreadCountPacket;
import ata.apekit.resources.privatemessage.PrivateMessagesPacket;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface PrivateMessageClient {
    @GET("/messages/unread_count")
    public void getUnreadCount(Callback<PrivateMessageUnreadCountPacket> callback);

    @POST("/messages/unread_count/reset")
    public void postUnreadCountReset(Callback<PrivateMessageUnreadCountPacket> callback);

    /**
     * Conversation previews, limit entries starting at offset.
     */
    @GET("/messages")
    public void getInbox(@Query("limit") int limit, @Query("offset") int offset, Callback<InboxPacket> callback);

    /**
     * Messages exchanged with otherUserId that are newer than sinceId.
     */
    @GET("/messages/{otherUserId}")
    public void getPrivateMessage(@Path("otherUserId") int otherUserId, @Query("since_id") int sinceId,
            Callback<PrivateMessagesPacket> callback);

    /**
     * Shares its path with getPrivateMessage: GET reads the conversation, while this POST sends
     * one message as a form field and gets a PrivateMessagePacket back.
     */
    @FormUrlEncoded
    @POST("/messages/{otherUserId}")
    public void sendPrivateMessage(@Path("otherUserId") int otherUserId, @Field("message") String message,
            Callback<PrivateMessagePacket> callback);
}
