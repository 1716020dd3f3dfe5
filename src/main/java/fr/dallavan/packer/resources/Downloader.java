/*
 * Downloads a file from a URL into an output file chosen by the plugin's file manager, and tracks
 * each URL string in two concurrent sets: one for transfers in progress and one for finished ones.
 * Both public download overloads reserve the URL in the in-progress set before any work, then hand
 * off to dl. dl copies the stream and releases the reservation in a finally block, whether the
 * copy succeeds or fails.
 */
package fr.dallavan.packer.resources;

import fr.dallavan.packer.Packer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Downloader {
    
	/**
	 * Left null when the package check in the constructor fails; the plugin is disabled instead.
	 */
	private Packer main;
	public Downloader(Packer main) {
		// Compares the package name of the runtime class with the literal package string, and
		// keeps the reference only on a match.
		if("fr.dallavan.packer".equals(main.getClass().getPackage().getName()))
			this.main = main;
		else main.getPluginLoader().disablePlugin(main);
		
	}

	
	// URLs encore en cours de téléchargement
    private final Set<String> downloadingURLs = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    // URLs complètement téléchargées
    private final Set<String> downloads = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    

    /**
     * Vérifie si l'URL est en cours de téléchargement ou déjà téléchargée
     */
    public boolean isDownload(String url) {
        // True for a URL that is either mid-transfer or finished. A download that fails inside dl
        // ends up in neither set, so it reports false here.
        return downloads.contains(url) || downloadingURLs.contains(url);
    }


    /**
     * Télécharge un fichier depuis une URL (String).
     */
    public File download(String urlStr) throws IOException {
        // Set.add returns false when the string is already present, so the duplicate check and the
        // reservation are one atomic step on the concurrent set. Two threads asking for the same
        // URL cannot both pass.
        if (!downloadingURLs.add(urlStr)) {
            throw new IllegalStateException(
                "[DOWNLOAD] File already being downloaded : " + urlStr
            );
        }
        if (downloads.contains(urlStr)) {
            throw new IllegalStateException(
                "[DOWNLOAD] File already downloaded : " + urlStr
            );
        }

        // A malformed string throws MalformedURLException here, which is an IOException.
        URL url = new URL(urlStr);

        File outFile = main.fileManager.assignNamePack();

        return dl(url, outFile);
    }

    /**
     * Surcharge utilisant directement un java.net.URL.
     */
    public File download(URL url) throws IOException {
        // Keyed by url.toString(), so the same text passed to either overload shares one entry.
        if (!downloadingURLs.add(url.toString())) {
            throw new IllegalStateException(
                "[DOWNLOAD] File already being downloaded : " + url.toString()
            );
        }
        if (downloads.contains(url.toString())) {
            throw new IllegalStateException(
                "[DOWNLOAD] File already downloaded : " + url.toString()
            );
        }

        File outFile = main.fileManager.assignNamePack();

        return dl(url, outFile);
    }

    /**
     * Méthode interne : téléchargement vers le fichier de sortie.
     */
    private File dl(URL url, File outFile) throws IOException {

        
        try {
            main.bug(java.util.logging.Level.INFO,"[DOWNLOAD] Download Start : "+url.toString());

            // Creates the pack folder under the data directory when it is missing. If mkdirs
            // returns false, the method throws an IOException before the URL is opened.
            File folder = new File(main.getDataFolder(), "pack");
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    throw new IOException("Unable to create directory : " + folder.getAbsolutePath());
                }
            }
            // Téléchargement dans outFile
            try (InputStream in = new BufferedInputStream(url.openStream());
                    FileOutputStream fos = new FileOutputStream(outFile)) {

                   // Copies in 8192-byte chunks. read returns -1 at end of stream, and only
                   // bytesRead bytes of each chunk are written, since the last read is usually
                   // short.
                   byte[] buffer = new byte[8192];
                   int bytesRead;
                   while ((bytesRead = in.read(buffer)) != -1) {
                       fos.write(buffer, 0, bytesRead);
                   }
            }

            // Marked complete only after both streams closed without error, so a partly written
            // file never counts as downloaded.
            downloads.add(url.toString());
            main.bug(java.util.logging.Level.INFO,"[DOWNLOAD] Download OK : " + outFile.getName());
            
            return outFile;

        } finally {
        	main.bug(java.util.logging.Level.INFO,"[DOWNLOAD] Finally : "+url.toString());
            // Runs on success and on any exception, freeing the URL so it can be requested again.
            downloadingURLs.remove(url.toString());
            
        }
    }


}
