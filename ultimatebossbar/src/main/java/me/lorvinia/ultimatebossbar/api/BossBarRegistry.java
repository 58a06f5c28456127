/*
 * Picks once how boss bars are built: the native Bukkit bar when org.bukkit.boss.BossBar exists,
 * otherwise a LegacyBossBar driven by entity packets. The constructor may run only once and
 * publishes itself through getInstance. In legacy mode every bar from newBossBar joins a weak set.
 * Two monitor-priority listeners forward uncancelled player moves to each bar's move and world
 * changes to each bar's show, so the fake entities follow players.
 */
package me.lorvinia.ultimatebossbar.api;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import me.lorvinia.animationlib.bukkit.PipelineListener;
import me.lorvinia.ultimatebossbar.UltimateBossBar;

import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerMoveEvent;

public class BossBarRegistry {

    private static BossBarRegistry instance;

    public static BossBarRegistry getInstance() {
        return instance;
    }

    /**
     * Weak keys let dropped legacy bars be collected without an unregister call; only legacy bars
     * enter, which the casts in the listeners rely on.
     */
    private final Set<IBossBar> registry = Sets.newSetFromMap(new WeakHashMap<>());
    private final Supplier<IBossBar> barSupplier;
    private final boolean legacy;

    public BossBarRegistry(UltimateBossBar plugin) {
        if (instance != null) {
            throw new IllegalStateException("Already initialized!");
        }
        instance = this;
        boolean legacy = false;
        Supplier<IBossBar> supplier;
        try {
            Class.forName("org.bukkit.boss.BossBar");
            supplier = BukkitBossBar::new;
        } catch (ClassNotFoundException yUNoUpdate) {
            legacy = true;
            try {
                // Serves as a probe: valueOf throws IllegalArgumentException when the constant is
                // missing, which selects the setup that puts the entity at Y 0 instead of 20
                // blocks ahead along the look direction.
                EntityType.valueOf("WITHER");
                supplier = () -> new LegacyBossBar(300, 64,
                        loc -> loc.toVector().add(loc.getDirection().multiply(20)));
            } catch (IllegalArgumentException damnUSoOld) {
                supplier = () -> new LegacyBossBar(200, 63, loc -> loc.toVector().setY(0));
            }
        }
        this.barSupplier = supplier;
        this.legacy = legacy;
        if (legacy) {
            PipelineListener.newPipeline(PlayerMoveEvent.class, EventPriority.MONITOR, plugin)
                    .exclude(Cancellable::isCancelled)
                    .forEach(e -> registry.forEach(bar -> ((LegacyBossBar) bar).move(e.getPlayer(), e.getTo())));
            PipelineListener.newPipeline(PlayerChangedWorldEvent.class, EventPriority.MONITOR, plugin)
                    .map(PlayerEvent::getPlayer)
                    .forEach(p -> registry.forEach(bar -> ((LegacyBossBar) bar).show(p)));
        }
    }

    public boolean isLegacy() {
        return legacy;
    }

    public IBossBar newBossBar() {
        IBossBar bar = barSupplier.get();
        if (legacy) {
            registry.add(bar);
        }
        return bar;
    }
}
