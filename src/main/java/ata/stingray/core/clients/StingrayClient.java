/*
 * Declares the game's server API as a Retrofit interface in which each method stands for one HTTP
 * endpoint. @Path arguments are substituted into the URL template, and @Field arguments are
 * written into a form-encoded body on methods that carry @FormUrlEncoded. Every method returns
 * void and hands the converted response to its Callback, so callers must act on results inside the
 * callback rather than after the call returns. The endpoints cover the user profile, city turfs
 * and races, drivers, stores, cars and parts, and the marketplace. The interface holds no state,
 * and each call is an independent request.
 */
package ata.stingray.core.clients;

import ata.apekit.resources.User;
import ata.stingray.core.events.server.GameStateEvent;
import ata.stingray.core.events.server.PollTurfEvent;
import ata.stingray.core.events.server.UnlockedResourcesEvent;
import ata.stingray.core.events.server.car.BuyCarEvent;
import ata.stingray.core.events.server.car.ChangeColorAndRimEvent;
import ata.stingray.core.events.server.car.ChangeColorEvent;
import ata.stingray.core.events.server.car.ChangeRimEvent;
import ata.stingray.core.events.server.car.CreatePartEvent;
import ata.stingray.core.events.server.car.EquipPartEvent;
import ata.stingray.core.events.server.car.OpenCrateEvent;
import ata.stingray.core.events.server.car.ReplaceOldPartEvent;
import ata.stingray.core.events.server.car.SellPartEvent;
import ata.stingray.core.events.server.car.SpeedUpPartEvent;
import ata.stingray.core.events.server.car.UnequipPartEvent;
import ata.stingray.core.events.server.marketplace.MarketplaceBidInfoEvent;
import ata.stingray.core.events.server.marketplace.MarketplaceComponentPurchasedEvent;
import ata.stingray.core.events.server.marketplace.MarketplaceListingCreatedEvent;
import ata.stingray.core.events.server.marketplace.MarketplaceListingsEvent;
import ata.stingray.core.events.server.marketplace.MarketplaceSellInfoEvent;
import ata.stingray.core.events.server.store.CashStoreProductPurchasedEvent;
import ata.stingray.core.events.server.store.CashStoreProductsEvent;
import ata.stingray.core.events.server.store.CratesStoreProductPurchasedEvent;
import ata.stingray.core.events.server.store.CratesStoreProductsEvent;
import ata.stingray.core.events.server.turf.CollectTurfsEvent;
import ata.stingray.core.events.server.turf.RaceResultEvent;
import ata.stingray.core.events.server.turf.RetrieveBonusEvent;
import ata.stingray.core.events.server.turf.StartRaceEvent;
import ata.stingray.core.events.server.user.AvatarChangedEvent;
import ata.stingray.core.events.server.user.ProfileEvent;
import ata.stingray.core.events.server.user.ProfileSearchEvent;
import ata.stingray.core.events.server.user.RefillNosEvent;
import ata.stingray.core.resources.Car;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Paths are relative, so requests go to the base URL configured when Retrofit builds the
 * implementation. Each response body is converted into the type named by that method's Callback
 * generic parameter.
 */
public interface StingrayClient {
    /**
     * Uses the literal "self" segment for the caller's own account, while getUserProfile fills
     * {userId} with a number. For example, 42 gives GET /users/42.
     */
    @GET("/users/self")
    public void getUser(Callback<GameStateEvent> callback);

    @GET("/users/{userId}")
    public void getUserProfile(@Path("userId") int userId, Callback<ProfileEvent> callback);

    /**
     * The search text travels as the form field "name" in a POST body, not as a query string.
     */
    @FormUrlEncoded
    @POST("/users/search")
    public void searchUserProfile(@Field("name") String query, Callback<ProfileSearchEvent> callback);

    /**
     * Unlike setInitialAvatar, this call also sends expected_cost alongside the avatar type and
     * id.
     */
    @FormUrlEncoded
    @POST("/users/self/avatar")
    public void setAvatar(@Field("avatar_type") int avatarType, @Field("avatar_id") int avatarId, @Field("expected_cost") int cost, Callback<AvatarChangedEvent> callback);

    @FormUrlEncoded
    @POST("/users/self/initial_avatar")
    public void setInitialAvatar(@Field("avatar_type") int avatarType, @Field("avatar_id") int avatarId, Callback<AvatarChangedEvent> callback);

    @FormUrlEncoded
    @POST("/users/self/status_message")
    public void setStatusMessage(@Field("message") String statusMessage, Callback<GameStateEvent> callback);

    @POST("/users/self/unlock/{unlockTypeId}")
    public void performUnlock(@Path("unlockTypeId") int unlockTypeId, Callback<UnlockedResourcesEvent> callback);

    @GET("/cities")
    public void getAreas(Callback<GameStateEvent> callback);

    @GET("/cities/{cityId}/turfs")
    public void getTurfs(@Path("cityId") int cityId, Callback<PollTurfEvent> callback);

    /**
     * Collects across all cities, while collectCity and collectTurf narrow the scope. All three
     * answer with CollectTurfsEvent.
     */
    @POST("/cities/collect")
    public void collect(Callback<CollectTurfsEvent> callback);

    @POST("/cities/{cityId}/collect")
    public void collectCity(@Path("cityId") int cityId, Callback<CollectTurfsEvent> callback);

    /**
     * Path values fill the template in order of their names, not their positions. For example,
     * collectTurf(3, 7, cb) posts to /cities/3/turfs/7/collect.
     */
    @POST("/cities/{cityId}/turfs/{turfId}/collect")
    public void collectTurf(@Path("cityId") int cityId, @Path("turfId") int turfId, Callback<CollectTurfsEvent> callback);

    @POST("/cities/{cityId}/refresh")
    public void refreshTurfs(@Path("cityId") int cityId, Callback<GameStateEvent> callback);

    @POST("/cities/{cityId}/turfs/{turfId}/retrieve_bonus")
    public void retrieveBonus(@Path("cityId") int cityId, @Path("turfId") int turfId, Callback<RetrieveBonusEvent> callback);

    /**
     * Player-owned turfs are addressed by turfId and also send owner_id, whereas startPveRace uses
     * turfTypeId under pve_turfs and sends no owner.
     */
    @FormUrlEncoded
    @POST("/cities/{cityId}/turfs/{turfId}/start_race")
    public void startRace(@Path("cityId") int cityId, @Path("turfId") int turfId, @Field("car_id") int carId, @Field("owner_id") int ownerId, Callback<StartRaceEvent> callback);

    @FormUrlEncoded
    @POST("/cities/{cityId}/pve_turfs/{turfTypeId}/start_race")
    public void startPveRace(@Path("cityId") int cityId, @Path("turfTypeId") int turfTypeId, @Field("car_id") int carId, Callback<StartRaceEvent> callback);

    /**
     * The float times and action quality are written into the form as strings, and the action
     * record is passed through as given. finishPveRace sends the same fields to the pve_turfs
     * path.
     */
    @FormUrlEncoded
    @POST("/cities/{cityId}/turfs/{turfId}/finish_race")
    public void finishRace(@Path("cityId") int cityId, @Path("turfId") int turfId, @Field("car_id") int carId, @Field("time") float time, @Field("other_time") float other_time, @Field("action_quality") float actionQuality, @Field("action_record") String actionRecord, Callback<RaceResultEvent> callback);

    @FormUrlEncoded
    @POST("/cities/{cityId}/pve_turfs/{turfTypeId}/finish_race")
    public void finishPveRace(@Path("cityId") int cityId, @Path("turfTypeId") int turfTypeId, @Field("car_id") int carId, @Field("time") float time, @Field("other_time") float other_time, @Field("action_quality") float actionQuality, @Field("action_record") String actionRecord, Callback<RaceResultEvent> callback);

    @POST("/cities/{cityId}/pve_turfs/{turfTypeId}/retrieve_bonus")
    public void retrievePveBonus(@Path("cityId") int cityId, @Path("turfTypeId") int turfTypeId, Callback<RetrieveBonusEvent> callback);

    /**
     * Overloaded by argument: the no-id form returns GameStateEvent, while the userId form at the
     * next method returns a plain List<Car>.
     */
    @GET("/users/self/cars")
    public void getCars(Callback<GameStateEvent> callback);

    @GET("/users/{userId}/cars")
    public void getCars(@Path("userId") int userId, Callback<List<Car>> callback);

    @GET("/users/self/team")
    public void getTeam(Callback<List<User>> callback);

    /**
     * Lacks the public modifier, but interface methods are implicitly public, so its access
     * matches the other getTeam overload.
     */
    @GET("/users/{userId}/team")
    void getTeam(@Path("userId") int userId, Callback<List<User>> callback);

    /**
     * The placeholder is "driver_id", and Retrofit binds it by the annotation value, not by the
     * Java parameter name driverId.
     */
    @GET("/drivers/{driver_id}")
    public void getDriver(@Path("driver_id") int driverId, Callback<GameStateEvent> callback);

    @POST("/drivers/{driver_id}/refill_energy")
    public void requestDriverEnergyRefill(@Path("driver_id") int driverId, Callback<GameStateEvent> callback);

    /**
     * All four stat fields are sent on every call, so a caller changing one stat still has to
     * supply a value for each of the others.
     */
    @FormUrlEncoded
    @POST("/drivers/{driver_id}/add_stats")
    public void requestDriverStatChange(@Path("driver_id") int driverId, @Field("steering") int steering, @Field("throttle") int throttle, @Field("brake_control") int brakeControl, @Field("focus") int focus, Callback<GameStateEvent> callback);

    @POST("/drivers/{driver_id}/speed_up_stats")
    public void requestDriverStatSpeedUp(@Path("driver_id") int driverId, Callback<GameStateEvent> callback);

    /**
     * The product id goes in the path and the caller's expected cash value goes in the form.
     * purchaseCratesStoreProduct follows the same pattern with an expected crate count.
     */
    @FormUrlEncoded
    @POST("/store/cash/{productId}")
    public void purchaseCashStoreProduct(@Path("productId") int productId, @Field("expected_cash_value") int expectedCashValue, Callback<CashStoreProductPurchasedEvent> callback);

    @FormUrlEncoded
    @POST("/store/crates/{productId}")
    public void purchaseCratesStoreProduct(@Path("productId") int productId, @Field("expected_num_crates") int expectedNumCrates, Callback<CratesStoreProductPurchasedEvent> callback);

    @GET("/store/cash")
    public void getCashStoreProducts(Callback<CashStoreProductsEvent> callback);

    @GET("/store/crates")
    public void getCratesStoreProducts(Callback<CratesStoreProductsEvent> callback);

    @FormUrlEncoded
    @POST("/cars/buy")
    public void buyCar(@Field("car_id") int carId, Callback<BuyCarEvent> callback);

    @FormUrlEncoded
    @POST("/cars/open_crate")
    public void openCrate(@Field("type_id") int crateId, Callback<OpenCrateEvent> callback);

    /**
     * customizeCarColor, customizeCarRim and customizeCar all post to the same customize endpoint.
     * They differ only in which of color_id and rim they include and in the event type the
     * response is converted into.
     */
    @FormUrlEncoded
    @POST("/cars/{userCarId}/customize")
    public void customizeCarColor(@Path("userCarId") int userCarId, @Field("color_id") int colorId, Callback<ChangeColorEvent> callback);

    @FormUrlEncoded
    @POST("/cars/{userCarId}/customize")
    public void customizeCarRim(@Path("userCarId") int userCarId, @Field("rim") int rim, Callback<ChangeRimEvent> callback);

    @FormUrlEncoded
    @POST("/cars/{userCarId}/customize")
    public void customizeCar(@Path("userCarId") int userCarId, @Field("color_id") int colorId, @Field("rim") int rim, Callback<ChangeColorAndRimEvent> callback);

    @FormUrlEncoded
    @POST("/cars/{userCarId}/refill_nos")
    public void refillNos(@Path("userCarId") int userCarId, @Field("expected_cost") int expectedCost, Callback<RefillNosEvent> callback);

    @FormUrlEncoded
    @POST("/cars/{carId}/create_part")
    public void createPart(@Path("carId") int carId, @Field("part_id") int partId, Callback<CreatePartEvent> callback);

    @POST("/cars/{userCarId}/parts/{userPartId}/equip")
    public void equipPart(@Path("userCarId") int userCarId, @Path("userPartId") int userPartId, Callback<EquipPartEvent> callback);

    @POST("/cars/{userCarId}/parts/{userPartId}/unequip")
    public void unequipPart(@Path("userCarId") int userCarId, @Path("userPartId") int userPartId, Callback<UnequipPartEvent> callback);

    /**
     * Shares the sell endpoint with sellPart but adds the form field equip_part_id. The path
     * placeholders userCarId and userPartId are bound to oldCarId and oldPartId through their
     * annotation values.
     */
    @FormUrlEncoded
    @POST("/cars/{userCarId}/parts/{userPartId}/sell")
    public void sellAndEquipPart(@Path("userCarId") int oldCarId, @Path("userPartId") int oldPartId, @Field("equip_part_id") int newPartId, Callback<ReplaceOldPartEvent> callback);

    @POST("/cars/{userCarId}/parts/{userPartId}/sell")
    public void sellPart(@Path("userCarId") int userCarId, @Path("userPartId") int userPartId, Callback<SellPartEvent> callback);

    @POST("/cars/{userCarId}/parts/{userPartId}/speed_up")
    public void speedUpPart(@Path("userCarId") int userCarId, @Path("userPartId") int userPartId, Callback<SpeedUpPartEvent> callback);

    /**
     * The boolean premium flag is written into the form as the text "true" or "false", next to the
     * expected premium cost and the minimum bid.
     */
    @FormUrlEncoded
    @POST("/marketplace/create_listing")
    public void createMarketplaceListing(@Field("component_id") int componentId, @Field("minimum_bid") int minimumBid, @Field("premium") boolean premium, @Field("expected_premium_cost") int expectedPremiumCost, Callback<MarketplaceListingCreatedEvent> callback);

    /**
     * Uses POST with a form field even though it requests information; getMarketplaceSellInfo
     * follows the same pattern for the selling side.
     */
    @FormUrlEncoded
    @POST("/marketplace/get_bid_info")
    public void getMarketplaceBidInfo(@Field("component_id") int componentId, Callback<MarketplaceBidInfoEvent> callback);

    /**
     * clearUnsoldMarketplaceListings, collectMarketplaceListing and removeMarketplaceListing all
     * answer with MarketplaceListingsEvent, the same type getMarketplaceListings returns.
     */
    @POST("/marketplace/clear_unsold_listings")
    public void clearUnsoldMarketplaceListings(Callback<MarketplaceListingsEvent> callback);

    @FormUrlEncoded
    @POST("/marketplace/collect_listing")
    public void collectMarketplaceListing(@Field("listing_id") int listingId, Callback<MarketplaceListingsEvent> callback);

    @FormUrlEncoded
    @POST("/marketplace/get_sell_info")
    public void getMarketplaceSellInfo(@Field("component_id") int componentId, Callback<MarketplaceSellInfoEvent> callback);

    /**
     * Listings are read under the user's own path, not under /marketplace like the calls that
     * change them.
     */
    @GET("/users/self/marketplace_listings")
    public void getMarketplaceListings(Callback<MarketplaceListingsEvent> callback);

    /**
     * The bid goes in the form together with the component id.
     */
    @FormUrlEncoded
    @POST("/marketplace/purchase_component")
    public void purchaseComponent(@Field("component_id") int componentId, @Field("bid") int bid, Callback<MarketplaceComponentPurchasedEvent> callback);

    @FormUrlEncoded
    @POST("/marketplace/remove_listing")
    public void removeMarketplaceListing(@Field("listing_id") int listingId, Callback<MarketplaceListingsEvent> callback);
}
