/*
 * These tests cover how gunner mobs are equipped. spawnArmed places a mob and finalizes it as a
 * spawn-egg spawn. Later assertions check that the main-hand TacZ gun comes from LoadoutManager,
 * that the magazine matches the gun data's ammo amount, and that stash slot 0 holds the matching
 * ammo. Other tests check that LoadoutManager.isUsable rejects an unknown gun ID, that the raid
 * enum constant exists, and that a killed mob drops ammo. The last test gives a zombie a Glock and
 * 30 stash rounds, then waits until it has both hurt a villager and drawn on its stash.
 */
package com.selrino.gametest;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.selrino.ammo.AmmoClass;
import com.selrino.mob.GunnerMob;
import com.selrino.mob.Loadout;
import com.selrino.mob.LoadoutManager;
import com.selrino.registry.ModEntities;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Spawn armed, loadout applied, stash holds the mag's ammo, dead mob drops it. */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class MobGameTests {

    /**
     * Every spawnArmed call uses this one relative spot, so allGunnersSpawnArmed stacks its three
     * mobs on the same block.
     */
    static final BlockPos SPAWN = new BlockPos(4, 2, 4);

    static <T extends Mob> T spawnArmed(GameTestHelper helper, EntityType<T> type) {
        T mob = helper.spawn(type, SPAWN);
        // Finalize as a spawn-egg spawn so the loadout is applied.
        ServerLevel level = helper.getLevel();
        // Running finalizeSpawn after spawn, with SPAWN_EGG and no group data, applies the loadout
        // that the assertions below inspect.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                MobSpawnType.SPAWN_EGG, null);
        return mob;
    }

    @GameTest(template = "platform")
    public static void gunnerZombieSpawnsArmed(GameTestHelper helper) {
        Mob mob = spawnArmed(helper, ModEntities.GUNNER_ZOMBIE.get());
        ItemStack gun = mob.getMainHandItem();
        helper.assertTrue(gun.getItem() instanceof IGun,
                "holds a TacZ gun");
        // This cast relies on the assertion above, which throws first if the main-hand item is not
        // an IGun.
        ResourceLocation gunId = ((IGun) gun.getItem()).getGunId(gun);
        // The allowed set is every gun ID listed in the gunner zombie's loadout entries, with
        // duplicates collapsed.
        Set<ResourceLocation> allowed = LoadoutManager.get(ModEntities.GUNNER_ZOMBIE.get()).stream()
                .map(Loadout.Entry::gun).collect(Collectors.toSet());
        helper.assertTrue(allowed.contains(gunId), "gun comes from loadout: " + gunId);

        // orElseThrow fails the test with NoSuchElementException if TacZ has no index for the
        // equipped gun ID.
        GunData data =
                TimelessAPI.getCommonGunIndex(gunId).orElseThrow().getGunData();
        // A freshly armed mob must hold exactly the gun data's magazine size.
        helper.assertValueEqual(((IGun) gun.getItem()).getCurrentAmmoCount(gun),
                data.getAmmoAmount(), "magazine full");

        ItemStack stash = ((GunnerMob) mob).stash().getStackInSlot(0);
        // The ammo pattern variable is bound only once instanceof succeeds, which is why the ID
        // and count checks chain after it with &&.
        helper.assertTrue(stash.getItem() instanceof IAmmo ammo
                && ammo.getAmmoId(stash).equals(data.getAmmoId()) && stash.getCount() > 0,
                "stash holds matching ammo");
        helper.succeed();
    }

    /** Husk, skeleton and pillager gunners also spawn holding a gun. */
    @GameTest(template = "platform")
    public static void allGunnersSpawnArmed(GameTestHelper helper) {
        for (EntityType<? extends Mob> type : List.of(
                ModEntities.GUNNER_HUSK.get(),
                ModEntities.GUNNER_SKELETON.get(),
                ModEntities.GUNNER_PILLAGER.get())) {
            Mob mob = spawnArmed(helper, type);
            helper.assertTrue(mob.getMainHandItem().getItem() instanceof IGun,
                    type + " holds a gun");
        }
        helper.succeed();
    }

    /** An entry with an unknown gun id must be reported unusable. */
    @GameTest(template = "platform")
    public static void unknownGunInLoadoutSkipped(GameTestHelper helper) {
        Loadout.Entry bogus = new Loadout.Entry(
                ResourceLocation.fromNamespaceAndPath("tacz", "does_not_exist"),
                100, 1, 2, 1, 1, 10, 10, 16.0F);
        helper.assertFalse(LoadoutManager.isUsable(bogus), "unknown gun unusable");
        // The first entry of the gunner zombie's loadout is the one treated as the default; get(0)
        // throws if that list is empty.
        helper.assertTrue(LoadoutManager.isUsable(LoadoutManager.get(ModEntities.GUNNER_ZOMBIE.get()).get(0)),
                "default entry usable");
        helper.succeed();
    }

    /** The raid wave type exists (the enum extension is registered). */
    @GameTest(template = "platform")
    public static void raiderTypeRegistered(GameTestHelper helper) {
        // valueOf throws IllegalArgumentException when no constant has this name, so a missing
        // extension fails the test here, before the assertion.
        Raid.RaiderType type = Raid.RaiderType.valueOf("SELRINO_GUNNER_PILLAGER");
        helper.assertValueEqual(type.name(), "SELRINO_GUNNER_PILLAGER",
                "raid wave type registered via enum extension");
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void stashDropsOnDeath(GameTestHelper helper) {
        Mob mob = spawnArmed(helper, ModEntities.GUNNER_ZOMBIE.get());
        // A generic kill for Float.MAX_VALUE damage makes sure the mob dies from this one call.
        mob.hurt(helper.getLevel().damageSources().genericKill(), Float.MAX_VALUE);
        // Assert some ammo dropped rather than the whole stash.
        helper.runAfterDelay(2, () -> {
            // The search box is the mob's bounding box grown by 3 blocks, and a single IAmmo item
            // entity anywhere inside it is enough.
            boolean dropped = helper.getLevel().getEntitiesOfClass(
                    ItemEntity.class,
                    mob.getBoundingBox().inflate(3))
                    .stream().anyMatch(e -> e.getItem().getItem() instanceof IAmmo);
            helper.assertTrue(dropped, "some ammo dropped");
            helper.succeed();
        });
    }

    /** Full cycle + damage: Glock, stash of 30; the zombie must hit the villager and reload. */
    @GameTest(template = "platform", timeoutTicks = 800)
    public static void gunnerZombieShootsAndReloads(GameTestHelper helper) {
        helper.getLevel();
        Mob zombie = helper.spawn(ModEntities.GUNNER_ZOMBIE.get(), new BlockPos(1, 2, 1));
        zombie.setItemSlot(EquipmentSlot.MAINHAND,
                TaczBridgeGameTests.gun("glock_17", 3));

        // Apply the default loadout and put 30 pistol rounds in the stash.
        GunnerMob gunner = (GunnerMob) zombie;
        // The first loadout entry is applied after the Glock is equipped, and the stash is then
        // set directly to 30 pistol rounds.
        gunner.setLoadout(LoadoutManager.get(ModEntities.GUNNER_ZOMBIE.get()).get(0));
        gunner.stash().setStackInSlot(0, TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 30));

        Villager villager =
                helper.spawn(EntityType.VILLAGER, new BlockPos(7, 2, 7));
        // Without AI the villager cannot wander or flee, so the distance from (1, 2, 1) to (7, 2,
        // 7) stays fixed.
        villager.setNoAi(true);
        float startHealth = villager.getHealth();
        zombie.setTarget(villager);

        // onEachTick fires every tick; self-pace each tick in real time. succeedWhen polls
        // after every tick, so a state reached at any point — any reload cycle — passes.
        helper.onEachTick(() -> RealTime.sleep(20L));
        helper.succeedWhen(() -> {
            // A dead villager counts as shot, since its health would no longer be compared. Both
            // checks must hold on the same poll, and a stash under 30 means at least one round was
            // drawn from it.
            helper.assertTrue(villager.isAlive()
                    ? villager.getHealth() < startHealth : true, "villager got shot");
            helper.assertTrue(gunner.stash().totalRounds() < 30,
                    "reloaded from stash");
        });
    }
}
