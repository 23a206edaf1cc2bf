/*
 * Supplies the app-wide services: Gson, the TLS socket factory, the OkHttp client, a Retrofit
 * adapter with its REST client interfaces, the websocket client, the event bus, and managers built
 * on them. Bindings chain: trust managers feed the socket factory, which feeds the OkHttp client,
 * which backs both the RestAdapter and the asset manager. Singleton methods build once per graph,
 * and the others build a new instance per injection. Because complete is false, types such as
 * Metadata, CallbackCreator and the header classes resolve outside this module.
 */
package ata.apekit.app;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.Build;
import android.os.Bundle;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.auth.AuthService;
import ata.apekit.clients.ApeClient;
import ata.apekit.clients.AuthClient;
import ata.apekit.clients.MailGunClient;
import ata.apekit.clients.NotificationClient;
import ata.apekit.clients.PrivateMessageClient;
import ata.apekit.clients.PublicChatClient;
import ata.apekit.clients.RelationshipClient;
import ata.apekit.database.PrivateMessageSQLiteDAO;
import ata.apekit.media.AudioFocusManager;
import ata.apekit.media.MediaManager;
import ata.apekit.persistent.MessageDispatcher;
import ata.apekit.persistent.PersistentClient;
import ata.apekit.requests.ApeConverter;
import ata.apekit.requests.AuthorizationHeader;
import ata.apekit.requests.MultipleRequestInterceptors;
import ata.apekit.requests.UserAgentHeader;
import ata.apekit.services.LaunchManager;
import ata.apekit.services.PrivateMessageManager;
import ata.apekit.services.PublicChatManager;
import ata.apekit.services.WallPostManager;
import ata.apekit.util.ApeUtility;
import ata.apekit.util.CallbackCreator;
import ata.apekit.util.ClientInformation;
import ata.apekit.util.Metadata;
import ata.apekit.widget.EmailEditText;
import ata.apekit.widget.SpriteDrawable;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Bus;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.inject.Singleton;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * injects lists the classes whose fields this graph may fill. library allows some provided
 * bindings to go unused.
 */
@Module(
    library = true,
    complete = false,
    injects = {
        // Activities
        LaunchActivity.class, StartupNoticeActivity.class,

        // Services
        AuthService.class,

        EmailEditText.class,
        SpriteDrawable.class,
        MediaManager.class,
        ApeUtility.class,

        ApeAssetManager.class
    }
)

public class ApeModule {
  // Source of the context and object graph handed out below.
  private final ApeApp mApp;
  
  public ApeModule(ApeApp application) {
    this.mApp = application;
  }
  
  // Maps camelCase fields to snake_case JSON keys, so techTreeString is read and written as
  // tech_tree_string.
  @Provides @Singleton
  public Gson provideGson() {
    return new GsonBuilder()
    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
    .create();
  }

  @Provides
  public TrustManager[] provideTrustManagers(Context context){
    try {
      // A null KeyStore makes the factory use the platform's default trusted certificates. Any
      // failure is rethrown unchecked, since injection cannot continue without trust managers.
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
      tmf.init((KeyStore)null);
      return tmf.getTrustManagers();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @SuppressLint("NewApi")
  @Provides
  public SSLSocketFactory provideSSLSocketFactory(Context context, TrustManager[] trustManagers){
    SSLSocketFactory ret = null;

    // Above ICE_CREAM_SANDWICH an SSLCertificateSocketFactory with an SSLSessionCache is used, so
    // TLS sessions can be resumed. Older versions get a plain TLS SSLContext.
    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH){
      if(Metadata.BYPASS_SSL_VALIDATION){
        SSLSessionCache cache = new SSLSessionCache(context);
        ret = SSLCertificateSocketFactory.getInsecure(60000, cache);
      }else{
        SSLSessionCache cache = new SSLSessionCache(context);
        ret = SSLCertificateSocketFactory.getDefault(0, cache);
      }

      ((SSLCertificateSocketFactory)ret).setTrustManagers(trustManagers);
    }else{
      try {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);
        ret = sslContext.getSocketFactory();
      } catch (NoSuchAlgorithmException e1) {
        throw new RuntimeException(e1);
      } catch (KeyManagementException e2) {
        throw new RuntimeException(e2);
      }
    }

    return ret;
  }

  @Provides
  public OkHttpClient provideOkHttpClient(SSLSocketFactory SSLfactory){
    OkHttpClient httpClient = new OkHttpClient();
    httpClient.setSslSocketFactory(SSLfactory);

    if (Metadata.BYPASS_SSL_VALIDATION){
      httpClient.setHostnameVerifier(new HostnameVerifier() {

        @Override
        public boolean verify(String hostname, SSLSession session) {
          return true;
        }
      });
    }

    return httpClient;
  }
  
  // Both interceptors run on every request. The base URL is read from app metadata under
  // ata.apekit.BaseUrl, and debug logging follows Metadata.DEBUG. As a singleton, this adapter and
  // its OkHttp client are shared by every REST client below.
  @Provides @Singleton
  public RestAdapter provideRestAdapter(
      AuthorizationHeader authHeader,
      UserAgentHeader userAgentHeader,
      Metadata metadata,
      ApeConverter apeConverter,
      OkHttpClient httpClient) {
    return new RestAdapter.Builder()
        .setRequestInterceptor(new MultipleRequestInterceptors(authHeader, userAgentHeader))
        .setServer(metadata.getString("ata.apekit.BaseUrl"))
        .setConverter(apeConverter)
        .setClient(new OkClient(httpClient))
        .setDebug(Metadata.DEBUG)
        .build();
  }
  
  // Retrofit builds a proxy for each client interface. As singletons, each proxy is created once
  // per graph.
  @Provides @Singleton
  public ApeClient provideApeService(RestAdapter restAdapter) {
    return restAdapter.create(ApeClient.class);
  }
  
  @Provides @Singleton
  public AuthClient provideAuthClient(RestAdapter restAdapter) {
    return restAdapter.create(AuthClient.class);
  }
  
  @Provides @Singleton
  public PublicChatClient providePublicChatClient(RestAdapter restAdapter) {
    return restAdapter.create(PublicChatClient.class);
  }
  
  @Provides @Singleton
  public PrivateMessageClient providePrivateMessageClient(RestAdapter restAdapter) {
    return restAdapter.create(PrivateMessageClient.class);
  }
  
  @Provides @Singleton
  public RelationshipClient provideRelationshipClient(RestAdapter restAdapter) {
    return restAdapter.create(RelationshipClient.class);
  }
  
  @Provides @Singleton
  public NotificationClient provideNotificationClient(RestAdapter restAdapter) {
    return restAdapter.create(NotificationClient.class);
  }
  
  // The websocket URL comes from metadata under ata.apekit.WebsocketUrl. The dispatcher is the
  // singleton below, so all holders share one instance.
  @Provides @Singleton
  public PersistentClient providePersistentClient(MessageDispatcher dispatcher, Metadata metadata){
    return new PersistentClient(metadata.getString("ata.apekit.WebsocketUrl"), new Bundle(), dispatcher);
  }

  // Uses its own adapter for the Mailgun API, built without the interceptors or OkHttp client set
  // up above.
  @Provides @Singleton
  public MailGunClient provideMailGunClient(Gson gson){
    RestAdapter restAdapter = new RestAdapter.Builder()
    .setServer("https://api.mailgun.net/v2")
    .setConverter(new GsonConverter(gson))
    .build();

    return restAdapter.create(MailGunClient.class);
  }
  
  @Provides @Singleton 
  public MessageDispatcher provideMessageDispatcher(){
    return new MessageDispatcher();
  }

  @Provides @Singleton
  public Bus provideBus() {
    return new Bus();
  }
  
  // Returns the graph ApeApp built. It is assigned before inject runs, so it is not null when
  // injected.
  @Provides @Singleton
  public ObjectGraph provideObjectGraph(){
    return mApp.objectGraph();
  }

  // Uses the application context, so singletons holding it do not keep an activity alive.
  @Provides @Singleton
  public Context provideContext() {
    return mApp.getApplicationContext();
  }
  
  @Provides
  public AccountManager provideAccountManager(Context context){
    return AccountManager.get(context);
  }

  @Provides @Singleton
  public ClientInformation provideClientInformation(Context context){
    return new ClientInformation(context);
  }
  
  @Provides @Singleton
  public AuthorizationHeader provideAuthorizationHeader() {
    return new AuthorizationHeader();
  }
  
  // Uses a fresh Gson with default field naming rather than the snake_case one provided above.
  @Provides @Singleton
  public ApeAssetManager provideApeAssetManager(Context context, OkHttpClient httpClient){
    Gson gson = new GsonBuilder().create();
    return new ApeAssetManager(context, gson, httpClient);
  }

  // Not a singleton, so each injection creates a new DAO. The singleton PrivateMessageManager
  // keeps the one it received.
  @Provides
  public PrivateMessageSQLiteDAO providePrivateMessageDatabase(Context context){
    return new PrivateMessageSQLiteDAO(context);
  }

  // The chat, message and wall post managers share the singleton bus and their REST clients with
  // the rest of the graph.
  @Provides @Singleton
  public PublicChatManager providePublicChatManager(
      PublicChatClient client, 
      CallbackCreator cbCreator, 
      Bus bus){
    return new PublicChatManager(client, cbCreator, bus);
  }
  
  @Provides @Singleton
  public PrivateMessageManager providePrivateMessageManager(
      PrivateMessageClient client,
      PrivateMessageSQLiteDAO dbao,
      CallbackCreator cbCreator,
      Bus bus
      ){
    return new PrivateMessageManager(client, dbao, cbCreator, bus);
  }
  
  @Provides @Singleton
  public WallPostManager provideWallPostManager(
      Bus bus,
      ApeClient apeClient,
      CallbackCreator cbCreator
      ){
    return new WallPostManager(bus, apeClient, cbCreator);
  }
  
  @Provides @Singleton
  public MediaManager provideMediaManager(Context context, Bus bus, ApeAssetManager assetManager){
    return new MediaManager(context, bus, assetManager);
  }

  @Provides @Singleton
  public LaunchManager provideLaunchManager(){
    return new LaunchManager();
  }
  
  @Provides @Singleton
  public AudioFocusManager provideAudioFocusManager(
      Context context,
      Bus bus
      ){
    return new AudioFocusManager(context, bus);
  }
}
