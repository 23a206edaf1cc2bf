/*
 * Retrofit interface for in-app store products: listing the products for a package name and
 * sending a completed purchase so the server can provision it.
 */
package ata.stingray.core.clients;

import ata.stingray.core.events.server.store.GetPlayStoreProductsEvent;
import ata.stingray.core.events.server.store.ProvisionProductEvent;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface PlayStoreClient {

  @GET("/android/products")
  public void getProducts(
      @Query("package_name") String packageName,
      Callback<GetPlayStoreProductsEvent> callback);

  /**
   * Form-encoded fields carry the purchase's signed data and signature alongside the package name;
   * the outcome arrives as a ProvisionProductEvent.
   */
  @FormUrlEncoded
  @POST("/android/purchase_product")
  public void purchaseProduct(
      @Field("package_name") String packageName,
      @Field("signed_data") String signedData,
      @Field("signature") String signature,
      Callback<ProvisionProductEvent> callback);

}
