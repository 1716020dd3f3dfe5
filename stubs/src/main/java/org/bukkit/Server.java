// Stand-in for the Bukkit API (stubs/): only what Packer calls, so it builds and runs here; a real server provides the real one.
package org.bukkit;

import java.io.File;
import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    String getBukkitVersion();
    File getPluginsFolder();
}
