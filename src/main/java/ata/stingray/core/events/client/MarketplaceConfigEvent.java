/*
 * Event carrying a marketplace configuration, marked nullable, so receivers must handle the case
 * where it is absent.
 */
package ata.stingray.core.events.client;

import ata.stingray.core.resources.MarketplaceConfig;

import org.jetbrains.annotations.Nullable;

public class MarketplaceConfigEvent {

    @Nullable
    public MarketplaceConfig config;

    public MarketplaceConfigEvent(MarketplaceConfig config) {
        this.config = config;
    }
}
