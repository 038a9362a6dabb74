package com.selrino.boss;

import com.selrino.config.TmConfig;
import com.selrino.registry.CommandoBoss;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Watches players near {@link GroundZeroPiece} bunkers and spawns the boss on
 * a player's first approach. Bunkers whose boss has spawned are remembered in
 * saved data, keyed by their structure start's chunk, so each bunker spawns
 * its boss only once. Planned spawns at given positions ({@link Boss}) spawn
 * their boss once a player comes within range, and are then consumed.
 */
@EventBusSubscriber(modid = "selrino")
public final class GroundZeroTrigger {
	/** Spawn within this 2D distance (blocks) of a bunker. */
	public static final double RANGE = 24.0;

	/** Which boss a spawn produces. RANDOM rolls between Commando Steve and
	 *  Giga Steve. */
	public enum Boss {
		/**
		 * Ids are the lowercased names and are saved in plans. Renaming a constant makes load
		 * silently drop those plans.
		 */
		RANDOM, SIGMA, GIGA, HEROBRINE;

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}

		public static Optional<Boss> byId(String id) {
			for (Boss b : values()) if (b.id().equals(id)) return Optional.of(b);
			return Optional.empty();
		}
	}

	/** Bunkers whose boss has spawned, and planned boss spawns. */
	public static final class Data extends SavedData {
		private final Set<Long> spawned = new HashSet<>();
		private final Map<Long, Boss> planned = new HashMap<>();

		public static Data get(ServerLevel level) {
			return level.getDataStorage().computeIfAbsent(
					new Factory<>(Data::new, Data::load, null), "selrino_ground_zero");
		}

		private static Data load(CompoundTag tag, HolderLookup.Provider provider) {
			Data data = new Data();
			// A missing list reads back as empty, so a fresh tag loads with no entries.
			for (Tag t : tag.getList("spawned", Tag.TAG_LONG)) {
				data.spawned.add(((LongTag) t).getAsLong());
			}
			for (Tag t : tag.getList("planned", Tag.TAG_COMPOUND)) {
				CompoundTag c = (CompoundTag) t;
				Boss.byId(c.getString("boss"))
						.ifPresent(b -> data.planned.put(c.getLong("pos"), b));
			}
			return data;
		}

		@Override
		public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
			ListTag list = new ListTag();
			for (long key : spawned) list.add(LongTag.valueOf(key));
			tag.put("spawned", list);
			ListTag plans = new ListTag();
			planned.forEach((pos, boss) -> {
				CompoundTag c = new CompoundTag();
				c.putLong("pos", pos);
				c.putString("boss", boss.id());
				plans.add(c);
			});
			tag.put("planned", plans);
			return tag;
		}

		/** A copy of the planned spawns, by spawn position. */
		public Map<BlockPos, Boss> planned() {
			// The copy lets the tick loop remove entries through take while iterating.
			Map<BlockPos, Boss> out = new HashMap<>();
			planned.forEach((pos, boss) -> out.put(BlockPos.of(pos), boss));
			return out;
		}

		public void plan(BlockPos spawn, Boss boss) {
			// Planning the same position again replaces the earlier boss.
			planned.put(spawn.asLong(), boss);
			setDirty();
		}

		/** Consumes a plan entry: true only if one was there. */
		public boolean take(BlockPos spawn) {
			boolean had = planned.remove(spawn.asLong()) != null;
			if (had) setDirty();
			return had;
		}

		/** True exactly once per key. */
		public boolean markNew(long key) {
			boolean added = spawned.add(key);
			if (added) setDirty();
			return added;
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// Checks run every 40 ticks. Each player's phase depends on their own tick count.
		if (player.tickCount % 40 != 7) return; // only check every 40 ticks
		if (!(player.level() instanceof ServerLevel level)) return;

		var type = CommandoBoss.GROUND_ZERO_TYPE;
		if (!type.isBound()) return;

		ChunkPos here = new ChunkPos(player.blockPosition());
		// Only starts referenced from the player's chunk are found. A player must therefore be in
		// a chunk the structure covers, as well as within RANGE.
		for (StructureStart start : level.structureManager()
				.startsForStructure(here, s -> s.type() == type.get())) {
			if (!start.isValid() || start.getPieces().isEmpty()
					|| !(start.getPieces().get(0) instanceof GroundZeroPiece piece)) {
				continue;
			}
			BlockPos spawn = piece.bossSpawn();
			double dx = player.getX() - spawn.getX();
			double dz = player.getZ() - spawn.getZ();
			if (dx * dx + dz * dz > RANGE * RANGE) continue;

			// keyed by the structure start's chunk, so each bunker spawns once
			trySpawn(level, start.getChunkPos().toLong(), spawn);
		}

		// Planned spawns in range get their boss, independent of the
		// structure check above.
		Data data = Data.get(level);
		// On peaceful, plans are kept for later rather than consumed.
		if (data.planned.isEmpty() || level.getDifficulty() == Difficulty.PEACEFUL) return;
		for (Map.Entry<BlockPos, Boss> plan : data.planned().entrySet()) {
			BlockPos spawn = plan.getKey();
			// Distance is measured from the block centre.
			double dx = player.getX() - spawn.getX() - 0.5;
			double dz = player.getZ() - spawn.getZ() - 0.5;
			if (dx * dx + dz * dz > RANGE * RANGE) continue;
			// The plan is removed before spawning, so a failed spawn still consumes it.
			if (!data.take(spawn)) continue;
			spawnBoss(level, spawn, plan.getValue());
		}
	}

	/** Spawns a RANDOM boss for a bunker unless one already spawned for its key.
	 *  @return whether a boss was spawned. */
	public static boolean trySpawn(ServerLevel level, long key, BlockPos spawn) {
		// This check comes before markNew, so approaching on peaceful does not use up a bunker.
		if (level.getDifficulty() == Difficulty.PEACEFUL) return false;
		// The key is recorded before spawning, so a spawn that returns null is never retried.
		if (!Data.get(level).markNew(key)) return false;
		return spawnBoss(level, spawn) != null;
	}

	/** Summons the given boss at the spawn position. */
	public static CommandoSteve spawnBoss(ServerLevel level, BlockPos spawn, Boss boss) {
		EntityType<? extends CommandoSteve> type = switch (boss) {
			case RANDOM -> {
				// Giga Steve's chance comes from the server config, 3% until it loads
				double chance = TmConfig.SERVER_SPEC.isLoaded()
						? TmConfig.GIGA_STEVE_CHANCE.get() : 0.03;
				yield level.random.nextDouble() < chance
						? CommandoBoss.GIGA_STEVE.get() : CommandoBoss.COMMANDO_STEVE.get();
			}
			case SIGMA -> CommandoBoss.COMMANDO_STEVE.get();
			case GIGA -> CommandoBoss.GIGA_STEVE.get();
			case HEROBRINE -> CommandoBoss.HEROBRINE_STEVE.get();
		};
		return type.spawn(level, spawn, MobSpawnType.STRUCTURE);
	}

	public static CommandoSteve spawnBoss(ServerLevel level, BlockPos spawn) {
		return spawnBoss(level, spawn, Boss.RANDOM);
	}

	private GroundZeroTrigger() {}
}
