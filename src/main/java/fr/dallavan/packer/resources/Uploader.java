/*
 * Publishes the built resource pack and serves it to players. launchUpload sends pack/Packer.zip
 * to the configured upload URL with an HTTP PUT and hashes the same file with SHA-1. It then
 * stores the derived direct link and the hash in the two public sets and deletes the pack folder.
 * sendPackNoUpload later reads those stored values to push the pack to a player, so it sends
 * nothing until an upload has succeeded.
 */
package fr.dallavan.packer.resources;

import fr.dallavan.packer.Packer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.entity.Player;

public class Uploader {
	private Packer main;
	public Uploader(Packer main) {
		if("fr.dallavan.packer".equals(main.getClass().getPackage().getName()))
			this.main = main;
		else main.getPluginLoader().disablePlugin(main);
	}
	
	/**
	 * After launchUpload each set holds at most one entry, because it is cleared just before the
	 * add.
	 */
	public final Set<String> DL_LINK = new HashSet<>();
	/**
	 * A HashSet compares arrays by identity, not content; this set is only ever iterated.
	 */
	public final Set<byte[]> DL_HASH = new HashSet<>();
	
	 public void launchUpload(File zipFile) {
         // Reads the fixed path pack/Packer.zip under the data folder; when that file is missing
         // the method does nothing.
         File fichier = new File(main.getDataFolder(), "pack/Packer.zip");
         if (fichier.exists()) {
             try {
                 String link = upload(fichier);
                 byte[] hash = sha1(fichier);

                 // Lien de téléchargement direct : "https://uppy.sh/" + "get/" + reste du lien
                 int base = main.config.getString("upload-url").length();
                 String dlURL = link.substring(0, base) + "get/" + link.substring(base);

                 DL_LINK.clear();
                 DL_LINK.add(dlURL);
                 DL_HASH.clear();
                 DL_HASH.add(hash);
                 
                 // The pack folder is deleted only after the link and hash are stored.
                 main.fileManager.forceDelete(Paths.get(main.getDataFolder()+"/pack"));

             } catch (Exception e) {
                 // A failure in the upload, the hashing or the substring step leaves the
                 // previously stored link and hash in place, because the sets are cleared only
                 // after all three succeed.
                 main.logger(Level.SEVERE, "[UPLOADER] ERROR");
                 e.printStackTrace();
             }
         }
     }


    public void sendPackNoUpload(Player player) {
        Iterator<String> linkIterator = DL_LINK.iterator();
        Iterator<byte[]> hashIterator = DL_HASH.iterator();
        
        // Sends only when both a link and a hash are stored.
        if (linkIterator.hasNext()) {
        	String link = linkIterator.next();
        	 if (hashIterator.hasNext()) {
             	byte[] hash = hashIterator.next();
        	// From number 19 (1.19 in BukkitVersion) the overload with a prompt message and a
        	// forced flag is used; older servers get the two-argument form.
        	if(main.bukkitVersion >= 19) {
                player.setResourcePack(link, hash,"§cMandatory resource pack !",true);
        	} else {
            player.setResourcePack(link, hash);
        	}
           }
        }
    }



    // --- Calcul SHA1 du zip ---
    private byte[] sha1(File file) throws IOException, NoSuchAlgorithmException {
        // Streams the file through the digest in 8192-byte chunks and returns the 20-byte SHA-1
        // that setResourcePack takes.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        try (InputStream is = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                md.update(buf, 0, len);
            }
        }
        return md.digest();
    }

    // --- Upload Uppy.sh ---
    private String upload(File zip) throws IOException {
        // The URL-encoded file name is appended directly to upload-url, so the configured value
        // serves as a prefix ending right before the name.
        String filename = URLEncoder.encode(zip.getName(), StandardCharsets.UTF_8.name());
        URL url = new URL(main.config.getString("upload-url") + filename);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        // The whole zip is written as the PUT body before getResponseCode completes the request.
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("Content-Type", "application/zip");

        try (OutputStream os = conn.getOutputStream(); InputStream is = new FileInputStream(zip)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
        }

        int code = conn.getResponseCode();
        // Only 200 and 201 count as success; any other code throws before the body is read.
        if (code != 200 && code != 201)
            throw new IOException("Uppy.sh upload failed: HTTP " + code);

        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            // The first line of the response body, trimmed, is taken as the link to the uploaded
            // file.
            return br.readLine().trim();
        }
    }

}
