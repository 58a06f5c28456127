/*
 * Plugin entry point that loads config.yml, hands its "bars" sections to AnimatedBossBar and wires
 * that object to the server. A repeating asynchronous task drives the animation, join and quit
 * pipelines keep the tracked players up to date, and the /ubb command dispatches to reload, toggle
 * or help. worldFilter holds the global world rule, which bar sections without their own world
 * lists inherit.
 */
package me.lorvinia.ultimatebossbar;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import me.lorvinia.animationlib.Nagger;
import me.lorvinia.animationlib.bukkit.PipelineListener;
import me.lorvinia.animationlib.config.AbstractConfig;
import me.lorvinia.animationlib.config.ConfigManager;
import me.lorvinia.animationlib.config.type.YamlConfig;
import me.lorvinia.ultimatebossbar.api.BossBarRegistry;

import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class UltimateBossBar extends JavaPlugin implements Nagger {

    private final ConfigManager<YamlConfig> config = ConfigManager.of(YamlConfig::new);

    private final AnimatedBossBar bossBar = new AnimatedBossBar(this);

    private BukkitTask task;

    private Predicate<World> worldFilter;

    /**
     * Keys are lowercase subcommand names. onCommand also uses the key to build the permission
     * node "ultimatebossbar.<key>".
     */
    private final Map<String, Function<CommandSender, String>> commandHandlers = new HashMap<>();

    public UltimateBossBar() {
        this.commandHandlers.put("help", sender -> ChatColor.GREEN + "/ubb [reload|toggle|help]");
        // Clears every bar, player and pipeline first, so the new config starts from nothing. It
        // then re-adds every online player, which also re-enables players who had toggled their
        // bars off.
        this.commandHandlers.put("reload", sender -> {
            this.bossBar.onDisable();

            reloadConfig();
            try {
                loadConfig();
            } catch (IllegalArgumentException ex) {
                nag("Unable to load config! " + ex.getMessage());
                return ChatColor.RED + "Failed to load the config! Check the console for further information.";
            }

            getServer().getOnlinePlayers().forEach(this.bossBar::playerJoin);
            return ChatColor.GREEN + "Reload successful!";
        });
        // Toggle state is simply whether AnimatedBossBar currently tracks the player.
        this.commandHandlers.put("toggle", sender -> {
            if (!(sender instanceof Player)) return ChatColor.RED + "You must be a player for that!";
            Player player = (Player) sender;
            if (this.bossBar.isEnabled(player)) {
                this.bossBar.playerQuit(player);
                return ChatColor.GREEN + "BossBar disabled";
            } else {
                this.bossBar.playerJoin(player);
                return ChatColor.GREEN + "BossBar enabled";
            }
        });
    }

    @Override
    public void onEnable() {
        // Created before any config load or player join, both of which go through
        // BossBarRegistry.getInstance().
        new BossBarRegistry(this);

        // The file must be set before saveDefaultConfig and reloadConfig, which both use the same
        // manager.
        this.config.file(new File(getDataFolder(), "config.yml"));

        saveDefaultConfig();
        try {
            loadConfig();
        } catch (IllegalArgumentException ex) {
            nag("Unable to load config! " + ex.getMessage());
            // After a failed load, no bars are kept, but the timer and the join/quit listeners
            // start, so a later /ubb reload brings the bars.
            this.bossBar.onDisable();
        }
        // Runs AnimatedBossBar.run repeatedly off the main thread, and each bar's update-delay
        // counts these runs.
        this.task = getServer().getScheduler().runTaskTimerAsynchronously(this, this.bossBar, 0L, 0L);

        // Players already online when the plugin enables get no join event, so they are added
        // here.
        getServer().getOnlinePlayers().forEach(this.bossBar::playerJoin);

        PipelineListener.newPipeline(PlayerJoinEvent.class, this)
                .map(PlayerEvent::getPlayer)
                .forEach(this.bossBar::playerJoin);
        PipelineListener.newPipeline(PlayerQuitEvent.class, this)
                .map(PlayerEvent::getPlayer)
                .forEach(this.bossBar::playerQuit);
    }

    @Override
    public void onDisable() {
        if (this.task != null) this.task.cancel();
        this.bossBar.onDisable();
    }

    private void loadConfig() throws IllegalArgumentException {
        // Must come before bossBar.load, because bars without their own world lists copy this
        // filter when they are built.
        this.worldFilter = getWorldFilter(getConfiguration(), true);

        List<AbstractConfig> list = getConfiguration().getSectionList("bars");
        if (list.isEmpty()) {
            throw new IllegalArgumentException("No bars specified in config.yml!");
        }
        this.bossBar.load(list);
    }

    /**
     * enabled-worlds takes precedence over disabled-worlds, and names compare case-insensitively:
     * enabled-worlds [World_Nether] matches a world named "world_nether". For the global filter
     * (isDefault true), having neither list gives an empty disabled list, which accepts every
     * world.
     */
    Predicate<World> getWorldFilter(AbstractConfig section, boolean isDefault) {
        List<String> enabledWorlds = section.getStringList("enabled-worlds");
        if (!enabledWorlds.isEmpty()) {
            ListIterator<String> it = enabledWorlds.listIterator();
            while (it.hasNext()) {
                it.set(it.next().toLowerCase());
            }
            return world -> enabledWorlds.contains(world.getName().toLowerCase());
        }

        List<String> disabledWorlds = section.getStringList("disabled-worlds");
        // Bars without their own world settings fall back to the global filter
        if (disabledWorlds.isEmpty() && !isDefault) return this.worldFilter;

        ListIterator<String> it = disabledWorlds.listIterator();
        while (it.hasNext()) {
            it.set(it.next().toLowerCase());
        }
        return world -> !disabledWorlds.contains(world.getName().toLowerCase());
    }

    /**
     * Always returns true, so Bukkit does not also print the command's usage line.
     */
    private boolean invalid(CommandSender sender, String message) {
        sender.sendMessage(ChatColor.RED + message);
        return true;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, as in a bare "/ubb", the help text is shown.
        String arg = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ENGLISH);
        Function<CommandSender, String> handler = this.commandHandlers.get(arg);
        if (handler == null) return invalid(sender, "Invalid subcommand, type /ubb to view help");
        if (!sender.hasPermission("ultimatebossbar." + arg))
            return invalid(sender, "You are not permitted to do that!");
        String result = handler.apply(sender);
        if (result != null) sender.sendMessage(result);
        return true;
    }

    @Override
    public void nag(String message) {
        getLogger().warning(message);
    }

    /**
     * Logs only the class name and message, without a stack trace.
     */
    public void nag(Throwable throwable) {
        getLogger().warning(throwable.getClass().getName() + ": " + throwable.getMessage());
    }

    @Override
    public void saveDefaultConfig() {
        // Goes through the config manager with the bundled config.yml resource, in place of
        // JavaPlugin's own handling.
        this.config.saveDefaultConfig(() -> getResource("config.yml"));
    }

    @Override
    public void reloadConfig() {
        this.config.reloadConfig();
    }

    public YamlConfig getConfiguration() {
        return this.config.getConfig();
    }

}
