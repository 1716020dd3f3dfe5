// Stand-in for the Bukkit API (stubs/): only what Packer calls, so it builds and runs here; a real server provides the real one.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerJoinEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();

    /**
     * joinMessage is dropped here.
     */
    public PlayerJoinEvent(Player playerJoined, String joinMessage) { super(playerJoined); }

    public HandlerList getHandlers() { return handlers; }
}
