package com.selrino.boss.henry;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side particle and arc effects for the boss: ambient arcs, per-action effects,
 * the intro sequence and the death sequence. Arcs are handed to {@link ArcEffects#clientSink}.
 */
final class HenryClientFx {
    private HenryClientFx() {
    }

    /**
     * Runs every client tick for the boss. Death is checked before the intro, so a boss that dies
     * during its intro shows only death effects. Neither sequence falls through to the combat
     * effects below.
     */
    static void tick(GigaHenry boss) {
        Level level = boss.level();
        RandomSource rand = boss.getRandom();
        double h = boss.getBbHeight();
        // These anchors include the hover height. Ground-level effects use position() instead, so
        // they stay on the floor while the boss floats.
        Vec3 feet = boss.position().add(0, boss.hoverHeight(0), 0);
        Vec3 torso = feet.add(0, h * 0.6, 0);
        Vec3 head = feet.add(0, h * 0.98, 0);

        if (boss.dying()) {
            death(boss, level, rand, feet, torso, head, h);
            return;
        }
        if (boss.inIntro()) {
            intro(boss, level, rand, feet, torso, head, h);
            return;
        }

        // Ambient head-to-hand arcs, more frequent from phase 3; COILGUN style while quenched.
        if (rand.nextInt(boss.phase() >= 3 ? 3 : 6) == 0) {
            boolean right = rand.nextBoolean();
            Vec3 hand = hand(boss, feet, right);
            arc(head, hand, boss.quenchTicks() > 0 ? ArcEffects.COILGUN : ArcEffects.TESLA);
        }
        // Surge: arcs from the torso out to random points around it.
        if (boss.action() == GigaHenry.ACTION_SURGE && rand.nextInt(2) == 0) {
            arc(torso, around(torso, rand, 4.0, 8.0), ArcEffects.TESLA);
        }
        // Cast, first half: hand-to-hand arc.
        if (boss.action() == GigaHenry.ACTION_CAST && boss.actionProgress(0) < 0.5f && rand.nextInt(2) == 0) {
            arc(hand(boss, feet, true), hand(boss, feet, false), ArcEffects.TESLA);
        }
        // Coilgun: sparks around the right palm.
        if (boss.action() == GigaHenry.ACTION_COILGUN && rand.nextInt(2) == 0) {
            Vec3 palm = hand(boss, feet, true);
            level.addParticle(ParticleTypes.ELECTRIC_SPARK, palm.x + (rand.nextDouble() - 0.5),
                    palm.y + (rand.nextDouble() - 0.5), palm.z + (rand.nextDouble() - 0.5), 0, 0, 0);
        }
        // While quenched: rising end-rod particles over the body.
        if (boss.quenchTicks() > 0 && rand.nextInt(2) == 0) {
            level.addParticle(ParticleTypes.END_ROD,
                    feet.x + (rand.nextDouble() - 0.5) * boss.getBbWidth() * 2.0,
                    feet.y + rand.nextDouble() * h, feet.z + (rand.nextDouble() - 0.5) * boss.getBbWidth() * 2.0,
                    0, 0.05, 0);
        }

        // Per-action effects.
        fight(boss, level, rand, feet, torso, head, h);
    }

    /** Effects specific to the current attack action. */
    private static void fight(GigaHenry boss, Level level, RandomSource rand,
                              Vec3 feet, Vec3 torso, Vec3 head, double h) {
        // Progress starts at 0 when an action begins. The cut-offs below (1/2, 2/3, 8/23) limit
        // effects to the early part of each action.
        float p = boss.actionProgress(0);
        // Horizontal facing from the body yaw. The fist, orb and palm offsets are placed along it.
        Vec3 look = Vec3.directionFromRotation(0, boss.yBodyRot);
        switch (boss.action()) {
            case GigaHenry.ACTION_SLAM -> {
                if (p < GigaHenry.SLAM_HIT) {
                    // The fist sits slightly above the top of the bounding box (1.08 × height).
                    Vec3 fist = feet.add(0, h * 1.08, 0);
                    if (rand.nextInt(2) == 0) {
                        arc(fist, around(fist, rand, 1.5, 3.5), ArcEffects.TESLA);
                    }
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                            fist.x + (rand.nextDouble() - 0.5), fist.y + (rand.nextDouble() - 0.5),
                            fist.z + (rand.nextDouble() - 0.5), 0, 0, 0);
                }
            }
            case GigaHenry.ACTION_RAISE -> {
                if (rand.nextInt(2) == 0) {
                    boolean right = rand.nextBoolean();
                    Vec3 hand = hand(boss, feet, right).add(look.scale(boss.getBbWidth() * 0.6))
                            .add(0, h * 0.15, 0);
                    double ang = rand.nextDouble() * Math.PI * 2;
                    double r = 3.0 + rand.nextDouble() * 3.5;
                    // The arc lands on a ring 3 to 6.5 blocks from the boss at ground level, not
                    // at the hovering feet.
                    arc(hand, boss.position().add(Math.cos(ang) * r, 0.1, Math.sin(ang) * r), ArcEffects.TESLA); // hand-to-ground arc
                }
            }
            case GigaHenry.ACTION_ORBS -> {
                if (p < GigaHenry.ORB_RELEASE) { // charge-up: the orb's arcs grow with progress
                    Vec3 orb = feet.add(0, h * 0.55, 0).add(look.scale(boss.getBbWidth() * 0.95));
                    // Reach grows linearly from 0.15 at p = 0 to 0.75 at p = 2/3. For example, p =
                    // 1/3 gives 0.45, so the outer radius is 0.72.
                    double reach = 0.15 + 0.6 * p / GigaHenry.ORB_RELEASE;
                    for (int i = 0; i < 2; i++) {
                        arc(orb, around(orb, rand, reach, reach * 1.6), ArcEffects.TESLA);
                    }
                    level.addParticle(ParticleTypes.END_ROD, orb.x, orb.y, orb.z,
                            (rand.nextDouble() - 0.5) * 0.05, 0.02, (rand.nextDouble() - 0.5) * 0.05);
                }
            }
            case GigaHenry.ACTION_SWEEP -> {
                // Early in the action: arcs around the raised right palm.
                if (p < GigaHenry.SWEEP_CHARGE_PART && rand.nextInt(2) == 0) {
                    // Perpendicular to look, on the same side that hand(..., true) uses.
                    Vec3 right = new Vec3(-look.z, 0, look.x);
                    Vec3 palm = feet.add(0, h * 1.02, 0).add(right.scale(boss.getBbWidth() * 0.6))
                            .subtract(look.scale(0.4));
                    arc(palm, around(palm, rand, 1.5, 3.0), ArcEffects.TESLA);
                }
            }
            default -> {
            }
        }
    }

    /** Intro sequence, staged by elapsed intro time. */
    private static void intro(GigaHenry boss, Level level, RandomSource rand,
                              Vec3 feet, Vec3 torso, Vec3 head, double h) {
        float e = boss.introElapsed(0);
        Vec3 ground = boss.position();
        // Stages are below 40, 40–100, 130–150, and 150 on. From 100 to 130 nothing is emitted.
        // The 150 branch is tested before the 130 one, so it is the one taken past 150.
        if (e < GigaHenry.INTRO_FORM) {
            // Arcs from the ground ring up into the body, end rods spiralling inward.
            for (int i = 0; i < 2; i++) {
                double ang = rand.nextDouble() * Math.PI * 2, r = 6.0 + rand.nextDouble() * 5.0;
                arc(ground.add(Math.cos(ang) * r, 0.1, Math.sin(ang) * r),
                        feet.add((rand.nextDouble() - 0.5) * 1.5, rand.nextDouble() * h,
                                (rand.nextDouble() - 0.5) * 1.5), ArcEffects.TESLA);
            }
            // Fires when the floored elapsed time is a multiple of 4 below 24, so at most at 0, 4,
            // …, 20.
            if ((int) e % 4 == 0 && e < 24f) {
                arc(ground, ground.add(0, 48, 0), ArcEffects.BEAM); // vertical pillar
            }
            for (int i = 0; i < 3; i++) {
                double ang = rand.nextDouble() * Math.PI * 2;
                // A ring of radius 2.5 with velocity pointing back toward the centre, so the rods
                // drift inward.
                level.addParticle(ParticleTypes.END_ROD, ground.x + Math.cos(ang) * 2.5,
                        ground.y + rand.nextDouble() * h, ground.z + Math.sin(ang) * 2.5,
                        -Math.cos(ang) * 0.08, 0.02, -Math.sin(ang) * 0.08);
            }
        } else if (e < GigaHenry.INTRO_HOVER_END) {
            // Arcs above the head, between the hands, and sparks around the torso.
            if (rand.nextInt(3) == 0) {
                arc(head, head.add((rand.nextDouble() - 0.5) * 8.0, 6 + rand.nextDouble() * 6.0,
                        (rand.nextDouble() - 0.5) * 8.0), ArcEffects.TESLA);
            }
            if (rand.nextInt(2) == 0) {
                arc(hand(boss, feet, true), hand(boss, feet, false), ArcEffects.TESLA);
            }
            level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    torso.x + (rand.nextDouble() - 0.5) * 3, torso.y + (rand.nextDouble() - 0.5) * 3,
                    torso.z + (rand.nextDouble() - 0.5) * 3, 0, 0, 0);
        } else if (e >= GigaHenry.INTRO_SPEAK) {
            // Head-to-hand arcs and occasional arcs above the head.
            if (rand.nextInt(4) == 0) {
                arc(head, hand(boss, feet, rand.nextBoolean()), ArcEffects.TESLA);
            }
            if (rand.nextInt(9) == 0) {
                arc(head, head.add((rand.nextDouble() - 0.5) * 4.0, 6 + rand.nextDouble() * 4.0,
                        (rand.nextDouble() - 0.5) * 4.0), ArcEffects.TESLA);
            }
        } else if (e >= GigaHenry.INTRO_ROAR) {
            // Arcs out from the torso and above the head.
            arc(torso, around(torso, rand, 5.0, 9.0), ArcEffects.TESLA);
            if (rand.nextInt(2) == 0) {
                arc(head, head.add((rand.nextDouble() - 0.5) * 6.0, 5 + rand.nextDouble() * 5.0,
                        (rand.nextDouble() - 0.5) * 6.0), ArcEffects.TESLA);
            }
        }
    }

    /** Death sequence, staged by dying ticks. */
    private static void death(GigaHenry boss, Level level, RandomSource rand,
                              Vec3 feet, Vec3 torso, Vec3 head, double h) {
        int t = boss.dyingTicks();
        Vec3 ground = boss.position();
        // Stages by dying ticks: below 30, 30–69, 70–99, then 100 onward.
        if (t < GigaHenry.DEATH_RISE) {
            // Arcs from the body down to the ground around it.
            for (int i = 0; i < 2; i++) {
                double ang = rand.nextDouble() * Math.PI * 2, r = 2.0 + rand.nextDouble() * 7.0;
                arc(feet.add((rand.nextDouble() - 0.5) * 1.4, rand.nextDouble() * h,
                                (rand.nextDouble() - 0.5) * 1.4),
                        ground.add(Math.cos(ang) * r, 0.1, Math.sin(ang) * r), ArcEffects.TESLA);
            }
        } else if (t < GigaHenry.DEATH_IMPLODE) {
            // Arcs above the head and end rods rising from the torso.
            if (rand.nextInt(2) == 0) {
                arc(head, head.add((rand.nextDouble() - 0.5) * 10.0, 6 + rand.nextDouble() * 8.0,
                        (rand.nextDouble() - 0.5) * 10.0), ArcEffects.TESLA);
            }
            level.addParticle(ParticleTypes.END_ROD,
                    torso.x + (rand.nextDouble() - 0.5) * 2, torso.y + (rand.nextDouble() - 0.5) * 2,
                    torso.z + (rand.nextDouble() - 0.5) * 2, 0, 0.1, 0);
        } else if (t < GigaHenry.DEATH_BLAST) {
            // Arcs from random points on an ellipsoid into the torso.
            double ang = rand.nextDouble() * Math.PI * 2, dip = (rand.nextDouble() - 0.5) * Math.PI;
            // dip spans −π/2 to π/2. That gives a horizontal radius of 9·cos(dip) and a height of
            // 6·sin(dip). Arcs run from this shell inward to the torso, in PYLON style.
            double far = 9.0;
            arc(torso.add(Math.cos(ang) * Math.cos(dip) * far, Math.sin(dip) * 6.0,
                    Math.sin(ang) * Math.cos(dip) * far), torso, ArcEffects.PYLON);
        } else {
            // End rods rising from the ground.
            for (int i = 0; i < 2; i++) {
                level.addParticle(ParticleTypes.END_ROD,
                        ground.x + (rand.nextDouble() - 0.5) * 1.5, ground.y + rand.nextDouble() * 2.0,
                        ground.z + (rand.nextDouble() - 0.5) * 1.5, 0, 0.15, 0);
            }
        }
    }

    /** World position of the left/right palm, derived from the body yaw. */
    static Vec3 hand(GigaHenry boss, Vec3 feet, boolean right) {
        // Right is negative because (cos yaw, sin yaw) points to the body's left, given the look
        // vector (−sin yaw, cos yaw). With width 0.6 the palm is 0.45 blocks out, at 0.45 of the
        // height.
        double yaw = Math.toRadians(boss.yBodyRot);
        double side = (right ? -1 : 1) * boss.getBbWidth() * 0.75;
        return feet.add(Math.cos(yaw) * side, boss.getBbHeight() * 0.45, Math.sin(yaw) * side);
    }

    /**
     * Picks a random point on a horizontal ring between rMin and rMax. The vertical offset spans
     * −1.6 to +2.4, so arcs lean upward.
     */
    private static Vec3 around(Vec3 anchor, RandomSource rand, double rMin, double rMax) {
        double ang = rand.nextDouble() * Math.PI * 2;
        double r = rMin + rand.nextDouble() * (rMax - rMin);
        return anchor.add(Math.cos(ang) * r, (rand.nextDouble() - 0.4) * 4.0, Math.sin(ang) * r);
    }

    /**
     * Styles used in this class: TESLA by default, COILGUN while quenched, PYLON for the death
     * implosion, BEAM for the intro pillar.
     */
    private static void arc(Vec3 a, Vec3 b, int style) {
        ArcEffects.clientSink.accept(new ArcEffects.Payload(
                (float) a.x, (float) a.y, (float) a.z, (float) b.x, (float) b.y, (float) b.z, style));
    }
}
