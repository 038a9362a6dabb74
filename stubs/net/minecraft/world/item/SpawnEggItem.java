// Stand-in for Minecraft's SpawnEggItem: an item that spawns its entity type where it is used.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;

public class SpawnEggItem extends Item {
    @Nullable
    private final EntityType<?> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(EntityType<? extends Mob> defaultType, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    /** Spawns the egg's entity on the clicked face, as the game does; one egg is used outside creative. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = context.getItemInHand();
        // Unlike the game, steps out one face even from a block with no collision shape.
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        if (getType(stack).spawn(level, pos, MobSpawnType.SPAWN_EGG) != null) {
            if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) {
                stack.shrink(1);
            }
        }
        return InteractionResult.CONSUME;
    }

    public boolean spawnsEntity(ItemStack stack, EntityType<?> entityType) {
        return getType(stack) == entityType;
    }

    /**
     * Ignores the stack, unlike the game, which reads the type from the stack's entity data when
     * set.
     */
    public EntityType<?> getType(ItemStack stack) {
        return getDefaultType();
    }

    protected EntityType<?> getDefaultType() {
        return defaultType;
    }
}
