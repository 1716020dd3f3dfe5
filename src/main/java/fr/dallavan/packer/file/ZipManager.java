/*
 * Packs a directory tree into a zip file and unpacks zips kept in the plugin's pack folder.
 * zipDirectory writes each regular file under the source as an entry named by its relative path
 * with '/' separators. unzip reads <dataFolder>/pack/<name>.zip into the folder
 * <dataFolder>/pack/<name> and skips entries whose names could land outside that folder. It then
 * deletes the zip through the Packer's fileManager. The constructor applies the same package check
 * as FileManager before keeping the Packer.
 */
package fr.dallavan.packer.file;

import fr.dallavan.packer.Packer;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipManager {
    private Packer main;
    public ZipManager(Packer main){
        if("fr.dallavan.packer".equals(main.getClass().getPackage().getName())){
            this.main = main;
        } else {
            main.getPluginLoader().disablePlugin(main);
        }

    }

    /**
     * Any existing file at zipFilePath is overwritten. Directories get no entries of their own, so
     * an empty folder does not appear in the archive.
     */
    public void zipDirectory(Path sourceDirPath, Path zipFilePath) throws IOException {
        main.bug(Level.INFO, "[ZIP] zipDirectory Start : " + sourceDirPath.toString() + " */*/*/* " + zipFilePath.toString());
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath.toFile()))) {
            Files.walk(sourceDirPath)
                    .filter(path -> !Files.isDirectory(path))
                    .forEach(file -> {
                        // Backslashes from Windows paths are replaced because zip entry names use
                        // '/', so sub\a.txt becomes sub/a.txt.
                        ZipEntry zipEntry = new ZipEntry(sourceDirPath.relativize(file).toString().replace("\\", "/"));
                        try {
                            try (InputStream is = Files.newInputStream(file)) {
                                zos.putNextEntry(zipEntry);

                                byte[] buffer = new byte[4096];
                                int len;
                                while ((len = is.read(buffer)) > 0) {
                                    zos.write(buffer, 0, len);
                                }
                                zos.closeEntry();
                                main.bug(Level.INFO, "[ZIP] ZOS Closed : " + zos.toString());
                            }
                        } catch (IOException e) {
                            // The lambda cannot throw a checked exception, so the error is
                            // wrapped. It stops the walk and leaves the try block, which closes
                            // the zip stream, and it reaches the caller as an
                            // UncheckedIOException.
                            throw new UncheckedIOException(e);
                        }
                    });
            main.bug(Level.INFO, "[ZIP] TRY Finish");
        }
        main.bug(Level.INFO, "[ZIP] zipDirectory Finish");
    }

    /**
     * Expects the bare name without ".zip": for example, pack1 reads pack/pack1.zip and extracts
     * into pack/pack1, matching the names from FileManager.assignNamePack. Errors are logged, not
     * thrown, and the zip is deleted only when extraction finishes without an exception.
     */
    public void unzip(String zipName) {
        main.bug(Level.INFO, "[UNZIP] Unzip start : " + zipName);
        Path zipPath = Paths.get(main.getDataFolder() + "/pack/" + zipName + ".zip");
        Path destDir = Paths.get(main.getDataFolder() + "/pack/" + zipName);
        if (Files.notExists(zipPath) || !zipPath.toString().endsWith(".zip")) {
            main.getLogger().warning("Le fichier ZIP est introuvable ou invalide : " + zipPath);
            return;
        }
        try {
            if (!Files.exists(destDir)) {
                main.bug(Level.INFO, "[UNZIP] !Files.exists");
                Files.createDirectories(destDir);
            }

            try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipPath))) {
                // One buffer is reused for all entries. Each zis.read returns -1 at the end of the
                // current entry, not at the end of the archive.
                byte[] buffer = new byte[4096];
                ZipEntry entry;

                while ((entry = zis.getNextEntry()) != null) {
                    // Names containing ".." or starting with either separator are skipped by a
                    // text check before any path is built from them.
                    if (entry.getName().contains("..") ||
                            entry.getName().startsWith("/") ||
                            entry.getName().startsWith("\\")) {
                        main.bug(Level.WARNING, "[UNZIP] Entrée ZIP suspecte bloquée : " + entry.getName());
                        continue;
                    }
                    // normalize folds remaining "." segments, and the component-wise startsWith
                    // test skips any result that still falls outside destDir.
                    Path newPath = destDir.resolve(entry.getName()).normalize();
                    if (!newPath.startsWith(destDir)) {
                        main.bug(Level.WARNING, "[UNZIP] Chemin en dehors du répertoire cible : " + entry.getName());
                        continue;
                    }

                    if (entry.isDirectory()) {
                        Files.createDirectories(newPath);
                    } else {
                        Files.createDirectories(newPath.getParent());
                        // newOutputStream with no options creates or truncates the file, so an
                        // existing file with the same name is replaced.
                        try (OutputStream bos = new BufferedOutputStream(Files.newOutputStream(newPath))) {
                            int len;
                            while ((len = zis.read(buffer)) != -1) {
                                bos.write(buffer, 0, len);
                            }
                        }
                    }
                    zis.closeEntry();
                }
                main.bug(Level.INFO, "[UNZIP] Try Finish");
            }

            // This point is reached only after every entry has been read, so a failed extraction
            // leaves the zip in place.
            main.fileManager.forceDelete(zipPath);
            main.bug(Level.INFO, "[UNZIP] Unzip Finish");

        } catch (ZipException ze) {
            main.bug(Level.WARNING, "[UNZIP] Erreur : le fichier ZIP est corrompu ou incomplet : " + zipPath + " (" + ze.getMessage() + ")");
        } catch (IOException e) {
            main.bug(Level.WARNING, "[UNZIP] Erreur lors de la décompression : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Performs the same extraction without the name text check. An entry that resolves outside
     * destDir aborts the whole extraction with an IOException instead of being skipped.
     * Files.delete then throws if the zip is already gone.
     */
    private void unzipOLD(String zipName) throws IOException {
        Path zipPath = Paths.get(main.getDataFolder() + "/pack/" + zipName + ".zip");
        Path destDir =  Paths.get(main.getDataFolder() + "/pack/" + zipName);
        if (!Files.exists(destDir)) {
            Files.createDirectories(destDir);
        }

        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipPath))) {
            byte[] buffer = new byte[4096];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                Path newPath = destDir.resolve(entry.getName()).normalize();

                if (!newPath.startsWith(destDir)) {
                    throw new IOException("Chemin en dehors du répertoire cible : " + entry.getName());
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(newPath);
                } else {
                    Files.createDirectories(newPath.getParent());
                    try (OutputStream bos = new BufferedOutputStream(Files.newOutputStream(newPath))) {
                        int len;
                        while ((len = zis.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                    }
                }
                zis.closeEntry();
            }
        }
        Files.delete(zipPath);
    }
}
