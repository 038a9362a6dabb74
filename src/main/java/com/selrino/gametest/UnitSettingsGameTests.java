/*
 * Game tests for how a player-owned combat drone picks targets and how its unit settings are
 * stored and changed. Each test deploys a drone through drone(). It then changes the drone's
 * unitState() directly or through CompanionNetwork.applySettings, and either polls getTarget() or
 * saves and reloads the state through NBT. Tick-delayed tests nest runAfterDelay and succeedWhen,
 * so a setting is only switched after the earlier assertion has run. Most tests remove the
 * survival players they created before succeeding.
 */
package com.selrino.gametest;

import com.selrino.companion.CompanionNetwork;
import com.selrino.companion.OwnedUnit;
import com.selrino.companion.PlayerDrone;
import com.selrino.registry.Companions;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class UnitSettingsGameTests {

    /**
     * Moves the owner to relative position (0.5, 2, 6.5) and then places a kit holding a combat
     * drone item and an empty glock_17 at relative block (3, 1, 3). The placed companion is cast
     * to PlayerDrone, so the kit must yield that type.
     */
    static PlayerDrone drone(GameTestHelper helper, ServerPlayer p) {
        Vec3 corner = helper.absoluteVec(new Vec3(0.5, 2, 6.5));
        p.teleportTo(corner.x, corner.y, corner.z);
        return (PlayerDrone) CompanionGameTests.place(helper, p,
                CompanionGameTests.kit(new ItemStack(Companions.COMBAT_DRONE.get()),
                        TaczBridgeGameTests.gun("glock_17", 0)),
                new BlockPos(3, 1, 3));
    }

    /**
     * The husk and cow have AI switched off, so they stay at their spawn blocks. succeedWhen
     * retries every tick, so a drone that briefly targets the cow only fails once the 300-tick
     * timeout runs out without it settling on the husk.
     */
    @GameTest(template = "platform", timeoutTicks = 300)
    public static void defaultTargetsMonstersNotAnimals(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        PlayerDrone d = drone(helper, p);
        Husk zombie = helper.spawn(EntityType.HUSK, new BlockPos(6, 2, 6));
        zombie.setNoAi(true);
        Cow cow = helper.spawn(EntityType.COW, new BlockPos(1, 2, 5));
        cow.setNoAi(true);

        helper.succeedWhen(() -> helper.assertTrue(d.getTarget() == zombie, "monster targeted, animal not"));
    }

    @GameTest(template = "platform", timeoutTicks = 300)
    public static void animalsCanBeTargeted(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        PlayerDrone d = drone(helper, p);
        // Replacing the set rather than adding to it drops the default monster group, so the cow
        // is the only valid kind of target.
        d.unitState().targets = EnumSet.of(OwnedUnit.TargetGroup.ANIMALS);
        Cow cow = helper.spawn(EntityType.COW, new BlockPos(3, 2, 3));
        cow.setNoAi(true);

        helper.succeedWhen(() -> helper.assertTrue(d.getTarget() == cow, "animal targeted"));
    }

    @GameTest(template = "platform", timeoutTicks = 400, batch = "unit_pvp")
    public static void playersTargetedUnlessAllied(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        PlayerDrone d = drone(helper, p);
        ServerPlayer other = TestPlayers.survival(helper);
        // The server-wide PvP flag is saved here and written back inside the final success check.
        boolean pvp = helper.getLevel().getServer().isPvpAllowed();
        helper.getLevel().getServer().setPvpAllowed(true);
        d.unitState().targets = EnumSet.of(OwnedUnit.TargetGroup.PLAYERS);
        d.unitState().addAlly("tm-test");

        // The 80-tick wait gives the drone time to acquire a target, so a null target afterwards
        // means the listed ally was passed over rather than not yet scanned.
        helper.runAfterDelay(80, () -> {
            helper.assertTrue(d.getTarget() == null, "allied player is no target");
            d.unitState().allies.clear();
            helper.succeedWhen(() -> {
                helper.assertTrue(d.getTarget() == other, "unallied player is a target");
                helper.getLevel().getServer().setPvpAllowed(pvp);
            });
        });
    }

    @GameTest(template = "platform", timeoutTicks = 300)
    public static void holdFireAndDefensiveDoNotAcquireTargets(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        PlayerDrone d = drone(helper, p);
        Husk zombie = helper.spawn(EntityType.HUSK, new BlockPos(5, 2, 5));
        zombie.setNoAi(true);

        // Stances are switched in order: HOLD_FIRE for the first 80 ticks, then DEFENSIVE for 100
        // more.
        d.unitState().stance = OwnedUnit.Stance.HOLD_FIRE;
        helper.runAfterDelay(80, () -> {
            helper.assertTrue(d.getTarget() == null, "hold fire: no target");
            d.unitState().stance = OwnedUnit.Stance.DEFENSIVE;
            helper.runAfterDelay(100, () -> {
                // Only the husk is ruled out, so a target taken in response to being hurt still
                // passes. The message logs the drone's and owner's last-hurt data to show where
                // any other target came from.
                helper.assertTrue(d.getTarget() != zombie,
                        "defensive: no autonomous target (target=" + (d.getTarget() == null ? "-"
                                : d.getTarget().getType().toShortString() + " hurtBy=" + d.getLastHurtByMob()
                                + " ownerHurtBy=" + p.getLastHurtByMob() + " ownerHit=" + p.getLastHurtMob()) + ")");
                helper.succeed();
            });
        });
    }

    @GameTest(template = "platform")
    public static void settingsSurviveSaveLoad(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        PlayerDrone d = drone(helper, p);
        OwnedUnit.State s = d.unitState();
        s.targets = EnumSet.of(OwnedUnit.TargetGroup.ANIMALS, OwnedUnit.TargetGroup.PLAYERS);
        s.stance = OwnedUnit.Stance.HOLD_FIRE;
        s.mode = OwnedUnit.Mode.GUARD;
        s.teamAllies = false;
        // Clearing first keeps any default allies out of the list compared after reload.
        s.allies.clear();
        s.addAlly("Jerome");
        // This differs from the previous name only in case and surrounding spaces. The later check
        // expects two entries, in insertion order and lowercased, so this one must collapse into
        // the first.
        s.addAlly("  JEROME ");
        s.addAlly("Anna");

        CompoundTag tag = new CompoundTag();
        // The state is written through the drone's full entity save and read back into a fresh
        // State, so State.load has to find its data inside the entity tag.
        d.addAdditionalSaveData(tag);
        OwnedUnit.State copy = new OwnedUnit.State();
        copy.load(tag);
        helper.assertValueEqual(copy.targets, s.targets, "target groups survive");
        helper.assertValueEqual(copy.stance, OwnedUnit.Stance.HOLD_FIRE, "stance survives");
        helper.assertValueEqual(copy.mode, OwnedUnit.Mode.GUARD, "mode survives");
        helper.assertFalse(copy.teamAllies, "team allies setting survives");
        helper.assertValueEqual(copy.allies, List.of("jerome", "anna"), "allies survive, lowercased and deduplicated");

        // settings written before allies/team settings existed
        CompoundTag legacy = new CompoundTag();
        // An empty compound under "selrino_unit" stands for saved data with none of the settings
        // keys, so load must fall back to a default for each key it cannot find.
        legacy.put("selrino_unit", new CompoundTag());
        OwnedUnit.State old = new OwnedUnit.State();
        old.load(legacy);
        helper.assertValueEqual(old.targets, OwnedUnit.defaultTargets(), "old save: standard targets");
        helper.assertValueEqual(old.stance, OwnedUnit.Stance.AGGRESSIVE, "old save: aggressive");
        helper.assertTrue(old.teamAllies, "old save: team allies on");
        helper.assertTrue(old.allies.isEmpty(), "old save: no allies");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void foreignPlayersCannotChangeSettings(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        PlayerDrone d = drone(helper, p);
        ServerPlayer other = TestPlayers.survival(helper);

        // Stance and mode travel as enum ordinals and target groups as a mask from OwnedUnit.mask,
        // so reordering those enum constants changes what these numbers mean.
        CompanionNetwork.UnitSettings change = new CompanionNetwork.UnitSettings(
                d.getUUID(),
                OwnedUnit.mask(EnumSet.of(OwnedUnit.TargetGroup.ANIMALS)),
                OwnedUnit.Stance.DEFENSIVE.ordinal(), OwnedUnit.Mode.GUARD.ordinal(),
                false, java.util.List.of("Jerome"));
        // A sender who does not own the drone gets false, and the checks below confirm the
        // defaults, monsters on and animals off, were left untouched.
        helper.assertFalse(CompanionNetwork.applySettings(other, change), "foreign player rejected");
        helper.assertTrue(d.unitState().targets.contains(OwnedUnit.TargetGroup.MONSTERS), "targets unchanged");
        helper.assertFalse(d.unitState().targets.contains(OwnedUnit.TargetGroup.ANIMALS), "animals still off");

        helper.assertTrue(CompanionNetwork.applySettings(p, change), "owner accepted");
        helper.assertValueEqual(d.unitState().stance, OwnedUnit.Stance.DEFENSIVE, "stance applied");
        helper.assertValueEqual(d.unitState().targets, EnumSet.of(OwnedUnit.TargetGroup.ANIMALS), "targets applied");
        helper.assertValueEqual(d.unitState().allies, java.util.List.of("jerome"), "allies applied, lowercased");
        helper.assertFalse(d.unitState().teamAllies, "team allies applied");
        // Switching to GUARD through applySettings fills in a guard position, which the direct
        // field write in the save test did not do.
        helper.assertTrue(d.unitState().guardPos != null, "guard post set");
        TestPlayers.remove(helper, p);
        TestPlayers.remove(helper, other);
        helper.succeed();
    }

    /**
     * Another player's drone being hit must not wake my units.
     */
    @GameTest(template = "platform", batch = "unit_alerts")
    public static void unitsIgnoreFactionAlertsOfOtherOwners(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.survival(helper);
        ServerPlayer other = TestPlayers.survival(helper);
        PlayerDrone mine = drone(helper, owner);
        mine.unitState().stance = OwnedUnit.Stance.DEFENSIVE;
        // Both drones are placed at the same relative block and both owners are moved to the same
        // point, so my drone sits right next to the one being hit.
        PlayerDrone theirs = drone(helper, other);
        ServerPlayer attacker = TestPlayers.survival(helper);

        // hurt must return true, meaning the damage from the third player actually landed on the
        // other owner's drone.
        helper.assertTrue(theirs.hurt(helper.getLevel().damageSources().playerAttack(attacker), 1.0f),
                "their drone takes the hit");
        helper.assertTrue(mine.getTarget() == null,
                "no faction alert for player units (target="
                        + (mine.getTarget() == null ? "-" : mine.getTarget().getType().toShortString()) + ")");
        // After the immediate check, a second check runs 5 ticks later so that an alert handled on
        // a later tick is also caught.
        helper.runAfterDelay(5, () -> {
            LivingEntity t = mine.getTarget();
            // Labels the target as attacker, owner or other player, or else gives its type,
            // position and the drone's last attacker, so a failure shows where the unexpected
            // target came from.
            String who = t == null ? "-"
                    : t == attacker ? "attacker" : t == owner ? "owner"
                    : t == other ? "other"
                    : t.getType().toShortString() + " from elsewhere at " + t.blockPosition()
                            + ", lastHurtBy=" + mine.getLastHurtByMob();
            helper.assertTrue(t == null, "my drone ignores a hit on someone else's drone (target=" + who + ")");
            TestPlayers.remove(helper, owner);
            TestPlayers.remove(helper, other);
            TestPlayers.remove(helper, attacker);
            helper.succeed();
        });
    }
}
