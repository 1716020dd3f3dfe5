/*
 * Manages files under the plugin's data folder for a Packer instance. It hands out numbered zip
 * paths in a "pack" subfolder, copies bundled resources or arbitrary streams to disk, moves one
 * directory tree into another, and deletes trees recursively. Every method works through the
 * Packer given to the constructor, which supplies the data folder and resources and receives the
 * log messages. mergeDirectories relies on forceDelete to clear the source afterwards. Failures
 * are logged rather than thrown, except that mergeDirectories declares IOException for the source
 * walk itself.
 */
package fr.dallavan.packer.file;

import fr.dallavan.packer.Packer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.stream.Stream;

public class FileManager {
    private Packer main;
    /**
     * The Packer is kept only when its runtime class lies in the fr.dallavan.packer package.
     * Otherwise the plugin is disabled through its own loader and main stays null.
     */
    public FileManager(Packer main){
        if("fr.dallavan.packer".equals(main.getClass().getPackage().getName())){
            this.main = main;
        } else {
            main.getPluginLoader().disablePlugin(main);
        }
    }


    /**
     * Per-instance counter for pack file names, starting at 1. It is not persisted, so a new
     * FileManager starts again at pack1, and getAndIncrement keeps names distinct across threads.
     */
    private final AtomicInteger number = new AtomicInteger(1);

    /**
     * Returns the next path <dataFolder>/pack/packN.zip without creating the file. For example,
     * the first call gives pack1.zip and the second gives pack2.zip.
     */
    public File assignNamePack() {
        File dir = new File(main.getDataFolder(), "pack");
        // A failed mkdirs is only logged, and the path is still returned.
        if (!dir.exists() && !dir.mkdirs()) {
            main.logger(Level.WARNING, "[NAMER] Unable to create directory : " + dir.getAbsolutePath());
        }
        String filename = "pack" + number.getAndIncrement();
        return new File(dir, filename + ".zip");
    }
    /**
     * Copies a resource bundled with the plugin, looked up through main.getResource. When
     * noRemplace is true, the bytes are appended to an existing outFile instead of replacing its
     * content.
     */
    public File copyResourceTo(String resourcePath, File outFile, boolean noRemplace){
        return copyResource(resourcePath, null, outFile, noRemplace);
    }
    /**
     * Copies from the caller's stream, which copyResource closes once it is done.
     */
    public File copyResourceTo(InputStream inputStream, File outFile, boolean noRemplace){
        return copyResource(null, inputStream, outFile, noRemplace);
    }

    /**
     * Moves each file of srcDir to the same relative path under dstDir, creating directories as
     * needed, then deletes srcDir entirely. A file whose destination already exists is not moved,
     * so it is removed with the source and the destination copy is kept.
     */
    public void mergeDirectories(Path srcDir, Path dstDir) throws IOException {
        main.bug(Level.INFO, "[MERGE] Merge start : " + srcDir.toString() + " */*/*/* " + dstDir.toString());
        if (Files.notExists(srcDir) || !Files.isDirectory(srcDir)) {
            main.bug(Level.WARNING, "Le dossier source est introuvable ou invalide : " + srcDir);
            return;
        }
        List<Path> movedFiles = new ArrayList<>();
        // Files.walk yields srcDir itself first, with an empty relative path, so dst resolves to
        // dstDir and that directory is created before any of its children.
        try (Stream<Path> paths = Files.walk(srcDir)) {
            paths.forEach(src -> {
                try {
                    Path rel = srcDir.relativize(src);
                    Path dst = dstDir.resolve(rel);
                    if (Files.isDirectory(src)) {
                        Files.createDirectories(dst);
                    } else {
                        Files.createDirectories(dst.getParent());
                        if (Files.notExists(dst)) {
                            Files.move(src, dst);
                            movedFiles.add(src);
                        }
                    }
                } catch (IOException ex) {
                    // A failure on one entry is logged, and the walk continues with the next
                    // entry.
                    main.logger(Level.WARNING, "[MERGE] Error moving << " + src + " >> : " + ex.getMessage());
                }
            });
            main.bug(Level.INFO, "[MERGE] TRY finish");
        }
        main.bug(Level.INFO, "[MERGE] CLEANUP go start");
        forceDelete(srcDir);
        main.bug(Level.INFO, "[MERGE] CLEANUP finish");
    }
    /**
     * Delete directories and files
     * @param path Directories or Files
     */
    public void forceDelete(Path path) {
        try {
            if (Files.notExists(path)) {
                main.bug(Level.INFO, "[CLEANUP] Chemin introuvable : " + path);
                return;
            }
            if (Files.isDirectory(path)) {
                try (Stream<Path> walk = Files.walk(path)) {
                    // Reverse lexical order puts every child before its parent, so a/b/c.txt sorts
                    // ahead of a/b and a. Each directory is therefore emptied before its own
                    // deletion is tried.
                    walk.sorted(Comparator.reverseOrder())
                            .forEach(p -> {
                                try {
                                    Files.deleteIfExists(p);
                                    main.bug(Level.INFO, "[CLEANUP] Supprimé : " + p);
                                } catch (IOException ex) {
                                    // A failed entry is reported and the remaining entries are
                                    // still attempted; a directory that still holds that entry
                                    // will then fail too.
                                    main.bug(Level.WARNING, "[CLEANUP] Erreur suppression " + p + " : ");
                                    ex.printStackTrace();
                                }
                            });
                }
            } else {
                Files.deleteIfExists(path);
                main.bug(Level.INFO, "[CLEANUP] Fichier supprimé : " + path);
            }
        } catch (IOException ex) {
            main.bug(Level.WARNING, "[CLEANUP] Échec suppression " + path + " : ");
            ex.printStackTrace();
        }
    }
    /**
     * Streams the data into outFile 4 KB at a time. An I/O error is logged as SEVERE and outFile
     * is returned anyway, so the file may be missing or partial. The try-with-resources closes the
     * input stream as well as the output.
     */
    private File copyResource(String resourcePath, InputStream inputStream, File outFile, boolean noRemplace) {
        // The parent folders are created first because FileOutputStream does not create them.
        outFile.getParentFile().mkdirs();
        if (inputStream != null) {
            try (InputStream in = inputStream;
                 OutputStream out = new FileOutputStream(outFile, noRemplace)) {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1)
                    out.write(buf, 0, len);
            } catch (IOException ex) {
                main.logger(Level.SEVERE, "[COPY] Error << " + inputStream.toString() + " >> : " + ex.getMessage());
            }
            return outFile;
        }
        try (InputStream in = main.getResource(resourcePath);
             OutputStream out = new FileOutputStream(outFile, noRemplace)) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1)
                out.write(buf, 0, len);
        } catch (IOException ex) {
            main.logger(Level.SEVERE, "[COPY] Error << " + resourcePath + " >> : " + ex.getMessage());
        }
        return outFile;
    }
}
