/*
 * Bukkit event carrying the player, URL and hash read from an outgoing resource-pack packet; the
 * packet listener in Packer checks isCancelled after dispatch and drops the packet when it is set.
 */
package fr.dallavan.packer.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ResourcePackProposedEvent extends Event {
    /**
     * Bukkit looks up handlers through the static getHandlerList, so both accessors return this
     * one shared list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String url;
    private final String hash;
    private boolean cancelled;

    public ResourcePackProposedEvent(Player player, String url, String hash) {
        this.player = player;
        this.url = url;
        this.hash = hash;
    }

    public Player getPlayer() { return player; }
    public String getUrl() { return url; }
    public String getHash() { return hash; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
