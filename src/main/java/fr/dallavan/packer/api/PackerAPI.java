/*
 * Static entry points for other plugins to feed packs into the pipeline; the constructor stores
 * the plugin statically, so these calls work only after onEnable has built this API.
 */
package fr.dallavan.packer.api;

import fr.dallavan.packer.Packer;

import java.io.InputStream;

public class PackerAPI {
	
	private static Packer main;
	
	public PackerAPI(Packer main) {
		if("fr.dallavan.packer".equals(main.getClass().getPackage().getName())) {
			PackerAPI.main = main;
		}else {
			main.getPluginLoader().disablePlugin(main); 
		}
	}
	
	// Add Resource pack by link
	public static void loadResourcePack(String link) {
        // A link is skipped when it is already an uploaded link, in flight, or downloaded.
        if (!main.uploader.DL_LINK.contains(link) && !main.process.inProcess.contains(link) && !main.downloader.isDownload(link)) {
        	main.process.addRessource(link);
        }	  
	}
	
	// Add ResourcePack by InputStream
	public static void loadResourcePack(InputStream file, String ID) {	
		main.process.addRessource(file, ID);
	}

}
