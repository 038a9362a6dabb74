/*
 * GameTests for the armed vanilla variants registered in ArmedVariants. The spawn helper places a
 * mob and runs finalizeSpawn as a spawn egg, and the loadout, fire and targeting tests build on
 * it. The targeting tests run across ticks with runAfterDelay and succeedWhen, and they add and
 * remove a survival player. Replacement tests call the pure decision methods first, then drive a
 * real FinalizeSpawn hook, and read chances live from TmConfig. The last test sets
 * ARMED_BRUTE_CHANCE for its run and restores it in a finally block; it has no batch, unlike the
 * other tests here.
 */
package com.selrino.gametest;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.selrino.config.TmConfig;
import com.selrino.mob.GunnerMob;
import com.selrino.mob.GunnerPiglin;
import com.selrino.mob.GunnerZombifiedPiglin;
import com.selrino.mob.Loadout;
import com.selrino.mob.LoadoutManager;
import com.selrino.registry.ArmedVariants;
import com.selrino.registry.Companions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the armed vanilla variants: loadouts, fire immunity, targeting, spawn replacement,
 * spawn eggs and loot tables.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class ArmedVariantGameTests {

    /** Spawns a mob and runs {@code finalizeSpawn} on it, as a spawn egg would. */
    @SuppressWarnings("unchecked")
    static <T extends Mob> T spawn(GameTestHelper helper, EntityType<T> type, BlockPos pos) {
        // helper.spawn takes a position relative to the test structure and adds the mob to the
        // level.
        T mob = (T) helper.spawn(type, pos);
        // The SPAWN_EGG type is one replacesVanillaSpawn rejects, so the mob is not swapped out,
        // and finalizeSpawn equips it as the tests below check, with no group data.
        mob.finalizeSpawn(helper.getLevel(), helper.getLevel().getCurrentDifficultyAt(mob.blockPosition()),
                MobSpawnType.SPAWN_EGG, null);
        return mob;
    }

    /**
     * Raw types let the EntityType<?> from each holder pass to spawn and LoadoutManager.get, which
     * need a concrete type argument.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @GameTest(template = "platform", batch = "armed_variants")
    public static void everyVariantSpawnsArmedWithItsOwnLoadout(GameTestHelper helper) {
        // The count is fixed, so adding a variant also means changing this number and the spawn
        // egg map in spawnEggsAndLootTablesExist.
        helper.assertValueEqual(ArmedVariants.all().size(), 5, "five armed vanilla variants");
        for (var holder : ArmedVariants.all()) {
            String id = holder.getId().getPath();
            // Every variant spawns at the same spot, one after another; the discard at the end of
            // each pass clears the spot for the next.
            Mob mob = spawn(helper, (EntityType) holder.get(), new BlockPos(4, 2, 4));
            helper.assertTrue(mob instanceof GunnerMob, id + " is a GunnerMob");
            ItemStack gun = mob.getMainHandItem();
            helper.assertTrue(gun.getItem() instanceof IGun, id + " holds a TacZ gun: " + gun);
            // The gun id is read from the held stack through TacZ's IGun, not from the mob.
            ResourceLocation gunId = ((IGun) gun.getItem()).getGunId(gun);
            // The gun comes from the variant's own loadout file.
            List<Loadout.Entry> entries = LoadoutManager.get((EntityType) holder.get());
            helper.assertFalse(entries.isEmpty(), id + " has its own loadout file");
            // A loadout may list several guns, so the check is membership in the set of guns the
            // loadout names, not one fixed gun.
            Set<ResourceLocation> allowed = entries.stream().map(Loadout.Entry::gun).collect(Collectors.toSet());
            helper.assertTrue(allowed.contains(gunId), id + " gun comes from the loadout: " + gunId);
            // Fresh loaded magazine.
            GunData data = TimelessAPI.getCommonGunIndex(gunId).orElseThrow().getGunData();
            // TacZ's common gun index gives the magazine size; a fresh mob's current ammo count
            // must equal it exactly.
            helper.assertValueEqual(((IGun) gun.getItem()).getCurrentAmmoCount(gun), data.getAmmoAmount(),
                    id + " magazine full");
            // The reserve in the stash is the magazine's ammo type.
            var gunner = (GunnerMob) mob;
            helper.assertTrue(gunner.loadout().isPresent(), id + " has a loadout entry");
            // Slot 0 of the stash holds the reserve; it must be an IAmmo whose ammo id equals the
            // gun data's ammo id, with a count above zero.
            ItemStack stash = gunner.stash().getStackInSlot(0);
            helper.assertTrue(stash.getItem() instanceof IAmmo a && a.getAmmoId(stash).equals(data.getAmmoId())
                            && stash.getCount() > 0,
                    id + " stash holds matching ammo");
            mob.discard();
        }
        helper.succeed();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @GameTest(template = "platform", batch = "armed_variants")
    public static void piglinVariantsAreFireImmune(GameTestHelper helper) {
        // The filter goes by registry path, so only variants whose path contains "piglin" are
        // checked.
        for (var holder : new ArrayList<>(ArmedVariants.all())) {
            String id = holder.getId().getPath();
            if (!id.contains("piglin")) continue;
            // The TYPE must be fire immune, or a zombified piglin bursts into flames in the
            // overworld. The nether variants must be too, to match their vanilla spawns.
            helper.assertTrue(holder.get().fireImmune(), id + " type is fire immune");
            // The spawned entity is checked as well as its type, so both must report fire
            // immunity.
            Mob mob = spawn(helper, (EntityType) holder.get(), new BlockPos(4, 2, 4));
            helper.assertTrue(mob.fireImmune(), id + " entity is fire immune");
            mob.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 80, batch = "armed_variants")
    public static void zombifiedPiglinVariantStaysNeutralUntilHurt(GameTestHelper helper) {
        // The mob and the player spawn near each other in the same test structure.
        GunnerZombifiedPiglin piglin = spawn(helper, ArmedVariants.GUNNER_ZOMBIFIED_PIGLIN.get(),
                new BlockPos(2, 2, 2));
        ServerPlayer player = TestPlayers.survival(helper);
        // Neutral until the player hurts it.
        helper.runAfterDelay(20, () -> helper.assertTrue(piglin.getTarget() == null,
                "neutral: no target before being hurt"));
        // The hit lands at tick 21, one tick after the neutrality check at tick 20, and uses a
        // player-attack source so the piglin sees the player as its attacker.
        helper.runAfterDelay(21, () -> piglin.hurt(helper.getLevel().damageSources().playerAttack(player), 1.0f));
        // succeedWhen reruns this check every tick until it passes or the 80-tick timeout fails
        // the test; the player is removed once the check passes.
        helper.succeedWhen(() -> {
            helper.assertTrue(piglin.getTarget() == player, "after being hurt it attacks the player");
            TestPlayers.remove(helper, player);
        });
    }

    @GameTest(template = "platform", timeoutTicks = 80, batch = "armed_variants")
    public static void armedPiglinHuntsPlayers(GameTestHelper helper) {
        // No damage is dealt here; the piglin must pick the player as its target on its own within
        // 80 ticks.
        GunnerPiglin piglin = spawn(helper, ArmedVariants.GUNNER_PIGLIN.get(), new BlockPos(2, 2, 2));
        ServerPlayer player = TestPlayers.survival(helper);
        helper.succeedWhen(() -> {
            helper.assertTrue(piglin.getTarget() == player, "the armed piglin hunts the player");
            TestPlayers.remove(helper, player);
        });
    }

    @GameTest(template = "platform", batch = "armed_variants")
    public static void replacementAndChancesMatchTheConfiguredValues(GameTestHelper helper) {
        // Every configured replacement, and nothing else.
        helper.assertValueEqual(ArmedVariants.replacementFor(EntityType.WITHER_SKELETON),
                ArmedVariants.GUNNER_WITHER_SKELETON.get(), "wither skeleton");
        // Each of the five vanilla types maps to its own armed variant.
        helper.assertValueEqual(ArmedVariants.replacementFor(EntityType.STRAY),
                ArmedVariants.GUNNER_STRAY.get(), "stray");
        helper.assertValueEqual(ArmedVariants.replacementFor(EntityType.ZOMBIFIED_PIGLIN),
                ArmedVariants.GUNNER_ZOMBIFIED_PIGLIN.get(), "zombified piglin");
        helper.assertValueEqual(ArmedVariants.replacementFor(EntityType.PIGLIN),
                ArmedVariants.GUNNER_PIGLIN.get(), "piglin");
        helper.assertValueEqual(ArmedVariants.replacementFor(EntityType.PIGLIN_BRUTE),
                ArmedVariants.GUNNER_PIGLIN_BRUTE.get(), "piglin brute");
        // A type with no configured variant yields null rather than a fallback.
        helper.assertTrue(ArmedVariants.replacementFor(EntityType.ZOMBIE) == null,
                "plain zombies are never replaced");
        // The chance comes from the server config — the number is a balance decision.
        helper.assertValueEqual(ArmedVariants.chanceFor(EntityType.WITHER_SKELETON),
                TmConfig.ARMED_VARIANT_CHANCE.get(), "variant chance from the server config");
        // Plain piglins share the general variant chance; only the brute reads its own config
        // value.
        helper.assertValueEqual(ArmedVariants.chanceFor(EntityType.PIGLIN),
                TmConfig.ARMED_VARIANT_CHANCE.get(), "piglin uses the variant chance");
        helper.assertValueEqual(ArmedVariants.chanceFor(EntityType.PIGLIN_BRUTE),
                TmConfig.ARMED_BRUTE_CHANCE.get(), "piglin brute uses its own chance");
        // Types with no variant report a chance of 0.0.
        helper.assertValueEqual(ArmedVariants.chanceFor(EntityType.ZOMBIE), 0.0, "no chance for other types");
        // Natural, structure and chunk-generation spawns are replaced; spawner blocks and spawn
        // eggs stay untouched.
        helper.assertTrue(ArmedVariants.replacesVanillaSpawn(MobSpawnType.NATURAL), "natural spawns are replaced");
        // These three spawn types are replaced; spawner and spawn egg spawns keep the vanilla mob,
        // so shouldReplace fails for them whatever the roll.
        helper.assertTrue(ArmedVariants.replacesVanillaSpawn(MobSpawnType.STRUCTURE), "structure spawns are replaced");
        helper.assertTrue(ArmedVariants.replacesVanillaSpawn(MobSpawnType.CHUNK_GENERATION),
                "chunk generation is replaced");
        helper.assertFalse(ArmedVariants.replacesVanillaSpawn(MobSpawnType.SPAWNER), "spawners keep the vanilla mob");
        helper.assertFalse(ArmedVariants.replacesVanillaSpawn(MobSpawnType.SPAWN_EGG), "spawn eggs keep the chosen mob");
        // The decision itself for a given roll.
        double chance = ArmedVariants.chanceFor(EntityType.WITHER_SKELETON);
        // Replacement needs roll < chance: with a chance of 0.05 a roll of 0.049999999 replaces
        // and a roll of exactly 0.05 does not; Math.max keeps the roll at or above zero.
        helper.assertTrue(ArmedVariants.shouldReplace(EntityType.WITHER_SKELETON, MobSpawnType.NATURAL,
                Math.max(0.0, chance - 1.0E-9)), "a roll just below the chance replaces");
        helper.assertFalse(ArmedVariants.shouldReplace(EntityType.WITHER_SKELETON, MobSpawnType.NATURAL, chance),
                "a roll at the chance does not replace");
        // A roll of 0.0 would pass any chance above zero, so a false result here can only come
        // from the spawn type.
        helper.assertFalse(ArmedVariants.shouldReplace(EntityType.WITHER_SKELETON, MobSpawnType.SPAWNER, 0.0),
                "spawners are never replaced");
        // ZOMBIE has chance 0.0, so no roll, not even 0.0, is below it.
        helper.assertFalse(ArmedVariants.shouldReplace(EntityType.ZOMBIE, MobSpawnType.NATURAL, 0.0),
                "unknown types are never replaced");
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "armed_variants")
    public static void kamikazeSpawnsAreVeryRareAndNightOnly(GameTestHelper helper) {
        // "Very rare": well under 10 % of the night attempts may be accepted.
        var rng = RandomSource.create(424242L);
        // With the fixed seed of 424242 the accepted count is the same on every run, so the bounds
        // below cannot flake.
        int accepted = 0;
        for (int i = 0; i < 2000; i++) {
            if (Companions.kamikazeSpawnAllowed(true, true, rng)) accepted++;
        }
        // Together the two checks keep the accepted count between 1 and 199 out of 2000, that is
        // above zero and under 10 %.
        helper.assertTrue(accepted > 0, "some night spawns are accepted (" + accepted + "/2000)");
        helper.assertTrue(accepted < 200,                       // > 10% means the cap regressed
                "well under 10 % of the night attempts are accepted (" + accepted + "/2000)");

        // Never by day and never under a blocked sky.
        var dayRng = RandomSource.create(424242L);
        // Each loop gets a fresh random with the same seed, so day and cave see the same draws
        // that let some night spawns through.
        for (int i = 0; i < 2000; i++) {
            helper.assertFalse(Companions.kamikazeSpawnAllowed(false, true, dayRng), "never by day");
        }
        var caveRng = RandomSource.create(424242L);
        for (int i = 0; i < 2000; i++) {
            helper.assertFalse(Companions.kamikazeSpawnAllowed(true, false, caveRng), "never without open sky");
        }
        // The cap itself is a server-config value.
        helper.assertTrue(TmConfig.KAMIKAZE_SPAWN_CHANCE.get() <= 0.1,
                "configured chance is at most 10 %");
        // The last check reads the live server config value, not a constant.
        helper.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 100, batch = "armed_variants")
    public static void naturalVanillaSpawnIsReplacedByTheArmedVariant(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // absolutePos turns the structure-relative spot into world coordinates, which create and
        // moveTo need.
        BlockPos pos = helper.absolutePos(new BlockPos(3, 2, 3));
        // Retry natural spawns until one roll replaces the vanilla mob.
        boolean replaced = false;
        // Up to 1200 tries; if the chance were 0.01, all of them would miss with probability
        // 0.99^1200, about 6 in a million.
        for (int attempt = 0; attempt < 1200 && !replaced; attempt++) {
            // create builds the vanilla mob without adding it to the level; finalizeMobSpawn fires
            // the spawn event that the replacement handler answers.
            Mob candidate = EntityType.WITHER_SKELETON.create(level);
            candidate.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0f, 0.0f);
            EventHooks.finalizeMobSpawn(candidate, level, level.getCurrentDifficultyAt(candidate.blockPosition()),
                    MobSpawnType.NATURAL, null);
            // "Replaced" is exactly "the vanilla spawn was cancelled" — checked at spawn time,
            // because the armed mob is a DIFFERENT entity type and therefore a different instance.
            replaced = candidate.isSpawnCancelled();
            // A candidate that was not replaced is discarded before the next try.
            if (!replaced) candidate.discard();
        }
        helper.assertTrue(replaced, "the natural spawn is cancelled (replaced)");
        // The armed wither skeleton is searched in a 32-block box around the spot, matched by
        // entity type.
        List<Mob> armed = level.getEntitiesOfClass(Mob.class,
                AABB.ofSize(pos.getCenter(), 32, 32, 32),
                e -> e.getType() == ArmedVariants.GUNNER_WITHER_SKELETON.get());
        helper.assertFalse(armed.isEmpty(), "an armed wither skeleton stands in the level");
        helper.assertTrue(armed.get(0).getMainHandItem().getItem() instanceof IGun, "it holds its gun");
        // All armed mobs found are discarded so none stay in the level after the test.
        armed.forEach(e -> e.discard());
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "armed_variants")
    public static void spawnEggsAndLootTablesExist(GameTestHelper helper) {
        // Each spawn egg is paired with the variant holder it should spawn; Map.of needs the five
        // eggs to be distinct.
        for (var e : Map.of(
                ArmedVariants.GUNNER_WITHER_SKELETON_SPAWN_EGG.get(), ArmedVariants.GUNNER_WITHER_SKELETON,
                ArmedVariants.GUNNER_STRAY_SPAWN_EGG.get(), ArmedVariants.GUNNER_STRAY,
                ArmedVariants.GUNNER_ZOMBIFIED_PIGLIN_SPAWN_EGG.get(), ArmedVariants.GUNNER_ZOMBIFIED_PIGLIN,
                ArmedVariants.GUNNER_PIGLIN_SPAWN_EGG.get(), ArmedVariants.GUNNER_PIGLIN,
                ArmedVariants.GUNNER_PIGLIN_BRUTE_SPAWN_EGG.get(), ArmedVariants.GUNNER_PIGLIN_BRUTE).entrySet()) {
            // getType on a fresh stack of the egg gives the entity type that egg spawns.
            helper.assertTrue(e.getKey().getType(new ItemStack(e.getKey())) == e.getValue().get(),
                    "egg spawns " + e.getValue().getId());
        }
        // Own loot table per type.
        for (var holder : ArmedVariants.all()) {
            // The type's default loot table key must follow the naming convention and resolve to a
            // loaded table.
            ResourceKey<LootTable> key = holder.get().getDefaultLootTable();
            // The loot table id follows the convention selrino:entities/<registry path>.
            helper.assertTrue(key.location().equals(ResourceLocation.fromNamespaceAndPath(
                    "selrino", "entities/" + holder.getId().getPath())), "own loot table id for " + holder.getId());
            // A table that is not loaded resolves to LootTable.EMPTY, so anything else means the
            // file was found.
            helper.assertTrue(helper.getLevel().getServer().reloadableRegistries()
                    .getLootTable(key) != LootTable.EMPTY, "loot table for " + holder.getId());
        }
        helper.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void spawnReplacementNeverTouchesTheWorldRandomOffThread(GameTestHelper helper)
            throws InterruptedException {
        // No batch is set here, so this test runs apart from the armed_variants batch.
        ServerLevel level = helper.getLevel();
        // The brute is created but never added, so only the event handler reads it.
        PiglinBrute brute = EntityType.PIGLIN_BRUTE.create(level);
        BlockPos pos = helper.absolutePos(new BlockPos(1, 2, 1));
        brute.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // The event is built by hand with STRUCTURE, a type replacesVanillaSpawn accepts, so the
        // handler goes on to roll.
        FinalizeSpawnEvent event = new FinalizeSpawnEvent(brute, level, brute.getX(), brute.getY(), brute.getZ(),
                level.getCurrentDifficultyAt(pos), MobSpawnType.STRUCTURE, null, null);
        ModConfigSpec.DoubleValue chance = TmConfig.ARMED_BRUTE_CHANCE;
        // The old value is kept so the finally block can put it back even if the worker or the
        // loop throws.
        double before = chance.get();
        chance.set(0.0); // keep the armed mob out of the way; the handler's roll must still execute
        // One-element arrays let the lambda report an error and its end to this thread.
        Throwable[] error = new Throwable[1];
        boolean[] done = new boolean[1];
        // The worker calls the replacement handler 300,000 times from a thread other than the
        // server thread.
        Thread worker = new Thread(() -> {
            try {
                // Enough calls to make a shared-random collision likely.
                for (int i = 0; i < 300_000; i++) ArmedVariants.GameEvents.replaceVanillaSpawns(event);
            } catch (Throwable t) {
                // Any throwable from the handler is kept rather than ending the thread silently,
                // so the final assertion can report it.
                error[0] = t;
            } finally {
                done[0] = true;
            }
        }, "worldgen-like worker");
        try {
            worker.start();
            // Use the world random on this thread for as long as the worker runs.
            try {
                // This thread draws from the level's random until the worker ends; if the handler
                // drew from the same random on the worker, concurrent use could throw, and that is
                // what the test catches.
                while (!done[0]) {
                    level.random.nextInt();
                }
            } catch (Throwable t) {
                // A failure on this thread is recorded only if the worker has not already reported
                // one, so the first error seen stays.
                if (error[0] == null) error[0] = t;
            }
            // join waits for the worker to finish, so its loop has ended before the config value
            // is restored.
            worker.join();
        } finally {
            // The chance is restored whatever happened, so later tests read the real config.
            chance.set(before);
        }
        // Any error from either thread fails the test and shows in its message.
        helper.assertTrue(error[0] == null, "no shared-random collision (" + error[0] + ")");
        helper.succeed();
    }
}
