/*
 * A stationary living entity with its own health and armor and full knockback resistance. Every
 * equipment slot reads empty and ignores writes. tick cancels any horizontal or upward motion
 * after normal movement, and collisions never move it.
 */
package com.selrino.boss.henry;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A Tesla coil pylon that Giga Henry raises around himself. It stands where it was placed and can
 * be shot down; while it stands, the boss heals from it and takes half damage (the boss counts its
 * living pylons). It holds no items.
 */
public class CoilPylon extends LivingEntity {

    public CoilPylon(EntityType<CoilPylon> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Sets 40 health and 6 armor; knockback resistance 1.0 cancels knockback from hits.
        return LivingEntity.createLivingAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    public void tick() {
        // super.tick moves it first; afterwards horizontal motion is zeroed and only downward Y is
        // kept, so it can still fall onto the ground but never slide or rise.
        super.tick();
        // Bolted to the ground: no sliding, no knockback drift.
        setDeltaMovement(0.0, Math.min(0.0, getDeltaMovement().y), 0.0);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Together with isPushable returning false, an empty push means other entities never shove it.
     */
    @Override
    public void push(double x, double y, double z) {
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return List.of();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }
}
