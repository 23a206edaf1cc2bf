/*
 * Turns a Notice into the bus event that opens the matching screen, chosen by notice.type: 0
 * friends tab, 1 messages tab, 2 the current user's wall, 3 requests tab, 5 achievements, 6 a turf
 * navigation chain; any other type, 4 included, yields null. The factory registers itself on the
 * bus when constructed and keeps the latest user from UserEvent, which the wall case needs;
 * finalize unregisters it.
 */
package ata.stingray.core.notice;

import ata.apekit.resources.User;
import ata.stingray.app.fragments.social.SocialFragment;
import ata.stingray.core.events.client.DisplayProfileWallEvent;
import ata.stingray.core.events.client.DisplaySocialEvent;
import ata.stingray.core.events.client.UserEvent;
import ata.stingray.core.events.client.navigation.DisplayProfileAchievementsEvent;
import ata.stingray.core.events.client.navigation.DisplayPvpTurfEvent;
import ata.stingray.core.events.client.navigation.DisplayTurfsEvent;
import ata.stingray.core.events.client.navigation.DistrictFocusedEvent;
import ata.stingray.core.events.client.navigation.NavigationEvent;
import ata.stingray.core.resources.Notice;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.Nullable;

@Singleton
public class NoticeActionFactory {
    @Inject 	public NoticeActionFactory(Bus bus) {
        this.bus = bus;
        this.bus.register(this);
    }

    @Override
    protected void finalize() throws Throwable {
        bus.unregister(this);
        super.finalize();
    }

    @Nullable
	public Object forNotice(Notice notice) {
        Object nextObject = null;

		switch (notice.type) {
		case 0:
			nextObject = forNewFriend(notice);
			break;
		case 1:
			nextObject = forNewPrivateMessage(notice);
			break;
		case 2:
			nextObject = forNewWallPost(notice);
			break;
		case 3:
			nextObject = forNewFriendRequest(notice);
			break;
		case 5:
			nextObject = forAchievement(notice);
			break;
		case 6:
			nextObject = forTurfTakeover(notice);
			break;
		default:
			break;
		}
		
		return nextObject;
	}
	
	private Object forNewFriend(Notice notice) {
		return new DisplaySocialEvent(SocialFragment.Tab.FRIENDS);
	}
	private Object forNewPrivateMessage(Notice notice) {
		return new DisplaySocialEvent(SocialFragment.Tab.MESSAGES);
	}
	private Object forNewWallPost(Notice notice) {
		// Needs a UserEvent with a user to have arrived first; until then currentUser is null and
		// this line throws NullPointerException.
		return new DisplayProfileWallEvent(currentUser.id);
	}
	private Object forNewFriendRequest(Notice notice) {
		return new DisplaySocialEvent(SocialFragment.Tab.REQUESTS);
	}
	private Object forAchievement(Notice notice) {
		return new DisplayProfileAchievementsEvent();
	}
	private Object forTurfTakeover(Notice notice) {
		// Defaults are kept when a key is missing or not a number, since Integer.valueOf throws
		// NumberFormatException for both; district uses -1 because 0 is a valid district.
		int cityId = 0;
        int districtId = -1;
		int turfId = 0;		
		try {
			cityId = Integer.valueOf(notice.data.get("city_id"));
		} catch (NumberFormatException e) {
		}
        try {
            districtId = Integer.valueOf(notice.data.get("district_id"));
        } catch (NumberFormatException e) {
        }
		try {
			turfId = Integer.valueOf(notice.data.get("turf_id"));
		} catch (NumberFormatException e) {
		}

        // Chain the navigation: city, then district, then turf
        NavigationEvent routeEvent;
        // For city_id 3, district_id 0 and turf_id 17 the chain is DisplayTurfsEvent(3), then
        // DistrictFocusedEvent(0), then DisplayPvpTurfEvent(17); with no district the turf follows
        // the city directly.
        if (cityId > 0) {
            routeEvent = new DisplayTurfsEvent(cityId);

            NavigationEvent lastEvent = routeEvent;
            if (districtId >= 0) {
                lastEvent.nextEvent = new DistrictFocusedEvent(districtId);

                lastEvent = lastEvent.nextEvent;
            }

            if (turfId != 0) {
                lastEvent.nextEvent = new DisplayPvpTurfEvent(turfId);
                lastEvent = lastEvent.nextEvent;
            }
        } else {
            // Without a positive city the district and turf values are ignored and only the plain
            // turfs screen is opened.
            routeEvent = new DisplayTurfsEvent();
        }

		return routeEvent;
	}

    @Subscribe
    public void onUser(UserEvent ev) {
        // A null user is ignored, so the last known user stays in place for wall-post notices.
        if (ev.user != null) {
            currentUser = ev.user;
        }
    }

    /**
     * Set in the constructor and used both for registering this factory and for unregistering it
     * in finalize.
     */
    protected Bus bus;
    protected User currentUser;
}
