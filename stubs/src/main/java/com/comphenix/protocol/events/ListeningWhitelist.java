// Stand-in for the ProtocolLib API (stubs/): only what Packer calls; ProtocolLib only works inside a running server.
package com.comphenix.protocol.events;

import java.util.Set;

import com.comphenix.protocol.PacketType;

public class ListeningWhitelist {
    private final Set<PacketType> types;

    ListeningWhitelist(PacketType... types) { this.types = Set.of(types); }

    public Set<PacketType> getTypes() { return types; }
}
