/*
 * Keeps per-player boss bars built from config sections and refreshes them as their animated
 * properties change. load turns each section into a Bar in list order. For a section whose display
 * is not "always", it also registers an event pipeline that shows that bar for a set time when a
 * matching event fires. playerJoin gives each player an IBossBar array with one slot per loaded
 * bar, at the same index as in bars. run ORs the change bits of each bar's animatables and writes
 * only the changed properties into every filled slot. onDisable drops all of this state, so load
 * and then playerJoin for online players must follow before anything shows again.
 */
package me.lorvinia.ultimatebossbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.lorvinia.animationlib.Nagger;
import me.lorvinia.animationlib.animation.AbsAnimatable;
import me.lorvinia.animationlib.animation.IAnimatable;
import me.lorvinia.animationlib.bukkit.PipelineListener;
import me.lorvinia.animationlib.config.ConfigSection;
import me.lorvinia.animationlib.placeholder.CtxPlaceholder;
import me.lorvinia.animationlib.placeholder.IPlaceholder;
import me.lorvinia.animationlib.placeholder.PlaceholderContext;
import me.lorvinia.animationlib.placeholder.StringBundle;
import me.lorvinia.animationlib.util.pipeline.AbstractPipeline;
import me.lorvinia.animationlib.util.pipeline.Pipeline;
import me.lorvinia.ultimatebossbar.api.BossBarRegistry;
import me.lorvinia.ultimatebossbar.api.IBossBar;

import org.apache.commons.lang.Validate;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.material.MaterialData;

class AnimatedBossBar implements Runnable {

	/**
	 * Parses a config value as a boolean: true only for one of the listed words in any case, so
	 * "Yes" gives true and "1" or "off" give false.
	 */
	private static final BiFunction<Nagger, Object, Boolean> BOOLEAN_FUNCTION = new BiFunction<Nagger, Object, Boolean>() {

		private final Set<String> values = new HashSet<>(Arrays.asList(
				"true", "yes", "on", "allow", "enable"
		));

		@Override
		public Boolean apply(Nagger nagger, Object o) {
			// Locale.ENGLISH keeps the lowercasing the same whatever the server locale is.
			return values.contains(o.toString().toLowerCase(Locale.ENGLISH));
		}
	};
	/**
	 * Turns a config value into a double placeholder. A plain number such as "75" becomes a
	 * constant. Any other text must contain placeholders, which are resolved and parsed again on
	 * every call.
	 */
	private static final BiFunction<Nagger, Object, IPlaceholder<Double>> DOUBLE_FUNCTION
			= (nagger, o) -> {
		String string = o.toString();
		IPlaceholder<Double> result;
		try {
			result = IPlaceholder.constant(Double.parseDouble(string));
		} catch (NumberFormatException noNumber) {
			StringBundle sb = StringBundle.parse(Nagger.ILLEGAL_ARGUMENT, string);
			if (!sb.containsPlaceholders()) {
				// Text that is neither a number nor holds placeholders is rejected as a config
				// error.
				throw new IllegalArgumentException(string + " is not a number!");
			}
			// Resolves the bundle for the viewer and context and parses the result. Output that
			// does not parse is reported through the caller's nagger and gives 0.
			result = (CtxPlaceholder<Double>) (nag, who, ctx) -> {
				String text = sb.invoke(nagger, who, ctx);
				try {
					return Double.parseDouble(text);
				} catch (NumberFormatException parseFailed) {
					nag.nag("Expected number, got " + text);
					return 0D;
				}
			};
		}
		return result;
	};

	private final UltimateBossBar plugin;
	/**
	 * Loaded bars in config order; a bar's index here is also its slot in every player's IBossBar
	 * array.
	 */
	private final List<Bar> bars = new ArrayList<>();
	/**
	 * Players with bars enabled, each mapped to their slot array; a player who has toggled bars
	 * off has no entry, and a null slot means that temporary bar is not showing.
	 */
	private final Map<Player, IBossBar[]> players = new HashMap<>();

	/**
	 * One event pipeline per temporary bar; these are unregistered by onDisable.
	 */
	private final List<Pipeline<?>> pipelines = new ArrayList<>();

	AnimatedBossBar(UltimateBossBar plugin) {
		this.plugin = plugin;
	}

	/**
	 * Hides every bar from its player, then forgets all bars and pipelines.
	 */
	void onDisable() {
		for (Map.Entry<Player, IBossBar[]> entry : players.entrySet()) {
			Player player = entry.getKey();
			for (IBossBar bar : entry.getValue()) {
				if (bar != null) bar.remove(player);
			}
		}
		players.clear();
		bars.clear();

		pipelines.forEach(AbstractPipeline::unregister);
		pipelines.clear();
	}
	
	void playerJoin(Player player) {
		BossBarRegistry reg = BossBarRegistry.getInstance();
		// The array is sized to the current bars list so that its indices match bars; temporary
		// bars keep null slots until their trigger fires.
		IBossBar[] bars = new IBossBar[this.bars.size()];
		PlaceholderContext context = PlaceholderContext.create(plugin);
		for (int i = 0; i < bars.length; i++) {
			Bar bar = this.bars.get(i);
			if (!bar.temp) {
				IBossBar boss = bars[i] = reg.newBossBar();
				// A bar whose permission or world filter fails still gets its IBossBar, so run can
				// add the player later once the filter passes.
				if (bar.predicate.test(player)) {
					// Integer.MAX_VALUE sets every update bit, so all properties are written
					// before the bar is first shown.
					bar.apply(player, boss, context, Integer.MAX_VALUE);
					boss.add(player);
				}
			}
		}
		players.put(player, bars);
	}
	
	/**
	 * Hides and forgets the player's bars; does nothing for a player who has no entry.
	 */
	void playerQuit(Player player) {
		IBossBar[] bars = players.remove(player);
		if (bars == null) return;
		for (IBossBar bar : bars) {
			if (bar != null) bar.remove(player);
		}
	}

	/**
	 * Flips visibility: a player with an entry has it removed and every bar hidden (false); a
	 * player without one gets fresh slots through playerJoin (true).
	 */
	boolean toggle(Player player) {
		IBossBar[] bars = players.remove(player);
		if (bars == null) {
			playerJoin(player);
			return true;
		} else {
			for (IBossBar bar : bars) {
				if (bar != null) bar.remove(player);
			}
			return false;
		}
	}

	/**
	 * Sections whose Bar fails to build are skipped with a warning, but an unknown display value
	 * throws out of the whole load, and so does ending with no bars.
	 */
	void load(List<ConfigSection> list) throws IllegalArgumentException {
		boolean legacy = BossBarRegistry.getInstance().isLegacy();

		int to;
		// The legacy registry supports a single bar, so only the first section is used.
		if (legacy && list.size() > 1) {
			plugin.nag("Only 1 boss bar is supported on versions below 1.9!");
			to = 1;
		} else {
			to = list.size();
		}

		for (int i = 0; i < to; i++) {
			ConfigSection section = list.get(i);
			// Normalizes the value, so "On_First_Join" becomes "on-first-join".
			String display = section.getString("display", "always")
							.toLowerCase(Locale.ENGLISH).replace('_', '-');
			boolean temp = !display.equals("always");

			Bar bar;
			try {
				bar = new Bar(section, temp);
			} catch (IllegalArgumentException ex) {
				plugin.nag("Failed to load boss bar " + section + "!");
				plugin.nag("Cause: " + ex.getMessage());
				continue;
			}
			if (temp) {
				Class<? extends Event> event;
				// By default every event passes and the player comes from a PlayerEvent; the block
				// cases replace both of these.
				Predicate<? super Event> predicate = e -> true;
				Function<? super Event, Player> getPlayer = e -> ((PlayerEvent) e).getPlayer();

				switch (display) {
					case "on-join":
					case "on-rejoin":
					case "on-first-join":
						event = PlayerJoinEvent.class;
						switch (display) {
							case "on-rejoin":
								predicate = e -> (((PlayerEvent) e).getPlayer().hasPlayedBefore());
								break;
							case "on-first-join":
								predicate = e -> (!((PlayerEvent) e).getPlayer().hasPlayedBefore());
								break;
						}
						break;
					case "on-world-change":
						event = PlayerChangedWorldEvent.class;
						break;
					case "on-respawn":
						event = PlayerRespawnEvent.class;
						break;
					case "on-block-break":
					case "on-block-place":
						if (display.equals("on-block-break")) {
							event = BlockBreakEvent.class;
							getPlayer = e -> ((BlockBreakEvent) e).getPlayer();
						} else {
							event = BlockPlaceEvent.class;
							getPlayer = e -> (((BlockPlaceEvent) e).getPlayer());
						}
						Object o = section.get("blocks");
						// "blocks" may be one comma-separated string or a list of strings; any
						// other value gives no entries.
						List<String> strings = (o instanceof String
								? Stream.of(((String) o).split(",")).map(String::trim)
								: (o instanceof List
								? ((List<?>) o).stream().filter(obj -> obj instanceof String).map(obj -> (String) obj)
								: Stream.<String>empty()))
								.collect(Collectors.toList());
						List<Object> blocks = new ArrayList<>();
						for (String s : strings) {
							// Each item has the form name or name:data:data. For example,
							// "stone:1:2" adds MaterialData entries for data 1 and 2, while
							// "stone" alone matches any data value.
							for (String m : s.toLowerCase(Locale.ENGLISH).split(",")) {
								String[] split = m.trim().split(":");
								Material type = MaterialParser.parse(split[0]);
								if (type == null) plugin.nag("Unknown block ID: " + split[0]);
								else if (split.length == 1)
									blocks.add(type);
								else for (int j = 1; j < split.length; j++) {
									String d = split[j];
									try {
										blocks.add(new MaterialData(type, Byte.parseByte(d.trim())));
									} catch (NumberFormatException ex) {
										plugin.nag("Invalid data value: " + d);
									}
								}
							}
						}
						// With no valid block entries the predicate stays e -> true, so any broken
						// or placed block triggers the bar.
						if (!blocks.isEmpty()) {
							predicate = e -> {
								Block b = ((BlockEvent) e).getBlock();
								MaterialData data = new MaterialData(b.getType(), b.getData());
								for (Object material : blocks) {
									// A Material entry compares only the block type, while a
									// MaterialData entry needs both type and data to be equal.
									if (material instanceof Material ? data.getItemType() == material : material.equals(data))
										return true;
								}
								return false;
							};
						}
						break;
					default:
						throw new IllegalArgumentException("Unknown display: " + display);
				}
				// This bar is added to bars only after this code, so bars.size() is the slot it
				// will take. The duration is in ticks and defaults to 60.
				int index = bars.size(), duration = section.getInt("duration", 60);
				Function<? super Event, Player> playerGetter = getPlayer;
				// With MONITOR priority and cancelled events excluded, the bar appears only for
				// events that went through.
				pipelines.add(PipelineListener.newPipeline(event, EventPriority.MONITOR, plugin)
						.exclude(e -> (e instanceof Cancellable && ((Cancellable) e).isCancelled()))
						.filter(predicate)
						.peek(e -> {
							Player p = playerGetter.apply(e);
							IBossBar[] bars = this.players.get(p);
							// Player has toggled the boss bars off, or fails the bar's permission or
							// world filter
							if (bars == null || !bar.predicate.test(p)) return;
							// A bar still shown from an earlier trigger is replaced
							if (bars[index] != null) bars[index].remove(p);
							IBossBar boss = bars[index] = BossBarRegistry.getInstance().newBossBar();
							bar.apply(p, boss,
									PlaceholderContext.create(plugin), Integer.MAX_VALUE);
							boss.add(p);
							// Once duration ticks pass, the slot is cleared, unless a later trigger
							// holds it, so run() skips it and the bar is removed.
							plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
								if (bars[index] == boss) bars[index] = null;
								boss.remove(p);
							}, duration);
						}));
			}
			this.bars.add(bar);
		}
		Validate.isTrue(!bars.isEmpty(), "No bars loaded!");
	}

	/**
	 * A full refresh happens every time the timer entry fires, because its mask is
	 * Integer.MAX_VALUE and sets every bit. Otherwise, if only the title animation advanced, tick
	 * is UPDATE_TITLE and just the title is rewritten.
	 */
	@Override
	public void run() {
		PlaceholderContext context = PlaceholderContext.create(plugin);
		for (int i = 0, size = bars.size(); i < size; ++i) {
			int tick = 0;
			Bar bar = bars.get(i);
			for (AnimEntry entry : bar.animatables) {
				tick |= (entry.anim.tick() ? entry.mask : 0);
			}
			if (tick != 0) {
				for (Map.Entry<Player, IBossBar[]> entry : players.entrySet()) {
					// Temporary bars that are not showing have null slots and are skipped.
					IBossBar target = entry.getValue()[i];
					if (target == null) continue;
					Player player = entry.getKey();
					if (bar.predicate.test(player)) {
						// add is called on each update, so a player who newly passes the filter,
						// for example after changing worlds, starts seeing the bar.
						target.add(player);
						bar.apply(player, target, context, tick);
					} else target.remove(player);
				}
			}
		}
	}
	
	/**
	 * Pairs a progress threshold (a fraction, 0 to 1) with a color, ordered by threshold. Two
	 * entries with the same threshold compare equal, so the TreeSet keeps only the first.
	 */
	private static class ColorEntry implements Comparable<ColorEntry> {
		private final double progress;
		private final IBossBar.Color color;
		private ColorEntry(double progress, IBossBar.Color color) {
			this.progress = progress;
			this.color = color;
		}
		@Override
		public int compareTo(ColorEntry o) {
			return Double.compare(progress, o.progress);
		}
	}

	private class Bar {

		/**
		 * One bit per property; run ORs them into a tick mask and apply writes only the properties
		 * whose bits are set.
		 */
		private static final int UPDATE_TITLE = 1,
				UPDATE_COLOR = 1 << 1,
				UPDATE_STYLE = 1 << 2,
				UPDATE_HEALTH = 1 << 3,
				UPDATE_MAX_HEALTH = 1 << 4,
				UPDATE_DARKEN_SKY = 1 << 5,
				UPDATE_CREATE_FOG = 1 << 6;
		
		private final AbsAnimatable<StringBundle> title = AbsAnimatable.ofText(false);
		/**
		 * A single color name gives a fixed color. A list such as "25=red,100=green" gives red up
		 * to progress 0.25, green up to 1.0, and pink above the last threshold.
		 */
		private final AbsAnimatable<DoubleFunction<IBossBar.Color>> color = new AbsAnimatable<DoubleFunction<IBossBar.Color>>() {

			@Override
			protected DoubleFunction<IBossBar.Color> get(Nagger nagger, Object o) {
				String str = o.toString().toUpperCase(Locale.ENGLISH).replace('-', '_');
				try {
					IBossBar.Color color = IBossBar.Color.valueOf(str);
					return progress -> color;
				} catch (IllegalArgumentException noColor) {
					Set<ColorEntry> set = new TreeSet<>();
					for (String part : str.split(",")) {
						// A part without '=' gives index -1, so substring throws
						// StringIndexOutOfBoundsException and is reported as an invalid part.
						// NumberFormatException must be caught before IllegalArgumentException
						// because it is a subclass of it.
						int index = part.indexOf('=');
						try {
							set.add(new ColorEntry(Double.parseDouble(
									part.substring(0, index).trim()) / 100D,
									IBossBar.Color.valueOf(part.substring(index + 1).trim())));
						} catch (NumberFormatException ex) {
							nagger.nag("Not a number: '" + part.substring(0, index).trim() + "'");
						} catch (IllegalArgumentException ex) {
							nagger.nag("Not a color: '" + part.substring(index + 1).trim() + "'");
						} catch (StringIndexOutOfBoundsException ex) {
							nagger.nag("Invalid part: '" + part + "'");
						}
					}
					// If no part was valid, null is returned instead of a function.
					if (set.isEmpty()) return null;
					ColorEntry[] values = set.toArray(new ColorEntry[0]);
					return progress -> {
						for (ColorEntry entry : values) {
							if (progress <= entry.progress) return entry.color;
						}
						return IBossBar.Color.PINK;
					};
				}
			}
		};
		private final AbsAnimatable<IBossBar.Style> style = AbsAnimatable.ofEnum(IBossBar.Style.class);
		private final AbsAnimatable<IPlaceholder<Double>> health = AbsAnimatable.of(DOUBLE_FUNCTION),
				maxHealth = AbsAnimatable.of(DOUBLE_FUNCTION);
		private final AbsAnimatable<Boolean> darkenSky = AbsAnimatable.of(BOOLEAN_FUNCTION),
				createFog = AbsAnimatable.of(BOOLEAN_FUNCTION);
		
		/**
		 * Only entries whose animatable reports itself animated; run scans these to find which
		 * properties changed.
		 */
		private final AnimEntry[] animatables;
		/**
		 * The section's world filter, combined with its permission check if one is given.
		 */
		private final Predicate<Player> predicate;

		/**
		 * True when display is anything other than "always"; such a bar shows only after its
		 * trigger event.
		 */
		private final boolean temp;
		
		Bar(ConfigSection section, boolean temp) throws IllegalArgumentException {
			this.temp = temp;
			// A negative update-delay is clamped to 0.
			int updateDelay = Math.max(section.getInt("update-delay", 20), 0);
			// Defaults apply to missing keys: pink, solid, and health and max-health of 100, which
			// give a full bar.
			AbsAnimatable.loadAll(plugin, section, updateDelay,
					"title", title, null,
					"color", color, (DoubleFunction<IBossBar.Color>) progress -> IBossBar.Color.PINK,
					"style", style, IBossBar.Style.SOLID,
					"health", health, IPlaceholder.constant(100D),
					"max-health", maxHealth, IPlaceholder.constant(100D),
					"darken-sky", darkenSky, false,
					"create-fog", createFog, false);
			
			if (title.isEmpty()) throw new IllegalArgumentException("No Title specified!");

			String permission = section.getString("permission");
			// With isDefault false, a section that names no worlds falls back to the global world
			// filter.
			Predicate<Player> predicate = plugin.getWorldFilter(section, false);
			if (permission != null) {
				// A leading '-' inverts the check, so "-vip" shows the bar only to players without
				// "vip".
				if (permission.startsWith("-")) {
					String perm = permission.substring(1);
					predicate = predicate.and(player -> !player.hasPermission(perm));
				} else {
					predicate = predicate.and(player -> player.hasPermission(permission));
				}
			}
			this.predicate = predicate;

			// The timer entry's Integer.MAX_VALUE mask forces a full refresh on its schedule. The
			// title's inner animatables are added with the title bit. Entries that are not
			// animated are dropped.
			animatables = Stream.concat(
					Stream.of(
							new AnimEntry(title, UPDATE_TITLE),
							new AnimEntry(color, UPDATE_COLOR),
							new AnimEntry(style, UPDATE_STYLE),
							new AnimEntry(health, UPDATE_HEALTH),
							new AnimEntry(maxHealth, UPDATE_MAX_HEALTH),
							new AnimEntry(darkenSky, UPDATE_DARKEN_SKY),
							new AnimEntry(createFog, UPDATE_CREATE_FOG),
							new AnimEntry(IAnimatable.timer(updateDelay), Integer.MAX_VALUE)
					),
					title.stream().map(anim -> new AnimEntry(anim, UPDATE_TITLE))
			).filter(entry -> entry.anim.isAnimated()).toArray(AnimEntry[]::new);
		}
		
		void apply(Player player, IBossBar bar, PlaceholderContext context, int tick) {
			if ((tick & UPDATE_TITLE) != 0)
				bar.set(IBossBar.TITLE, title.get().toString(player, context));
			if ((tick & (UPDATE_HEALTH | UPDATE_MAX_HEALTH)) != 0) {
				// If evaluating either value throws, its default stays in place: health 0 or max
				// 1.
				double health = 0D, maxHealth = 1D;
				Nagger nagger = Nagger.ILLEGAL_ARGUMENT;
				try {
					health = this.health.get().invoke(nagger, player);
				} catch (IllegalArgumentException ignored) {}
				try {
					maxHealth = this.maxHealth.get().invoke(nagger, player);
				} catch (IllegalArgumentException ignored) {}
				// Clamps progress: a negative value on either side gives 0, health at or above max
				// gives 1, and otherwise the ratio applies, so 30 of 120 gives 0.25.
				bar.set(IBossBar.PROGRESS, (health < 0D || maxHealth < 0D) ? 0D
						: (health >= maxHealth ? 1D : health / maxHealth));
			}
			// Color comes after progress, so a progress-based color reads the value just written;
			// with only the color bit set, it reads the bar's current progress.
			if ((tick & UPDATE_COLOR) != 0)
				bar.set(IBossBar.COLOR, color.get().apply(bar.get(IBossBar.PROGRESS)));
			if ((tick & UPDATE_STYLE) != 0)
				bar.set(IBossBar.STYLE, style.get());
			if ((tick & UPDATE_DARKEN_SKY) != 0)
				bar.set(IBossBar.DARKEN_SKY, darkenSky.get());
			if ((tick & UPDATE_CREATE_FOG) != 0)
				bar.set(IBossBar.CREATE_FOG, createFog.get());
		}
	}

	/**
	 * Links an animatable to the update bits that a change in it sets.
	 */
	private static class AnimEntry {
		final IAnimatable<?> anim;
		final int mask;

		AnimEntry(IAnimatable<?> anim, int mask) {
			this.anim = anim;
			this.mask = mask;
		}
	}

}
