/*
 * Drives a set of configured, animated boss bars for online players. load turns each config
 * section into a Bar. Bars with display "always" are shown to every tracked player, while the
 * others become event pipelines that show the bar for a set time after a join, respawn, world
 * change or block event. players maps each tracked player to an array of bar handles indexed like
 * the bars list, with null where nothing is shown. run is called by a repeating task and pushes
 * animation frames, playerJoin and playerQuit maintain the map, and onDisable tears everything
 * down before a reload.
 */
package me.lorvinia.ultimatebossbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.lorvinia.animationlib.animation.Animatable;
import me.lorvinia.animationlib.animation.AnimatedEnum;
import me.lorvinia.animationlib.animation.AnimatedText;
import me.lorvinia.animationlib.bukkit.PipelineListener;
import me.lorvinia.animationlib.config.AbstractConfig;
import me.lorvinia.animationlib.placeholder.IPlaceholder;
import me.lorvinia.animationlib.placeholder.PlaceholderContext;
import me.lorvinia.animationlib.placeholder.StringBundle;
import me.lorvinia.animationlib.util.pipeline.Pipeline;
import me.lorvinia.ultimatebossbar.animation.AnimatedBoolean;
import me.lorvinia.ultimatebossbar.animation.AnimatedHealth;
import me.lorvinia.ultimatebossbar.api.BossBarRegistry;
import me.lorvinia.ultimatebossbar.api.IBossBar;

import org.apache.commons.lang.Validate;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.material.MaterialData;
import org.bukkit.scheduler.BukkitRunnable;

class AnimatedBossBar implements Runnable, Listener {

    private final UltimateBossBar plugin;

    /**
     * The order of this list fixes the slot index into every player's array, and each pipeline
     * captures its bar's index, so bars are only ever appended, and only during load.
     */
    private final List<Bar> bars = new ArrayList<>();
    /**
     * Having a key here means the player has bars enabled, which isEnabled and the toggle command
     * rely on. Each array is sized when the player is added, so it is as long as bars was at that
     * moment.
     */
    private final Map<Player, IBossBar[]> players = new HashMap<>();
    /**
     * The event pipelines built for triggered bars, kept so onDisable can unregister them.
     */
    private final List<Pipeline<?>> pipelines = new ArrayList<>();

    AnimatedBossBar(UltimateBossBar plugin) {
        this.plugin = plugin;
    }

    /**
     * Removes every shown handle from its player, then empties all state so load can rebuild it
     * from nothing. The reload command and a failed load at startup both call this.
     */
    void onDisable() {
        for (Map.Entry<Player, IBossBar[]> entry : this.players.entrySet()) {
            Player player = entry.getKey();
            for (IBossBar bar : entry.getValue()) {
                if (bar != null) bar.removePlayer(player);
            }
        }
        this.players.clear();
        this.bars.clear();
        this.pipelines.forEach(Pipeline::unregister);
    }

    boolean isEnabled(Player player) {
        return this.players.containsKey(player);
    }

    /**
     * Builds one array slot per loaded bar. Triggered (temp) bars leave their slot null, and their
     * pipeline fills it later. A handle is created for every permanent bar even when the player
     * fails the permission or world check, so run can add the player once they pass.
     */
    void playerJoin(Player player) {
        BossBarRegistry reg = BossBarRegistry.getInstance();
        IBossBar[] bars = new IBossBar[this.bars.size()];
        PlaceholderContext context = PlaceholderContext.create(this.plugin);
        for (int i = 0; i < bars.length; i++) {
            Bar bar = this.bars.get(i);
            if (bar.temp) continue;
            IBossBar boss = bars[i] = reg.newBossBar("Dummy");
            if (bar.isVisible(player) && bar.worldFilter.test(player.getWorld())) {
                bar.apply(player, boss, context);
                boss.addPlayer(player);
            }
        }
        this.players.put(player, bars);
    }

    void playerQuit(Player player) {
        // A null result means the player was never tracked or has already toggled off, so there is
        // nothing to undo.
        IBossBar[] bars = this.players.remove(player);
        if (bars == null) return;
        for (IBossBar bar : bars) {
            if (bar != null) bar.removePlayer(player);
        }
    }

    /**
     * Throws IllegalArgumentException when no bar could be loaded, or straight from the display
     * switch on an unknown display value. Any other bad bar section is only logged and skipped.
     */
    void load(List<AbstractConfig> list) throws IllegalArgumentException {
        boolean legacy = BossBarRegistry.getInstance().isLegacy();

        int to;
        // On legacy servers only the first section is read; for example, three sections give to =
        // 1.
        if (legacy && list.size() > 1) {
            this.plugin.nag("Only 1 boss bar is supported on versions below 1.9!");
            to = 1;
        } else to = list.size();

        for (int i = 0; i < to; i++) {
            AbstractConfig section = list.get(i);

            // Normalised so that "ON_JOIN", "on_join" and "on-join" all reach the same case below.
            String display = section.getString("display", "always")
                    .toLowerCase(Locale.ENGLISH).replace('_', '-');
            boolean temp = !display.equals("always");

            Bar bar;
            try {
                // Construction failures, such as a missing title, are caught here so the remaining
                // bars still load.
                bar = new Bar(section, temp);
            } catch (IllegalArgumentException ex) {
                this.plugin.nag("Failed to load boss bar " + section + "!");
                this.plugin.nag("Cause: " + ex.getMessage());
                continue;
            }

            if (temp) {
                // Defaults accept every event and read the player from a PlayerEvent; the cases
                // below replace them where the event needs something else.
                Predicate<? super Event> predicate = e -> true;
                Function<? super Event, Player> getPlayer = e -> ((PlayerEvent) e).getPlayer();

                Class<? extends Event> event;
                switch (display) {
                    case "on-join":
                    case "on-rejoin":
                    case "on-first-join":
                        event = PlayerJoinEvent.class;
                        // Plain on-join keeps the always-true predicate.
                        if (display.equals("on-rejoin")) {
                            predicate = e -> {
                                Player player = ((PlayerEvent) e).getPlayer();
                                return player.hasPlayedBefore();
                            };
                        } else if (display.equals("on-first-join")) {
                            predicate = e -> {
                                Player player = ((PlayerEvent) e).getPlayer();
                                return !player.hasPlayedBefore();
                            };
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
                            getPlayer = e -> ((BlockPlaceEvent) e).getPlayer();
                        }

                        // "blocks" may be a comma-separated string or a list of strings. List
                        // entries may themselves contain commas, which the loop below splits
                        // again.
                        Object o = section.get("blocks");
                        List<String> strings;
                        if (o instanceof String) {
                            strings = Stream.of(((String) o).split(","))
                                    .map(String::trim).collect(Collectors.toList());
                        } else if (o instanceof List) {
                            strings = ((List<?>) o).stream()
                                    .filter(String.class::isInstance)
                                    .map(String.class::cast)
                                    .collect(Collectors.toList());
                        } else strings = Collections.emptyList();

                        // Entries are either "type" or "type:data[:data...]"
                        List<Object> blocks = new ArrayList<>();
                        // For example, "stone, wool:1:14" yields STONE as a plain type, plus wool
                        // with data 1 and wool with data 14.
                        for (String s : strings) {
                            for (String mD : s.toLowerCase(Locale.ENGLISH).split(",")) {
                                String[] arr = mD.trim().split(":");
                                Material type = MaterialMatcher.parse(arr[0]);
                                // Unknown names and bad data values are logged and skipped, and
                                // they do not fail the bar.
                                if (type == null) this.plugin.nag("Unknown block ID: " + arr[0]);
                                else if (arr.length == 1) blocks.add(type);
                                else for (int j = 1; j < arr.length; j++) {
                                    String d = arr[j];
                                    try {
                                        byte damage = Byte.parseByte(d.trim());
                                        blocks.add(new MaterialData(type, damage));
                                    } catch (NumberFormatException ex) {
                                        this.plugin.nag("Invalid data value: " + d);
                                    }
                                }
                            }
                        }

                        // If no block was listed, or every entry was skipped, the predicate stays
                        // always-true, so any block triggers the bar.
                        if (!blocks.isEmpty()) {
                            predicate = e -> {
                                Block b = ((BlockEvent) e).getBlock();
                                // A plain Material entry matches that type with any data value,
                                // while a MaterialData entry must match both type and data.
                                MaterialData data = new MaterialData(b.getType(), b.getData());
                                for (Object material : blocks) {
                                    if (material instanceof Material) {
                                        if (data.getItemType() == material) return true;
                                    } else if (material.equals(data)) return true;
                                }
                                return false;
                            };
                        }
                        break;
                    default:
                        // This is not inside the try above, so it leaves load entirely and fails
                        // the whole config.
                        throw new IllegalArgumentException("Unknown display: " + display);
                }

                // index is this bar's position once it is appended at the end of the loop body.
                // duration is in server ticks and defaults to 60.
                int index = this.bars.size(), duration = section.getInt("duration", 60);

                // Copied into an effectively final local so the lambda can capture it, because
                // getPlayer is reassigned above.
                Function<? super Event, Player> playerGetter = getPlayer;
                // Listens at MONITOR priority and skips cancelled events, so the bar only shows
                // for actions that went through.
                this.pipelines.add(PipelineListener.newPipeline(event, EventPriority.MONITOR, this.plugin)
                        .exclude(e -> e instanceof Cancellable && ((Cancellable) e).isCancelled())
                        .filter(predicate)
                        .peek(e -> {
                            Player p = playerGetter.apply(e);
                            IBossBar[] bars = this.players.get(p);
                            // Players with no entry, for example after toggling off, get nothing,
                            // and so do players that fail the bar's permission or world filter.
                            if (bars == null || !bar.isVisible(p) || !bar.worldFilter.test(p.getWorld())) return;
                            // Every trigger makes a fresh bar, in place of one an earlier trigger
                            // still shows, and schedules its own removal.
                            if (bars[index] != null) bars[index].removePlayer(p);
                            IBossBar boss = bars[index] = BossBarRegistry.getInstance().newBossBar("Dummy");
                            bar.apply(p, boss, PlaceholderContext.create(this.plugin));
                            boss.addPlayer(p);
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    // This writes to the array captured when the event fired, so
                                    // an array built by a later join is left alone, and so is a
                                    // slot that a later trigger holds.
                                    if (bars[index] == boss) bars[index] = null;
                                    boss.removePlayer(p);
                                }
                            }.runTaskLater(this.plugin, duration);
                        })
                );
            }
            // Appended only after its pipeline has captured index, which keeps index equal to the
            // bar's position in the list.
            this.bars.add(bar);
        }
        // Fails when every section failed to build.
        Validate.isTrue(!this.bars.isEmpty(), "No bars loaded!");
    }

    /**
     * Called on each run of the plugin's timer. Each bar counts its own runs, and on a run where
     * tick returns true, the permanent bar's handle is refreshed for each tracked player.
     * Triggered bars still advance their animation here but are drawn only when their pipeline
     * fires. One placeholder context serves the whole pass.
     */
    @Override
    public void run() {
        PlaceholderContext context = PlaceholderContext.create(this.plugin);
        for (int i = 0, size = this.bars.size(); i < size; i++) {
            Bar bar;
            if ((bar = this.bars.get(i)).tick() && !bar.temp) {
                for (Map.Entry<Player, IBossBar[]> entry : this.players.entrySet()) {
                    IBossBar target = entry.getValue()[i];
                    if (target == null) continue;

                    Player player = entry.getKey();

                    // Leaving an allowed world hides the bar but keeps the handle, so the bar
                    // reappears once the player returns to an allowed world.
                    if (!bar.worldFilter.test(player.getWorld())) {
                        target.removePlayer(player);
                        continue;
                    }

                    // Permission is rechecked on every frame, so granting or revoking it shows or
                    // hides the bar at the next update.
                    if (bar.isVisible(player)) {
                        target.addPlayer(player);
                        bar.apply(entry.getKey(), target, context);
                    } else {
                        target.removePlayer(player);
                    }
                }
            }
        }
    }

    /**
     * One configured bar: its animated properties, update rate, permission rule, world filter and
     * whether it is triggered. All animatables advance together, so each frame shows a matching
     * title, colour, style, health and set of flags.
     */
    private class Bar {

        private final AnimatedText title = new AnimatedText();
        private final AnimatedEnum<IBossBar.Color> color = AnimatedEnum.of(IBossBar.Color.class);
        private final AnimatedEnum<IBossBar.Style> style = AnimatedEnum.of(IBossBar.Style.class);
        private final AnimatedHealth health = new AnimatedHealth(), maxHealth = new AnimatedHealth();
        private final AnimatedBoolean darkenSky = new AnimatedBoolean(), playMusic = new AnimatedBoolean(), fog = new AnimatedBoolean();
        private final List<Animatable<?>> animatables = Arrays.asList(
                this.title,
                this.color,
                this.style,
                this.health,
                this.maxHealth,
                this.darkenSky,
                this.playMusic,
                this.fog
        );
        private final int interval;
        private final String permission;
        private final boolean negatePermission;
        private final Predicate<World> worldFilter;
        private final boolean temp;

        /**
         * Every property has a default except the title, which must yield at least one frame.
         */
        Bar(AbstractConfig section, boolean temp) throws IllegalArgumentException {
            this.temp = temp;

            this.title.load(AnimatedBossBar.this.plugin, section, "title", null);
            Validate.isTrue(!this.title.isEmpty(), "No Title specified!");
            this.color.load(AnimatedBossBar.this.plugin, section, "color", IBossBar.Color.PINK);
            this.style.load(AnimatedBossBar.this.plugin, section, "style", IBossBar.Style.SOLID);
            this.health.load(AnimatedBossBar.this.plugin, section, "health", IPlaceholder.constant(100D));
            this.maxHealth.load(AnimatedBossBar.this.plugin, section, "max-health", IPlaceholder.constant(100D));
            this.darkenSky.load(AnimatedBossBar.this.plugin, section, "darken-sky", false);
            this.playMusic.load(AnimatedBossBar.this.plugin, section, "play-music", false);
            this.fog.load(AnimatedBossBar.this.plugin, section, "create-fog", false);

            // The number of timer runs between frames; see tick for the exact count.
            this.interval = section.getInt("update-delay", 20);

            // A leading '-' means the bar is shown to players WITHOUT the permission
            String permission = section.getString("permission");
            if (permission != null) {
                this.negatePermission = permission.startsWith("-");
                this.permission = (this.negatePermission ? permission.substring(1) : permission);
            } else {
                this.permission = null;
                this.negatePermission = false;
            }
            // With no world lists in the section, this returns the global filter, which loadConfig
            // sets before any bar is built.
            this.worldFilter = AnimatedBossBar.this.plugin.getWorldFilter(section, false);
        }

        /**
         * Returns true once every interval + 1 calls, because the counter is compared before it is
         * incremented. With update-delay 20, calls 1 to 20 raise the counter from 0 to 20, and the
         * 21st call matches, resets it to 0 and advances the animation. An interval of 0 fires on
         * every call.
         */
        boolean tick() {
            if (this.currentTick++ == this.interval) {
                this.currentTick = 0;
                next();
                return true;
            }
            return false;
        }

        void next() {
            this.animatables.forEach(Animatable::next);
        }

        /**
         * Health and max health are evaluated per player. Health is clamped into 0..max before
         * dividing: health 150 with max 100 gives progress 1.0, health -5 gives 0, and a max of 0
         * gives 0 rather than a division by zero.
         */
        void apply(Player player, IBossBar bar, PlaceholderContext context) {
            bar.setTitle(this.title.get().toString(player, context));
            bar.setColor(this.color.get());
            bar.setStyle(this.style.get());

            double health = this.health.get().invoke(AnimatedBossBar.this.plugin, player);
            double maxHealth = this.maxHealth
                    .get().invoke(AnimatedBossBar.this.plugin, player);
            if (health < 0D) health = 0D;
            else if (health > maxHealth) health = maxHealth;
            bar.setProgress(maxHealth == 0D ? 0D : health / maxHealth);

            // Each flag is either added or removed on every apply, so a handle reused across
            // frames never keeps a flag from an earlier frame.
            if (this.darkenSky.get()) bar.addFlag(IBossBar.Flag.DARKEN_SKY);
            else bar.removeFlag(IBossBar.Flag.DARKEN_SKY);

            if (this.playMusic.get()) bar.addFlag(IBossBar.Flag.PLAY_BOSS_MUSIC);
            else bar.removeFlag(IBossBar.Flag.PLAY_BOSS_MUSIC);

            if (this.fog.get()) bar.addFlag(IBossBar.Flag.CREATE_FOG);
            else bar.removeFlag(IBossBar.Flag.CREATE_FOG);
        }

        boolean isVisible(Player player) {
            // With permission "vip", the bar shows when the player has vip. With "-vip",
            // negatePermission is true and the bar shows only when hasPermission returns false.
            // With no permission set, everyone sees it.
            return this.permission == null || this.negatePermission != player.hasPermission(this.permission);
        }

        /**
         * Counts calls to tick since the last frame. It starts at 0, so the first frame comes
         * after interval + 1 calls.
         */
        private int currentTick = 0;
    }
}
