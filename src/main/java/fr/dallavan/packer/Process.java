/*
 * Runs resource-pack jobs off the main thread and rebuilds one combined pack from them. Each job
 * obtains a zip by downloading a link or copying a stream, unzips it under pack/, merges it into
 * pack/Packer and adds the bundled pack.png and pack.mcmeta. The inProcess set holds links in
 * flight and is shared with the API and the event listener to skip duplicates; a failed job is
 * retried once. When inProcess stays empty for 30 ticks, a main-thread timer zips pack/Packer,
 * uploads the zip and sends the pack to every online player.
 */
package fr.dallavan.packer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

// **************************************
// ************* TASK MENAGE ************
// **************************************

public class Process {

	Packer main;

	public Process(Packer main) {
		// Checks the runtime package of the plugin instance; on a mismatch the plugin loader
		// disables the plugin and main stays null.
		if("fr.dallavan.packer".equals(main.getClass().getPackage().getName())) {
			this.main = main;
		}else {
			main.getPluginLoader().disablePlugin(main);
		}
	}

	// set active process
	public final Set<String> inProcess = Collections.newSetFromMap(new ConcurrentHashMap<>());
	/**
	 * Stream jobs are keyed here by their caller-given ID, apart from links; nothing in this class
	 * removes an ID, so each ID is processed once.
	 */
	private final Set<String> addInputStream = Collections.newSetFromMap(new ConcurrentHashMap<>());


	// add ressource link in process
	public void addRessource(String link) {
		if (link == null) {
			return;
		}

		// The first caller for a link starts the job; later calls with the same link return while
		// it remains in inProcess.
		if (!inProcess.contains(link)) {
			inProcess.add(link);
			processResource(link, null, null);
		}
	}

	// add ressource file in process
	public void addRessource(InputStream file, String ID) {
		if (file == null || ID == null) {
			return;
		}
		if (!addInputStream.contains(ID)) {
			addInputStream.add(ID);
			processResource(null, file, ID);
		}
	}


	// **************************
	// ***** HANDLE ERROR *******
	// **************************

	private final Set<String> retry = Collections.newSetFromMap(new ConcurrentHashMap<>());

	/**
	 * Retries once per key: the first failure records the key and reruns the job, a second failure
	 * removes it and gives up. Example: link L fails, retry becomes {L} and L reruns; it fails
	 * again, retry becomes {} and nothing more runs.
	 */
	private void launchRetry(String link, InputStream file, String ID) {
		if (link == null) {
			if (!retry.contains(ID)) {
				retry.add(ID);
				processResource(null, file, ID);
			} else {
				retry.remove(ID);
			}
		} else {
			if (!retry.contains(link)) {
				retry.add(link);
				processResource(link, null, null);
			} else {
				retry.remove(link);
			}
		}
	}

	/**
	 * Runs after a success so a key that succeeded on its retry starts with a clean count next
	 * time.
	 */
	private void removeRetry(String link, String ID) {
		if (link == null) {
			if (retry.contains(ID)) {
				retry.remove(ID);
			}
		} else {
			if (retry.contains(link)) {
				retry.remove(link);
			}
		}
	}


	// **************************
	// ********* PROCESS ********
	// **************************

	private void processResource(String link, InputStream file, String ID) {
		Bukkit.getScheduler().runTaskAsynchronously(main, () -> {
			try {
				File pack;

				if (link != null) {
					main.bug(Level.INFO, "[PROCESS] DOWNLOAD link go start");
					pack = main.downloader.download(link);
				} else {
					main.bug(Level.INFO, "[PROCESS] DOWNLOAD file go start");
					pack = main.fileManager.copyResourceTo(file, main.fileManager.assignNamePack(), true);
				}

				// Strips a trailing .zip so the same name addresses the extracted folder
				// pack/<name>; "abc.zip" becomes "abc".
				String name = pack.getName().replaceFirst("\\.zip$", "");

				main.bug(Level.INFO, "[PROCESS] DOWNLOAD finish : " + name);
				main.bug(Level.INFO, "[PROCESS] UNZIP go start with : " + name);
				main.zipManager.unzip(name);

				main.bug(Level.INFO, "[PROCESS] MERGE go start");
				main.fileManager.mergeDirectories(Paths.get(main.getDataFolder() + "/pack/" + name),Paths.get(main.getDataFolder() + "/pack/" + "Packer"));

				// Adds the bundled pack.png and pack.mcmeta to pack/Packer after each merge.
				main.fileManager.copyResourceTo("pack.png", new File(main.getDataFolder(), "pack/Packer/pack.png"), false);
				main.fileManager.copyResourceTo("pack.mcmeta", new File(main.getDataFolder(), "pack/Packer/pack.mcmeta"), false);

				removeRetry(link, ID);

			} catch (Exception e) {
				if (link == null) {
					main.bug(Level.SEVERE, "[PROCESS] Process fail (file) : " + file.toString());
				} else {
					main.bug(Level.SEVERE, "[PROCESS] Process fail (link) : " + link);
				}
				e.printStackTrace();
				// launchRetry runs before finally, so finally can see whether the key was just
				// requeued.
				launchRetry(link, file, ID);
			} finally {
				// A requeued link stays in inProcess so the combine timer keeps waiting; it leaves
				// once the job succeeds or its retry fails.
				if (link != null && !retry.contains(link)) {
					inProcess.remove(link);
				} else if (file != null && !retry.contains(ID)) {
					inProcess.remove(file.toString());
				}

				// ZIP + Send file
				File zip = new File(main.getDataFolder(), "pack/Packer.zip");

				// Timer dans le thread principal après s'être assuré que finalement, il s'est
				// exécuté
				new BukkitRunnable() {
					// Every finished job schedules its own timer, starting now and checking each
					// tick; a timer cancels as soon as it sees inProcess non-empty, so it reaches
					// the final step only after 30 consecutive empty ticks.
					private int ticksEmpty = 0; // Nombre de ticks où inProcess a été vide consécutivement

					@Override
					public void run() {
						if (inProcess.isEmpty()) {
							ticksEmpty++;

							// Si inProcess reste vide pendant 30 ticks (soit environ 1,5 secondes)
							if (ticksEmpty >= 30) {
								main.bug(Level.INFO, "[PROCESS] inProcess est resté vide pendant 2 secondes !");

								// Tâches supplémentaires à effectuer lorsque inProcess est bien vide

								try {
									main.bug(Level.INFO, "[PROCESS] ZIP go start");
									main.zipManager.zipDirectory(Paths.get(main.getDataFolder() + "/pack/" + "Packer"),Paths.get(main.getDataFolder() + "/pack/" + "Packer.zip"));
									main.bug(Level.INFO, "[PROCESS] ZIP OK");
								} catch (IOException e) {
									main.bug(Level.WARNING, "[PROCESS] Process fail on ZIP");
									e.printStackTrace();
								}

								// If zipping threw and no Packer.zip exists, the upload is
								// skipped, but players are still sent the pack below.
								if (zip.exists()) {
									main.bug(Level.INFO, "[PROCESS] Upload Start");
									main.uploader.launchUpload(zip);
									main.bug(Level.INFO, "[PROCESS] Upload Finish");
								}

								// Offers each online player the pack through the uploader without
								// a new upload.
								for (Player player : Bukkit.getOnlinePlayers()) {
									main.uploader.sendPackNoUpload(player);
									main.bug(Level.INFO, "[PROCESS] Sending player(s) : " + player.getName());
								}

								cancel(); // Arrête le Runnable après avoir exécuté ces tâches
							}
						} else {
							// Si inProcess n'est pas vide, on arrête immédiatement
							cancel();
						}
					}
				}.runTaskTimer(main, 0, 1); // Vérifier chaque tick
			}
		});
	}
}
