// Stand-in for the Bukkit API: org.bukkit.plugin.java.JavaPlugin
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private String name;
	private File dataFolder;
	private Logger logger;

	public Server getServer() {
		return server;
	}

	@Override
	public File getDataFolder() {
		return dataFolder;
	}

	public InputStream getResource(String file) {
		// No null check; Bukkit's getResource rejects a null filename with
		// IllegalArgumentException.
		return getClass().getClassLoader().getResourceAsStream(file);
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void onEnable() {
	}

	@Override
	public void onDisable() {
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
