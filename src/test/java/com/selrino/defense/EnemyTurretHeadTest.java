/*
 * Tests for enemy sentry turrets: one set down by the spawn egg, which stays, and ones placed
 * through TurretLegacy.placeEnemy, which vanish or break into scrap. The egg helper posts a
 * right-click event on the NeoForge bus, so the egg is handled by whatever listens there, not by
 * the item itself. The use helper calls the block state's useItemOn directly. The capture test
 * chains these: first an enemy head appears, then an override chip is refused at full health and
 * accepted at low health, and the head becomes a player head.
 */
package com.selrino.defense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.registry.Companions;
import com.selrino.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

/** Enemy turrets from the spawn egg and from commanders, their capture, despawn and drops. */
class EnemyTurretHeadTest {

    /** The player uses the sentry turret spawn egg on a stone floor; returns the turret above it. */
    static TurretBlockEntity egg(ServerPlayer player, BlockPos floor) {
        ServerLevel level = TestMod.level();
        // Flag 3 updates neighbours and sends the change to clients, so the floor is fully in
        // place before the egg is used on it.
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        ItemStack egg = new ItemStack(ModItems.SENTRY_TURRET_SPAWN_EGG.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, egg);
        // The hit point is the centre of the floor's top face, with the UP face, as a real click
        // on top of the block would report.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, floor,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false)));
        assertTrue(egg.isEmpty(), "egg used up");
        // The turret is expected one block above the clicked floor; assertInstanceOf both checks
        // the type and returns the cast block entity.
        return assertInstanceOf(TurretBlockEntity.class, level.getBlockEntity(floor.above()));
    }

    /** The player right-clicks the turret block holding {@code held}. */
    static void use(ServerPlayer player, TurretBlockEntity be, ItemStack held) {
        BlockPos pos = be.getBlockPos();
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // Calling useItemOn on the block state goes straight to the block's handling, skipping the
        // event bus that the egg helper relies on.
        TestMod.level().getBlockState(pos).useItemOn(held, TestMod.level(), player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void anEggTurretIsAnEnemyThatTheChipCapturesAtLowHealth() {
        ServerPlayer player = TestMod.player(7200.5, 65, 198.5);
        TurretBlockEntity be = egg(player, new BlockPos(7200, 64, 200));
        assertTrue(be.isEnemy() && be.persistent());
        // The head entity is only checked after two ticks, so it is not expected to exist at the
        // moment of placement.
        TestMod.tick(2);
        assertInstanceOf(EnemyTurretHead.class, be.head());

        ItemStack chip = new ItemStack(Companions.OVERRIDE_CHIP.get());
        use(player, be, chip);
        assertTrue(be.isEnemy() && chip.getCount() == 1, "full health: the chip does nothing");

        // At 30% of max health the same chip that was refused at full health now takes the turret
        // over.
        be.setHealthFromHead(be.maxHealth() * 0.3f);
        use(player, be, chip);
        assertTrue(be.isOwner(player), "taken over");
        assertTrue(chip.isEmpty(), "chip used up");
        TestMod.tick(2);
        assertInstanceOf(PlayerTurretHead.class, be.head());
        // Counting TurretHead entities within two blocks shows that the enemy head was replaced
        // rather than joined by a second one.
        assertEquals(1, TestMod.level().getEntitiesOfClass(TurretHead.class,
                new net.minecraft.world.phys.AABB(be.getBlockPos()).inflate(2)).size(), "still one head");
    }

    @Test
    void aCommanderTurretVanishesFarFromPlayersWhileAnEggTurretStays() {
        ServerLevel level = TestMod.level();
        ServerPlayer player = TestMod.player(7210.5, 65, 198.5);
        BlockPos far = new BlockPos(9000, 65, 2000);
        // This turret is about 1800 blocks from the player; the boolean passed here is false,
        // while the scrap test passes true.
        assertTrue(TurretLegacy.placeEnemy(level, far, false));
        TurretBlockEntity kept = egg(player, new BlockPos(7210, 64, 200));

        // 21 ticks is enough for the far commander turret to be removed, while the egg turret
        // beside the player survives them.
        TestMod.tick(21);

        assertTrue(level.getBlockState(far).isAir(), "the commander's turret vanished");
        assertTrue(TurretBlockTest.drops(far).isEmpty(), "vanishing drops nothing");
        assertFalse(kept.isRemoved(), "the egg's turret stays");
    }

    @Test
    void aDestroyedEnemyTurretDropsScrapNotATurretItem() {
        ServerLevel level = TestMod.level();
        BlockPos pos = new BlockPos(7220, 65, 200);
        assertTrue(TurretLegacy.placeEnemy(level, pos, true));
        // Removing the block with no player involved makes the enemy turret drop iron nuggets and
        // redstone, never a sentry turret item.
        level.removeBlock(pos, false);

        List<ItemStack> dropped = TurretBlockTest.drops(pos).stream().map(ItemEntity::getItem).toList();
        assertTrue(dropped.stream().anyMatch(s -> s.is(Items.IRON_NUGGET)), "iron: " + dropped);
        assertTrue(dropped.stream().anyMatch(s -> s.is(Items.REDSTONE)), "redstone: " + dropped);
        assertTrue(dropped.stream().noneMatch(s -> s.is(DefenseRegistry.SENTRY_TURRET.get())));
    }
}
