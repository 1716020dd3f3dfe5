// Stand-in for the ProtocolLib API (stubs/): only what Packer calls; ProtocolLib only works inside a running server.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketListener;

public interface ProtocolManager {
    void addPacketListener(PacketListener listener);
}
