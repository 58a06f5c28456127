/*
 * Adapts the Bukkit API boss bar to IBossBar: property reads and writes dispatch on the Property
 * key's ordinal, and the player set is the handle's own.
 */
package me.lorvinia.ultimatebossbar.api;

import java.util.Iterator;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

class BukkitBossBar implements IBossBar {

    /**
     * Starts as a white, solid bar titled Dummy with no players until set replaces these values.
     */
    private final BossBar handle = Bukkit.createBossBar("Dummy", BarColor.WHITE, BarStyle.SOLID);

    @Override
    @SuppressWarnings("unchecked")
    public <E> E get(Property<E> property) {
        switch (property.ordinal) {
            case Property.TITLE: return (E) handle.getTitle();
            case Property.PROGRESS: return (E) (Double) handle.getProgress();
            // Colors and styles convert by position, so IBossBar.Color and Style must keep the
            // same constant order as BarColor and BarStyle; for example BLUE is position 1 in
            // both.
            case Property.COLOR: return (E) Color.values()[handle.getColor().ordinal()];
            case Property.STYLE: return (E) Style.values()[handle.getStyle().ordinal()];
            case Property.DARKEN_SKY: return (E) (Boolean) handle.hasFlag(BarFlag.DARKEN_SKY);
            case Property.CREATE_FOG: return (E) (Boolean) handle.hasFlag(BarFlag.CREATE_FOG);
            case Property.VISIBLE: return (E) (Boolean) handle.isVisible();
            default: throw new IllegalArgumentException("Unknown property");
        }
    }

    @Override
    public <E> boolean set(Property<E> property, E value) {
        switch (property.ordinal) {
            case Property.TITLE: handle.setTitle(value == null ? "" : (String) value); break;
            // Null and negative values become 0; the (double) cast unboxes the Double, so 0.25
            // passes through unchanged.
            case Property.PROGRESS: handle.setProgress(value == null || (double) value < 0 ? 0 : (double) value); break;
            // Null falls back to PINK here and to SOLID for style; otherwise the Bukkit constant
            // at the same position as the IBossBar one is used.
            case Property.COLOR: handle.setColor(value == null ? BarColor.PINK : BarColor.values()[((Color) value).ordinal()]); break;
            case Property.STYLE: handle.setStyle(value == null ? BarStyle.SOLID : BarStyle.values()[((Style) value).ordinal()]); break;
            case Property.DARKEN_SKY:
                // A null value counts as false, so the flag is removed.
                if (value != null && (boolean) value) {
                    handle.addFlag(BarFlag.DARKEN_SKY);
                } else {
                    handle.removeFlag(BarFlag.DARKEN_SKY);
                }
                break;
            case Property.CREATE_FOG:
                if (value != null && (boolean) value) {
                    handle.addFlag(BarFlag.CREATE_FOG);
                } else {
                    handle.removeFlag(BarFlag.CREATE_FOG);
                }
                break;
            case Property.VISIBLE: handle.setVisible(value != null && (boolean) value); break;
            default: throw new IllegalArgumentException("Unknown property");
        }
        // Every known property is handled here, so the result is always true, unlike the legacy
        // bar, which returns false for properties it cannot show.
        return true;
    }

    @Override
    public void add(Player player) {
        handle.addPlayer(player);
    }

    @Override
    public void remove(Player player) {
        handle.removePlayer(player);
    }

    @Override
    public void clear() {
        handle.removeAll();
    }

    @Override
    public int size() {
        return handle.getPlayers().size();
    }

    @Override
    public Iterator<Player> iterator() {
        return handle.getPlayers().iterator();
    }
}
