/*
 * Describes a boss bar as an iterable set of viewing players plus seven typed properties, read and
 * written through get and set.
 */
package me.lorvinia.ultimatebossbar.api;

import org.bukkit.entity.Player;

public interface IBossBar extends Iterable<Player> {
    Property<String> TITLE = new Property<>(Property.TITLE);
    Property<Double> PROGRESS = new Property<>(Property.PROGRESS);
    Property<Color> COLOR = new Property<>(Property.COLOR);
    Property<Style> STYLE = new Property<>(Property.STYLE);
    Property<Boolean> DARKEN_SKY = new Property<>(Property.DARKEN_SKY);
    Property<Boolean> CREATE_FOG = new Property<>(Property.CREATE_FOG);
    Property<Boolean> VISIBLE = new Property<>(Property.VISIBLE);

    enum Color {
        PINK,
        BLUE,
        RED,
        GREEN,
        YELLOW,
        PURPLE,
        WHITE
    }

    enum Style {
        SOLID,
        SEGMENTED_6,
        SEGMENTED_10,
        SEGMENTED_12,
        SEGMENTED_20
    }

    /**
     * Typed key whose ordinal picks the switch branch in each implementation; the package-private
     * constructor limits outside callers to the seven constants above.
     */
    final class Property<E> {
        static final int TITLE = 0, PROGRESS = 1, COLOR = 2, STYLE = 3, DARKEN_SKY = 4, CREATE_FOG = 5, VISIBLE = 6;
        final int ordinal;

        Property(int ordinal) {
            this.ordinal = ordinal;
        }
    }

    <E> E get(Property<E> property);

    <E> boolean set(Property<E> property, E value);

    void add(Player player);

    void remove(Player player);

    void clear();

    int size();
}
