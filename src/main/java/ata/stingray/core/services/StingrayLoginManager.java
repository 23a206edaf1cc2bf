/*
 * Extends the base login handling to apply the game-specific parts of a StingrayLoginPacket. Game
 * state goes to AccountStore on the main thread, while tech tree and config are applied on
 * whichever thread processes the packet. Other packet types get only the base processing.
 */
package ata.stingray.core.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ata.apekit.resources.LoginPacket;
import ata.apekit.services.LoginManager;
import ata.apekit.util.ApeLog;
import ata.stingray.core.AccountStore;
import ata.stingray.core.ConfigManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.events.client.UpdateTechTreeEvent;
import ata.stingray.core.resources.StingrayLoginPacket;

import com.squareup.otto.Bus;

public class StingrayLoginManager extends LoginManager {

    // Used for posting the gameState in the UI thread:
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private AccountStore accountStore;
    private StingrayTechTree techTree;
    private ConfigManager configManager;

    public StingrayLoginManager(Bus bus, Context context,
                                AccountStore accountStore, StingrayTechTree techTree, ConfigManager configManager) {
        super(bus, context);
        this.accountStore = accountStore;
        this.techTree = techTree;
        this.configManager = configManager;
    }

    @Override
    public void processLoginPacket(LoginPacket loginPacket) {
        // The base class runs first, so its handling of the packet completes before any of these
        // updates.
        super.processLoginPacket(loginPacket);
        if (loginPacket instanceof StingrayLoginPacket) {
            final StingrayLoginPacket stingrayLoginPacket = (StingrayLoginPacket) loginPacket;
            if (stingrayLoginPacket.gameState != null) {
                // Posted rather than called, so the game state update may run after the tech tree
                // and config updates below.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        accountStore.onGameStateUpdate(stingrayLoginPacket.gameState);
                    }
                });
            }

            if (stingrayLoginPacket.techTree != null) {
                // Called directly with a new event carrying the tech tree and its version, not
                // posted on the bus.
                techTree.onUpdateTechTree(new UpdateTechTreeEvent(stingrayLoginPacket.techTree, stingrayLoginPacket.version));
            }

            // A packet without config leaves the current config in place and is only logged.
            if (stingrayLoginPacket.config != null) {
                configManager.setStingrayConfig(stingrayLoginPacket.config);
            } else {
                ApeLog.log("No StingrayConfig in login packet.");
            }
        }
    }

}
