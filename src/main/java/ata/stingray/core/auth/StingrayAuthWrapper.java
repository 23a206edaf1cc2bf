/*
 * Adapts the generic AuthWrapper to this game's Retrofit auth client, with StingrayLoginPacket as
 * the login result. Most methods forward straight to StingrayAuthClient with the caller's
 * callback. The blocking login also reports failures on the event bus, posting from the main
 * thread. resumeConnection gathers the installed app's version code, the tech tree version and the
 * current city before calling the server.
 */
package ata.stingray.core.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import ata.apekit.auth.AuthWrapper;
import ata.apekit.events.LoginFailedEvent;
import ata.apekit.requests.CreateAccountRequest;
import ata.apekit.requests.CreateUserRequest;
import ata.apekit.requests.LoginRequestFactory;
import ata.stingray.core.ConfigManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayAuthClient;
import ata.stingray.core.resources.StingrayLoginPacket;

import com.squareup.otto.Bus;

import retrofit.Callback;
import retrofit.RetrofitError;

public class StingrayAuthWrapper extends AuthWrapper<StingrayLoginPacket> {

  private StingrayAuthClient stingrayAuthClient;
  private StingrayTechTree stingrayTechTree;
  private ConfigManager configManager;

  private Context context;
  private Bus bus;

  /**
   * Handler on the main looper, so the LoginFailedEvent raised from the blocking login is posted
   * to the bus on the UI thread whichever thread login runs on.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());

  public StingrayAuthWrapper(Context context, Bus bus, StingrayAuthClient stingrayAuthClient,
      StingrayTechTree stingrayTechTree, ConfigManager configManager) {
    this.context = context;
    this.bus = bus;
    this.stingrayAuthClient = stingrayAuthClient;
    this.stingrayTechTree = stingrayTechTree;
    this.configManager = configManager;
  }

  @Override
  public StingrayLoginPacket login(final LoginRequestFactory.LoginRequest loginRequest) {
    try {
      return stingrayAuthClient.login(loginRequest);
    } catch (final RetrofitError error) {
      mainHandler.post(new Runnable() { public void run() {
        bus.post(new LoginFailedEvent(error));
      }});
      throw error;
    }
  }

  @Override
  public void login(LoginRequestFactory.LoginRequest loginRequest, Callback<StingrayLoginPacket> callback) {
    stingrayAuthClient.login(loginRequest, callback);
  }

  @Override
  public void createAccount(CreateAccountRequest createAccountRequest,
      Callback<StingrayLoginPacket> callback) {
    stingrayAuthClient.createAccount(createAccountRequest, callback);
  }

  @Override
  public void createUser(CreateUserRequest createUserRequest,
      Callback<StingrayLoginPacket> callback) {
    stingrayAuthClient.createUser(createUserRequest, callback);
  }

  @Override
  public void resumeConnection(Callback<StingrayLoginPacket> callback) {
    try {
      // Looks up this app's own package to read its versionCode; the tech tree version is cast to
      // int to fit the form field.
      PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

      stingrayAuthClient.resumeConnection(
          pi.versionCode,
          (int)stingrayTechTree.getVersion(),
          configManager.getCurrentCityId(),
          callback);
    } catch (PackageManager.NameNotFoundException e) {
    }
  }

}
