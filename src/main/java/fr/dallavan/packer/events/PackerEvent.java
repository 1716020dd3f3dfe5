/*
 * Bukkit listener that drives the pipeline from player activity. On join it offers each configured
 * add-resources URL; the packet listener turns each offer into a ResourcePackProposedEvent.
 * onPackProposed blocks any pack not in the uploader's DL_LINK, either feeding it into Process or
 * sending the combined pack instead, and failed downloads are resent.
 */
package fr.dallavan.packer.events;

import fr.dallavan.packer.Packer;

import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

public class PackerEvent implements Listener {

    private Packer main;

    public PackerEvent(Packer main) {
    	if("fr.dallavan.packer".equals(main.getClass().getPackage().getName())) {
    		this.main = main;
    	}else {
    		main.getPluginLoader().disablePlugin(main);
    	}
    }

    @EventHandler
    public void onPackProposed(ResourcePackProposedEvent e) {
        Player p = e.getPlayer();
        String URL = e.getUrl();
        
        main.bug(Level.INFO, "[EVENT] Pack Proposed : " + URL);
	    
	    // Only links in DL_LINK pass untouched; every other proposal is cancelled, so clients
	    // receive only the combined pack.
	    if (!main.uploader.DL_LINK.contains(URL)) {
	        e.setCancelled(true);
	        
	        // An empty DL_LINK means no combined pack is uploaded yet, so unknown URLs are queued;
	        // once one exists, the player is simply sent it.
	        if (main.uploader.DL_LINK.size() == 0) {
	        	if (!main.process.inProcess.contains(URL)) {
		            if (!main.downloader.isDownload(URL)) {
		            	main.bug(Level.INFO, "[EVENT] Go Process : " + URL.substring(Math.min(8, URL.length()), Math.min(28, URL.length())));
		            	main.process.addRessource(URL);
		            } else {
		                // An already downloaded URL triggers a send only when no job is still in
		                // flight.
		                if (main.process.inProcess.isEmpty()) {
		                	main.bug(Level.INFO, "[EVENT] DL_LINK to : " + p.getName());
		                	main.uploader.sendPackNoUpload(p);
		                }
		            }
	        	}	
	        } else {
	        	main.bug(Level.INFO, "[EVENT] DL_LINK to : " + p.getName());
	        	main.uploader.sendPackNoUpload(p);
	        }
	    } 
    }

    @EventHandler
    public void onPackStatus(PlayerResourcePackStatusEvent e) {
        Player p = e.getPlayer();
        switch (e.getStatus()) {
            case DECLINED:
            	main.bug(Level.WARNING, "[PACKSTATUS] Player << "+p.getName()+" >> : DECLINED");
                break;
            case FAILED_DOWNLOAD:
            	main.logger(Level.WARNING, "Player << "+p.getName()+" >> had an error downloading the resource pack!");
            	// Resends the pack through the uploader; DECLINED produces only a debug line.
            	main.uploader.sendPackNoUpload(e.getPlayer());
                break;
            default:
                break;
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        for (String url : main.config.getStringList("add-resources")) {
            e.getPlayer().setResourcePack(url);
        }
    }
}
