/*
 * Game state response whose purchaseResult holds the reward items from the purchase as an
 * ArrayList.
 */
package ata.stingray.core.events.server.store;

import ata.stingray.core.events.server.GameStateEvent;
import ata.stingray.core.resources.RaceRewardItem;

import java.util.ArrayList;

public class CratesStoreProductPurchasedEvent extends GameStateEvent {
    public ArrayList<RaceRewardItem> purchaseResult;
}
