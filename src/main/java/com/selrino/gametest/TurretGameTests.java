/*
 * Game tests that drive the turret block entity and its head entity through the NeoForge game-test
 * framework, all on the "platform" template. Most tests build a claimed turret with turret(), fill
 * its weapon, bay, supply and energy handlers directly, then wait a set number of ticks with
 * runAfterDelay before checking extension, status, rounds, energy, drops or comparator output.
 * heads() counts every TurretHead within two blocks, and that count is how the one-head-per-turret
 * rule is checked after placing, killing and capturing. Each test removes the survival players it
 * creates before succeeding, and the PvP test puts back the server-wide PvP flag it toggles.
 */
package com.selrino.gametest;

import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.selrino.ammo.AmmoClass;
import com.selrino.companion.OwnedUnit;
import com.selrino.defense.DefenseRegistry;
import com.selrino.defense.PlayerTurretHead;
import com.selrino.defense.TurretBlockEntity;
import com.selrino.defense.TurretHead;
import com.selrino.defense.TurretLegacy;
import com.selrino.defense.TurretStatus;
import com.selrino.machine.RedstoneMode;
import com.selrino.mob.ai.GunChamber;
import com.selrino.registry.Companions;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the turret block and its head: one head per turret, rising
 * and sinking with power, and a block that turns into exactly one item.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class TurretGameTests {
    /** Where every turret test places its block, relative to the structure origin. */
    static final BlockPos TURRET = new BlockPos(2, 2, 2);

    /**
     * Builds an id in the "tacz" namespace, so gun ids point at the gun library's own content
     * rather than this mod's.
     */
    static ResourceLocation tacz(String path) {
        return ResourceLocation.fromNamespaceAndPath("tacz", path);
    }

    /**
     * Gun stack built with the library builder, already holding `loaded` rounds; later tests read
     * that count back through GunChamber.roundsInGun.
     */
    static ItemStack ak(int loaded) {
        return GunItemBuilder.create().setId(tacz("ak47")).setAmmoCount(loaded).build();
    }

    /**
     * Ammo stack whose id comes from the rifle ammo class, so it matches the rifle gun used
     * everywhere here; count may exceed what one slot shows only if the builder allows it.
     */
    static ItemStack rifleRounds(int count) {
        return AmmoItemBuilder.create().setId(AmmoClass.RIFLE.ammoId()).setCount(count).build();
    }

    /** A placed turret with a fresh id, claimed by the owner. */
    static TurretBlockEntity turret(GameTestHelper helper, ServerPlayer owner) {
        // Goes through TurretLegacy.place rather than helper.setBlock, and expects a block entity
        // back; a null here fails the test at once instead of raising a NullPointerException in
        // the next step.
        TurretBlockEntity be = TurretLegacy.place(helper.getLevel(), helper.absolutePos(TURRET));
        helper.assertTrue(be != null, "turret block placed");
        // A new id is issued before the claim; the binding test expects the head's UUID to equal
        // this id.
        be.newTurretId();
        be.claim(owner);
        return be;
    }

    /** All heads near the turret — exactly one is the invariant. */
    static List<TurretHead> heads(GameTestHelper helper) {
        // The search box is the turret's own block grown by two blocks on every side, which holds
        // the head sitting on top but also any head of a turret placed within that range.
        BlockPos abs = helper.absolutePos(TURRET);
        return helper.getLevel().getEntitiesOfClass(TurretHead.class, new AABB(abs).inflate(2));
    }

    // ---- spawning and binding ----

    /** Placing the block brings up exactly one head, bound to it, fully retracted. */
    @GameTest(template = "platform")
    public static void turretPlacesBindsOneHeadRetracted(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        TurretBlockEntity be = turret(helper, owner);
        // Five ticks give the block entity time to spawn its head before the count is taken.
        helper.runAfterDelay(5, () -> {
            List<TurretHead> heads = heads(helper);
            // Exactly one head: a second head here would mean the block spawned a duplicate.
            helper.assertValueEqual(heads.size(), 1, "exactly one head");
            TurretHead head = heads.get(0);
            helper.assertTrue(head instanceof PlayerTurretHead, "player head for a player turret");
            helper.assertValueEqual(head.getUUID(), be.turretId(), "head carries the turret id");
            helper.assertTrue(head.block() == be, "head bound to its block");
            // No weapon, no power: the lid starts out resting on the body.
            helper.assertValueEqual(be.extension(), 0.0f, "no gun, no power: retracted");
            // With the block at y = 2, the head is expected at 2 + 1.0 - 0.6 = 2.4; the 1.0e-4
            // tolerance absorbs the float-to-double rounding of 0.6f.
            helper.assertTrue(Math.abs(head.getY() - (be.getBlockPos().getY() + 1.0 - 0.6f)) < 1.0e-4,
                    "lid flush with the top");
            helper.assertValueEqual(be.status(), TurretStatus.NO_WEAPON, "status names the missing weapon");
            // The player is removed before succeed() so it does not linger into later tests in the
            // same batch.
            TestPlayers.remove(helper, owner);
            helper.succeed();
        });
    }

    // ---- extension, power, buttons ----

    /** Arming it with power extends the base, the lid follows, and the owner's button retracts it. */
    @GameTest(template = "platform")
    public static void turretExtendsWithGunAndPowerAndRetractsOnButton(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        TurretBlockEntity be = turret(helper, owner);
        // Slot 0 of the weapon handler holds the gun; together with the stored energy on the next
        // line these are the two conditions the first test showed to be missing.
        be.weapon().setStackInSlot(0, ak(30));
        be.energy().setStoredForSync(5000);
        // 25 ticks is the time the test allows for the extension to reach exactly 1.0.
        helper.runAfterDelay(25, () -> {
            helper.assertValueEqual(be.extension(), 1.0f, "extended within 25 ticks");
            TurretHead head = be.head();
            // The head's Y must match headY(), the block's computed head height for the current
            // extension, to within 1.0e-4.
            helper.assertTrue(head != null && Math.abs(head.getY() - be.headY()) < 1.0e-4, "head rose with the extension");
            // Energy below the 5000 set at the start shows that moving and idling draw from the
            // buffer.
            helper.assertTrue(be.energy().getEnergyStored() < 5000, "extending and standing ready cost power");
            helper.assertTrue(be.handleButton(owner, 2), "owner may retract"); // 2 = RETRACT
            // Another 20 ticks for the retraction to reach exactly 0.0.
            helper.runAfterDelay(20, () -> {
                helper.assertValueEqual(be.extension(), 0.0f, "retracted again");
                helper.assertValueEqual(be.status(), TurretStatus.RETRACTED, "status: retracted");
                TestPlayers.remove(helper, owner);
                helper.succeed();
            });
        });
    }

    /**
     * No power, no movement, no fire: an unpowered turret stays retracted
     * and holds no target, even when one is forced on it.
     */
    @GameTest(template = "platform")
    public static void turretWithoutPowerStaysDownAndDoesNotFire(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        TurretBlockEntity be = turret(helper, owner);
        be.weapon().setStackInSlot(0, ak(30));
        // The dummy stands five blocks along z from the turret, inside the platform.
        Villager dummy = TacticalMobGameTests.dummy(helper, new BlockPos(2, 2, 7));
        // The target is forced on every tick, so the test checks that the head drops it again
        // rather than that it never picks one.
        helper.onEachTick(() -> {
            TurretHead head = be.head();
            if (head != null) head.setTarget(dummy); // ignore the fire permission
        });
        helper.runAfterDelay(60, () -> {
            helper.assertValueEqual(be.extension(), 0.0f, "no power: stays retracted");
            helper.assertValueEqual(be.status(), TurretStatus.NO_ENERGY, "status: no power");
            // 30 rounds were loaded, so any shot would lower this count.
            helper.assertValueEqual(GunChamber.roundsInGun(be.gun()), 30, "not a single shot");
            TurretHead head = be.head();
            // After 60 ticks of forced targeting the head must still hold no target, since the
            // turret has no power.
            helper.assertTrue(head != null && head.getTarget() == null, "no target without fire permission");
            TestPlayers.remove(helper, owner);
            helper.succeed();
        });
    }

    // ---- firing ----

    /** Powered, extended, ammo loaded: the turret shoots the dummy and spends rounds and power. */
    @GameTest(template = "platform", timeoutTicks = 400)
    public static void turretFiresWithPower(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        TurretBlockEntity be = turret(helper, owner);
        be.weapon().setStackInSlot(0, ak(30));
        be.ammo().setStackInSlot(0, rifleRounds(60));
        // 10000 energy, twice the amount used by the extension tests, so shooting has power left
        // after extending.
        be.energy().setStoredForSync(10000);
        Villager dummy = TacticalMobGameTests.dummy(helper, new BlockPos(2, 2, 7));
        // 30 in the gun plus 60 in the bay.
        int start = 30 * 3;
        helper.onEachTick(() -> {
            // Let real time pass between ticks.
            RealTime.sleep(20L);
            // Only aim once the turret is fully extended.
            TurretHead head = be.head();
            // Aiming before full extension would test the wrong thing, since a partly extended
            // turret is not expected to fire.
            if (head != null && be.extension() >= 1.0f) head.setTarget(dummy);
        });
        // succeedWhen reruns this block every tick until it passes or the 400-tick timeout is
        // reached; the assertion messages report rounds, status and extension so a timeout shows
        // where the turret stopped.
        helper.succeedWhen(() -> {
            int now = be.rounds();
            helper.assertTrue(now < start, "turret fires: rounds " + now + ", status " + be.status()
                    + ", ext " + be.extension());
            // Power must also have dropped below the 10000 set at the start.
            helper.assertTrue(be.energy().getEnergyStored() < 10000, "shots cost power");
            TestPlayers.remove(helper, owner);
        });
    }

    // ---- breaking and the turret item ----

    /** Breaking the turret leaves one filled turret item plus the loose supply rounds. */
    @GameTest(template = "platform")
    public static void turretBreakDropsOneItemWithContents(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        TurretBlockEntity be = turret(helper, owner);
        be.weapon().setStackInSlot(0, ak(10));
        be.ammo().setStackInSlot(0, rifleRounds(40));
        // Supply slot 0 holds 64 loose rounds, kept apart from the 40 in the bay.
        be.supply().setStackInSlot(0, rifleRounds(64));
        be.energy().setStoredForSync(12000);
        BlockPos abs = be.getBlockPos();
        // One-element array so the delayed lambdas can write and read the energy reading; a plain
        // local would have to be effectively final.
        int[] energy = new int[1];
        // Energy is read three ticks in, after any extension draw, so the later comparison with
        // the item's stored energy uses the value just before breaking.
        helper.runAfterDelay(3, () -> {
            energy[0] = be.energy().getEnergyStored();
            // destroyBlock with drops on and the owner as breaker, the same path a player's break
            // takes.
            helper.getLevel().destroyBlock(abs, true, owner);
            helper.runAfterDelay(2, () -> {
                // Drops are collected two ticks later, in a box two blocks around the former
                // block.
                List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                        new AABB(abs).inflate(2));
                List<ItemEntity> turrets = drops.stream()
                        .filter(e -> e.getItem().is(DefenseRegistry.SENTRY_TURRET.get()))
                        .toList();
                helper.assertValueEqual(turrets.size(), 1, "exactly one turret item");
                ItemStack item = turrets.get(0).getItem();
                // Everything is in it.
                NonNullList<ItemStack> items = NonNullList.withSize(7, ItemStack.EMPTY);
                item.getOrDefault(net.minecraft.core.component.DataComponents.CONTAINER,
                        net.minecraft.world.item.component.ItemContainerContents.EMPTY).copyInto(items);
                helper.assertTrue(items.get(0).getItem() instanceof com.tacz.guns.api.item.IGun, "gun inside the item");
                int bay = 0;
                for (int i = 1; i < items.size(); i++) bay += items.get(i).getCount();
                // The bay starts with 40; if the supply had already moved 20 rounds in, filling it
                // to the 60 seen in the supply test, the bay holds 60 and the loose rounds drop
                // from 64 to 44, so both values are accepted.
                helper.assertTrue(bay == 40 || bay == 60,
                        "bay rounds inside the item: " + bay);
                // The turret state component holds a tag whose "energy" int must equal the reading
                // taken just before breaking.
                helper.assertValueEqual(item.get(DefenseRegistry.TURRET_STATE.get())
                        .copyTag().getInt("energy"), energy[0], "energy inside the item");
                // Only the supply rounds fall out loose, and no round is lost.
                helper.assertTrue(energy[0] > 12000 - 100, "only the extension cost was used: " + energy[0]);
                // Loose rounds are every ammo item entity in the box; the turret item itself is
                // not an IAmmo and is left out.
                int loose = drops.stream().filter(e -> e.getItem().getItem() instanceof IAmmo)
                        .mapToInt(e -> e.getItem().getCount()).sum();
                // 40 bay rounds plus 64 supply rounds give 104, so whichever split the bay check
                // allowed, no round may be missing or duplicated.
                helper.assertValueEqual(bay + loose, 104, "supply falls out loose, no round lost");
                // The head must be gone along with the block, which heads() checks by finding none
                // within two blocks.
                helper.assertTrue(heads(helper).isEmpty(), "head gone with the block");
                TestPlayers.remove(helper, owner);
                helper.succeed();
            });
        });
    }

    /** Item out, item in: everything comes back, nothing is made or lost. */
    @GameTest(template = "platform")
    public static void turretItemRoundTripKeepsEverything(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        TurretBlockEntity be = turret(helper, owner);
        be.weapon().setStackInSlot(0, ak(7));
        // Slot 2 rather than slot 0, so the round trip must keep each round in its own bay slot.
        be.ammo().setStackInSlot(2, rifleRounds(33));
        be.energy().setStoredForSync(4321);
        be.unitState().stance = OwnedUnit.Stance.DEFENSIVE;
        be.unitState().targets = EnumSet.of(OwnedUnit.TargetGroup.MONSTERS);
        // Added with a capital letter; the check below looks for "anna", so the ally name is
        // expected to come back in lower case.
        be.unitState().addAlly("Anna");
        be.setRedstoneMode(RedstoneMode.ACTIVE_WITH_SIGNAL);

        // Serialises the whole turret into one stack; the source turret stays in place, so the
        // copy is placed elsewhere.
        ItemStack item = be.toItem();
        // Place a second turret and load it from the item.
        BlockPos other = helper.absolutePos(new BlockPos(6, 2, 6));
        TurretBlockEntity copy = TurretLegacy.place(helper.getLevel(), other);
        helper.assertTrue(copy != null, "second turret placed");
        // Loads the stack's data components into the second block entity, the path an item
        // placement takes, without a player placing it.
        copy.applyComponentsFromItemStack(item);

        // Every setting written above is read back from the copy: the 7 loaded rounds, 33 in slot
        // 2, 4321 energy, stance, targets, allies and redstone mode.
        helper.assertValueEqual(GunChamber.roundsInGun(copy.gun()), 7, "gun with its rounds");
        helper.assertValueEqual(copy.ammo().getStackInSlot(2).getCount(), 33, "bay slot kept");
        helper.assertValueEqual(copy.energy().getEnergyStored(), 4321, "energy kept");
        helper.assertValueEqual(copy.unitState().stance, OwnedUnit.Stance.DEFENSIVE, "stance kept");
        helper.assertValueEqual(copy.unitState().targets, EnumSet.of(OwnedUnit.TargetGroup.MONSTERS), "targets kept");
        helper.assertTrue(copy.unitState().allies.contains("anna"), "allies kept");
        helper.assertValueEqual(copy.redstoneMode(), RedstoneMode.ACTIVE_WITH_SIGNAL, "redstone mode kept");
        TestPlayers.remove(helper, owner);
        helper.succeed();
    }

    // ---- supply ----

    /** Loose rounds in the supply side of the body fill the bay. */
    @GameTest(template = "platform")
    public static void turretSupplyFillsBay(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        TurretBlockEntity be = turret(helper, owner);
        // The gun is empty, so nothing is pulled from the bay into the gun and the bay count shows
        // only what the supply moved in.
        be.weapon().setStackInSlot(0, ak(0));
        for (int i = 0; i < 3; i++) {
            be.supply().setStackInSlot(i, rifleRounds(64)); // 192 rounds to sort
        }
        // Give the supply time to fill the bay.
        helper.runAfterDelay(41, () -> {
            // From 192 supply rounds the bay is expected to stop at exactly 60.
            helper.assertValueEqual(be.ammo().totalRounds(), 60, "bay filled to 60 rounds");
            // 60 in the bay plus 132 left in the supply must add back to 192.
            helper.assertValueEqual(be.ammo().totalRounds() + be.supplyRounds(), 192, "no round lost or made");
            TestPlayers.remove(helper, owner);
            helper.succeed();
        });
    }

    // ---- redstone ----

    /**
     * ACTIVE_WITHOUT_SIGNAL: a signal retracts the turret, and the comparator
     * reads 0 while it is paused.
     */
    @GameTest(template = "platform")
    public static void turretRedstonePausesAndRetracts(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        TurretBlockEntity be = turret(helper, owner);
        be.weapon().setStackInSlot(0, ak(30));
        be.energy().setStoredForSync(5000);
        // In this mode the turret is expected to run with no signal and pause when a signal
        // arrives.
        be.setRedstoneMode(RedstoneMode.ACTIVE_WITHOUT_SIGNAL);
        helper.runAfterDelay(20, () -> {
            helper.assertValueEqual(be.extension(), 1.0f, "no signal: extended");
            // A redstone block one step east of the turret powers it directly.
            helper.setBlock(TURRET.east(), Blocks.REDSTONE_BLOCK);
            helper.runAfterDelay(20, () -> {
                helper.assertValueEqual(be.extension(), 0.0f, "signal: retracted");
                helper.assertValueEqual(be.status(), TurretStatus.REDSTONE_PAUSED, "status: redstone pause");
                // The comparator reading is taken from the block state at the turret's position,
                // which the test expects to be 0 while paused.
                helper.assertValueEqual(helper.getLevel().getBlockState(be.getBlockPos())
                        .getAnalogOutputSignal(helper.getLevel(), be.getBlockPos()), 0, "comparator 0 while paused");
                TestPlayers.remove(helper, owner);
                helper.succeed();
            });
        });
    }

    // ---- destruction: back, same id ----

    /** A killed head comes back carrying the same id, with the same gun, no steps needed. */
    @GameTest(template = "platform")
    public static void turretHeadComesBackAfterKillWithoutDuplicate(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        TurretBlockEntity be = turret(helper, owner);
        // Only a gun, no power, since the head is expected to exist and respawn whether or not the
        // turret can extend.
        be.weapon().setStackInSlot(0, ak(30));
        helper.runAfterDelay(3, () -> {
            TurretHead first = be.head();
            helper.assertTrue(first != null, "head exists");
            // kill() removes the head as an entity death, not by breaking the block.
            first.kill();
            helper.runAfterDelay(3, () -> {
                List<TurretHead> heads = heads(helper);
                helper.assertValueEqual(heads.size(), 1, "one new head");
                // The new head must be a different entity object that still carries the turret id
                // as its UUID.
                helper.assertTrue(heads.get(0) != first && heads.get(0).getUUID().equals(be.turretId()),
                        "same id, new head");
                // Reference equality: the head must hold the block's own gun stack, not a copy.
                helper.assertTrue(heads.get(0).getMainHandItem() == be.gun(),
                        "head holds the block's gun instance");
                // No drop — the weapon is still in the block.
                long guns = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                        new AABB(be.getBlockPos()).inflate(3)).size();
                helper.assertValueEqual(guns, 0L, "nothing dropped");
                TestPlayers.remove(helper, owner);
                helper.succeed();
            });
        });
    }

    /** Damage to the head goes to the block's health pool; at zero the block is destroyed. */
    @GameTest(template = "platform")
    public static void turretHeadDamageGoesToBlockAndDestroysAtZero(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        TurretBlockEntity be = turret(helper, owner);
        // Five rounds in the gun; the block must still drop its item when destroyed.
        be.weapon().setStackInSlot(0, ak(5));
        BlockPos abs = be.getBlockPos();
        helper.runAfterDelay(3, () -> {
            TurretHead head = be.head();
            helper.assertTrue(head != null, "head exists");
            // Reading the maximum first gives the value the first hit has to lower.
            float max = be.maxHealth();
            // A hit of 10 must lower the block's health but not bring it to zero.
            head.hurt(helper.getLevel().damageSources().generic(), 10.0f);
            helper.assertTrue(be.health() < max && be.health() > 0.0f, "damage reached the base: " + be.health());
            // Right after a hit the entity's hurt cooldown can reduce or block further damage, so
            // it is cleared for the 1000-point hit to apply in full.
            head.invulnerableTime = 0; // let the second hit through
            head.hurt(helper.getLevel().damageSources().generic(), 1000.0f);
            helper.runAfterDelay(2, () -> {
                helper.assertTrue(helper.getLevel().getBlockState(abs).isAir(), "destroyed turret leaves no block");
                // A player turret drops its item.
                long items = helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(abs).inflate(2),
                        e -> e.getItem().is(DefenseRegistry.SENTRY_TURRET.get())).size();
                helper.assertValueEqual(items, 1L, "player turret drops its turret item");
                TestPlayers.remove(helper, owner);
                helper.succeed();
            });
        });
    }

    // ---- breaking ----

    /**
     * Only the owner and allies can break the turret; everyone else gets no
     * break progress at all.
     */
    @GameTest(template = "platform")
    public static void onlyOwnerAndAlliesCanBreakTheTurret(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        ServerPlayer stranger = TestPlayers.survival(helper);
        TurretBlockEntity be = turret(helper, owner);
        BlockPos abs = be.getBlockPos();
        // One block state serves all three checks, since getDestroyProgress takes the player as an
        // argument.
        BlockState state = helper.getLevel().getBlockState(abs);
        helper.assertTrue(state.getDestroyProgress(owner, helper.getLevel(), abs) > 0, "owner can break it");
        // A progress of exactly 0 means the stranger can hold the attack button forever and never
        // break it.
        helper.assertValueEqual(state.getDestroyProgress(stranger, helper.getLevel(), abs), 0.0f,
                "stranger cannot break it");
        // The ally is added by the player's profile name; the same state object is queried again
        // below.
        be.unitState().addAlly(stranger.getGameProfile().getName());
        helper.assertTrue(state.getDestroyProgress(stranger, helper.getLevel(), abs) > 0, "an ally can break it");
        TestPlayers.remove(helper, owner);
        TestPlayers.remove(helper, stranger);
        helper.succeed();
    }

    // ---- what the head targets ----

    /**
     * Monsters are always targets; other players only with PvP allowed and
     * "players" in the targets; the owner never.
     */
    @GameTest(template = "platform", batch = "turret_pvp")
    public static void turretTargetsMonstersAndNoPlayersWithoutPvp(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        ServerPlayer other = TestPlayers.survival(helper);
        TurretBlockEntity be = turret(helper, owner);
        be.unitState().targets.add(OwnedUnit.TargetGroup.PLAYERS); // the group is set; pvp at server level is the switch
        // The husk stands at relative (6, 2, 6), within the platform.
        net.minecraft.world.entity.monster.Husk husk = helper.spawn(
                net.minecraft.world.entity.EntityType.HUSK, new BlockPos(6, 2, 6));
        // With its AI off the husk cannot move or attack during the test, so only the hostility
        // rule is checked.
        husk.setNoAi(true);
        helper.runAfterDelay(3, () -> {
            TurretHead head = be.head();
            helper.assertTrue(head != null, "head exists");
            // Monsters are always targets.
            helper.assertTrue(com.selrino.companion.UnitLogic.hostileTo(head, husk),
                    "monsters are targets");
            // Players with pvp off: never.
            boolean pvp = helper.getLevel().getServer().isPvpAllowed();
            // With PvP off the other player must not be hostile, even though PLAYERS was added to
            // the targets.
            helper.getLevel().getServer().setPvpAllowed(false);
            helper.assertFalse(com.selrino.companion.UnitLogic.hostileTo(head, other),
                    "no PvP: players are never targets");
            // pvp on, group set: other players.
            helper.getLevel().getServer().setPvpAllowed(true);
            helper.assertTrue(com.selrino.companion.UnitLogic.hostileTo(head, other),
                    "PvP on and group set: other players are targets");
            // The owner must stay exempt while PvP is on and the players group is set.
            helper.assertFalse(com.selrino.companion.UnitLogic.hostileTo(head, owner), "never the owner");
            helper.getLevel().getServer().setPvpAllowed(pvp);
            husk.discard();
            TestPlayers.remove(helper, owner);
            TestPlayers.remove(helper, other);
            helper.succeed();
        });
    }

    // ---- migration ----

    /** The legacy kit item still works: it sets a block with everything in it. */
    @GameTest(template = "platform")
    public static void legacyKitSetsBlockWithoutLoss(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.survival(helper);
        ItemStack kit = new ItemStack(Companions.SENTRY_TURRET_KIT.get());
        // The kit holds a gun with 12 rounds and rifle stacks of 64, 64 and 20, that is 148
        // rounds.
        kit.set(net.minecraft.core.component.DataComponents.CONTAINER,
                net.minecraft.world.item.component.ItemContainerContents.fromItems(java.util.List.of(
                        ak(12), rifleRounds(64), rifleRounds(64), rifleRounds(20))));
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, kit);
        BlockPos floor = helper.absolutePos(new BlockPos(5, 1, 5));
        // The hit lands on the top face of the floor block at relative (5, 1, 5), so the turret is
        // expected one block higher.
        net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.atCenterOf(floor).add(0, 0.5, 0),
                net.minecraft.core.Direction.UP, floor, false);
        // useOn is called directly on the item with a built context, the same call a player's
        // right click on the floor makes.
        kit.getItem().useOn(new net.minecraft.world.item.context.UseOnContext(
                player, net.minecraft.world.InteractionHand.MAIN_HAND, hit));
        BlockPos at = floor.above();
        helper.assertTrue(helper.getLevel().getBlockEntity(at) instanceof TurretBlockEntity, "kit set a turret block");
        TurretBlockEntity be = (TurretBlockEntity) helper.getLevel().getBlockEntity(at);
        helper.assertTrue(be.isOwner(player), "kit user owns it");
        helper.assertValueEqual(GunChamber.roundsInGun(be.gun()), 12, "gun with its rounds");
        // The 148 rounds may be split between bay and supply in any way; only the sum is checked.
        helper.assertValueEqual(be.ammo().totalRounds() + be.supplyRounds(), 148, "all 148 rounds kept");
        // The kit carried no energy, yet the turret must start with a full buffer.
        helper.assertValueEqual(be.energy().getEnergyStored(), be.energy().getMaxEnergyStored(), "full buffer as a welcome gift");
        helper.assertTrue(player.getMainHandItem().isEmpty(), "kit used up");
        TestPlayers.remove(helper, player);
        helper.succeed();
    }

    /**
     * The older turret mobs keep working too: one becomes a block with
     * everything in it, and the mob disappears.
     */
    @GameTest(template = "platform")
    public static void legacyTurretMigratesWithoutLoss(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        // An older turret mob is created but not yet added to the level, so its state can be set
        // first.
        com.selrino.companion.PlayerTurret old = Companions.PLAYER_TURRET.get().create(helper.getLevel());
        helper.assertTrue(old != null, "old turret created");
        BlockPos at = helper.absolutePos(new BlockPos(6, 2, 2));
        // The mob is centred on the block column at `at`, where the block is expected to appear.
        old.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        old.unitState().owner = owner.getUUID();
        old.unitState().stance = OwnedUnit.Stance.DEFENSIVE;
        // The gun with 9 rounds is mounted on the mob and 25 rounds go into its stash; both must
        // reach the new block.
        com.selrino.companion.UnitLogic.mountGun(old, ak(9));
        old.stash().setStackInSlot(0, rifleRounds(25));
        // Adding the mob to the level is what triggers the change into a block, checked three
        // ticks later.
        helper.getLevel().addFreshEntity(old);
        helper.runAfterDelay(3, () -> {
            helper.assertFalse(old.isAlive(), "old turret mob removed");
            helper.assertTrue(helper.getLevel().getBlockEntity(at) instanceof TurretBlockEntity, "turret block in its place");
            TurretBlockEntity be = (TurretBlockEntity) helper.getLevel().getBlockEntity(at);
            helper.assertTrue(be.isOwner(owner), "same owner");
            helper.assertValueEqual(be.unitState().stance, OwnedUnit.Stance.DEFENSIVE, "settings kept");
            helper.assertValueEqual(GunChamber.roundsInGun(be.gun()), 9, "gun with its rounds");
            helper.assertValueEqual(be.ammo().totalRounds() + be.supplyRounds(), 25, "25 rounds kept");
            TestPlayers.remove(helper, owner);
            helper.succeed();
        });
    }

    // ---- enemy turrets ----

    /** An armed enemy turret can be taken over with the override chip once it is weak enough. */
    @GameTest(template = "platform")
    public static void enemyTurretCanBeCapturedWithTheChip(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.survival(helper);
        BlockPos abs = helper.absolutePos(TURRET);
        // The true flag is the spawn-egg variant, as the vanishing test shows.
        helper.assertTrue(TurretLegacy.placeEnemy(helper.getLevel(), abs, true), "enemy turret placed");
        TurretBlockEntity be = (TurretBlockEntity) helper.getLevel().getBlockEntity(abs);
        helper.assertTrue(be.isEnemy() && !be.gun().isEmpty(), "enemy turret armed");
        helper.runAfterDelay(3, () -> {
            helper.assertTrue(be.head() instanceof com.selrino.defense.EnemyTurretHead, "enemy head");
            // At full health the chip does nothing.
            ItemStack chip = new ItemStack(Companions.OVERRIDE_CHIP.get());
            // At full health the chip is refused and the turret keeps its enemy owner.
            helper.assertFalse(be.overrideChip(player, chip), "full health: chip does not work");
            // Weakened: the chip takes it over.
            be.setHealthFromHead(be.maxHealth() * 0.3f);
            helper.assertTrue(be.overrideChip(player, chip), "weak enough: taken over");
            helper.assertTrue(be.isOwner(player), "now the player's turret");
            // The chip stack must be used up by the successful capture.
            helper.assertTrue(chip.isEmpty(), "chip used up");
            helper.runAfterDelay(3, () -> {
                // Three more ticks for the old enemy head to be replaced by a player head.
                helper.assertTrue(be.head() instanceof PlayerTurretHead, "player head after capture");
                // The swap must not leave the enemy head behind next to the new one.
                helper.assertValueEqual(heads(helper).size(), 1, "still exactly one head");
                TestPlayers.remove(helper, player);
                helper.succeed();
            });
        });
    }

    /** A commander-style enemy turret vanishes with no player nearby; a spawn-egg one stays. */
    @GameTest(template = "platform", batch = "turret_lonely")
    public static void enemyTurretVanishesWithoutPlayers(GameTestHelper helper) {
        BlockPos abs = helper.absolutePos(TURRET);
        // The false flag is the commander-style variant, which is removed when no player is near.
        helper.assertTrue(TurretLegacy.placeEnemy(helper.getLevel(), abs, false), "commander-style enemy turret placed");
        // A spawn-egg turret nearby stays.
        BlockPos keep = helper.absolutePos(new BlockPos(6, 2, 6));
        helper.assertTrue(TurretLegacy.placeEnemy(helper.getLevel(), keep, true), "spawn-egg turret placed");
        // The only player is far away.
        ServerPlayer far = TestPlayers.survival(helper);
        // The only player is moved 300 blocks along x and 10 up, so no player is near either
        // turret.
        far.moveTo(abs.getX() + 300, abs.getY() + 10, abs.getZ());
        helper.runAfterDelay(25, () -> {
            // The far player is removed before the assertions, so it is cleaned up even if one of
            // them fails.
            TestPlayers.remove(helper, far);
            helper.assertTrue(helper.getLevel().getBlockState(abs).isAir(), "no player nearby: the commander's turret vanished");
            helper.assertTrue(helper.getLevel().getBlockEntity(keep) instanceof TurretBlockEntity, "spawn-egg turret stays");
            // Every item entity near the vanished turret counts, so any drop fails the test.
            long loot = helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(abs).inflate(2)).size();
            helper.assertValueEqual(loot, 0L, "vanishing drops nothing");
            // The spawn-egg turret is removed by hand, since it stays and would otherwise outlive
            // the test.
            helper.getLevel().removeBlock(keep, false);
            helper.succeed();
        });
    }

    /** The comparator output follows the turret status. */
    @GameTest(template = "platform")
    public static void turretComparatorFollowsStatus(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        TurretBlockEntity be = turret(helper, owner);
        BlockPos abs = be.getBlockPos();
        ServerLevel level = helper.getLevel();
        be.weapon().setStackInSlot(0, ak(30));
        helper.runAfterDelay(3, () -> {
            // With a gun but no power, the comparator is expected to read 15.
            helper.assertValueEqual(level.getBlockState(abs).getAnalogOutputSignal(level, abs), 15, "no power: 15");
            be.energy().setStoredForSync(5000);
            // Power and 30 bay rounds are added at the same moment, then 20 ticks are allowed for
            // extension.
            be.ammo().setStackInSlot(0, rifleRounds(30));
            helper.runAfterDelay(20, () -> {
                helper.assertValueEqual(be.status(), TurretStatus.READY, "ready once extended with ammo");
                // In the READY status the comparator is expected to read 5.
                helper.assertValueEqual(level.getBlockState(abs).getAnalogOutputSignal(level, abs), 5, "ready: 5");
                TestPlayers.remove(helper, owner);
                helper.succeed();
            });
        });
    }
}
