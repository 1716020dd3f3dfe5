// Stand-in for the ProtocolLib API (stubs/): only what Packer calls; ProtocolLib only works inside a running server.
package com.comphenix.protocol;

public class PacketType {
    public static class Play {
        public static class Server {
            public static final PacketType RESOURCE_PACK_SEND = new PacketType();
            public static final PacketType ADD_RESOURCE_PACK = new PacketType();
        }
    }
}
