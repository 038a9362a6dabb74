/*
 * Places a claymore owned by Commando Steve and ticks it on its own with tickNonPassenger, without
 * running the whole level. One test arms it for ARM_TICKS, then puts a cow on the wire and checks
 * that the next tick sets it off and hurts the cow. The other test removes the owner first and
 * checks that the claymore disappears on its first tick while the cow one block south is
 * untouched.
 */
package com.selrino.boss.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.boss.CommandoSteve;
import com.selrino.registry.CommandoBoss;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Sigma's claymore arms, then its trip wire sets it off into whoever crosses it. */
class ClaymoreTest {

    @Test
    void armedClaymoreTrippedByAVictimHurtsIt() {
        ServerLevel level = TestMod.level();
        CommandoSteve sigma = CommandoBoss.COMMANDO_STEVE.get().spawn(level, new BlockPos(1500, 64, 1190),
                MobSpawnType.COMMAND);
        // Yaw 0 faces +Z: the wire runs south of the claymore.
        Claymore claymore = Claymore.place(level, sigma, new Vec3(1500.5, 64, 1200.5), 0F);
        // The cow is only created here and is added after arming, so it cannot trip the wire
        // early.
        Cow victim = EntityType.COW.create(level);
        try {
            for (int i = 0; i < Claymore.ARM_TICKS; i++) {
                level.tickNonPassenger(claymore);
            }
            assertTrue(claymore.armed());

            // Two blocks south of the claymore, on the wire.
            victim.moveTo(1500.5, 64, 1202.5);
            level.addFreshEntity(victim);
            level.tickNonPassenger(claymore);

            assertTrue(claymore.isRemoved(), "it went off");
            assertTrue(victim.getHealth() < victim.getMaxHealth(), "the victim was hurt");
        } finally {
            sigma.discard();
            claymore.discard();
            victim.discard();
        }
    }

    @Test
    void claymoreWhoseOwnerIsGoneFizzlesWithoutHarm() {
        ServerLevel level = TestMod.level();
        CommandoSteve sigma = CommandoBoss.COMMANDO_STEVE.get().spawn(level, new BlockPos(1500, 64, 1290),
                MobSpawnType.COMMAND);
        Claymore claymore = Claymore.place(level, sigma, new Vec3(1500.5, 64, 1300.5), 0F);
        Cow victim = EntityType.COW.create(level);
        victim.moveTo(1500.5, 64, 1301.5);
        level.addFreshEntity(victim);
        // The owner is removed before the claymore has ticked even once.
        sigma.discard();
        try {
            level.tickNonPassenger(claymore);
            assertTrue(claymore.isRemoved());
            assertEquals(victim.getMaxHealth(), victim.getHealth());
        } finally {
            victim.discard();
        }
    }
}
