// Stand-in for Minecraft's ItemEntity: an item stack lying in the world, with pickup delay, age and lifespan;
// players pick it up on touch (posting ItemEntityPickupEvent).
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

public class ItemEntity extends Entity {
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private static final int INFINITE_LIFETIME = -32768;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private float health = 5.0F;
    @Nullable
    private UUID thrower;
    @Nullable
    private Entity cachedThrower;
    @Nullable
    private UUID target;
    /** NeoForge: the age at which the item despawns. */
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> entityType, Level level) {
        super(entityType, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.getRandom().nextDouble() * 0.2 - 0.1, 0.2, level.getRandom().nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double deltaX, double deltaY,
            double deltaZ) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(deltaX, deltaY, deltaZ);
        setItem(stack);
    }

    protected ItemEntity(ItemEntity other) {
        super(other.getType(), other.level());
        setItem(other.getItem().copy());
        copyPosition(other);
        this.age = other.age;
        this.lifespan = other.lifespan;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    /** Counts the pickup delay and age down; discards the entity at the end of its lifespan or when empty. */
    @Override
    public void tick() {
        if (getItem().isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) {
            pickupDelay--;
        }
        if (age != INFINITE_LIFETIME) {
            age++;
        }
        // Discards at once here, where NeoForge first posts an expire event that may extend the
        // lifespan.
        if (!level().isClientSide && age >= lifespan) {
            discard();
        }
    }

    /** Gives the stack to the touching player: posts ItemEntityPickupEvent.Pre, then adds it to the inventory. */
    @Override
    public void playerTouch(Player player) {
        // In NeoForge, a TRUE answer from the Pre event lets the pickup ignore the delay and the
        // target but still needs inventory.add; in this stub TRUE still needs no delay and a
        // matching target, and it skips inventory.add, so the stack stays whole and the entity is
        // not discarded.
        if (level().isClientSide || pickupDelay > 0) {
            return;
        }
        ItemStack stack = getItem();
        int count = stack.getCount();
        ItemEntityPickupEvent.Pre pre = NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, this));
        if (pre.canPickup() == TriState.FALSE) {
            return;
        }
        ItemStack original = stack.copy();
        if ((target == null || target.equals(player.getUUID()))
                && (pre.canPickup() == TriState.TRUE || player.getInventory().add(stack))) {
            NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, original));
            player.take(this, count);
            if (stack.isEmpty()) {
                discard();
                stack.setCount(count);
            }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide) {
            return false;
        }
        markHurt();
        health -= amount;
        if (health <= 0.0F) {
            discard();
        }
        return true;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public int getAge() {
        return age;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        this.pickupDelay = 10;
    }

    public void setNoPickUpDelay() {
        this.pickupDelay = 0;
    }

    public void setNeverPickUp() {
        this.pickupDelay = INFINITE_PICKUP_DELAY;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public void setUnlimitedLifetime() {
        this.age = INFINITE_LIFETIME;
    }

    public void setThrower(Entity thrower) {
        this.thrower = thrower.getUUID();
        this.cachedThrower = thrower;
    }

    /**
     * Returns only the cached entity, which readAdditionalSaveData clears; Minecraft looks the
     * thrower up again by its UUID.
     */
    @Nullable
    public Entity getOwner() {
        return cachedThrower;
    }

    public void setTarget(@Nullable UUID target) {
        this.target = target;
    }

    /** NeoForge: the only player allowed to pick the item up, or null for anyone. */
    @Nullable
    public UUID getTarget() {
        return target;
    }

    public ItemEntity copy() {
        return new ItemEntity(this);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Health", (short) health);
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        tag.putInt("Lifespan", lifespan);
        if (thrower != null) {
            tag.putUUID("Thrower", thrower);
        }
        if (target != null) {
            tag.putUUID("Owner", target);
        }
        if (!getItem().isEmpty()) {
            tag.put("Item", getItem().save(registryAccess()));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        health = tag.getShort("Health");
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) {
            pickupDelay = tag.getShort("PickupDelay");
        }
        if (tag.contains("Lifespan")) {
            lifespan = tag.getInt("Lifespan");
        }
        if (tag.hasUUID("Owner")) {
            target = tag.getUUID("Owner");
        }
        if (tag.hasUUID("Thrower")) {
            thrower = tag.getUUID("Thrower");
            cachedThrower = null;
        }
        if (tag.contains("Item", 10)) {
            setItem(ItemStack.parse(registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY));
        } else {
            setItem(ItemStack.EMPTY);
        }
        if (getItem().isEmpty()) {
            discard();
        }
    }
}
