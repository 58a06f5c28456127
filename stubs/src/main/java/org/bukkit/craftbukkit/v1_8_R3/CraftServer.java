// Stand-in for the Minecraft server: org.bukkit.craftbukkit.v1_8_R3.CraftServer
package org.bukkit.craftbukkit.v1_8_R3;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import me.clip.placeholderapi.*;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.boss.*;
import org.bukkit.command.*;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.block.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class CraftServer implements Server {
	private static final String[] USAGES = {"join <player> [world]", "quit <player>", "world <player> <world>", "respawn <player>",
			"break <player> <material[:data]>", "place <player> <material[:data]>", "move <player> <x> <y> <z>", "perm <player> <permission>",
			"set <player> <key> <value...>", "tick [n]", "as <player> <command...>", "bars <player>", "stop"};
	private final File baseDir;
	private final boolean legacy;
	private final PrintStream out;
	private final List<String> output = new ArrayList<>();
	private final CraftScheduler scheduler = new CraftScheduler();
	private final CraftPluginManager pluginManager = new CraftPluginManager();
	private final List<CraftPlayer> players = new CopyOnWriteArrayList<>();
	private final List<CraftBossBar> bars = new CopyOnWriteArrayList<>();
	private final Map<String, World> worlds = new ConcurrentHashMap<>();
	private final Set<String> played = ConcurrentHashMap.newKeySet();
	private final Map<String, Set<String>> permissions = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> values = new ConcurrentHashMap<>();
	private final Map<String, Command> commands = new HashMap<>();
	private final CommandSender console = new CommandSender() {
		@Override
		public void sendMessage(String message) {
			print("[Console] " + message);
		}

		@Override
		public boolean hasPermission(String permission) {
			return true;
		}

		@Override
		public String getName() {
			return "Console";
		}
	};
	private JavaPlugin plugin;

	public CraftServer(File baseDir, boolean legacy, PrintStream out) {
		this.baseDir = baseDir;
		this.legacy = legacy;
		this.out = out;
		Bukkit.setServer(this);
		PlaceholderAPI.getPlaceholders().put("player", new PlaceholderHook() {
			@Override
			public String onPlaceholderRequest(Player p, String id) {
				return id.equals("name") ? p.getName() : id.equals("world") ? p.getWorld().getName() : values(p.getName()).get(id);
			}
		});
	}

	public Plugin load(URL... urls) {
		try {
			ClassLoader loader = new PluginClassLoader(urls, legacy);
			Map<String, Object> yml;
			try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
				yml = new Yaml().load(in);
			}
			String name = (String) yml.get("name");
			Object cmds = yml.get("commands");
			if (cmds instanceof Map) {
				for (Object label : ((Map<?, ?>) cmds).keySet()) commands.put(label.toString().toLowerCase(Locale.ENGLISH), new Command(label.toString()) {});
			}
			plugin = Class.forName((String) yml.get("main"), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
			set("server", this);
			set("name", name);
			set("dataFolder", new File(baseDir, "plugins" + File.separator + name));
			set("logger", logger(name));
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot load plug-in", e);
		}
		// onEnable runs at once, while the server calls onLoad on the plugin before enabling it.
		plugin.onEnable();
		return plugin;
	}

	private void set(String field, Object value) throws ReflectiveOperationException {
		Field f = JavaPlugin.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(plugin, value);
	}

	private Logger logger(String name) {
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new StreamHandler() {
			@Override
			public void publish(LogRecord r) {
				print("[" + name + "] " + r.getLevel() + ": " + new SimpleFormatter().formatMessage(r) + (r.getThrown() == null ? "" : ": " + r.getThrown()));
			}
		});
		return logger;
	}

	public void handle(String line) {
		Bukkit.setServer(this);
		String[] a = line.trim().split("\\s+");
		if (a[0].isEmpty()) return;
		String usage = null;
		for (String u : USAGES) {
			if ((u + " ").startsWith(a[0] + " ")) usage = u;
		}
		if (usage == null) {
			command(console, a);
			return;
		}
		int n = usage.split(" ").length;
		if (a.length < n - (usage.endsWith("]") ? 1 : 0) || a.length > n && !usage.endsWith("...>")) {
			print("Usage: " + usage);
			return;
		}
		CraftPlayer p = a.length > 1 ? getPlayer(a[1]) : null;
		if (p == null && usage.startsWith(a[0] + " <player>") && !"join perm set".contains(a[0])) {
			print("Player not online: " + a[1]);
		} else if (a[0].equals("as")) {
			command(p, Arrays.copyOfRange(a, 2, a.length));
		} else {
			try {
				run(a, p);
			} catch (NumberFormatException e) {
				print("Usage: " + usage);
			}
		}
	}

	private void run(String[] a, CraftPlayer p) {
		switch (a[0]) {
		case "join":
			if (p != null) {
				print("Player already online: " + a[1]);
				return;
			}
			p = new CraftPlayer(a[1], new Location(world(a.length > 2 ? a[2] : "world"), 0, 0, 0), !played.add(a[1]), permissions(a[1]), this::print);
			players.add(p);
			pluginManager.callEvent(new PlayerJoinEvent(p));
			break;
		case "quit":
			pluginManager.callEvent(new PlayerQuitEvent(p));
			players.remove(p);
			break;
		case "world": {
			Location l = p.getLocation();
			p.setLocation(new Location(world(a[2]), l.getX(), l.getY(), l.getZ()));
			pluginManager.callEvent(new PlayerChangedWorldEvent(p, l.getWorld()));
			break;
		}
		case "respawn":
			// Respawns at the player's current location, where the server would choose a spawn
			// point.
			pluginManager.callEvent(new PlayerRespawnEvent(p, p.getLocation()));
			break;
		case "break":
		case "place": {
			String[] m = a[2].split(":", 2);
			byte data = m.length > 1 ? Byte.parseByte(m[1]) : 0;
			Material type = Material.matchMaterial(m[0]);
			if (type == null) {
				print("Unknown material: " + m[0]);
				return;
			}
			Block b = new Block() {
				@Override
				public Material getType() {
					return type;
				}

				@Override
				public byte getData() {
					return data;
				}
			};
			pluginManager.callEvent(a[0].equals("break") ? new BlockBreakEvent(b, p) : new BlockPlaceEvent(b, p));
			break;
		}
		case "move": {
			Location to = new Location(p.getWorld(), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
			PlayerMoveEvent e = new PlayerMoveEvent(p, p.getLocation(), to);
			pluginManager.callEvent(e);
			if (!e.isCancelled()) p.setLocation(to);
			break;
		}
		case "perm":
			permissions(a[1]).add(a[2]);
			break;
		case "set":
			values(a[1]).put(a[2], String.join(" ", Arrays.copyOfRange(a, 3, a.length)));
			break;
		case "tick":
			for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) scheduler.tick();
			break;
		case "bars":
			List<BossBar> list = getBars(p);
			if (list.isEmpty()) print("no bars");
			for (BossBar bar : list) print(bar.toString());
			break;
		default:
			stop();
		}
	}

	/**
	 * Ignores onCommand's result and any permission set in plugin.yml, while the server checks
	 * that permission first and prints the usage when onCommand returns false.
	 */
	private void command(CommandSender sender, String[] a) {
		Command c = commands.get(a[0].toLowerCase(Locale.ENGLISH));
		if (c == null) print("Unknown command");
		else plugin.onCommand(sender, c, a[0], Arrays.copyOfRange(a, 1, a.length));
	}

	private World world(String name) {
		// Any name creates a world here on first use, while the server knows only its loaded
		// worlds.
		return worlds.computeIfAbsent(name, k -> () -> k);
	}

	private Set<String> permissions(String player) {
		return permissions.computeIfAbsent(player, k -> ConcurrentHashMap.newKeySet());
	}

	private Map<String, String> values(String player) {
		return values.computeIfAbsent(player, k -> new ConcurrentHashMap<>());
	}

	void print(String line) {
		synchronized (output) {
			out.println(line);
			output.add(line);
		}
	}

	public List<String> getOutput() {
		synchronized (output) {
			return new ArrayList<>(output);
		}
	}

	public CraftPlayer getPlayer(String name) {
		for (CraftPlayer p : players) {
			if (p.getName().equals(name)) return p;
		}
		return null;
	}

	public List<BossBar> getBars(Player player) {
		List<BossBar> list = new ArrayList<>();
		for (CraftBossBar bar : bars) {
			if (bar.isVisible() && bar.getPlayers().contains(player)) list.add(bar);
		}
		return list;
	}

	public void stop() {
		Bukkit.setServer(this);
		// Only calls onDisable, while the server's plugin disable also cancels the plugin's tasks
		// and unregisters its listeners.
		if (plugin != null) plugin.onDisable();
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers() {
		// Returns the live, writable list, while the server gives an unmodifiable view.
		return players;
	}

	@Override
	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public CraftPluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
		CraftBossBar bar = new CraftBossBar(this, title, color, style, flags);
		bars.add(bar);
		return bar;
	}

	private static class PluginClassLoader extends URLClassLoader {
		private final boolean legacy;

		PluginClassLoader(URL[] urls, boolean legacy) {
			super(urls, CraftServer.class.getClassLoader());
			this.legacy = legacy;
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// With legacy set, the boss bar classes cannot be found, as on servers without the
			// boss bar API.
			if (legacy && name.startsWith("org.bukkit.boss.")) throw new ClassNotFoundException(name);
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c != null) return c;
				try {
					// Looks in the plug-in jar before the parent loader, the reverse of Bukkit's
					// plug-in loader, so classes bundled in the jar win.
					return findClass(name);
				} catch (ClassNotFoundException e) {
					return super.loadClass(name, resolve);
				}
			}
		}

		@Override
		public URL getResource(String name) {
			URL url = findResource(name);
			return url != null ? url : super.getResource(name);
		}
	}
}
