/*
 * Retrofit interface for server notices: fetching notices after a given id, and recording the last
 * notice id viewed; both calls are asynchronous.
 */
package ata.stingray.core.clients;

import ata.stingray.core.events.server.GetNoticesEvent;
import ata.stingray.core.events.server.notice.SetNoticesLastViewedIdEvent;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface NoticeClient {

  /**
   * lastId is a boxed Integer, so passing null leaves the last_id query parameter out of the
   * request.
   */
  @GET("/notices")
  public void getNotices(
      @Query("last_id") Integer lastId,
      Callback<GetNoticesEvent> callback);

  @FormUrlEncoded
  @POST("/notices/last_viewed_id")
  public void setLastViewedId(
      @Field("last_id") int lastId,
      Callback<SetNoticesLastViewedIdEvent> callback);

}
