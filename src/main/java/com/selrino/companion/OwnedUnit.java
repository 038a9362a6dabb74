package com.selrino.companion;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * A gun machine that works for a player.
 *
 * {@link UnitGoals.FollowOwner}/{@link UnitGoals.Guard}/{@link UnitGoals.RemoteControl}
 * drive movement; any Mob implementing this interface can use them.
 */
public interface OwnedUnit {
    /**
     * Both caps are enforced only inside addAlly. Because load also goes through addAlly, a saved
     * list longer than 16 is cut to its first 16 valid names.
     */
    int MAX_ALLIES = 16;
    int MAX_ALLY_NAME = 32;

    /** Groups a unit may be told to shoot at. */
    enum TargetGroup {
        /**
         * The ordinals are saved as bits in the "targets" mask, so reordering or inserting a group
         * changes what existing saves mean. Only 32 groups fit in the int mask.
         */
        MONSTERS, BANDITS, IRON_COMPANY, NETHER_LEGION, BOSSES, NEUTRALS, ANIMALS,
        /** Not in the default set. */
        PLAYERS
    }

    static EnumSet<TargetGroup> defaultTargets() {
        return EnumSet.of(TargetGroup.MONSTERS, TargetGroup.BANDITS, TargetGroup.IRON_COMPANY,
                TargetGroup.NETHER_LEGION, TargetGroup.BOSSES);
    }

    /**
     * Bit n stands for the group with ordinal n. For example, {MONSTERS, BOSSES} gives 1 | 16 =
     * 17.
     */
    static int mask(EnumSet<TargetGroup> groups) {
        int m = 0;
        for (TargetGroup g : groups) m |= 1 << g.ordinal();
        return m;
    }

    /**
     * Bits with no matching group are ignored. A mask of 0 gives an empty set, so no group is shot
     * at.
     */
    static EnumSet<TargetGroup> fromMask(int mask) {
        EnumSet<TargetGroup> groups = EnumSet.noneOf(TargetGroup.class);
        for (TargetGroup g : TargetGroup.values()) if ((mask & 1 << g.ordinal()) != 0) groups.add(g);
        return groups;
    }

    /**
     * Whether the unit may fire.
     */
    enum Stance {
        AGGRESSIVE,
        DEFENSIVE,
        /** Do not fire. */
        HOLD_FIRE;

        /**
         * Any id outside the enum falls back to AGGRESSIVE instead of throwing.
         */
        public static Stance byId(int id) {
            Stance[] all = values();
            return id >= 0 && id < all.length ? all[id] : AGGRESSIVE;
        }
    }

    enum Mode {
        /** Stay beside the owner. */
        FOLLOW,
        /** Stay planted at {@link State#guardPos}. */
        GUARD
    }

    /** The one piece of state every unit shares. */
    final class State {
        @Nullable
        public UUID owner;
        public Mode mode = Mode.FOLLOW;
        @Nullable
        public BlockPos guardPos;

        /** What this unit is allowed to shoot at. */
        public EnumSet<TargetGroup> targets = OwnedUnit.defaultTargets();

        public Stance stance = Stance.AGGRESSIVE;

        // -- allies -------------------------------------------------------------------
        // Ally player names, stored lowercase.

        public final java.util.List<String> allies = new java.util.ArrayList<>();

        /**
         * Whether scoreboard teammates count as allies.
         */
        public boolean teamAllies = true;

        /** Non-null while remote-piloted; the player who is steering. */
        @Nullable
        public UUID remoteBy;
        /** Game time of the last remote input; control lapses 20 ticks after it. */
        public long lastInputTick;

        // latest remote-control input
        public float forward, strafe, vertical, yaw, pitch;
        public boolean fire, mark, boost;

        /**
         * Control lapses even while remoteBy is still set. With the last input at tick 100, the
         * unit is remote through tick 119 and not at tick 120.
         */
        public boolean remote(Mob mob) {
            return remoteBy != null && mob.level().getGameTime() - lastInputTick < 20;
        }

        /** @return whether it was added */
        public boolean addAlly(String name) {
            // Null is treated as empty and rejected. Names are compared trimmed and lowercased, so
            // "Bob " and "bob" count as duplicates.
            String clean = name == null ? "" : name.trim().toLowerCase(java.util.Locale.ROOT);
            if (clean.isEmpty() || clean.length() > MAX_ALLY_NAME
                    || allies.contains(clean) || allies.size() >= MAX_ALLIES) return false;
            allies.add(clean);
            return true;
        }

        public void save(CompoundTag tag) {
            CompoundTag t = new CompoundTag();
            if (owner != null) t.putUUID("owner", owner);
            t.putString("mode", mode.name());
            if (guardPos != null) t.put("guard", NbtUtils.writeBlockPos(guardPos));
            t.putInt("targets", mask(targets));
            t.putString("stance", stance.name());
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (String ally : allies) list.add(net.minecraft.nbt.StringTag.valueOf(ally));
            t.put("allies", list);
            t.putBoolean("teamAllies", teamAllies);
            tag.put("selrino_unit", t);
        }

        /**
         * If the unit key is missing, every field keeps its current value. An unknown mode name
         * falls back to FOLLOW.
         */
        public void load(CompoundTag tag) {
            if (!tag.contains("selrino_unit")) return;
            CompoundTag t = tag.getCompound("selrino_unit");
            owner = t.hasUUID("owner") ? t.getUUID("owner") : null;
            try {
                mode = Mode.valueOf(t.getString("mode"));
            } catch (IllegalArgumentException e) {
                mode = Mode.FOLLOW;
            }
            guardPos = NbtUtils.readBlockPos(t, "guard").orElse(null);
            // A missing key gives the defaults, but a stored 0 gives an empty set.
            targets = t.contains("targets") ? fromMask(t.getInt("targets")) : defaultTargets();
            stance = Stance.AGGRESSIVE;
            if (t.contains("stance")) {
                try { stance = Stance.valueOf(t.getString("stance")); } catch (IllegalArgumentException ignored) {}
            }
            allies.clear();
            // Re-adding through addAlly applies the trim, dedupe and caps again.
            for (net.minecraft.nbt.Tag entry : t.getList("allies", net.minecraft.nbt.Tag.TAG_STRING)) addAlly(entry.getAsString());
            // an old save has no team key and should keep being allied, so the absent key is true
            teamAllies = !t.contains("teamAllies") || t.getBoolean("teamAllies");
        }
    }

    State unitState();

    /** Every implementor is a Mob. */
    default Mob asMob() {
        // Throws ClassCastException if an implementor is not a Mob.
        return (Mob) this;
    }

    @Nullable
    default Player owner() {
        UUID id = unitState().owner;
        // Null when the unit has no owner or the owner is not a player in this unit's level.
        return id == null ? null : asMob().level().getPlayerByUUID(id);
    }

    default boolean isOwnedBy(@Nullable Player player) {
        // False for a null player and for a unit with no owner.
        return player != null && player.getUUID().equals(unitState().owner);
    }

    /**
     * Whether the unit flies; the turret does not.
     */
    default boolean flies() {
        return true;
    }
}
