package com.selrino.client.mob;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrino.defense.TurretHead;
import com.selrino.mob.GunnerMob;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/**
 * Shared model for bone-authored tactical mobs, built from
 * {@link BlockyModelLoader}. Owns the per-{@link Kind} procedural
 * animation and the gun_mount bone chain used to place a held gun.
 */
public class TacticalBoneModel<T extends Mob> extends HierarchicalModel<T> {

    public enum Kind {
        TURRET,
        DRONE,
        WALKER,
        COLOSSUS,
        HOUND,
        /** A head rising out of an extending column. */
        TURRET_HEAD
    }

    /**
     * Degrees-to-radians factor (π/180). Head yaw and pitch arrive in degrees, but part rotations
     * are in radians.
     */
    private static final float DEG = 0.017453292f;

    private final ModelPart root;
    private final Kind kind;
    private final List<ModelPart> mountChain = new ArrayList<>();

    /**
     * @param modelName model whose {@code gun_mount} bone chain (root to
     *                  leaf) places a held gun; an empty chain means the
     *                  mob shows no gun.
     */
    public TacticalBoneModel(ModelPart root, Kind kind, String modelName) {
        this.root = root;
        this.kind = kind;
        // Bones not found in this part tree are dropped, so the chain can be shorter than the
        // loader's list. It is fixed at construction.
        for (String bone : BlockyModelLoader.chain(modelName, "gun_mount")) {
            part(bone).ifPresent(mountChain::add);
        }
    }

    @Override
    public ModelPart root() {
        return root;
    }

    Optional<ModelPart> part(String name) {
        return getAnyDescendantWithName(name);
    }

    /**
     * Adds to the existing rotation rather than replacing it. A bone missing from this model is
     * ignored.
     */
    void rot(String name, float x, float y, float z) {
        part(name).ifPresent(p -> {
            p.xRot += x;
            p.yRot += y;
            p.zRot += z;
        });
    }

    /** True when the model has a gun-mount chain. */
    public boolean hasMount() {
        return !mountChain.isEmpty();
    }

    /**
     * Applies the root transform and then each gun_mount chain bone,
     * root first.
     */
    public void translateToMount(PoseStack pose) {
        // Root first, then parent before child, because each transform is applied in the space of
        // the one before it.
        root.translateAndRotate(pose);
        for (ModelPart p : mountChain) {
            p.translateAndRotate(pose);
        }
    }

    @Override
    public void setupAnim(T mob, float limbSwing, float amount, float age, float headYaw, float headPitch) {
        // Every part returns to its initial pose first. rot and the body.y changes add to the
        // current values, so without this reset they would pile up each frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        boolean aiming = mob instanceof GunnerMob gm && gm.isAiming();
        switch (kind) {
            case TURRET -> {
                float scan = !aiming && mob.getTarget() == null ? Mth.sin(age * 0.04f) * 0.6f : 0;
                rot("head", headPitch * DEG * 0.8f, headYaw * DEG + scan, 0);
            }
            case DRONE -> {
                // Rotors spin in alternating directions.
                for (String rotor : new String[]{"rotor_a", "rotor_b", "rotor_c", "rotor_d"}) {
                    float dir = (rotor.equals("rotor_a") || rotor.equals("rotor_c")) ? 1f : -1f;
                    rot(rotor, 0, age * 1.7f * dir, 0);
                }
                part("body").ifPresent(body -> {
                    body.y += Mth.sin(age * 0.15f) * 0.6f; // hover bob
                    body.xRot += Math.min(0.35f, amount * 0.6f); // flight angle
                    body.yRot += headYaw * DEG * 0.3f;
                });
            }
            case WALKER -> MachineAnimations.walker(this, mob, limbSwing, amount, age, headYaw, headPitch, aiming);
            case COLOSSUS -> MachineAnimations.colossus(this, mob, limbSwing, amount, age, headYaw, headPitch, aiming);
            case HOUND -> {
                float swing = limbSwing * 0.6662f;
                // Leg swing reaches full strength at amount ≈ 0.71 and is capped there.
                float scale = Math.min(1f, amount * 1.4f);
                // Diagonal legs move together, half a cycle (π) out of step with the other pair.
                rot("right_hind_leg", Mth.cos(swing) * 0.85f * scale, 0, 0);
                rot("left_hind_leg", Mth.cos(swing + Mth.PI) * 0.85f * scale, 0, 0);
                rot("right_front_leg", Mth.cos(swing + Mth.PI) * 0.85f * scale, 0, 0);
                rot("left_front_leg", Mth.cos(swing) * 0.85f * scale, 0, 0);
                part("body").ifPresent(body -> body.y -= Math.abs(Mth.sin(swing)) * 0.4f * scale);
                rot("head", headPitch * DEG, headYaw * DEG, 0);
                rot("tail", 0, Mth.sin(age * (mob.getTarget() != null ? 0.9f : 0.3f)) * 0.5f, 0);
            }
            case TURRET_HEAD -> {
                // Extension fraction; non-turret mobs count as fully extended.
                float e = mob instanceof TurretHead th
                        ? th.extension() : 1f;
                // The head only turns once it is mostly extended.
                float free = Mth.clamp((e - 0.6f) / 0.4f, 0f, 1f);
                float scan = !aiming && mob.getTarget() == null ? Mth.sin(age * 0.04f) * 0.6f : 0;
                // Turning scales with free. At e = 0.8 free is 0.5, so the head follows half the
                // yaw and scan.
                rot("head", headPitch * DEG * 0.8f * free,
                        (headYaw * DEG + scan) * free, 0);
                // Column height relative to its full height (0.85).
                part("column").ifPresent(col -> {
                    // shown runs from 0.15 at e = 0 to 0.85 at e = 1, so yScale goes from about
                    // 0.18 to 1.
                    float shown = 0.15f + 0.7f * e;
                    col.yScale = Math.max(0.05f, shown / 0.85f);
                });
            }
        }
    }
}
