/*
 * Imitates a boss bar on servers without the Bukkit boss bar API by spawning, for each viewing
 * player, a living entity built from server packets reached by reflection. Title and health live
 * as watchable objects in the data array and, on first write, in a data watcher; later writes go
 * to viewers as metadata packets. Adding a player or changing world spawns the entity through
 * show, moving repositions it through move, and removing or hiding sends a destroy packet. Color,
 * style and the sky and fog flags read as null and are refused.
 */
package me.lorvinia.ultimatebossbar.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.lorvinia.animationlib.util.ReflectClass;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.NumberConversions;
import org.bukkit.util.Vector;

@SuppressWarnings("unchecked")
class LegacyBossBar implements IBossBar {

    private static final ReflectClass.Field entityCount, removeIds;

    private static final ReflectClass.Constructor metaPacket, watchableObject, movePacket, removePacket,
            metaConstructor, spawnPacket;

    private static final ReflectClass.Method metaInsert;

    /**
     * Fields are used by position in declared order: metadata 0 id and 1 list, teleport 0 id and 1
     * to 3 coordinates, spawn 0 id, 1 type, 2 to 4 coordinates and 11 the data watcher.
     */
    private static final ReflectClass.Field[] metaFields, moveFields, spawnFields;

    private static final BiConsumer<Player, Object> packetSender;

    static {
        ReflectClass.Package nms = ReflectClass.Package.NMS;
        entityCount = nms.getClass("Entity").getField("entityCount").makeAccessible();
        // Newer servers use the PacketPlayOut* names, older ones the numbered packet classes
        ReflectClass metac, wo, movec, remc, spawnc;
        try {
            metac = nms.getClass("PacketPlayOutEntityMetadata");
            wo = nms.getClass("DataWatcher$WatchableObject");
            movec = nms.getClass("PacketPlayOutEntityTeleport");
            remc = nms.getClass("PacketPlayOutEntityDestroy");
            spawnc = nms.getClass("PacketPlayOutSpawnEntityLiving");
        } catch (ReflectClass.ReflectException ex) {
            metac = nms.getClass("Packet40EntityMetadata");
            wo = nms.getClass("WatchableObject");
            movec = nms.getClass("Packet34EntityTeleport");
            remc = nms.getClass("Packet29DestroyEntity");
            spawnc = nms.getClass("Packet24MobSpawn");
        }

        metaPacket = metac.getConstructor();
        watchableObject = wo.getConstructor(int.class, int.class, Object.class);
        movePacket = movec.getConstructor();
        removePacket = remc.getConstructor();
        metaConstructor = nms.getClass("DataWatcher").getConstructor(entityCount.getOwner());
        spawnPacket = spawnc.getConstructor();

        // set calls this only the first time an index is written, to seed dummyData.
        metaInsert = metaConstructor.getReflectOwner().getMethod("a", int.class, Object.class);

        metaFields = metac.getDeclaredFields();
        moveFields = movec.getDeclaredFields();
        spawnFields = spawnc.getDeclaredFields();
        Stream.of(metaFields, moveFields, spawnFields).flatMap(Arrays::stream).forEach(ReflectClass.Field::makeAccessible);
        removeIds = remc.getDeclaredFields()[0].makeAccessible();

        ReflectClass.Method getHandle = ReflectClass.Package.CBK.getClass("entity.CraftPlayer").getMethod("getHandle");
        ReflectClass.Field playerConnection = getHandle.getReflectType().getField("playerConnection");
        ReflectClass.Method sendPacket = playerConnection.getReflectType()
                .getMethod("sendPacket", nms.getClass("Packet").getHandle());
        // Sending goes from CraftPlayer.getHandle through its playerConnection to sendPacket.
        packetSender = (player, pk) -> sendPacket.invoke(playerConnection.get(getHandle.invoke(player)), pk);
    }

    private final Set<Player> players = new HashSet<>();
    private final Object dummyData;
    /**
     * One slot for each metadata index from 0 to 20; the constructor leaves some null, and show
     * sends only the filled ones.
     */
    private final Object[] data = new Object[21];
    private final double maxHealth;
    private final int entityId, entityType;
    private final Function<Location, Vector> locationMapper;
    private String title;
    /**
     * Fraction from 0 to 1; clients receive this value times maxHealth.
     */
    private double progress = 1;
    private boolean hidden = false;

    LegacyBossBar(float maxHealth, int entityType, Function<Location, Vector> locationMapper) {
        this.entityType = entityType;
        // Reserve an entity id that the server itself will not hand out
        entityCount.setStatic((entityId = entityCount.getStaticInt()) + 1);
        // Watcher with no owning entity, filled by the first set of each index and attached to
        // every spawn packet.
        dummyData = metaConstructor.newInstance((Object) null);
        this.maxHealth = maxHealth;
        // Each write below happens before any slot is filled or any player is added, so it only
        // seeds data and dummyData and sends nothing.
        title = "Dummy";

        set(0, 0, (byte) (1 << 5));
        set(1, 1, (short) 300);
        set(2, 4, title);

        for (int index : new int[] {3, 4, 8, 9, 15}) {
            set(index, 0, (byte) 0);
        }

        set(6, 3, maxHealth);
        set(7, 2, 0);

        for (int i = 17; i <= 20; i++) {
            set(i, 2, 0);
        }

        this.locationMapper = locationMapper;
    }

    /**
     * Stores a new watchable object for the index and type code, then seeds dummyData if the slot
     * was empty, or else sends each current player a metadata packet holding just this entry. With
     * no players, show later sends the full array instead. Reflection failures are swallowed.
     */
    private void set(int index, int type, Object o) {
        try {
            Object old = data[index];
            Object out = data[index] = watchableObject.newInstance(type, index, o);
            if (old == null) {
                metaInsert.invoke(dummyData, index, o);
            } else if (!players.isEmpty()) {
                Object packet = metaPacket.newInstance();
                metaFields[0].set(packet, entityId);
                metaFields[1].set(packet, Collections.singletonList(out));
                for (Player player : players) {
                    packetSender.accept(player, packet);
                }
            }
        } catch (Exception ignored) {}
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E> E get(Property<E> property) {
        switch (property.ordinal) {
            case Property.TITLE: return (E) title;
            case Property.PROGRESS: return (E) (Double) progress;
            case Property.COLOR:
            case Property.STYLE:
            case Property.DARKEN_SKY:
            case Property.CREATE_FOG:
                return null;
            case Property.VISIBLE: return (E) (Boolean) !hidden;
            default: throw new IllegalArgumentException("Unknown property");
        }
    }

    @Override
    public <E> boolean set(Property<E> property, E value) {
        switch (property.ordinal) {
            // Null becomes an empty title, which is kept in title and written to index 2.
            case Property.TITLE: set(2, 4, title = value == null ? "" : (String) value); return true;
            // The value is clamped to 0 to 1, kept, then scaled: with maxHealth 300, 0.5 sends
            // 150.0f, 1.7 sends 300.0f, and null or a negative value sends 0.
            case Property.PROGRESS:
                set(6, 3, (float) ((progress = value == null || (double) value < 0 ? 0 : (double) value > 1 ? 1 : (double) value) * maxHealth));
                return true;
            case Property.COLOR:
            case Property.STYLE:
            case Property.DARKEN_SKY:
            case Property.CREATE_FOG:
                return false;
            case Property.VISIBLE:
                // The left operand reads the old hidden before the assignment, so the branch runs
                // only on a real change: hiding destroys the entity for all players, and showing
                // respawns it for each player.
                if (hidden != (hidden = value == null || !(boolean) value)) {
                    if (hidden) {
                        hideAll();
                    } else {
                        players.forEach(this::show);
                    }
                }
                return true;
            default: throw new IllegalArgumentException("Unknown property");
        }
    }

    @Override
    public void add(Player player) {
        // Spawns only for a newly added player while the bar is visible; a hidden bar spawns for
        // that player later, when VISIBLE turns true.
        if (players.add(player) && !hidden) {
            show(player);
        }
    }

    @Override
    public void remove(Player player) {
        // Destroys only when the player was on the bar and the bar was visible; in any other case
        // the client holds no entity.
        if (players.remove(player) && !hidden) {
            hide(player);
        }
    }

    @Override
    public void clear() {
        // Must run before the set is emptied, because hideAll iterates players.
        if (!hidden) {
            hideAll();
        }
        players.clear();
    }

    @Override
    public int size() {
        return players.size();
    }

    @Override
    public Iterator<Player> iterator() {
        Iterator<Player> it = players.iterator();
        // The wrapper leaves out remove, so Iterator's default throws
        // UnsupportedOperationException and no player can leave without the destroy packet that
        // remove sends.
        return new Iterator<Player>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Player next() {
                return it.next();
            }
        };
    }

    private void hideAll() {
        try {
            Object packet = removePacket.newInstance();
            removeIds.set(packet, new int[] {entityId});
            players.forEach(p -> packetSender.accept(p, packet));
        } catch (Exception ignored) {}
    }

    private void hide(Player player) {
        try {
            Object packet = removePacket.newInstance();
            removeIds.set(packet, new int[] {entityId});
            packetSender.accept(player, packet);
        } catch (Exception ignored) {}
    }

    /**
     * Called by the registry on uncancelled moves; players not on the bar and hidden bars are
     * ignored.
     */
    void move(Player player, Location loc) {
        if (!players.contains(player) || hidden) {
            return;
        }
        try {
            Object packet = movePacket.newInstance();
            moveFields[0].set(packet, entityId);
            // Example: a mapped x of 10.5 is sent as 336; the int casts truncate toward zero.
            Vector v = locationMapper.apply(loc);
            // Coordinates are sent as fixed-point values in 1/32 of a block
            moveFields[1].set(packet, (int) (v.getX() * 32));
            moveFields[2].set(packet, (int) (v.getY() * 32));
            moveFields[3].set(packet, (int) (v.getZ() * 32));
            packetSender.accept(player, packet);
        } catch (Exception ignored) {}
    }

    void show(Player player) {
        // Like move, a world change must not bring the bar to players not on it.
        if (!players.contains(player) || hidden) {
            return;
        }
        // Spawns the entity at the mapped player position with dummyData as its watcher. A second
        // packet then carries every filled data slot, so values changed since construction, such
        // as title and health, reach this player.
        Object packet = spawnPacket.newInstance();
        spawnFields[0].set(packet, entityId);
        spawnFields[1].set(packet, entityType);
        Vector v = locationMapper.apply(player.getLocation());
        // Unlike move, these values are floored, so a mapped x of -0.51 becomes -17 rather than
        // -16.
        spawnFields[2].set(packet, NumberConversions.floor(v.getX() * 32));
        spawnFields[3].set(packet, NumberConversions.floor(v.getY() * 32));
        spawnFields[4].set(packet, NumberConversions.floor(v.getZ() * 32));
        spawnFields[11].set(packet, dummyData);
        packetSender.accept(player, packet);
        packet = metaPacket.newInstance();
        metaFields[0].set(packet, entityId);
        metaFields[1].set(packet, Arrays.stream(data).filter(Objects::nonNull).collect(Collectors.toList()));
        packetSender.accept(player, packet);
    }
}
