// Stand-in for the ProtocolLib API (stubs/): only what Packer calls; ProtocolLib only works inside a running server.
package com.comphenix.protocol.events;

import org.bukkit.plugin.Plugin;

import com.comphenix.protocol.PacketType;

public abstract class PacketAdapter implements PacketListener {
    protected Plugin plugin;
    protected ListeningWhitelist sendingWhitelist;

    /**
     * listenerPriority is ignored in this stub.
     */
    public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, PacketType... types) {
        this.plugin = plugin;
        sendingWhitelist = new ListeningWhitelist(types);
    }

    public void onPacketSending(PacketEvent event) {}

    public ListeningWhitelist getSendingWhitelist() { return sendingWhitelist; }
}
