/*
 * Declares the relationship endpoints as an asynchronous Retrofit interface. Each call returns at
 * once, and the parsed packet or the failure arrives later on its Callback. The two list calls
 * page with limit and offset query parameters. The singular add, reject and break calls send one
 * form field, while their plural forms post a prebuilt string body.
 */
package ata.apekit.clients;

import ata.apekit.resources.relationship.FollowersPacket;
import ata.apekit.resources.relationship.FriendsPacket;
import ata.apekit.resources.relationship.RelationshipAddPacket;
import ata.apekit.resources.relationship.RelationshipAddsPacket;
import ata.apekit.resources.relationship.RelationshipBreaksPacket;
import ata.apekit.resources.relationship.RelationshipRejectsPacket;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.TypedString;

/**
 * The plural calls take a body of repeated other_user_id fields (ApeHttpHelper.formEncodeList).
 */
public interface RelationshipClient {
    @GET("/relationships/friends")
    public void getFriendsList(@Query("limit") int limit, @Query("offset") int offset, Callback<FriendsPacket> callback);

    @GET("/relationships/followers")
    public void getFollowersList(@Query("limit") int limit, @Query("offset") int offset, Callback<FollowersPacket> callback);

    @FormUrlEncoded
    @POST("/relationships/add")
    public void sendRelationshipAdd(@Field("other_user_id") int otherUserId, Callback<RelationshipAddPacket> callback);

    @POST("/relationships/adds")
    public void sendRelationshipAdds(@Body TypedString otherUserIds, Callback<RelationshipAddsPacket> callback);

    @FormUrlEncoded
    @POST("/relationships/reject")
    public void sendRelationshipReject(@Field("other_user_id") int otherUserId, Callback<RelationshipRejectsPacket> callback);

    /**
     * Both the singular and the plural reject calls report back through RelationshipRejectsPacket.
     */
    @POST("/relationships/rejects")
    public void sendRelationshipRejects(@Body TypedString otherUserIds, Callback<RelationshipRejectsPacket> callback);

    @FormUrlEncoded
    @POST("/relationships/break")
    public void sendRelationshipBreak(@Field("other_user_id") int otherUserId, Callback<RelationshipBreaksPacket> callback);

    @POST("/relationships/breaks")
    public void sendRelationshipBreaks(@Body TypedString otherUserIds, Callback<RelationshipBreaksPacket> callback);
}
