/*
 * Push notification for a stolen turf, created by NotificationFactory for type 6. The constructor
 * parses city, turf and district ids from string extras. getIntent then builds a chain of
 * navigation events from them: the city's turfs, then optionally the district, then optionally the
 * turf. It sends the chain in a POST_BUS_EVENT Intent limited to this app's package. The turf id
 * also serves as the notification id.
 */
package ata.stingray.core.notification;

import android.content.Context;
import android.content.Intent;

import ata.stingray.R;
import ata.stingray.core.events.client.navigation.DisplayPvpTurfEvent;
import ata.stingray.core.events.client.navigation.DisplayTurfsEvent;
import ata.stingray.core.events.client.navigation.DistrictFocusedEvent;
import ata.stingray.core.events.client.navigation.NavigationEvent;

import org.jetbrains.annotations.Nullable;

public class TurfTakeoverNotification extends StingrayPushNotification {

    /**
     * Instantiates a turf takeover notification.
     * @param context
     * @param intent
     */
    public TurfTakeoverNotification(final Context context, final Intent intent) {
        super(context, intent);

        // Parsing runs in the order city, turf, district. If one value fails, the earlier ones
        // keep their parsed values and the later ones keep their defaults. For example, city "12"
        // with turf "x" leaves cityId 12, pvpTurfId 0 and districtId -1.
        if (intent.getExtras() != null) {
            try {
                // A missing extra gives null, and parseInt(null) also throws
                // NumberFormatException, so it is handled by the same catch.
                this.cityId = Integer.parseInt(intent.getStringExtra("city_id"));
                this.pvpTurfId = Integer.parseInt(intent.getStringExtra("turf_id"));
                this.districtId = Integer.parseInt(intent.getStringExtra("district_id"));
            } catch(NumberFormatException e) {
                // If we can't do that, then open the map screen.
            }
        }
    }

    @Override
    public int getType() {
        return StingrayPushNotification.TURF_TAKEOVER;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_launcher;
    }

    @Override
    public CharSequence getTitle() {
        return "Stolen Turf!";
    }


    @Override
    public CharSequence getMessage() {
        return message;
    }

    @Override
    public String getPrefString() {
        return NOTIFICATION_TAG;
    }

    @Nullable
    @Override
    public Intent getIntent(final Context context) {
        // Setting the package limits delivery of this action to components of this app.
        final Intent intent = new Intent("ata.apekit.POST_BUS_EVENT");
        intent.setPackage(context.getPackageName());

        //
        // Our strategy here is to add as many events as we can find, putting
        // the top level event on the bottom.
        //

        DisplayTurfsEvent event = null;

        // lastEvent tracks the tail of the chain. For example, city 12, district 3 and turf 7
        // produce DisplayTurfsEvent(12), then DistrictFocusedEvent(3), then
        // DisplayPvpTurfEvent(7). With district -1, the turf event hangs directly off the city
        // event.
        if(cityId > 0) {
            event = new DisplayTurfsEvent(cityId);
            NavigationEvent lastEvent = event;
            // District 0 is valid here; only the -1 default skips this step.
            if(districtId >= 0) {
                lastEvent.nextEvent = new DistrictFocusedEvent(districtId);
                lastEvent = lastEvent.nextEvent;
            }
            // A turf id of 0 means none was parsed, so no turf event is appended.
            if(pvpTurfId != 0) {
                lastEvent.nextEvent =
                        new DisplayPvpTurfEvent(pvpTurfId);
                lastEvent = lastEvent.nextEvent;
            }
        }
        else {
            // There isn't really a city_id, so just go to the map.
            event = new DisplayTurfsEvent();
        }

        // Only the head event goes into the extra; the district and turf events are reached from
        // it through nextEvent.
        intent.putExtra("event", event);
        return intent;
    }

    @Override
    public String getNotificationTag() {
        return NOTIFICATION_TAG;
    }

    @Override
    public int getNotificationId() {
        // The id is 0 when no turf id was parsed, so all such notifications share id 0.
        return pvpTurfId;
    }

    /**
     * These defaults also act as markers: cityId 0 sends the user to the map, and districtId -1
     * and pvpTurfId 0 leave their events out of the chain.
     */
    private int cityId = 0;
    private int districtId = -1;
    private int pvpTurfId = 0;

    public static final String NOTIFICATION_TAG = "turf_takeover_notification";
}
