/*
 * Turns a formed coil network into the Giga Henry boss encounter. arrive() first arcs the members
 * toward the top, burns every station core and, when griefing and config allow, wipes and removes
 * the stations; only then does it refuse on peaceful or without the network's owner close by, so
 * the stations are spent either way. A successful arrival places the boss, scales its health to
 * the non-creative players nearby, starts its intro and awards an advancement. defeated() and
 * award() handle the victory advancement and weather.
 */
package com.selrino.boss.henry;

import com.selrino.SelriNo;
import com.selrino.config.TmConfig;
import com.selrino.induction.CoilGroup;
import com.selrino.induction.HenryThreshold;
import com.selrino.induction.InductionStationBlockEntity;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A formed coil network turns into Giga Henry. Stations are destroyed only when
 * the mobGriefing rule and {@code TmConfig.GIGA_HENRY_DESTROY_STATIONS} allow it.
 * The network's owner must be nearby, and peaceful difficulty never permits his arrival.
 */
public final class GigaHenryArrival {
    /**
     * Radius in blocks around the network's centre, used to pick the nearby players.
     */
    public static final double RANGE = 64.0;

    private GigaHenryArrival() {}

    /** Arrive at the network's crown. */
    @Nullable
    public static GigaHenry arrive(ServerLevel level, CoilGroup.Group group) {
        Vec3 c = group.center();
        // Captured once and reused for the owner check, facing, health scaling and advancements.
        List<ServerPlayer> near = level.players().stream()
                .filter(p -> p.position().distanceToSqr(c) <= RANGE * RANGE).toList();
        // If the server config is not loaded yet, only the mobGriefing rule decides.
        boolean destroy = level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                && (!TmConfig.SERVER_SPEC.isLoaded() || TmConfig.GIGA_HENRY_DESTROY_STATIONS.get());

        // 1) a discharge from the coil elements; every core burns, and the
        //    stations fall apart when destruction is enabled
        Vec3 heart = group.top().add(0, 1.5, 0);
        // Example: 100 members give step 4, so arcs come from indices 0, 4, …, 96, 25 arcs; under
        // 48 members every one gets an arc.
        int step = Math.max(1, group.size() / 24); // cap the arc fan for very large coils
        for (int i = 0; i < group.size(); i += step)
            ArcEffects.arc(level, Vec3.atCenterOf(group.members().get(i)), heart, ArcEffects.PYLON);
        // Runs before the peaceful and owner checks, so the cores burn even when Henry does not
        // arrive.
        for (BlockPos m : group.members()) {
            if (level.getBlockEntity(m) instanceof InductionStationBlockEntity be) {
                be.burnCore();
                if (destroy) {
                    // wipe() runs on the block entity before the block is set to air.
                    be.wipe();
                    level.setBlock(m, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
                level.sendParticles(ParticleTypes.LARGE_SMOKE, m.getX() + .5, m.getY() + .8, m.getZ() + .5,
                        6, 0.3, 0.3, 0.3, 0.02);
            }
        }

        // 2) no arrival on peaceful
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            HenryThreshold.tell(level, c, RANGE, Component.translatable("message.selrino.henry.peaceful")
                    .withStyle(ChatFormatting.GRAY));
            return null;
        }

        // 3) the owner must be nearby to receive him
        boolean ownerNear = group.owner() != null
                && near.stream().anyMatch(p -> p.getUUID().equals(group.owner()));
        // A network with no owner can never pass, so it always fizzles.
        if (!ownerNear) {
            HenryThreshold.tell(level, c, RANGE, Component.translatable("message.selrino.henry.fizzle")
                    .withStyle(ChatFormatting.GRAY));
            level.playSound(null, c.x, c.y, c.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 2, 0.6F);
            return null;
        }

        // ---- he arrives ----------------------------------------------------
        GigaHenry boss = HenryEntities.GIGA_HENRY.get().create(level);
        // If the entity type cannot create the boss, the burnt stations stay and null is returned.
        if (boss == null) return null;
        // on the ground when the stations were razed, else at the network's top
        double y = destroy ? group.bounds().minY : group.top().y;
        Vec3 at = new Vec3(group.top().x, y, group.top().z);
        ServerPlayer nearest = near.stream()
                .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(at))).orElse(null);
        // atan2(−dx, dz) follows the game's yaw convention, 0 facing +Z: a player due +X gives
        // −90°, so the boss faces them.
        float yaw = nearest == null ? 0
                : (float) Math.toDegrees(Math.atan2(-(nearest.getX() - at.x), nearest.getZ() - at.z));
        boss.moveTo(at.x, at.y, at.z, yaw, 0);
        boss.setYHeadRot(yaw);
        boss.yBodyRot = yaw;
        // Counts only players within range not in creative or spectator, with at least 1, so a
        // lone creative owner still gets single-player health.
        int fighters = (int) Math.max(1, near.stream()
                .filter(p -> !p.isCreative() && !p.isSpectator()).count());
        boss.setSpecHealth(GigaHenry.healthFor(fighters));
        boss.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                MobSpawnType.EVENT, null);
        // Done after finalizeSpawn so the boss starts at whatever maximum health stands after both
        // calls.
        boss.setHealth(boss.getMaxHealth());

        // The intro is started before the boss enters the world.
        boss.startIntro();
        level.addFreshEntity(boss);
        HenryFx.cinematic(near, boss);
        // a few lightning strikes around the arrival point
        for (int i = 0; i < 3; i++)
            HenryAttacks.bolt(level, at.add((i - 1) * 2.5, 0, (i % 2) * 2.5 - 1.25));
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 2, at.z, 3, 1, 1, 1, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 8, 0.5F);

        // 4) arrival advancement for everyone nearby
        for (ServerPlayer p : near) award(p, "nur_dumme_machen_das");

        SelriNo.LOGGER.info("Giga Henry appeared at {} ({} stations, {} H, {} fighters)",
                BlockPos.containing(at), group.size(), group.henry(), fighters);
        return boss;
    }

    /** Victory: advancement for nearby players, then clear weather. */
    static void defeated(ServerLevel level, GigaHenry boss) {
        // Players are measured from the boss's final position, not the network's centre.
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(boss) <= RANGE * RANGE) award(p, "selbstinduktion");
        // Clear weather for 12000 ticks, with rain and thunder both off.
        level.setWeatherParameters(12000, 0, false, false);
    }

    /** Grant the remaining criteria of a tutorial advancement (no-op when it doesn't exist). */
    public static void award(ServerPlayer player, String name) {
        // Looks up the advancement under the "tutorial/" path of the mod's namespace.
        AdvancementHolder holder = player.server.getAdvancements()
                .get(SelriNo.id("tutorial/" + name));
        if (holder == null) return;
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(holder);
        // Granting every remaining criterion completes the advancement; one already complete has
        // none left and nothing happens.
        for (String criterion : progress.getRemainingCriteria())
            player.getAdvancements().award(holder, criterion);
    }
}
