/*
 * Declares Retrofit calls to the game server for the logged-in user's wall and its last-viewed
 * post, other users' walls, feedback and the tutorial stage. Each method returns nothing and hands
 * the parsed reply to its Callback, so every request runs asynchronously; /users/self paths
 * address the logged-in user.
 */
package ata.apekit.clients;

import ata.apekit.events.DeleteWallPostEvent;
import ata.apekit.events.FeedbackEvent;
import ata.apekit.events.NewWallPostsEvent;
import ata.apekit.events.SetWallLastViewedPostEvent;
import ata.apekit.events.WallLastViewedPostEvent;
import ata.apekit.events.WallPostEvent;
import ata.apekit.events.WallPostsEvent;
import ata.apekit.resources.SetTutorialStageEvent;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ApeClient {
    /**
     * Own wall posts newer than sinceId, newest first.
     */
    @GET("/users/self/wall")
    public void getOwnWallPosts(@Query("since_id") int sinceId, Callback<NewWallPostsEvent> callback);

    /**
     * Same path as the since_id overload but without the query, so the whole wall is returned and
     * parsed as WallPostsEvent instead of NewWallPostsEvent.
     */
    @GET("/users/self/wall")
    public void getOwnWallPosts(Callback<WallPostsEvent> callback);

    @GET("/users/self/wall/last_viewed")
    public void getWallLastViewedPostId(Callback<WallLastViewedPostEvent> callback);

    @FormUrlEncoded
    @POST("/users/self/wall/last_viewed")
    public void postWallLastViewedPostId(@Field("post_id") int postId, Callback<SetWallLastViewedPostEvent> callback);

    @DELETE("/users/self/wall/{postId}")
    public void deleteOwnWallPost(@Path("postId") int postId, Callback<DeleteWallPostEvent> callback);

    @GET("/users/{userId}/wall")
    public void getWallPosts(@Path("userId") int userId, Callback<WallPostsEvent> callback);

    @FormUrlEncoded
    @POST("/users/{userId}/wall")
    public void postWallPost(@Path("userId") int userId, @Field("comment") String comment, Callback<WallPostEvent> callback);

    @FormUrlEncoded
    @POST("/feedback")
    public void postFeedback(@Field("message") String message, Callback<FeedbackEvent> callback);

    @FormUrlEncoded
    @POST("/users/self/tutorial_stage")
    public void setTutorialStage(@Field("tutorial_stage") int tutorialStage, Callback<SetTutorialStageEvent> callback);
}
