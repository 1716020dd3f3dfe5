/*
 * Plugin entry point that wires the resource-pack pipeline together. On enable it kicks everyone,
 * loads the config, detects the server version and builds the shared components, each receiving
 * this plugin so they can reach one another through its public fields. It then installs a
 * ProtocolLib listener that turns each outgoing resource-pack packet into a
 * ResourcePackProposedEvent, dropping the packet when that event is cancelled. It registers the
 * Bukkit listener last and empties the pack working directory, so each start merges packs from
 * scratch.
 */
package fr.dallavan.packer;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import fr.dallavan.packer.api.PackerAPI;
import fr.dallavan.packer.events.PackerEvent;
import fr.dallavan.packer.events.ResourcePackProposedEvent;
import fr.dallavan.packer.file.FileManager;
import fr.dallavan.packer.file.ZipManager;
import fr.dallavan.packer.resources.Downloader;
import fr.dallavan.packer.resources.Uploader;
import fr.dallavan.packer.version.BukkitVersion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Packer extends JavaPlugin {

	// ########
	// Variable
	// ########

	public Process process;
	public FileManager fileManager;
	public ZipManager zipManager;
	public Downloader downloader;
	public Uploader uploader;
	public PackerAPI packerAPI;
	public FileConfiguration config;
	public int bukkitVersion;

	public File folder = getDataFolder();

	private Logger logger = getLogger();

	/**
	 * Gates bug(): while false, only messages sent through logger() reach the log.
	 */
	private boolean debug = false;

	// ##########
	// Debug Mode
	// ##########

	public void bug(Level type, String msg) {
		if (debug) {
			logger.log(type, msg);
		}
	}

	public void logger(Level type, String msg) {
		logger.log(type, msg);
	}

	// ##########
	// ENABLE
	// ##########

	public void onEnable() {
		// With everyone kicked, players receive packs only through a new join, which fires the
		// join handler that proposes the configured packs.
		for (Player p : getServer().getOnlinePlayers()) {
			p.kickPlayer("Please log in again");
		}

		// saveDefaultConfig writes the bundled config only when none exists; the join handler
		// reads its add-resources list from config.
		saveDefaultConfig();
		this.config = getConfig();

		// load Bukkit version
		this.bukkitVersion = new BukkitVersion(this).getNumber();

		// preload
		this.process = new Process(this);
		// All components exist before any listener is registered, because both listeners read
		// these fields as soon as packets or events arrive.
		this.fileManager = new FileManager(this);
		this.zipManager = new ZipManager(this);
		this.downloader = new Downloader(this);
		this.uploader = new Uploader(this);

		this.packerAPI = new PackerAPI(this);

		// load Packet listener
		ProtocolManager protocolManager = ProtocolLibrary.getProtocolManager();

		// From version 19 on the packet type is ADD_RESOURCE_PACK, below it RESOURCE_PACK_SEND;
		// both handlers read the URL from string field 0 and the hash from field 1.
		if (bukkitVersion >= 19) {
			protocolManager.addPacketListener(
					new PacketAdapter(this, ListenerPriority.NORMAL, PacketType.Play.Server.ADD_RESOURCE_PACK) {
					@Override
					public void onPacketSending(PacketEvent event) {
						Player player = event.getPlayer();
						PacketContainer packet = event.getPacket();

						String url = packet.getStrings().read(0);
						String hash = packet.getStrings().read(1);

						ResourcePackProposedEvent e = new ResourcePackProposedEvent(player, url, hash);

						// Dispatches to every Bukkit listener before the packet leaves; if any
						// handler cancels, the packet is dropped and the client never sees that
						// pack.
						Bukkit.getPluginManager().callEvent(e);

						if (e.isCancelled()) {
							event.setCancelled(true);
						}
					}
				});
		} else {
			protocolManager.addPacketListener(
					new PacketAdapter(this, ListenerPriority.NORMAL, PacketType.Play.Server.RESOURCE_PACK_SEND) {
					@Override
					public void onPacketSending(PacketEvent event) {
						Player player = event.getPlayer();
						PacketContainer packet = event.getPacket();

						String url = packet.getStrings().read(0);
						String hash = packet.getStrings().read(1);

						ResourcePackProposedEvent e = new ResourcePackProposedEvent(player, url, hash);

						Bukkit.getPluginManager().callEvent(e);

						if (e.isCancelled()) {
							event.setCancelled(true);
						}
					}
				});
		}

		// load PackerEvent
		getServer().getPluginManager().registerEvents(new PackerEvent(this), this);

		// links pack ressourcepack directory
		File dirPack = new File(folder, "pack");
		// Removes pack/ contents left from the previous run, so merged output holds only packs
		// processed since this start.
		cleanDirectory(dirPack);
		dirPack.mkdirs();

		logger.info("Started successfully !");
	}

	// ##########
	// DISABLE
	// ##########

	public void onDisable() {
		logger.info("Packer Plugin it's stop successfully !");
	}

	// ##########
	// Clean Directory
	// ##########

	private void cleanDirectory(File dir) {
		// Empties an existing directory, then makes sure it exists, creating parents if needed.
		if (dir.exists()) {
			deleteRecursively(dir.toPath());
		}
		dir.mkdirs();
	}

	private void deleteRecursively(Path path) {
	    try {
	        // The root is filtered out so only its contents go; reverse natural order sorts
	        // "pack/a/b" before "pack/a", so children are deleted before the folder holding them,
	        // since Files.delete fails on a non-empty directory.
	        Files.walk(path)
	            .filter(p -> !p.equals(path)) // Ne pas supprimer le dossier racine ici
	            .sorted(Comparator.reverseOrder()) // Supprimer les fichiers d'abord
	            .forEach(p -> {
	                try {
	                    Files.delete(p);
	                } catch (IOException e) {
	                    // A failed delete is only logged and the remaining paths are still
	                    // processed.
	                    getLogger().warning("Impossible de supprimer " + p + ": " + e.getMessage());
	                }
	            });
	    } catch (IOException e) {
	        // If the walk cannot start, cleaning is skipped and onEnable carries on.
	        getLogger().severe("Erreur lors du nettoyage de " + path + ": " + e.getMessage());
	    }
	}
}
