/*
 * Entry point of the plugin. It loads config.yml, passes its "bars" sections to the
 * AnimatedBossBar, runs that manager on a repeating async task, and sends joins and quits to it. A
 * reload, whether from the command or from a change to the file, follows one order: clear the
 * manager, reread the config, load, then call playerJoin for each online player. It also builds
 * the world filters that bars use and dispatches /ubb subcommands, each guarded by the permission
 * "ultimatebossbar." followed by the subcommand.
 */
package me.lorvinia.ultimatebossbar;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;

import me.lorvinia.animationlib.Nagger;
import me.lorvinia.animationlib.bukkit.PipelineListener;
import me.lorvinia.animationlib.config.ConfigManager;
import me.lorvinia.animationlib.config.ConfigSection;
import me.lorvinia.animationlib.config.type.YamlConfig;
import me.lorvinia.ultimatebossbar.api.BossBarRegistry;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class UltimateBossBar extends JavaPlugin implements Nagger, DirectoryListener.FileListener {
	
	private final ConfigManager<YamlConfig> config = ConfigManager.of(YamlConfig::new);
	private final AnimatedBossBar bossBar = new AnimatedBossBar(this);

	private BukkitTask task;
	private DirectoryListener directoryListener;

	/**
	 * The global world filter from the top-level config; bar sections that name no worlds fall
	 * back to it.
	 */
	private Predicate<Player> worldFilter;
	
	private final Map<String, Function<CommandSender, String>> commandHandlers = new HashMap<>();

	public UltimateBossBar() {
		commandHandlers.put("help", sender -> ChatColor.GREEN + "/ubb [reload|toggle|help]");
		// Old bars and pipelines are cleared before the config is reread; if loading then fails,
		// no bars remain until a later reload succeeds.
		commandHandlers.put("reload", sender -> {
			bossBar.onDisable();
			config.reloadConfig();
			try {
				loadConfig();
			} catch (IllegalArgumentException ex) {
				nag("Unable to load config! " + ex.getMessage());
				return ChatColor.RED + "Failed to load the config! Check the console for further information.";
			}
			getServer().getOnlinePlayers().forEach(bossBar::playerJoin);
			return ChatColor.GREEN + "Reload successful!";
		});
		commandHandlers.put("toggle", sender -> {
			if (!(sender instanceof Player))
				return ChatColor.RED + "You must be a player for that!";
			// toggle returns true when the player's bars were just turned on.
			return ChatColor.GREEN + "BossBar " + (bossBar.toggle((Player) sender)
					? "enabled" : "disabled"
			);
		});
	}
	
	@Override
	public void onEnable() {
		new BossBarRegistry(this);

		config.file(new File(getDataFolder(), "config.yml"));
		config.saveDefaultConfig(() -> getResource("config.yml"));
		try {
			loadConfig();
		} catch (IllegalArgumentException ex) {
			nag("Unable to load config! " + ex.getMessage());
			// When loading fails, no bars are kept, but the update task and the listeners start,
			// so a later reload brings the bars.
			bossBar.onDisable();
		}

		// Runs the manager off the main thread with no initial delay.
		task = getServer().getScheduler().runTaskTimerAsynchronously(this, bossBar, 0L, 0L);
		
		getServer().getOnlinePlayers().forEach(bossBar::playerJoin);
		
		// Join and quit events give each player slots and remove them, so players map stays in
		// step with who is online.
		PipelineListener.newPipeline(PlayerJoinEvent.class, this)
					.map(PlayerEvent::getPlayer)
					.forEach(bossBar::playerJoin);
		PipelineListener.newPipeline(PlayerQuitEvent.class, this)
					.map(PlayerEvent::getPlayer)
					.forEach(bossBar::playerQuit);

		try {
			directoryListener = new DirectoryListener(getLogger(), getDataFolder(), this);
		} catch (IOException ex) {
			getLogger().log(Level.WARNING, "Failed to start config change listener", ex);
		}
	}
	
	@Override
	public void onDisable() {
		// Either field may be null if onEnable did not get to start it.
		if (task != null) task.cancel();
		if (directoryListener != null) directoryListener.stop();

		bossBar.onDisable();
	}

	/**
	 * The global filter is set before the bars load, because each Bar falls back to it through
	 * getWorldFilter.
	 */
	private void loadConfig() throws IllegalArgumentException {
		YamlConfig config = this.config.getConfig();
		this.worldFilter = getWorldFilter(config, true);

		List<ConfigSection> list = config.getSectionList("bars");
		if (list.isEmpty()) throw new IllegalArgumentException("No bars specified in config.yml!");
		bossBar.load(list);
	}

	/**
	 * Builds a case-insensitive world check in which enabled-worlds takes precedence over
	 * disabled-worlds. For the top level with neither list, the empty disabled list lets every
	 * world pass.
	 */
	Predicate<Player> getWorldFilter(ConfigSection section, boolean isDefault) {
		List<String> enabledWorlds = section.getStringList("enabled-worlds");
		if (!enabledWorlds.isEmpty()) {
			for (ListIterator<String> it = enabledWorlds.listIterator(); it.hasNext();) {
				it.set(it.next().toLowerCase());
			}
			return player -> (enabledWorlds.contains(player.getWorld().getName().toLowerCase()));
		}
		List<String> disabledWorlds = section.getStringList("disabled-worlds");
		if (disabledWorlds.isEmpty() && !isDefault) return worldFilter;
		for (ListIterator<String> it = disabledWorlds.listIterator(); it.hasNext();) {
			it.set(it.next().toLowerCase());
		}
		return player -> (!disabledWorlds.contains(player.getWorld().getName().toLowerCase()));
	}

	/**
	 * Always returns true so that onCommand reports the command as handled after sending the
	 * message.
	 */
	private boolean invalid(CommandSender sender, String message) {
		sender.sendMessage(ChatColor.RED + message);
		return true;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label,
							 String[] args) {
		// With no arguments the subcommand is help; the name is lowercased before lookup.
		String arg = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ENGLISH);
		Function<CommandSender, String> handler = commandHandlers.get(arg);
		if (handler == null) {
			return invalid(sender, "Invalid subcommand, type /ubb to view help");
		}
		// Each subcommand needs its own permission node, such as "ultimatebossbar.reload".
		if (!sender.hasPermission("ultimatebossbar." + arg)) {
			return invalid(sender, "You are not permitted to do that!");
		}
		String result = handler.apply(sender);
		if (result != null) {
			sender.sendMessage(result);
		}
		return true;
	}
	
	@Override
	public void nag(String message) {
		getLogger().warning(message);
	}

	public void nag(Throwable throwable) {
		getLogger().warning(throwable.getClass().getName() + ": " + throwable.getMessage());
	}

	@Override
	public void fileChanged(File file, DirectoryListener.FileAction action) {
		// Only a modification of the config file itself triggers a reload; a failed load is only
		// logged and leaves no bars.
		if (file.equals(config.file()) && action == DirectoryListener.FileAction.MODIFY) {
			bossBar.onDisable();
			config.reloadConfig();
			try {
				loadConfig();
			} catch (IllegalArgumentException ex) {
				nag("Unable to load config! " + ex.getMessage());
				return;
			}
			getServer().getOnlinePlayers().forEach(bossBar::playerJoin);
			getLogger().info("Config reloaded");
		}
	}
}
