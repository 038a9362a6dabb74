/*
 * GameTests that deploy player units (sentry turret heads, combat, kamikaze and FPV drones) and
 * check how they behave in a live test level. The three helpers chain together: kit packs a gun
 * and ammo into an item's container component, place uses that item on a floor block as the fake
 * player and searches for the resulting owned unit, and turret wraps both for the standard Glock
 * sentry kit. Most tests get a survival fake player, deploy a unit, check ownership, targeting,
 * ammo or commands, and remove the player before succeeding. Tests that wait on game ticks use
 * succeedWhen, which is polled each tick until it passes or the timeout expires.
 */
package com.selrino.gametest;

import com.tacz.guns.api.item.IGun;
import com.selrino.ammo.AmmoClass;
import com.selrino.companion.FpvDrone;
import com.selrino.companion.PlayerDrone;
import com.selrino.companion.PlayerTurret;
import com.selrino.defense.PlayerTurretHead;
import com.selrino.defense.TurretBlockEntity;
import com.selrino.mob.tactical.Faction;
import com.selrino.registry.Companions;
import com.selrino.registry.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests für Begleiter, Schützentürme und Drohnen: Kits, Besitzer, Gegnerlogik,
 * Munition, Nachladen, Aufnehmen, Zähmen, Kamikaze, FPV-Steuerung, Golems und die
 * Fernbedienung.
 * Spieler-Fakes kommen aus {@link TestPlayers}, Waffen aus
 * {@link TaczBridgeGameTests}. Ziele werden mit {@code setNoAi} eingefroren,
 * damit KI-Bewegung den Ausgang nicht verändert.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false) // Template-Namen ohne Klassen-Präfix
public class CompanionGameTests {

    /** Füllt die Container-Komponente eines Kits mit Waffe und Munition. */
    static ItemStack kit(ItemStack kit, ItemStack gun, ItemStack... ammo) {
        // The gun is added first, so it sits at index 0 of the contents, followed by the ammo
        // stacks in argument order. With no ammo arguments the kit holds only the gun. List.of
        // rejects null elements, so a null ammo stack throws here.
        java.util.List<ItemStack> content = new java.util.ArrayList<>();
        content.add(gun);
        content.addAll(java.util.List.of(ammo));
        // The given kit stack itself is modified and returned, so callers can pass a fresh
        // ItemStack inline.
        kit.set(net.minecraft.core.component.DataComponents.CONTAINER,
                net.minecraft.world.item.component.ItemContainerContents.fromItems(content));
        return kit;
    }

    /** Setzt ein Kit auf dem Block {@code floor} ein und liefert die platzierte Einheit (oder null). */
    static Mob place(GameTestHelper helper, ServerPlayer p, ItemStack kit, BlockPos floor) {
        // The kit has to be in the main hand because the use context below names MAIN_HAND. Tests
        // later read the main hand to see whether the kit was consumed.
        p.setItemInHand(InteractionHand.MAIN_HAND, kit);
        BlockPos abs = helper.absolutePos(floor);
        // The simulated click hits the top face at the centre of the floor block, so anything
        // placed lands one block above it. That spot is why the block entity check below looks at
        // abs.above().
        kit.useOn(new UseOnContext(helper.getLevel(), p, InteractionHand.MAIN_HAND, kit,
                new BlockHitResult(Vec3.atCenterOf(abs), Direction.UP, abs, false)));
        // If the kit placed a turret block, ensureHead creates its head entity now rather than on
        // a later tick. Without this the entity search below could still find nothing and return
        // null.
        if (helper.getLevel().getBlockEntity(abs.above()) instanceof TurretBlockEntity be) {
            be.ensureHead(helper.getLevel()); // Turmkopf sofort erzeugen
        }
        // The search box is the floor block grown by 3 in every direction. Only mobs implementing
        // OwnedUnit qualify. The result is whichever match the query lists first, or null when
        // there is none.
        return helper.getLevel().getEntitiesOfClass(Mob.class,
                new AABB(abs).inflate(3), m -> m instanceof com.selrino.companion.OwnedUnit)
                .stream().findFirst().orElse(null);
    }

    /** {@link #place} für das Standard-Schützenturm-Kit mit optionaler Munition. */
    static PlayerTurretHead turret(GameTestHelper helper, ServerPlayer p, int rounds) {
        // The player is moved to relative x 0.5, z 7.5, away from the placement block at (2, 1,
        // 2).
        Vec3 corner = helper.absoluteVec(new Vec3(0.5, 2, 7.5));
        p.teleportTo(corner.x, corner.y, corner.z);
        // A positive count adds one pistol ammo stack of that size, so 30 gives a Glock plus 30
        // rounds. For 0 or less the kit holds only the gun and no ammo stack is built.
        ItemStack k = rounds > 0
                ? kit(new ItemStack(Companions.SENTRY_TURRET_KIT.get()),
                        TaczBridgeGameTests.gun("glock_17", 0), TaczBridgeGameTests.ammo(AmmoClass.PISTOL, rounds))
                : kit(new ItemStack(Companions.SENTRY_TURRET_KIT.get()),
                        TaczBridgeGameTests.gun("glock_17", 0));
        // A null from place casts to null. Any other unit type would throw ClassCastException
        // here.
        return (PlayerTurretHead) place(helper, p, k, new BlockPos(2, 1, 2));
    }

    /** Aufstellen eines Schützenturm-Kits setzt Besitzer, Fraktion, Waffe und Munition und verbraucht das Kit. */
    @GameTest(template = "platform")
    public static void kitDeploysOwnedTurret(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        PlayerTurretHead t = turret(helper, p, 30);
        helper.assertTrue(t != null, "turret placed");
        helper.assertTrue(t.isOwnedBy(p), "owned by the player");
        helper.assertTrue(t.getMainHandItem().getItem() instanceof IGun, "glock mounted");
        helper.assertValueEqual(t.stash().totalRounds(), 30, "30 rounds from the kit");
        // place put the kit in the main hand, so an empty hand afterwards shows the deploy
        // consumed it.
        helper.assertTrue(p.getMainHandItem().isEmpty(), "kit used up");
        helper.assertValueEqual(t.faction(), Faction.PLAYER, "player faction");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /**
     * Zombies und Banditen sind Ziele, der Besitzer und seine eigene Drohne nie.
     */
    @GameTest(template = "platform")
    public static void unitTargetsEnemiesNeverOwner(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        PlayerTurretHead t = turret(helper, p, 30);
        Husk zombie = (Husk) helper.spawn(EntityType.HUSK, new BlockPos(6, 2, 6));
        net.minecraft.world.entity.Mob bandit = (net.minecraft.world.entity.Mob)
                helper.spawn(com.selrino.registry.ModEntities.BANDIT_GUNNER.get(), new BlockPos(6, 2, 2));
        // The drone kit carries only a gun. The drone is placed so that hostileTo can be checked
        // against a unit that shares the turret's owner.
        Mob drone = place(helper, p, kit(new ItemStack(Companions.COMBAT_DRONE.get()),
                TaczBridgeGameTests.gun("glock_17", 0)), new BlockPos(5, 1, 5));
        // Each hostileTo check is made from the turret's side. The first argument is the unit and
        // the second is the candidate target.
        helper.assertTrue(com.selrino.companion.UnitLogic.hostileTo(t, zombie), "zombie is a target");
        helper.assertTrue(com.selrino.companion.UnitLogic.hostileTo(t, bandit), "bandit is a target");
        helper.assertFalse(com.selrino.companion.UnitLogic.hostileTo(t, p), "owner never");
        helper.assertFalse(com.selrino.companion.UnitLogic.hostileTo(t, drone), "own drone never");
        helper.assertTrue(t.isAlliedTo(p), "allied with the owner");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /** Das Gesamtbild: ein Zombie in Reichweite wird mit der Munition des Spielers abgeschossen. */
    @GameTest(template = "platform", timeoutTicks = 600)
    public static void turretShootsZombieWithPlayersAmmo(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        PlayerTurretHead t = turret(helper, p, 40);
        Husk zombie = (Husk) helper.spawn(EntityType.HUSK, new BlockPos(6, 2, 6));
        zombie.setNoAi(true);
        // Both asserts are retried every tick until they hold, for up to 600 ticks. The stash
        // count in the message shows how many rounds were left if the zombie survives.
        helper.succeedWhen(() -> {
            helper.assertFalse(zombie.isAlive(),
                    "zombie shot down (stash " + t.stash().totalRounds() + ")");
            // Starting from 40, any drop in UnitLogic.rounds shows the shots came from the ammo
            // the kit supplied.
            helper.assertTrue(com.selrino.companion.UnitLogic.rounds(t) < 40,
                    "player's rounds were used");
        });
    }

    /** Ohne Munition kein Feuer — das Ziel bleibt unangetastet. */
    @GameTest(template = "platform", timeoutTicks = 140)
    public static void noAmmoNoShooting(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // With 0 rounds the kit branch in turret packs only the Glock, so the turret has no ammo
        // at all.
        turret(helper, p, 0);
        Husk zombie = (Husk) helper.spawn(EntityType.HUSK, new BlockPos(6, 2, 6));
        zombie.setNoAi(true);
        // The check runs at tick 120, inside the 140 tick timeout. Health must still equal max
        // health exactly, so even a single hit fails the test.
        helper.runAfterDelay(120, () -> {
            helper.assertValueEqual(zombie.getHealth(), zombie.getMaxHealth(), "zombie untouched");
            helper.succeed();
        });
    }

    /** Munition von Hand laden: passendes Kaliber wird übernommen, falsches abgelehnt. */
    @GameTest(template = "platform")
    public static void loadAmmoByHand(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        PlayerTurretHead t = turret(helper, p, 0);
        ItemStack nine = TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 20);
        ItemStack rifle = TaczBridgeGameTests.ammo(AmmoClass.RIFLE, 20);
        // loadAmmo returns the number of rounds accepted. All 20 pistol rounds are taken, which
        // empties the passed stack itself.
        helper.assertValueEqual(com.selrino.companion.UnitLogic.loadAmmo(t, nine), 20, "9mm loaded");
        helper.assertTrue(nine.isEmpty(), "taken from the hand");
        // A rifle stack is refused outright: 0 rounds are accepted and the stack keeps its count
        // of 20.
        helper.assertValueEqual(com.selrino.companion.UnitLogic.loadAmmo(t, rifle), 0,
                "wrong caliber refused");
        helper.assertValueEqual(rifle.getCount(), 20, "rifle rounds kept");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /** Die Drohne zieht Munition aus dem Inventar des Besitzers. */
    @GameTest(template = "platform", timeoutTicks = 120)
    public static void droneRefillsFromOwner(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        PlayerDrone d = (PlayerDrone) place(helper, p, kit(new ItemStack(Companions.COMBAT_DRONE.get()),
                TaczBridgeGameTests.gun("glock_17", 0)), new BlockPos(2, 1, 2));
        // The drone's kit had no ammo, so it starts at zero. Fifty pistol rounds go into slot 10,
        // which is in the main inventory rather than the hotbar.
        p.getInventory().setItem(10, TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 50));
        helper.succeedWhen(() -> {
            helper.assertTrue(d.stash().totalRounds() > 0, "drone took rounds");
            // The stash and the slot must always add up to 50. For example, if the drone pulls 30
            // rounds, slot 10 must hold 20.
            helper.assertValueEqual(d.stash().totalRounds()
                            + p.getInventory().getItem(10).getCount(), 50,
                    "rounds moved, none lost"); // Konservierung: nichts geht verloren
        });
    }

    /** Aufnehmen gibt den Turm als Item samt Waffe und Munition zurück; erneutes Aufstellen stellt beides wieder her. */
    @GameTest(template = "platform")
    public static void pickupReturnsKit(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        PlayerTurretHead t = turret(helper, p, 25);
        // pickUp should remove the turret entity and put an item into the player's inventory.
        com.selrino.companion.UnitLogic.pickUp(t, p);
        helper.assertFalse(t.isAlive(), "turret removed");
        // Das Turm-Item im Inventar suchen.
        ItemStack kit = ItemStack.EMPTY;
        // The loop keeps the last matching stack. The item searched for is
        // DefenseRegistry.SENTRY_TURRET, not the Companions kit item.
        for (ItemStack s : p.getInventory().items) {
            if (s.is(com.selrino.defense.DefenseRegistry.SENTRY_TURRET.get())) kit = s;
        }
        helper.assertFalse(kit.isEmpty(), "turret item back in the inventory");
        // The returned item is used directly as a kit. The test expects it to restore the same 25
        // rounds and the gun.
        Mob again = place(helper, p, kit, new BlockPos(5, 1, 5));
        helper.assertTrue(again instanceof PlayerTurretHead pt
                && pt.stash().totalRounds() == 25 && !pt.getMainHandItem().isEmpty(),
                "redeployed with gun and 25 rounds");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /**
     * Zähmen: ein beschädigter feindlicher Turm wird zum Spielerturm (mitsamt Waffe);
     * ein gesunder Turm widersteht.
     */
    @GameTest(template = "platform")
    public static void chipTamesOnlyDamagedEnemy(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        com.selrino.mob.tactical.MachineMobs.Turret enemy =
                (com.selrino.mob.tactical.MachineMobs.Turret)
                helper.spawn(ModEntities.SENTRY_TURRET.get(), new BlockPos(3, 2, 3));
        // The enemy turret gets a Glock so the test can later check that taming keeps the weapon.
        enemy.setItemSlot(EquipmentSlot.MAINHAND, TaczBridgeGameTests.gun("glock_17", 5));
        // At full health tame returns null, and the enemy stays as it is.
        helper.assertTrue(com.selrino.companion.UnitLogic.tame(p, enemy) == null,
                "healthy turret resists");
        // Health drops to 30 percent of max; a max of 20 would give 6. At that level tame should
        // succeed.
        enemy.setHealth(enemy.getMaxHealth() * 0.3f);
        // On success tame returns a new player-owned PlayerTurret, and the enemy entity is
        // expected to be gone.
        Mob unit = com.selrino.companion.UnitLogic.tame(p, enemy);
        helper.assertTrue(unit instanceof PlayerTurret pt && pt.isOwnedBy(p), "now the player's turret");
        helper.assertFalse(enemy.isAlive(), "enemy gone");
        helper.assertFalse(unit.getMainHandItem().isEmpty(), "kept its gun");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /** Die Kamikaze-Drohne detoniert am Ziel und verletzt es. */
    @GameTest(template = "platform", timeoutTicks = 300)
    public static void kamikazeExplodesAtTarget(GameTestHelper helper) {
        // No player is involved here. The kamikaze drone is spawned as a plain entity, and its
        // target is set by hand.
        Mob bandit = (Mob) helper.spawn(com.selrino.registry.ModEntities.BANDIT_GUNNER.get(),
                new BlockPos(1, 2, 1));
        bandit.setNoAi(true);
        // The drone spawns 5 blocks away on x and z and 2 blocks higher than the bandit, so it has
        // to fly to the frozen target.
        Mob drone = (Mob) helper.spawn(
                Companions.KAMIKAZE_DRONE.get(), new BlockPos(6, 4, 6));
        drone.setTarget(bandit);
        helper.succeedWhen(() -> {
            helper.assertFalse(drone.isAlive(), "drone exploded");
            // Either outcome counts: the bandit dies from the blast, or it survives with less than
            // max health.
            helper.assertTrue(!bandit.isAlive() || bandit.getHealth() < bandit.getMaxHealth(),
                    "target hurt by the blast");
        });
    }

    /**
     * Die FPV-Drohne fliegt per Fernsteuerung vorwärts und detoniert auf Feuerbefehl.
     */
    @GameTest(template = "platform", timeoutTicks = 120)
    public static void fpvFliesAndDetonates(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // The FPV drone is deployed from its bare item, with no kit contents, and the result is
        // cast to FpvDrone.
        FpvDrone d = (FpvDrone) place(helper, p, new ItemStack(Companions.FPV_DRONE_ITEM.get()),
                new BlockPos(1, 1, 1));
        ItemStack controller = new ItemStack(Companions.DRONE_CONTROLLER.get());
        // The controller must be linked to the drone before command accepts it. Command code 2 is
        // the one asserted as allowing the camera.
        com.selrino.companion.DroneControllerItem.link(controller, d);
        helper.assertTrue(com.selrino.companion.CompanionNetwork.command(p, d.getUUID(), 2, controller),
                "camera allowed");
        Vec3 start = d.position();
        // A one-element array gives the tick lambda a counter it can change.
        int[] t = {0};
        helper.onEachTick(() -> {
            t[0]++;
            // The counter goes up on every tick, including after the drone dies. Control inputs
            // stop once the drone is gone.
            if (!d.isAlive()) return; // nach der Detonation hört das Steuern auf
            // Steuereingaben jeden Tick, ab Tick 30 mit Feuerbefehl.
            com.selrino.companion.CompanionNetwork.control(p, new com.selrino.companion
                    .CompanionNetwork.Control(d.getUUID(),
                    1.0f, 0.0f, 0.3f, -45.0f, 0.0f, t[0] > 30, false, false));
        });
        // At tick 25, before the fire flag turns on after tick 30, the drone must be more than 3
        // blocks from where it started.
        helper.runAfterDelay(25, () -> helper.assertTrue(d.position().distanceTo(start) > 3,
                "flew forward (" + d.position().distanceTo(start) + ")"));
        // From tick 26 the test polls each tick until the drone is dead. Fire starts at tick 31,
        // and the test times out at 120.
        helper.runAfterDelay(26, () -> helper.succeedWhen(() ->
                helper.assertFalse(d.isAlive(), "detonated on fire")));
    }

    /** Eisengolems greifen Spielereinheiten nicht an. */
    @GameTest(template = "platform")
    public static void golemsLeavePlayerUnitsAlone(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        PlayerTurretHead t = turret(helper, p, 0);
        net.minecraft.world.entity.animal.IronGolem golem = (net.minecraft.world.entity.animal.IronGolem)
                helper.spawn(EntityType.IRON_GOLEM, new BlockPos(6, 2, 6));
        // setTarget is called directly, and the test expects the target to be null right away,
        // with no tick in between.
        golem.setTarget(t);
        helper.assertTrue(golem.getTarget() == null, "golem does not target the player's turret");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /** Die Fernbedienung: verknüpfen, Status abfragen, Modus wechseln, entkoppeln. */
    @GameTest(template = "platform")
    public static void controllerLinksAndCommands(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        PlayerDrone d = (PlayerDrone) place(helper, p, kit(new ItemStack(Companions.COMBAT_DRONE.get()),
                TaczBridgeGameTests.gun("glock_17", 0), TaczBridgeGameTests.ammo(AmmoClass.PISTOL, 12)),
                new BlockPos(2, 1, 2));
        ItemStack controller = new ItemStack(Companions.DRONE_CONTROLLER.get());
        // Linking puts this drone into the controller's links. status then returns one Entry per
        // linked unit.
        com.selrino.companion.DroneControllerItem.link(controller, d);
        List<com.selrino.companion.CompanionNetwork.Entry> status =
                com.selrino.companion.CompanionNetwork.status(p, controller);
        helper.assertValueEqual(status.size(), 1, "one linked unit");
        // The 12 rounds come from the kit. The kind string "player_drone" identifies a combat
        // drone.
        helper.assertTrue(status.get(0).found() && status.get(0).rounds() == 12
                && status.get(0).kind().equals("player_drone"),
                "status " + status.get(0));
        // The command codes used in these tests are 1 for guard, 0 for follow, 3 for unlink, and 2
        // for the FPV camera.
        helper.assertTrue(com.selrino.companion.CompanionNetwork.command(p, d.getUUID(), 1, controller),
                "guard command");
        helper.assertValueEqual(d.unitState().mode, com.selrino.companion.OwnedUnit.Mode.GUARD,
                "guarding");
        com.selrino.companion.CompanionNetwork.command(p, d.getUUID(), 0, controller);
        helper.assertValueEqual(d.unitState().mode, com.selrino.companion.OwnedUnit.Mode.FOLLOW,
                "following");
        // Code 3 is checked by its effect: the controller's link list is empty afterwards.
        com.selrino.companion.CompanionNetwork.command(p, d.getUUID(), 3, controller);
        helper.assertTrue(com.selrino.companion.DroneControllerItem.links(controller).isEmpty(),
                "unlinked");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /**
     * Offener Verschluss: eine PKM mit leerem Magazin, aber gesetztem Barrel-Flag
     * zählt nicht als Patrone; Fernfeuer löst ein Nachladen aus dem Vorrat der
     * Drohne aus.
     */
    @GameTest(template = "platform", timeoutTicks = 400)
    public static void openBoltDroneCountsAndReloadsLikeTacz(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // The PKM is built with an empty magazine but with the barrel flag set, the state an
        // open-bolt gun is left in.
        net.minecraft.world.item.ItemStack pkm = com.tacz.guns.api.item.builder.GunItemBuilder.create()
                .setId(TaczBridgeGameTests.tacz("pkm"))
                .setAmmoCount(0)
                .setAmmoInBarrel(true)              // offener Bolzen: leere Kammer + Barrel-Flag
                .build();
        PlayerDrone d = (PlayerDrone) place(helper, p, kit(new ItemStack(Companions.COMBAT_DRONE.get()),
                pkm, TaczBridgeGameTests.ammo(AmmoClass.RIFLE, 30)), new BlockPos(2, 1, 2));
        helper.assertTrue(d != null, "drone deployed");
        helper.assertValueEqual(d.stash().totalRounds(), 30, "30 rounds in the drone's stash");
        net.minecraft.world.item.ItemStack gun = d.getMainHandItem();
        helper.assertTrue(gun.getItem() instanceof com.tacz.guns.api.item.IGun iGun
                        && iGun.hasBulletInBarrel(gun)
                        && iGun.getCurrentAmmoCount(gun) == 0,
                "PKM mounted with an empty magazine but the barrel flag TacZ leaves behind (open bolt)");
        // UnitLogic.rounds reports only the 30 stash rounds here. The barrel flag with an empty
        // magazine adds nothing.
        helper.assertValueEqual(com.selrino.companion.UnitLogic.rounds(d), 30,
                "an empty open-bolt magazine is not counted as a round");
        // Waffe ziehen und die Ziehzeit als abgelaufen markieren, dann jeden Tick fernfeuern.
        com.tacz.guns.api.entity.IGunOperator op =
                com.tacz.guns.api.entity.IGunOperator.fromLivingEntity(d);
        // The operator's data is set up first, then the gun is drawn. After that the draw
        // timestamp is pushed far enough back that the draw counts as finished, so remote fire
        // does not wait on the draw.
        op.initialData();
        op.draw(d::getMainHandItem);
        op.getDataHolder().drawTimestamp -= 60000L; // Ziehen abgeschlossen
        // remoteFire is attempted every tick. With an empty magazine this should start a reload
        // from the drone's stash.
        helper.onEachTick(() -> com.selrino.companion.UnitLogic.remoteFire(d));
        // The test passes while TacZ reports a reload in progress. It also passes once the stash
        // has dropped below 30 while UnitLogic.rounds has risen above 30, which the test takes as
        // a finished reload from the stash.
        helper.succeedWhen(() -> {
            com.tacz.guns.api.entity.ReloadState.StateType state =
                    op.getSynReloadState().getStateType();
            // Bestanden, wenn TacZ gerade nachlädt oder bereits aus dem Vorrat nachgeladen hat.
            helper.assertTrue(state.isReloading()
                            || (d.stash().totalRounds() < 30
                                    && com.selrino.companion.UnitLogic.rounds(d) > 30),
                    "remote fire reloads the empty open-bolt magazine (state " + state
                            + ", ammo " + ((com.tacz.guns.api.item.IGun) d.getMainHandItem().getItem())
                                    .getCurrentAmmoCount(d.getMainHandItem())
                            + ", barrel " + ((com.tacz.guns.api.item.IGun) d.getMainHandItem().getItem())
                                    .hasBulletInBarrel(d.getMainHandItem())
                            + ", stash " + d.stash().totalRounds() + ")");
            // This line runs only on the poll where the assert passes, because a failing assert
            // throws before it is reached.
            TestPlayers.remove(helper, p);
        });
    }
}
