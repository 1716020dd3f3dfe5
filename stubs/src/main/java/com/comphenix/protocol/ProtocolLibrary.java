// Stand-in for the ProtocolLib API (stubs/): only what Packer calls; ProtocolLib only works inside a running server.
package com.comphenix.protocol;

import org.bukkit.Bukkit;

public class ProtocolLibrary {
    // the stand-in server (standin.StandInServer) plays ProtocolLib's part too
    public static ProtocolManager getProtocolManager() { return (ProtocolManager) Bukkit.getServer(); }
}
