// Stand-in for the Bukkit API (stubs/): only what Packer calls, so it builds and runs here; a real server provides the real one.
// The stand-in server (standin.StandInServer) is the Server, PluginLoader and plugins folder behind it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLoader;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private final String name = (String) new Yaml().<Map<String, Object>>load(getResource("plugin.yml")).get("name");
    private final File dataFolder = new File(getServer().getPluginsFolder(), name);
    private final Logger logger = Logger.getLogger(name);
    private FileConfiguration config;

    public File getDataFolder() { return dataFolder; }

    public Logger getLogger() { return logger; }

    public Server getServer() { return Bukkit.getServer(); }

    public PluginLoader getPluginLoader() { return (PluginLoader) getServer(); }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    // the bundled config.yml gives the defaults, the data folder's one overrides them
    public FileConfiguration getConfig() {
        if (config == null) {
            config = new FileConfiguration() {};
            File file = new File(dataFolder, "config.yml");
            try {
                config.load(new InputStreamReader(getResource("config.yml"), StandardCharsets.UTF_8));
                if (file.exists()) config.load(new FileReader(file, StandardCharsets.UTF_8));
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Could not load " + file, e);
            }
        }
        return config;
    }

    public void onEnable() {}

    public void onDisable() {}
}
