/*
 * Logs on enable and disable, and on enable builds the wolf listener, whose constructor registers
 * its event handlers with the server.
 */
package dk.net.norlania.mads.NoWolfReserved;

import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class NoWolfReserved extends JavaPlugin {
	private Logger log = Logger.getLogger("Minecraft");
	private NoWolfReservedListener listener = null;

	public void onDisable() {
		log.info("NoWolfReserved disabled!");
	}

	public void onEnable() {
		log.info("NoWolfReserved enabled!");
		listener = new NoWolfReservedListener(this);
	}
}
