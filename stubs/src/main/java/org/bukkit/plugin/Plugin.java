// Stand-in for the Bukkit API: org.bukkit.plugin.Plugin
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public interface Plugin {
	void onEnable();
	void onDisable();
	String getName();
	Logger getLogger();
	File getDataFolder();
	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
