// Stand-in for Minecraft's ThrowableItemProjectile: a thrown projectile that shows an item.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends ThrowableProjectile {
    private ItemStack item = ItemStack.EMPTY;

    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
    }

    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> entityType, double x, double y, double z,
            Level level) {
        super(entityType, x, y, z, level);
    }

    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> entityType, LivingEntity shooter,
            Level level) {
        super(entityType, shooter, level);
    }

    /**
     * Empty here, while Minecraft registers the item stack as synced entity data; this stub keeps
     * it in a plain field instead.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setItem(ItemStack stack) {
        this.item = stack.copyWithCount(1);
    }

    protected abstract Item getDefaultItem();

    public ItemStack getItem() {
        return item.isEmpty() ? new ItemStack(getDefaultItem()) : item;
    }
}
