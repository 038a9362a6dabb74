/*
 * Places turret blocks from kit items, sentry spawn eggs and enemy leaders, and converts loaded
 * PlayerTurret entities into turret blocks. Every placement goes through place, which sets the
 * sentry turret block and returns its TurretBlockEntity; each caller then assigns a new turret id
 * before claiming, filling or arming it. Migration is deferred: onJoin queues turrets in the
 * shared PENDING list under its lock, and onServerTick drains that list and calls migrate, which
 * compares item counts before and after and removes the block again if the count dropped.
 */
package com.selrino.defense;

import com.mojang.authlib.GameProfile;
import com.selrino.SelriNo;
import com.selrino.companion.OwnedUnit;
import com.selrino.companion.PlayerTurret;
import com.selrino.mob.ai.GunChamber;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.registry.ModEntities;
import com.selrino.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Turret block placement from kits and spawn eggs, enemy turret placement, and the
 * migration of loaded {@link PlayerTurret} entities into turret blocks.
 */
@EventBusSubscriber(modid = "selrino")
public final class TurretLegacy {

    /**
     * Shared between onJoin, which adds to it, and onServerTick, which empties it; every access
     * synchronizes on the list itself.
     */
    private static final List<PlayerTurret> PENDING = new ArrayList<>();

    /**
     * Whether a turret may go at this position: a replaceable spot without fluid, a
     * sturdy floor and no collision above.
     */
    public static boolean canPlaceAt(Level level, BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(pos).canBeReplaced()
                && level.getFluidState(pos).isEmpty()
                && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty();
    }

    /**
     * Sets the block with Block.UPDATE_ALL and returns null either when setBlock reports failure
     * or when the block entity at pos is not a TurretBlockEntity.
     */
    @Nullable
    public static TurretBlockEntity place(Level level, BlockPos pos) {
        BlockState state = DefenseRegistry.SENTRY_TURRET_BLOCK.get().defaultBlockState();
        if (!level.setBlock(pos, state, Block.UPDATE_ALL)) {
            return null;
        }
        return level.getBlockEntity(pos) instanceof TurretBlockEntity be ? be : null;
    }

    /**
     * What the kit item does when used: places a turret block owned by the player and
     * fills it with the kit's gun (slot 0) and the remaining stored stacks.
     */
    public static InteractionResult placeFromKit(UseOnContext ctx) {
        // A player is required because the new block is claimed for them.
        Player player = ctx.getPlayer();
        if (player == null) {
            return InteractionResult.FAIL;
        }
        // BlockPlaceContext may move the position to the neighbour of the clicked face when the
        // clicked block cannot be replaced; the collision check uses the player's context so the
        // player cannot stand where the block goes.
        BlockPlaceContext place = new BlockPlaceContext(ctx);
        BlockPos pos = place.getClickedPos();
        BlockState state = DefenseRegistry.SENTRY_TURRET_BLOCK.get().defaultBlockState();
        if (!place.canPlace() || !ctx.getLevel().isUnobstructed(state, pos, CollisionContext.of(player))) {
            return InteractionResult.FAIL;
        }
        // Only the server places the block; the client returns SUCCESS without changing anything.
        if (ctx.getLevel() instanceof ServerLevel level) {
            TurretBlockEntity be = place(level, pos);
            if (be == null) {
                return InteractionResult.FAIL;
            }
            be.newTurretId();
            be.claim(player);
            // Nine stored stacks are read: slot 0 becomes the gun and slots 1 to 8 go in as the
            // rest. The null owned state and 1.0 health fraction give a fresh turret at full
            // health.
            NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
            ctx.getItemInHand().getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(items);
            be.adoptLegacy(items.get(0), new ArrayList<>(items.subList(1, items.size())), null, 1.0F);
            level.playSound(null, pos, SoundEvents.NETHERITE_BLOCK_PLACE,
                    SoundSource.BLOCKS, 1.0F, 0.9F);
            // Players in creative mode keep the kit.
            if (!player.getAbilities().instabuild) {
                ctx.getItemInHand().shrink(1);
            }
            player.displayClientMessage(
                    Component.translatable("message.selrino.turret.placed"), true);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }

    // ------------------------------------------------------------------ disassembly

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only server-side PlayerTurret joins are queued, and only while migration is enabled in
        // the config.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof PlayerTurret turret)) {
            return;
        }
        if (!DefenseConfig.migrateLegacyTurrets()) {
            return;
        }
        // Migrated on the next server tick, outside the join event.
        synchronized (PENDING) {
            PENDING.add(turret);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The queue is copied and cleared under the lock so migration runs without holding it;
        // turrets that join during migration wait for the next tick.
        List<PlayerTurret> batch;
        synchronized (PENDING) {
            if (PENDING.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(PENDING);
            PENDING.clear();
        }
        for (PlayerTurret turret : batch) {
            // Turrets that died or were removed after joining are skipped.
            if (turret.isAlive() && turret.level() instanceof ServerLevel level) {
                migrate(level, turret);
            }
        }
    }

    /**
     * Converts one turret entity into a turret block in place. If the block ends up
     * holding fewer items than the entity carried, the block is removed again and the
     * old turret is kept.
     */
    public static boolean migrate(ServerLevel level, PlayerTurret turret) {
        BlockPos pos = turret.blockPosition();
        // Unlike canPlaceAt, only the turret's own position is checked, not the floor or the space
        // above.
        if (!level.getBlockState(pos).canBeReplaced() || !level.getFluidState(pos).isEmpty()) {
            return false;
        }
        OwnedUnit.State ownedState = turret.unitState();
        // Copies are taken so the entity's own stacks are untouched if the migration is rolled
        // back.
        ItemStack gun = turret.getMainHandItem().copy();
        List<ItemStack> rest = new ArrayList<>();
        for (int i = 0; i < turret.stash().getSlots(); i++) {
            if (!turret.stash().getStackInSlot(i).isEmpty()) {
                rest.add(turret.stash().getStackInSlot(i).copy());
            }
        }

        // For example, a gun of count 1 plus stash stacks of 64 and 20 gives 85.
        int before = count(gun) + rest.stream().mapToInt(ItemStack::getCount).sum();

        TurretBlockEntity be = place(level, pos);
        if (be == null) {
            return false;
        }
        be.newTurretId();
        // The owner name comes from ownerName, which may be empty when the player is offline and
        // not in the profile cache.
        if (ownedState.owner != null) {
            be.setOwner(ownedState.owner, ownerName(level, ownedState.owner));
        }
        // Health is passed as a fraction, so 15 of 20 gives 0.75; the lower bound of 1.0 on the
        // divisor prevents division by zero.
        be.adoptLegacy(gun, rest, ownedState, turret.getHealth() / Math.max(1.0F, turret.getMaxHealth()));

        // Rounds loaded in the gun are not counted.
        int after = count(be.gun()) + be.rounds()
                - (be.gun().isEmpty() ? 0 : GunChamber.roundsInGun(be.gun()))
                + be.supplyRounds() + be.overflow().stream().mapToInt(ItemStack::getCount).sum();
        // A higher count after adoption is accepted; only a drop rolls the block back.
        if (after < before) {
            // Items would be lost: remove the block without drops and keep the old turret.
            be.markDropsHandled();
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            SelriNo.LOGGER.warn("Turret migration at {} kept the old turret (items {} -> {})", pos, before, after);
            return false;
        }
        // The turret's stash overflow is moved into the block only once migration has succeeded,
        // before the entity is discarded.
        be.overflow().addAll(turret.takeStashOverflow());
        turret.discard();
        SelriNo.LOGGER.info("Migrated player turret at {} to a turret block", pos);
        return true;
    }

    /**
     * Empty stacks count as 0 whatever their stored count.
     */
    private static int count(ItemStack stack) {
        return stack.isEmpty() ? 0 : stack.getCount();
    }

    /**
     * Prefers the online player's profile name, then the server profile cache, and falls back to
     * an empty string.
     */
    private static String ownerName(ServerLevel level, UUID id) {
        Player online = level.getServer().getPlayerList().getPlayer(id);
        if (online != null) {
            return online.getGameProfile().getName();
        }
        GameProfileCache cache = level.getServer().getProfileCache();
        return cache == null ? "" : cache.get(id).map(GameProfile::getName).orElse("");
    }

    // ----------------------------------------------------------------------- enemies

    /**
     * Places an enemy turret beside the leader, to either side of its line towards the
     * target, 3 then 2 blocks out and from one block above to two below its feet.
     */
    public static boolean placeEnemyBeside(ServerLevel level, Mob leader, LivingEntity target) {
        // Direction towards the target, flattened to the horizontal plane. Below 1.0E-4 squared
        // length, about 0.01 blocks, no sideways direction can be defined.
        Vec3 dir = target.position().subtract(leader.position()).multiply(1.0D, 0.0D, 1.0D);
        if (dir.lengthSqr() < 1.0E-4D) {
            return false;
        }
        dir = dir.normalize();
        for (int dist = 3; dist >= 2; dist--) {
            for (int side = 1; side >= -1; side -= 2) {
                // (-dir.z, dir.x) is perpendicular to dir, and side picks left or right. With the
                // target due +X, dir is (1, 0, 0), so side 1 offsets +dist on Z and side -1
                // offsets -dist. Candidates are tried at distance 3 then 2, side 1 then -1, each
                // from dy 1 down to -2: at most 16 positions.
                BlockPos column = BlockPos.containing(
                        leader.getX() - dir.z * dist * side,
                        leader.getY(),
                        leader.getZ() + dir.x * dist * side);
                for (int dy = 1; dy >= -2; dy--) {
                    BlockPos pos = column.offset(0, dy, 0);
                    // Enemy turrets placed beside a leader are non-persistent.
                    if (canPlaceAt(level, pos) && placeEnemy(level, pos, false)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Places an enemy turret block armed like a freshly spawned sentry turret. The entity
     * is used only to copy the gun and ammo, then discarded.
     */
    public static boolean placeEnemy(ServerLevel level, BlockPos pos, boolean persistent) {
        // The template is equipped through finalizeSpawn as a summoned mob, so its gun and stash
        // match a normal sentry spawn. EntityType.create does not add it to the level.
        MachineMobs.Turret template = ModEntities.SENTRY_TURRET.get().create(level);
        if (template == null) {
            return false;
        }
        template.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.0F, 0.0F);
        template.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.MOB_SUMMONED, null);
        ItemStack gun = template.getMainHandItem().copy();
        List<ItemStack> rounds = new ArrayList<>();
        for (int i = 0; i < template.stash().getSlots(); i++) {
            if (!template.stash().getStackInSlot(i).isEmpty()) {
                rounds.add(template.stash().getStackInSlot(i).copy());
            }
        }
        // The template is discarded before the block is placed, so a failed placement still leaves
        // no stray entity.
        template.discard();

        TurretBlockEntity be = place(level, pos);
        if (be == null) {
            return false;
        }
        // The new id is assigned before setupEnemy arms the block with the copied gun and rounds.
        be.newTurretId();
        be.setupEnemy(gun, rounds, persistent);
        level.playSound(null, pos, SoundEvents.ANVIL_PLACE,
                SoundSource.BLOCKS, 0.7F, 1.3F);
        return true;
    }

    /** Using the sentry turret spawn egg on a block places a persistent enemy turret. */
    @SubscribeEvent
    public static void onUseEgg(PlayerInteractEvent.RightClickBlock event) {
        ItemStack held = event.getItemStack();
        if (!held.is(ModItems.SENTRY_TURRET_SPAWN_EGG.get())) {
            return;
        }
        Level level = event.getLevel();
        // On spawners the egg keeps its vanilla use.
        if (level.getBlockState(event.getPos()).is(Blocks.SPAWNER)
                || level.getBlockState(event.getPos()).is(Blocks.TRIAL_SPAWNER)) {
            return;
        }
        // Targets the clicked block if it is replaceable; otherwise the neighbour on the clicked
        // face, or the block above when no face is given.
        BlockPos pos = level.getBlockState(event.getPos()).canBeReplaced()
                ? event.getPos() : event.getPos().relative(event.getFace() == null ? Direction.UP : event.getFace());
        // The event is cancelled on both sides, so the egg never spawns a normal entity here;
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide()));
        // Only the server places the turret, and only when the target is replaceable. The egg is
        // used up only when placement succeeded and the player is not in creative mode.
        if (level instanceof ServerLevel serverLevel && level.getBlockState(pos).canBeReplaced()) {
            if (placeEnemy(serverLevel, pos, true) && !event.getEntity().getAbilities().instabuild) {
                held.shrink(1);
            }
        }
    }

    /**
     * Static members only; never instantiated.
     */
    private TurretLegacy() {
    }
}
