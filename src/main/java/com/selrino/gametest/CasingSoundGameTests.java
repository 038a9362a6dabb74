/*
 * Game tests for casing sounds, observed as they are played rather than read from state. listen()
 * registers a global PlayLevelSoundEvent listener that records casing sounds and the generic
 * splash inside the template, with positions relative to the test origin. Each test throws casings
 * with throwCasing, waits a fixed number of ticks, unregisters the listener and then checks what
 * was heard. The ground, wall and water tests match sounds by position; the owner test instead
 * records the packets sent to two test players, to see whom the server sends the sound to. The
 * last tests call CasingSurface directly to check how block states and sound types are sorted into
 * grounds.
 */
package com.selrino.gametest;

import com.selrino.casing.CasingSounds;
import com.selrino.casing.CasingSurface;
import com.selrino.drop.PhysicsItemEntity;
import com.selrino.registry.ModItems;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 抛壳的声音。
 *
 * <p>这组测试不读状态，而是通过 {@link PlayLevelSoundEvent} 检查实际发出的声音。
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class CasingSoundGameTests {

    /**
     * Tests that share a batch run together; the owner test uses its own batch name, so its extra
     * online players do not overlap the other sound tests.
     */
    static final String BATCH = "casing_sound";

    // ===========================================
    // 听
    // ===========================================

    record Heard(String id, Vec3 at, float volume) {}

    /**
     * 记下测试区域内的抛壳声和实体落水声，位置相对于测试原点。
     */
    static Consumer<PlayLevelSoundEvent.AtPosition> listen(GameTestHelper helper, List<Heard> out) {
        // The listener sits on the global event bus, so the level check and this box, one block
        // past the 22×13×22 template, keep out sounds from anywhere else in the world.
        AABB area = new AABB(
                helper.absoluteVec(new Vec3(-1, -1, -1)),
                helper.absoluteVec(new Vec3(22, 13, 22))
        );
        // Subtracted from every recorded position, so checks compare against template coordinates.
        Vec3 origin = helper.absoluteVec(Vec3.ZERO);
        Consumer<PlayLevelSoundEvent.AtPosition> listener = e -> {
            // Sounds from other levels, and events without a sound, are dropped first.
            if (e.getLevel() != helper.getLevel() || e.getSound() == null) return;
            if (!area.contains(e.getPosition())) return;
            // Full namespace:path text, matched here against the casing prefix and later against
            // the ids built by id().
            String id = e.getSound().value().getLocation().toString();
            // The generic entity splash is recorded too, only so the water test can assert that it
            // never plays.
            if (!id.startsWith("selrino:casing.") && !id.equals("minecraft:entity.generic.splash")) return;
            // Positions are stored relative to the test origin so checks can use template
            // coordinates.
            out.add(new Heard(id, e.getPosition().subtract(origin), e.getNewVolume()));
        };
        // The listener stays registered until the caller unregisters it, which is why it is
        // returned.
        NeoForge.EVENT_BUS.addListener(listener);
        return listener;
    }

    /**
     * Spawns a fired rifle casing as a physics item at a template-relative point with the given
     * per-tick velocity; the rifle-suffixed ids expected below rely on the rifle casing.
     */
    static ItemEntity throwCasing(GameTestHelper helper, Vec3 rel, double vx, double vy, double vz) {
        Vec3 at = helper.absoluteVec(rel);
        ItemEntity casing = PhysicsItemEntity.create(
                helper.getLevel(), at.x, at.y, at.z,
                new ItemStack(ModItems.FIRED_RIFLE_CASING.get()), vx, vy, vz);
        // 别让它被捡走。
        casing.setPickUpDelay(400);
        // The pickup delay of 400 ticks outlasts every timeout in this class, the longest being
        // 120.
        helper.getLevel().addFreshEntity(casing);
        return casing;
    }

    /**
     * Builds the full ids the listener records; for example id("casing.mud") gives
     * "selrino:casing.mud".
     */
    static String id(String path) {
        return "selrino:" + path;
    }

    // ===========================================
    // 每种地面一种声音
    // ===========================================

    /**
     * 在每种地面上各落一只壳，检查听到的声音和地面对得上，且互不相同。
     */
    @GameTest(template = "platform_wide", timeoutTicks = 100, batch = BATCH)
    public static void everyGroundSoundsDifferent(GameTestHelper helper) {
        // {地面, 应有的声音}
        var expect = new LinkedHashMap<BlockState, String>();
        // Plain stone expects the general landing sound; stone, metal, wood and glass carry a
        // rifle suffix, and the other grounds have none.
        expect.put(Blocks.STONE.defaultBlockState(), "casing.land.rifle");
        expect.put(Blocks.IRON_BLOCK.defaultBlockState(), "casing.metal.rifle");
        expect.put(Blocks.OAK_PLANKS.defaultBlockState(), "casing.wood.rifle");
        expect.put(Blocks.GLASS.defaultBlockState(), "casing.glass.rifle");
        expect.put(Blocks.GRASS_BLOCK.defaultBlockState(), "casing.grass");
        expect.put(Blocks.DIRT.defaultBlockState(), "casing.dirt");
        expect.put(Blocks.SAND.defaultBlockState(), "casing.sand");
        expect.put(Blocks.GRAVEL.defaultBlockState(), "casing.gravel");
        expect.put(Blocks.SNOW_BLOCK.defaultBlockState(), "casing.snow");
        expect.put(Blocks.WHITE_WOOL.defaultBlockState(), "casing.wool");
        // Persistent leaves do not decay while the test runs.
        expect.put(Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true), "casing.leaves");
        expect.put(Blocks.MUD.defaultBlockState(), "casing.mud");

        // Written by the event callback and streamed by the delayed check, so a copy-on-write list
        // is used.
        List<Heard> heard = new CopyOnWriteArrayList<>();
        var listener = listen(helper, heard);

        List<Vec3> spots = new ArrayList<>();
        List<ItemEntity> casings = new ArrayList<>();
        int i = 0;
        for (BlockState ground : expect.keySet()) {
            // A grid of 4 columns 5 blocks apart and rows 6 apart: i=0 gives (2,1,3), i=5 gives
            // (7,1,9), i=11 gives (17,1,15). With a ±1.5 match window, one spot never picks up its
            // neighbour's sound.
            BlockPos at = new BlockPos(2 + (i % 4) * 5, 1, 3 + (i / 4) * 6);
            helper.setBlock(at, ground);
            // Only x and z of a spot are used for matching.
            spots.add(new Vec3(at.getX() + 0.5, 2, at.getZ() + 0.5));
            // 从这块地面正上方落下。
            casings.add(throwCasing(helper, new Vec3(at.getX() + 0.5, 4.0, at.getZ() + 0.5), 0, 0, 0));
            i++;
        }

        // 45 ticks lets each casing fall from y=4 onto the block top at y=2.
        helper.runAfterDelay(45, () -> {
            // Unregister before asserting so no sound is added while the list is read.
            NeoForge.EVENT_BUS.unregister(listener);
            // All twelve casings are discarded before the checks, so a failing assertion does not
            // leave them in the level.
            casings.forEach(ItemEntity::discard);
            Set<String> distinct = new HashSet<>();
            int k = 0;
            for (var e : expect.entrySet()) {
                // The LinkedHashMap iterates in insertion order, so the k-th entry belongs to the
                // k-th spot.
                Vec3 spot = spots.get(k++);
                // Only the first sound near a spot counts, which is the first impact; later
                // bounces are ignored.
                Heard first = heard.stream()
                        .filter(h -> Math.abs(h.at().x - spot.x) < 1.5 && Math.abs(h.at().z - spot.z) < 1.5)
                        .findFirst().orElse(null);
                // A failed assertion throws, so first is never dereferenced when null.
                helper.assertTrue(first != null, "a casing on " + e.getKey().getBlock() + " is heard: " + heard);
                // The expected path is turned into a full id so it compares with what listen()
                // stored.
                helper.assertValueEqual(first.id(), id(e.getValue()), "the sound on " + e.getKey().getBlock());
                distinct.add(first.id());
            }
            // 每种地面的声音都不一样。
            helper.assertValueEqual(distinct.size(), expect.size(), "every ground its own sound");
            helper.succeed();
        });
    }

    // ===========================================
    // 撞墙也会响
    // ===========================================

    /**
     * 水平飞向墙的壳撞墙时会响，声音随墙的材质而变，之后落地还会再响。
     */
    @GameTest(template = "platform_wide", timeoutTicks = 100, batch = BATCH)
    public static void wallsClinkToo(GameTestHelper helper) {
        List<Heard> heard = new CopyOnWriteArrayList<>();
        var listener = listen(helper, heard);

        // 石墙和木墙各一面。
        for (int y = 2; y <= 5; y++) {
            // Walls stand at x=12. Stone covers z 2..6 and oak covers z 14..18, from y 2 to 5.
            for (int z = 2; z <= 6; z++) helper.setBlock(new BlockPos(12, y, z), Blocks.STONE);
            for (int z = 14; z <= 18; z++) helper.setBlock(new BlockPos(12, y, z), Blocks.OAK_PLANKS);
        }
        // 两只壳分别水平飞向两面墙。
        ItemEntity onStone = throwCasing(helper, new Vec3(10.0, 4.2, 4.5), 0.45, 0, 0);
        ItemEntity onWood = throwCasing(helper, new Vec3(10.0, 4.2, 16.5), 0.45, 0, 0);

        // 60 ticks gives each casing time to hit its wall, drop and land.
        helper.runAfterDelay(60, () -> {
            NeoForge.EVENT_BUS.unregister(listener);
            onStone.discard();
            onWood.discard();
            // 高处听到的声音来自撞墙。
            Heard stoneWall = heard.stream().filter(h -> h.at().z < 8 && h.at().y > 3).findFirst().orElse(null);
            Heard woodWall = heard.stream().filter(h -> h.at().z > 12 && h.at().y > 3).findFirst().orElse(null);
            helper.assertTrue(stoneWall != null && woodWall != null, "both walls clink: " + heard);
            // A stone wall gives the same sound as a stone floor, and an oak wall the wood sound.
            helper.assertValueEqual(stoneWall.id(), id("casing.land.rifle"), "stone wall");
            helper.assertValueEqual(woodWall.id(), id("casing.wood.rifle"), "wooden wall");
            // 撞了墙之后，落地的那一声也有。
            Heard floor = heard.stream().filter(h -> h.at().z < 8 && h.at().y < 2.3).findFirst().orElse(null);
            helper.assertTrue(floor != null, "and then on the floor: " + heard);
            // 撞墙比同速落在石头上更轻。
            helper.assertTrue(stoneWall.volume() < CasingSoundsProbe.landingVolume(0.45),
                    "a wall is quieter than a landing as fast: " + stoneWall);
            helper.succeed();
        });
    }

    // ===========================================
    // 落水
    // ===========================================

    /** 落进水里只有抛壳自己的落水声，没有实体落水的溅水声。 */
    @GameTest(template = "platform_wide", timeoutTicks = 100, batch = BATCH)
    public static void casingsPlopIntoWater(GameTestHelper helper) {
        List<Heard> heard = new CopyOnWriteArrayList<>();
        var listener = listen(helper, heard);

        // The casing falls from y=4 straight into this water block.
        helper.setBlock(new BlockPos(15, 1, 4), Blocks.WATER);
        // Dropped with no starting speed from 3 blocks above the water block.
        ItemEntity casing = throwCasing(helper, new Vec3(15.5, 4.0, 4.5), 0, 0, 0);

        // 40 ticks leaves time for the fall into the water and any sound it makes.
        helper.runAfterDelay(40, () -> {
            NeoForge.EVENT_BUS.unregister(listener);
            casing.discard();
            helper.assertTrue(heard.stream().anyMatch(h -> h.id().equals(id("casing.water"))), "a plop: " + heard);
            helper.assertFalse(heard.stream().anyMatch(h -> h.id().equals("minecraft:entity.generic.splash")),
                    "no body splash: " + heard);
            helper.succeed();
        });
    }

    // ===========================================
    // 你自己的壳，你自己的一拍。
    // ===========================================

    /**
     * 壳还在飞时，射手从自己的客户端听它，服务端不再把声音发给射手；
     * 其他玩家照常收到。壳落定之后，射手重新从服务端收到声音。
     */
    @GameTest(template = "platform_wide", timeoutTicks = 120, batch = BATCH + "_owner")
    public static void theShooterHearsHisFlyingCasingFromHisOwnClient(GameTestHelper helper) {
        // These packets are what the server actually sends to each player, so they show who the
        // server chose to play the sound for.
        List<Packet<?>> toShooter = new CopyOnWriteArrayList<>();
        List<Packet<?>> toOther = new CopyOnWriteArrayList<>();
        ServerPlayer shooter = TestPlayers.recording(helper, toShooter);
        ServerPlayer other = TestPlayers.recording(helper, toOther);
        // 加进在线玩家列表，广播的声音包才会发到它们。
        @SuppressWarnings("unchecked")
        List<ServerPlayer> online = (List<ServerPlayer>)
                ObfuscationReflectionHelper.getPrivateValue(PlayerList.class,
                        helper.getLevel().getServer().getPlayerList(), "players");
        // These players must come out of the list again, which the finally block below ensures.
        online.add(shooter);
        online.add(other);

        ItemEntity casing = throwCasing(helper, new Vec3(8.5, 4.0, 4.5), 0, 0, 0);
        ((PhysicsItemEntity) casing).flewAheadFor(shooter);

        // 在壳仍归射手的客户端管时采样两人各收到几个抛壳声。
        long[] whileFlying = new long[2];
        // By tick 50 the casing has landed while the shooter's client still owns its flight. The
        // counts are sampled here, before the bounce.
        helper.runAfterDelay(50, () -> {
            // Index 0 holds the shooter's count of casing sounds so far and index 1 the other
            // player's.
            whileFlying[0] = casingSounds(toShooter);
            whileFlying[1] = casingSounds(toOther);
            casing.setDeltaMovement(0, 0.35, 0); // 弹起来，再落一次。
        });
        // The bounced casing lands again before tick 85, and that landing must now reach the
        // shooter from the server.
        helper.runAfterDelay(85, () -> {
            // Cleanup runs before the assertions, so a failing assertion cannot leave test players
            // online.
            try {
                // Wrapped in try, so the players leave the online list even if discarding throws.
                casing.discard();
            } finally {
                // Taken off the online list before the players themselves are removed.
                online.remove(shooter);
                online.remove(other);
                // 移除测试玩家，免得影响后面的测试。
                TestPlayers.remove(helper, shooter);
                TestPlayers.remove(helper, other);
            }
            // The other player must have heard the first landing from the server while the
            // shooter's client owned the flight.
            helper.assertTrue(whileFlying[1] >= 1, "the other player hears the landing");
            helper.assertValueEqual(whileFlying[0], 0L,
                    "the shooter hears it from his own client, not late from the server");
            // whileFlying[0] was 0, so any casing sound counted here arrived after the bounce.
            helper.assertTrue(casingSounds(toShooter) >= 1,
                    "once it rested, the shooter hears it from the server again");
            helper.succeed();
        });
    }

    /**
     * Only the path is compared, so a casing sound from any namespace counts.
     */
    static long casingSounds(List<Packet<?>> sent) {
        return sent.stream()
                .filter(p -> p instanceof ClientboundSoundPacket s
                        && s.getSound().value().getLocation().getPath().startsWith("casing."))
                .count();
    }

    // ===========================================
    // 别的模组的方块
    // ===========================================

    /** 其他模组的方块按它报的声音类型归入某种地面。 */
    @GameTest(template = "platform", batch = BATCH)
    public static void blocksOfOtherModsFindTheirGround(GameTestHelper helper) {
        // Sound types built from vanilla events, as another mod's block might report them.
        SoundType moddedWood = new SoundType(1.0F, 1.0F,
                SoundEvents.CHERRY_WOOD_BREAK, SoundEvents.CHERRY_WOOD_STEP, SoundEvents.CHERRY_WOOD_PLACE,
                SoundEvents.CHERRY_WOOD_HIT, SoundEvents.CHERRY_WOOD_FALL);
        SoundType moddedMetal = new SoundType(1.0F, 1.0F,
                SoundEvents.COPPER_BREAK, SoundEvents.COPPER_STEP, SoundEvents.COPPER_PLACE,
                SoundEvents.COPPER_HIT, SoundEvents.COPPER_FALL);
        SoundType moddedSand = new SoundType(1.0F, 1.0F,
                SoundEvents.SAND_BREAK, SoundEvents.SAND_STEP, SoundEvents.SAND_PLACE,
                SoundEvents.SAND_HIT, SoundEvents.SAND_FALL);

        // The block is always iron here, so the expected surface follows the sound type, not the
        // block.
        Block machine = Blocks.IRON_BLOCK;
        helper.assertValueEqual(CasingSurface.of(machine.defaultBlockState(), moddedWood), CasingSurface.WOOD, "modded wood");
        helper.assertValueEqual(CasingSurface.of(machine.defaultBlockState(), moddedMetal), CasingSurface.METAL, "modded metal");
        helper.assertValueEqual(CasingSurface.of(machine.defaultBlockState(), moddedSand), CasingSurface.SAND, "modded sand");
        // 原版方块。
        helper.assertValueEqual(CasingSurface.of(Blocks.DIRT.defaultBlockState(), SoundType.GRAVEL), CasingSurface.DIRT, "dirt");
        helper.assertValueEqual(CasingSurface.of(Blocks.OAK_LEAVES.defaultBlockState(), SoundType.GRASS), CasingSurface.LEAVES, "leaves");
        // Ice with the glass sound type sorts as glass, and deepslate as stone.
        helper.assertValueEqual(CasingSurface.of(Blocks.ICE.defaultBlockState(), SoundType.GLASS), CasingSurface.GLASS, "ice");
        helper.assertValueEqual(CasingSurface.of(Blocks.COPPER_BLOCK.defaultBlockState(), SoundType.COPPER), CasingSurface.METAL, "copper");
        helper.assertValueEqual(CasingSurface.of(Blocks.DEEPSLATE.defaultBlockState(), SoundType.DEEPSLATE), CasingSurface.STONE, "deepslate");
        helper.succeed();
    }

    /**
     * {@link SoundType} 里的每个静态声音类型都要能归入某种地面。
     */
    @GameTest(template = "platform", batch = BATCH)
    public static void everyMinecraftGroundIsSorted(GameTestHelper helper) throws IllegalAccessException {
        // Names of the sound types CasingSurface.known rejects, printed in the failure message.
        List<String> missing = new ArrayList<>();
        int types = 0;
        // getFields returns only public fields. Non-static fields and fields of other types are
        // skipped.
        for (Field f : SoundType.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != SoundType.class) continue;
            types++;
            // Static fields take null as the target of get().
            if (!CasingSurface.known((SoundType) f.get(null))) missing.add(f.getName());
        }
        // 反射若一个也没找到，下面的断言就会空过。
        helper.assertTrue(types >= 100, "found the sound types: " + types);
        helper.assertTrue(missing.isEmpty(), "not sorted: " + missing);
        helper.succeed();
    }

    /** 同速落在石头上的音量。 */
    static final class CasingSoundsProbe {
        /**
         * Expected volume of a stone landing at the given speed, computed as the speed-based
         * volume times stone's gain; wallsClinkToo uses it as its reference.
         */
        static float landingVolume(double onSpeed) {
            return CasingSounds.volume(onSpeed) * CasingSurface.STONE.gain;
        }
    }
}
