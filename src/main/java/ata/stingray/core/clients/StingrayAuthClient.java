/*
 * Retrofit interface for the game's auth endpoints, each yielding a StingrayLoginPacket. Login
 * exists in a blocking form, which returns the packet or throws RetrofitError, and a callback form
 * on the same path; the other calls take only callbacks.
 */
package ata.stingray.core.clients;

import ata.apekit.requests.CreateAccountRequest;
import ata.apekit.requests.CreateUserRequest;
import ata.apekit.requests.LoginRequestFactory;
import ata.stingray.core.resources.StingrayLoginPacket;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface StingrayAuthClient {

  @POST("/auth/oauth")
  public StingrayLoginPacket login(
      @Body LoginRequestFactory.LoginRequest loginRequest);

  @POST("/auth/oauth")
  public void login(@Body LoginRequestFactory.LoginRequest loginRequest,
      Callback<StingrayLoginPacket> callback);

  @POST("/auth/create_account")
  public void createAccount(@Body CreateAccountRequest createAccountRequest,
      Callback<StingrayLoginPacket> callback);

  @POST("/auth/create_user")
  public void createUser(@Body CreateUserRequest createUserRequest,
      Callback<StingrayLoginPacket> callback);

  /**
   * Unlike the JSON-body calls above, resume sends form fields: the client version code, the
   * version passed by the caller (the tech tree version in StingrayAuthWrapper) and the city id.
   */
  @FormUrlEncoded
  @POST("/auth/resume_connection")
  public void resumeConnection(
      @Field("client_version") int clientVersion,
      @Field("version") int version,
      @Field("city_id") int cityId,
      Callback<StingrayLoginPacket> callback);

}
