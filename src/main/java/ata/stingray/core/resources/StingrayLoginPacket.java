/*
 * Extends LoginPacket with the game state, config and tech tree update, plus an integer version.
 */
package ata.stingray.core.resources;

import ata.apekit.resources.LoginPacket;
import ata.stingray.core.events.server.GameStateEvent;
import ata.stingray.core.resources.techtree.TechTreeUpdate;

public class StingrayLoginPacket extends LoginPacket {
    public GameStateEvent gameState;
    public StingrayConfig config;
    public TechTreeUpdate techTree;
    public int version;
}
