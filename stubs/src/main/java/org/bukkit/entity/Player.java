// Stand-in for the Bukkit API (stubs/): only what Packer calls, so it builds and runs here; a real server provides the real one.
package org.bukkit.entity;

public interface Player {
    String getName();
    void kickPlayer(String message);
    void setResourcePack(String url);
    void setResourcePack(String url, byte[] hash);
    void setResourcePack(String url, byte[] hash, String prompt, boolean force);
}
