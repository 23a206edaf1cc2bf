/*
 * Tracks whether the user is logged in and keeps any startup notice from the login packet. After
 * login, it sends the activity either to a notice screen or to the game. A caller first passes the
 * packet to processLoginPacket and then calls finishLoginProcess. The notice screen's flow later
 * calls finishStartupNotice, which raises justFinishedLogin for the game to consume.
 */
package ata.apekit.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ata.apekit.resources.LoginPacket;
import ata.apekit.resources.StartupNotice;

import com.squareup.otto.Bus;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LoginManager {

    protected Bus bus;
    protected Context context;

    protected boolean loggedIn;
    protected boolean justFinishedLogin;
    protected StartupNotice startupNotice;

    @Inject
    public LoginManager(Bus bus, Context context) {
        this.bus = bus;
        this.context = context;

    }

    /**
     * Clears the notice and login flag but leaves justFinishedLogin as it is.
     */
    public void reset() {
        startupNotice = null;
        loggedIn = false;
    }

    public void processLoginPacket(LoginPacket packet) {
        loggedIn = true;

        // A packet without a notice keeps any notice stored earlier until reset or until it is
        // shown.
        if (packet.startupNotice != null) {
            startupNotice = packet.startupNotice;
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Stays true from finishStartupNotice until consumeJustFinishedLogin is called.
     */
    public boolean hasJustFinishedLogin() {
        return justFinishedLogin;
    }

    public void consumeJustFinishedLogin() {
        justFinishedLogin = false;
    }

    public void finishLoginProcess(Activity activity) {
        if (startupNotice != null) {
            // getStartupNoticeIntent reads the startupNotice field, so the field is cleared only
            // after the intent is built.
            activity.startActivity(getStartupNoticeIntent());
            activity.finish();
            startupNotice = null;
        } else {
            finishStartupNotice(activity);
        }
    }

    public void finishStartupNotice(Activity activity) {
        // Set before launching the game so it is already true when the game screen checks it.
        justFinishedLogin = true;
        activity.startActivity(getGameIntent());
        activity.finish();
    }

    public Intent getGameIntent() {
        Intent intent = new Intent("ata.apekit.action.GAME");
        // Launches without an animation and without the user-leave-hint callback on the closing
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Limits intent resolution to this app's own package.
        intent.setPackage(context.getPackageName());
        return intent;
    }

    public Intent getStartupNoticeIntent() {
        Intent intent = new Intent("ata.apekit.action.STARTUP_NOTICE");
        intent.putExtra("key_notice", startupNotice);
        intent.setPackage(context.getPackageName());
        return intent;
    }
}
