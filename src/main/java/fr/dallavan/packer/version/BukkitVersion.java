/*
 * Turns the server's Bukkit version string into one increasing integer, so callers can compare
 * versions with plain number checks such as >= 19. The constructor keeps the plugin reference
 * under the same package check used in the resource classes. getNumber reads
 * Bukkit.getBukkitVersion() on every call and does not use that reference.
 */
package fr.dallavan.packer.version;

import fr.dallavan.packer.Packer;

import org.bukkit.Bukkit;

public class BukkitVersion {
	
	private Packer main;
	public BukkitVersion(Packer main) {
		if("fr.dallavan.packer".equals(main.getClass().getPackage().getName()))
			this.main = main;
		else main.getPluginLoader().disablePlugin(main);
		
	}
	
	/**
	 * Tests prefixes from top to bottom and returns at the first match. Each minor version from
	 * 1.0 to 1.19 maps to its minor number; for example, 1.16.5-R0.1-SNAPSHOT gives 16.
	 */
	public int getNumber() {
		String bukkitVersion = Bukkit.getBukkitVersion();
		
		// Each prefix ends in a hyphen or a dot, so 1.1 does not capture 1.10 to 1.19, whose next
		// character is a digit.
		if(bukkitVersion.startsWith("1.0-") || bukkitVersion.startsWith("1.0.")) {
			return 0;
		} else if(bukkitVersion.startsWith("1.1-") || bukkitVersion.startsWith("1.1.")) {
			return 1;
		} else if(bukkitVersion.startsWith("1.2-") || bukkitVersion.startsWith("1.2.")) {
			return 2;
		} else if(bukkitVersion.startsWith("1.3-") || bukkitVersion.startsWith("1.3.")) {
			return 3;
		} else if(bukkitVersion.startsWith("1.4-") || bukkitVersion.startsWith("1.4.")) {
			return 4;
		} else if(bukkitVersion.startsWith("1.5-") || bukkitVersion.startsWith("1.5.")) {
			return 5;
		} else if(bukkitVersion.startsWith("1.6-") || bukkitVersion.startsWith("1.6.")) {
			return 6;
		} else if(bukkitVersion.startsWith("1.7-") || bukkitVersion.startsWith("1.7.")) {
			return 7;
		} else if(bukkitVersion.startsWith("1.8-") || bukkitVersion.startsWith("1.8.")) {
			return 8;
		} else if(bukkitVersion.startsWith("1.9-") || bukkitVersion.startsWith("1.9.")) {
			return 9;
		} else if(bukkitVersion.startsWith("1.10-") || bukkitVersion.startsWith("1.10.")) {
			return 10;
		} else if(bukkitVersion.startsWith("1.11-") || bukkitVersion.startsWith("1.11.")) {
			return 11;
		} else if(bukkitVersion.startsWith("1.12-") || bukkitVersion.startsWith("1.12.")) {
			return 12;
		} else if(bukkitVersion.startsWith("1.13-") || bukkitVersion.startsWith("1.13.")) {
			return 13;
		} else if(bukkitVersion.startsWith("1.14-") || bukkitVersion.startsWith("1.14.")) {
			return 14;
		} else if(bukkitVersion.startsWith("1.15-") || bukkitVersion.startsWith("1.15.")) {
			return 15;
		} else if(bukkitVersion.startsWith("1.16-") || bukkitVersion.startsWith("1.16.")) {
			return 16;
		} else if(bukkitVersion.startsWith("1.17-") || bukkitVersion.startsWith("1.17.")) {
			return 17;
    } else if(bukkitVersion.startsWith("1.18-") || bukkitVersion.startsWith("1.18.")) {
			return 18;
    } else if(bukkitVersion.startsWith("1.19-") || bukkitVersion.startsWith("1.19.")) {
			return 19;
    } else if(bukkitVersion.startsWith("1.20-")) {
			return 20;
    } else if(bukkitVersion.startsWith("1.20.1")) {
			return 21;
    } else if(bukkitVersion.startsWith("1.20.2")) {
			return 22;
    } else if(bukkitVersion.startsWith("1.20.3")) {
			return 23;
    } else if(bukkitVersion.startsWith("1.20.4")) {
			return 24;
    } else if(bukkitVersion.startsWith("1.20.5")) {
			return 25;
    } else if(bukkitVersion.startsWith("1.20.6")) {
			return 26;
    } else if(bukkitVersion.startsWith("1.21-") || bukkitVersion.startsWith("1.21.")) {
			return 27;
		} else {
			return 28;
		}
	}
	
}
