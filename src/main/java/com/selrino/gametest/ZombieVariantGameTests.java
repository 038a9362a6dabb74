/*
 * Game tests that spawn each zombie variant into the "platform" structure and assert its type,
 * tags, equipment, attributes, spawn rules, on-hit effect, sun behaviour and loot tables. Most
 * tests go through spawn, which places the mob and then finalizes it as a spawn egg would, so
 * equipment and rolled state exist before any assertion reads them. Loops that spawn several mobs
 * at one position discard each mob before the next. The spawn-rule test uses the nested
 * ZombieGameRules helpers, which turn structure-relative positions into absolute ones before
 * querying the level.
 */
package com.selrino.gametest;

import com.selrino.registry.ZombieVariants;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * With template prefixing turned off, template = "platform" names the structure directly instead
 * of one prefixed with this class's name.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class ZombieVariantGameTests {

    /** Spawn the way a spawn egg would -- fresh mobs must come out in a valid state. */
    static <T extends Mob> T spawn(GameTestHelper helper, EntityType<T> type, BlockPos pos) {
        // The position is relative to the test structure; the helper converts it to a world
        // position.
        T mob = helper.spawn(type, pos);
        // Difficulty is read at the mob's actual world position and no group data is passed in. In
        // vanilla, equipment and the baby roll happen in finalizeSpawn, so the held-item and baby
        // assertions depend on this call.
        mob.finalizeSpawn(helper.getLevel(), helper.getLevel().getCurrentDifficultyAt(mob.blockPosition()),
                MobSpawnType.SPAWN_EGG, null);
        return mob;
    }

    /** Every variant really is an undead zombie of its own, never a plain one. */
    @GameTest(template = "platform")
    public static void allVariantsAreUndeadZombiesOfTheirOwnType(GameTestHelper helper) {
        // The holder's type has a wildcard bound that cannot bind spawn's T, so the next line
        // passes it through a raw EntityType cast.
        for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends Zombie>> holder : ZombieVariants.all()) {
            Mob mob = spawn(helper, (EntityType) holder.get(), new BlockPos(4, 2, 4));
            helper.assertTrue(mob instanceof Zombie, holder.getId() + " is a Zombie subclass");
            helper.assertTrue(mob.getType() != EntityType.ZOMBIE, holder.getId() + " has its own type");
            helper.assertTrue(mob.getType().is(EntityTypeTags.UNDEAD), holder.getId() + " is undead");
            helper.assertTrue(mob.getType().is(EntityTypeTags.ZOMBIES), holder.getId() + " is in the zombie tag");
            // Only meaningful because spawn ran finalizeSpawn, where a baby would otherwise be
            // rolled.
            helper.assertFalse(((Zombie) mob).isBaby(), holder.getId() + " never spawns as a baby");
            // Removing each mob keeps the next variant, spawned at the same spot, from sharing
            // space with it.
            mob.discard();
        }
        helper.succeed();
    }

    /** The miner holds a real pickaxe; the hard hat is part of the model, not an item. */
    @GameTest(template = "platform")
    public static void minerZombieHoldsIronPickaxe(GameTestHelper helper) {
        Mob miner = spawn(helper, ZombieVariants.MINER_ZOMBIE.get(), new BlockPos(4, 2, 4));
        helper.assertTrue(miner.getMainHandItem().is(Items.IRON_PICKAXE),
                "miner holds an iron pickaxe: " + miner.getMainHandItem());
        // An empty head slot proves no helmet item was equipped during finalization.
        helper.assertTrue(miner.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD).isEmpty(),
                "the hard hat is part of the model, not an item");
        helper.succeed();
    }

    /**
     * The custom rule is an extra constraint, not a replacement: a plain zombie still spawns
     * wherever it normally would, so a deep cave that is dark but floored with something other
     * than stone has to be rejected by the miner's own rule.
     */
    @GameTest(template = "platform", timeoutTicks = 100, skyAccess = true)
    public static void minerSpawnRuleRejectsSurfaceAndAcceptsDarkCave(GameTestHelper helper) {
        BlockPos open = new BlockPos(1, 2, 1);
        BlockPos cave = new BlockPos(5, 2, 5);
        BlockPos dirtCave = new BlockPos(5, 2, 1);
        // Each center gets a closed 3x3x3 stone shell with air only in the middle. For cave at
        // (5,2,5) that fills (4,1,4) to (6,3,6) with stone and leaves (5,2,5) open.
        for (BlockPos center : new BlockPos[]{cave, dirtCave}) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        helper.setBlock(center.offset(dx, dy, dz),
                                dx == 0 && dy == 0 && dz == 0 ? Blocks.AIR : Blocks.STONE);
                    }
                }
            }
        }
        // Only the dirt chamber's floor block, (5,1,1), is swapped, so it differs from the stone
        // chamber in floor material alone. The open position (1,2,1) is left untouched under sky
        // access.
        helper.setBlock(dirtCave.below(), Blocks.DIRT);
        var type = ZombieVariants.MINER_ZOMBIE.get();
        var level = helper.getLevel();
        // succeedWhen reruns the lambda every tick until it passes or 100 ticks elapse. A failing
        // check, such as the darkness precondition before lighting updates, is therefore retried
        // rather than failing at once.
        helper.succeedWhen(() -> {
            helper.assertFalse(ZombieGameRules.lit(helper, cave), "precondition: the sealed chamber is dark");
            // A vanilla zombie under NATURAL spawning accepts the same chamber. The dirt rejection
            // below must therefore come from the miner's own rule, not from light or space.
            helper.assertTrue(SpawnPlacements.checkSpawnRules(net.minecraft.world.entity.EntityType.ZOMBIE,
                    level, net.minecraft.world.entity.MobSpawnType.NATURAL, helper.absolutePos(cave),
                    level.getRandom()), "control: an ordinary zombie accepts the dark chamber");
            helper.assertFalse(ZombieGameRules.rule(helper, type, open), "open sky is rejected");
            helper.assertTrue(ZombieGameRules.rule(helper, type, cave), "a dark deep cave on stone is accepted");
            helper.assertFalse(ZombieGameRules.rule(helper, type, dirtCave), "a dark cave floored with dirt is rejected");
        });
    }

    /** The position half of the rule, checked without needing a lit block anywhere. */
    @GameTest(template = "platform")
    public static void minerPositionRuleLimits(GameTestHelper helper) {
        // The class literal is only used by the non-null assertion further down.
        Class<com.selrino.mob.zombie.MinerZombie> miner = com.selrino.mob.zombie.MinerZombie.class;
        // These cases set the height cutoff between y 39 and y 40. At y -30, either an open-sky
        // flag or a missing stone floor alone is enough to refuse.
        helper.assertTrue(com.selrino.mob.zombie.MinerZombie.positionAllowed(39, false, true), "y 39 in a cave is fine");
        helper.assertFalse(com.selrino.mob.zombie.MinerZombie.positionAllowed(40, false, true), "y 40 is too high");
        helper.assertFalse(com.selrino.mob.zombie.MinerZombie.positionAllowed(-30, true, true), "open sky is never fine");
        helper.assertFalse(com.selrino.mob.zombie.MinerZombie.positionAllowed(-30, false, false), "needs a stone floor");
        helper.assertTrue(miner != null, "class present");
        helper.succeed();
    }

    /** A gun from the loadout, a matching magazine, matching spare ammo, and tougher skin. */
    @GameTest(template = "platform")
    public static void soldierZombieSpawnsArmedFromItsOwnLoadout(GameTestHelper helper) {
        var type = ZombieVariants.SOLDIER_ZOMBIE.get();
        Mob mob = spawn(helper, type, new BlockPos(4, 2, 4));
        ItemStack gun = mob.getMainHandItem();
        helper.assertTrue(gun.getItem() instanceof com.tacz.guns.api.item.IGun, "soldier holds a TacZ gun");
        // The gun's id is read from the stack and must be among the guns listed in the soldier's
        // loadout entries.
        net.minecraft.resources.ResourceLocation gunId = ((com.tacz.guns.api.item.IGun) gun.getItem()).getGunId(gun);
        List<com.selrino.mob.Loadout.Entry> entries = com.selrino.mob.LoadoutManager.get(type);
        helper.assertFalse(entries.isEmpty(), "soldier_zombie has its own loadout file");
        java.util.Set<net.minecraft.resources.ResourceLocation> allowed = entries.stream()
                .map(com.selrino.mob.Loadout.Entry::gun).collect(java.util.stream.Collectors.toSet());
        helper.assertTrue(allowed.contains(gunId), "gun comes from the loadout: " + gunId);

        // orElseThrow fails the test with an exception if TacZ has no index for this gun id.
        var data = com.tacz.guns.api.TimelessAPI.getCommonGunIndex(gunId).orElseThrow().getGunData();
        // The loaded count must equal the gun data's magazine capacity, so a partly filled
        // magazine fails.
        helper.assertValueEqual(((com.tacz.guns.api.item.IGun) gun.getItem()).getCurrentAmmoCount(gun),
                data.getAmmoAmount(), "magazine full");

        // Only slot 0 of the stash is checked for spare ammo.
        net.minecraft.world.item.ItemStack stash = ((com.selrino.mob.GunnerMob) mob).stash().getStackInSlot(0);
        // The pattern binding lets the same expression check the item kind, the ammo id against
        // the gun's ammo id, and a non-zero count.
        helper.assertTrue(stash.getItem() instanceof com.tacz.guns.api.item.IAmmo a
                        && a.getAmmoId(stash).equals(data.getAmmoId()) && stash.getCount() > 0,
                "stash holds matching ammo");
        // A plain vanilla zombie has 2.0 armor, so this requires strictly more than that baseline.
        helper.assertTrue(mob.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR) > 2.0,
                "soldier wears more armor than a plain zombie");
        helper.succeed();
    }

    /**
     * TacZ pulls ammo from the entity's item handler capability. This pins the bridge:
     * the capability must resolve to the stash.
     */
    @GameTest(template = "platform")
    public static void soldierZombieAmmoReachesTheGunThroughTheCapability(GameTestHelper helper) {
        Mob mob = spawn(helper, ZombieVariants.SOLDIER_ZOMBIE.get(), new BlockPos(4, 2, 4));
        // A null context asks for the entity's item handler without specifying a side.
        net.neoforged.neoforge.items.IItemHandler handler = mob.getCapability(
                net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.ENTITY, null);
        helper.assertTrue(handler != null, "TacZ finds the soldier's ammo through the entity item handler");
        // Reference equality requires the capability to return the stash object itself, not a copy
        // or wrapper.
        helper.assertTrue(handler == ((com.selrino.mob.GunnerMob) mob).stash(),
                "and it is the soldier's own stash");
        helper.succeed();
    }

    /** Every hit chills for about 3 seconds at Slowness II. */
    @GameTest(template = "platform", timeoutTicks = 60)
    public static void frozenZombieHitAppliesSlownessTwoForThreeSeconds(GameTestHelper helper) {
        com.selrino.mob.zombie.FrozenZombie frozen = spawn(
                helper, ZombieVariants.FROZEN_ZOMBIE.get(), new BlockPos(3, 2, 3));
        net.minecraft.world.entity.npc.Villager victim =
                helper.spawn(EntityType.VILLAGER, new BlockPos(3, 2, 4));
        // Disabling AI keeps the victims from moving or reacting while the hits are applied.
        victim.setNoAi(true);

        net.minecraft.world.entity.monster.Zombie control = spawn(
                helper, EntityType.ZOMBIE, new BlockPos(6, 2, 3));
        net.minecraft.world.entity.npc.Villager controlVictim =
                helper.spawn(EntityType.VILLAGER, new BlockPos(6, 2, 4));
        controlVictim.setNoAi(true);

        // Calling doHurtTarget directly applies a hit without waiting for the zombie's AI to path
        // and attack.
        helper.assertTrue(frozen.doHurtTarget(victim), "frozen zombie hits");
        // The plain zombie hits its own victim to show that the slowness comes from the variant.
        control.doHurtTarget(controlVictim);

        var effect = victim.getEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN);
        helper.assertTrue(effect != null, "victim is slowed");
        // Effect amplifiers start at 0, so amplifier 1 is Slowness II.
        helper.assertValueEqual(effect.getAmplifier(), 1, "Slowness II");
        // Durations are in ticks at 20 per second, so 3 seconds is 60. The window (40, 60] accepts
        // any value down to a little over 2 seconds.
        helper.assertTrue(effect.getDuration() > 40 && effect.getDuration() <= 60,
                "about 3 seconds: " + effect.getDuration());
        helper.assertTrue(controlVictim.getEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN) == null,
                "control: a plain zombie does not slow");
        helper.succeed();
    }

    /** Neither powder snow nor daylight harms the frozen zombie. */
    @GameTest(template = "platform")
    public static void frozenZombieIgnoresSunAndPowderSnow(GameTestHelper helper) {
        com.selrino.mob.zombie.FrozenZombie frozen = spawn(
                helper, ZombieVariants.FROZEN_ZOMBIE.get(), new BlockPos(3, 2, 3));
        helper.assertFalse(frozen.canFreeze(), "does not freeze in powder snow");
        helper.assertFalse(frozen.isSunSensitive(), "does not burn in daylight");
        helper.succeed();
    }

    /** Big, slow, and made of knockback resistance. */
    @GameTest(template = "platform")
    public static void bruteZombieIsBigSlowAndTough(GameTestHelper helper) {
        com.selrino.mob.zombie.BruteZombie brute = spawn(
                helper, ZombieVariants.BRUTE_ZOMBIE.get(), new BlockPos(4, 2, 4));
        net.minecraft.world.entity.monster.Zombie zombie = spawn(
                helper, EntityType.ZOMBIE, new BlockPos(1, 2, 1));
        // finalizeSpawn may roll a baby, which is smaller and faster. Forcing an adult keeps the
        // speed and height baselines comparable.
        if (zombie instanceof net.minecraft.world.entity.monster.Zombie z) z.setBaby(false);

        // Max health and current health are both checked, so a brute that spawns with less than
        // full health fails.
        helper.assertValueEqual((double) brute.getMaxHealth(), 60.0, "max health");
        helper.assertValueEqual((double) brute.getHealth(), 60.0, "spawns with full health");
        // The brute must be at least 0.03 below the zombie's speed, not merely slower by any
        // margin.
        helper.assertTrue(brute.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)
                < zombie.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED) - 0.03,
                "slower than a zombie");
        helper.assertTrue(brute.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE) >= 0.6,
                "strongly knockback resistant");
        helper.assertTrue(brute.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE) >= 6.0,
                "hits hard");
        // This is a ratio against the live zombie's height rather than an absolute value. With the
        // vanilla 1.95 zombie height, the brute must be about 2.535, within 0.02 of the 1.3 ratio.
        helper.assertTrue(Math.abs(brute.getBbHeight() / zombie.getBbHeight() - 1.3f) < 0.02f,
                "about 1.3x taller: " + brute.getBbHeight() + " vs " + zombie.getBbHeight());
        helper.succeed();
    }

    /** Each variant has a spawn egg for its own type and its own loot table. */
    @GameTest(template = "platform")
    public static void spawnEggsAndLootTablesExist(GameTestHelper helper) {
        // Map.of throws on duplicate keys, so two variants sharing one egg item would fail here
        // before any assertion.
        Map.of(
                ZombieVariants.MINER_ZOMBIE_SPAWN_EGG.get(), ZombieVariants.MINER_ZOMBIE,
                ZombieVariants.SOLDIER_ZOMBIE_SPAWN_EGG.get(), ZombieVariants.SOLDIER_ZOMBIE,
                ZombieVariants.FROZEN_ZOMBIE_SPAWN_EGG.get(), ZombieVariants.FROZEN_ZOMBIE,
                ZombieVariants.BRUTE_ZOMBIE_SPAWN_EGG.get(), ZombieVariants.BRUTE_ZOMBIE
        ).forEach((egg, holder) -> helper.assertTrue(egg.getType(new ItemStack(egg)) == holder.get(),
                "egg spawns " + holder.getId()));
        for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends Zombie>> holder : ZombieVariants.all()) {
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> key =
                    holder.get().getDefaultLootTable();
            // The expected id is selrino:entities/ followed by the variant's registry path.
            helper.assertTrue(key.location().equals(
                            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                    "selrino", "entities/" + holder.getId().getPath())),
                    "own loot table id for " + holder.getId());
            // A missing loot table comes back as LootTable.EMPTY, so inequality shows the data
            // file was loaded.
            helper.assertTrue(helper.getLevel().getServer().reloadableRegistries()
                            .getLootTable(key) != net.minecraft.world.level.storage.loot.LootTable.EMPTY,
                    "loot table for " + holder.getId());
            Mob mob = spawn(helper, (EntityType) holder.get(), new BlockPos(4, 2, 4));
            // The table is checked twice: as declared on the registered type and as seen by a
            // spawned instance.
            helper.assertTrue(mob.getType().getDefaultLootTable().equals(key), "mob uses it");
            mob.discard();
        }
        helper.succeed();
    }

    /** Spawn-rule and light checks shared by the tests above. */
    static final class ZombieGameRules {
        /**
         * Spawn rules are evaluated as natural spawning at the absolute form of a
         * structure-relative position, using the level's own random source.
         */
        static boolean rule(GameTestHelper helper, EntityType<?> type, BlockPos rel) {
            return SpawnPlacements.checkSpawnRules(
                    type, helper.getLevel(), MobSpawnType.NATURAL,
                    helper.absolutePos(rel), helper.getLevel().getRandom());
        }

        /**
         * Any brightness above 0 counts as lit, so this is false only in full darkness.
         */
        static boolean lit(GameTestHelper helper, BlockPos rel) {
            // Brightest of block light and sky light, with the level's sky darkening applied.
            return helper.getLevel().getMaxLocalRawBrightness(helper.absolutePos(rel)) > 0;
        }

        private ZombieGameRules() {}
    }

    /** Helmets keep variants out of the sun's fire; a brute burns only when its variant has no helmet. */
    @GameTest(template = "platform")
    public static void helmetedVariantsDoNotBurnInDaylight(GameTestHelper helper) {
        com.selrino.mob.zombie.VariantZombie miner =
                spawn(helper, ZombieVariants.MINER_ZOMBIE.get(), new BlockPos(2, 2, 2));
        com.selrino.mob.zombie.SoldierZombie soldier =
                spawn(helper, ZombieVariants.SOLDIER_ZOMBIE.get(), new BlockPos(4, 2, 2));
        helper.assertFalse(miner.isSunSensitive(), "miner wears a hard hat");
        helper.assertFalse(soldier.isSunSensitive(), "soldier wears a helmet");

        // Twelve brutes are finalized one after another at the same spot and discarded in turn.
        // Each one's sun sensitivity must be the inverse of its own helmet flag, whichever variant
        // it received.
        for (int i = 0; i < 12; i++) {
            com.selrino.mob.zombie.BruteZombie brute =
                    spawn(helper, ZombieVariants.BRUTE_ZOMBIE.get(), new BlockPos(6, 2, 2));
            boolean helmet = ((com.selrino.mob.zombie.ZombieVariantMob) brute).wearsHelmet();
            helper.assertValueEqual(brute.isSunSensitive(), !helmet,
                    "brute burns only without helmet (variant "
                            + ((com.selrino.mob.zombie.ZombieVariantMob) brute).variant() + ")");
            brute.discard();
        }
        helper.succeed();
    }
}
