/*
 * Holds the event types that tutorial action specs may name: each is a public static nested class
 * whose public constructor takes only Strings, so TutorialActionExecutor can build it by name.
 * Most extend an existing navigation or client event, parsing numeric arguments with
 * Integer.parseInt before handing them to the parent.
 */
package ata.stingray.core.tutorial;

import ata.stingray.app.fragments.turf.TurfsFragment;
import ata.stingray.core.events.client.DistrictSelectedEvent;
import ata.stingray.core.events.client.navigation.DistrictFocusedEvent;

public class TutorialActions {

	private TutorialActions() {
		// Nested class names are looked up by name from tutorial task actions
	}
	
	public static class CheckTutorialPartInstalledRecoveryEvent {
		public int partTypeId;
		public CheckTutorialPartInstalledRecoveryEvent(String partTypeId) {
			this.partTypeId = Integer.parseInt(partTypeId);
		}
	}
	
	public static class DisplayCityBossEvent extends TurfsFragment.DisplayCityBossEvent {
		
	}
	
	public static class DisplayDistrictFocusEvent extends ata.stingray.core.events.client.navigation.DisplayTurfsEvent {
		public DisplayDistrictFocusEvent(String cityId, String districtId) {
			super(Integer.parseInt(cityId));
			// Chains a follow-up event, so after the turfs screen opens for the city the district
			// is focused; the next class selects it instead, passing zeros for
			// DistrictSelectedEvent's last two arguments.
			this.nextEvent = new DistrictFocusedEvent(Integer.parseInt(districtId));
		}
	}

	public static class DisplayTurfsDistrictEvent extends ata.stingray.core.events.client.navigation.DisplayTurfsEvent {
		public DisplayTurfsDistrictEvent(String cityId, String districtId) {
			super(Integer.parseInt(cityId));
			this.nextEvent = new DistrictSelectedEvent(Integer.parseInt(districtId), 0, 0);
		}
	}

	public static class UnlockResourcesEvent extends ata.stingray.core.events.client.UnlockResourcesEvent {
		public UnlockResourcesEvent(String unlockTypeId) {
			super(Integer.parseInt(unlockTypeId));
		}
	}
	
	/**
	 * Bodiless subclasses keep the implicit no-argument constructor, matching a spec that holds
	 * only the class name.
	 */
	public static class DisplayGarageEvent extends ata.stingray.core.events.client.navigation.DisplayGarageEvent {
		
	}
	
	public static class DisplayTurfsEvent extends ata.stingray.core.events.client.navigation.DisplayTurfsEvent {
		
	}
}
