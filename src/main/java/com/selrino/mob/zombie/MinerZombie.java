package com.selrino.mob.zombie;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/** Underground zombie that spawns holding an iron pickaxe. */
public class MinerZombie extends VariantZombie {

    public MinerZombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Zombie.createAttributes(); // stock zombie stats
    }

    /** Miners always wear a helmet. */
    @Override
    public boolean wearsHelmet() {
        return true;
    }

     public static final int MAX_SPAWN_Y = 40;

     /**
      * All three must hold. y is strictly below 40, so 39 passes and 40 fails.
      */
     public static boolean positionAllowed(int y, boolean seesSky, boolean stoneFloor) {
         return y < MAX_SPAWN_Y && !seesSky && stoneFloor;
     }

    /** Natural spawns need a spot below MAX_SPAWN_Y, out of sight of the sky, on overworld
     * stone; spawners skip the position check. */
    public static boolean checkSpawnRules(EntityType<MinerZombie> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        // The monster rules apply to every spawn reason. Spawners bypass only the position test.
        // The block under pos must be overworld base stone.
        return Monster.checkMonsterSpawnRules(type, level, reason, pos, random)
                && (MobSpawnType.isSpawner(reason) || positionAllowed(pos.getY(), level.canSeeSky(pos), level.getBlockState(pos.below()).is(BlockTags.BASE_STONE_OVERWORLD)));
    }

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        // super is not called, so the random equipment rolled for a stock zombie never happens.
        // Only the pickaxe is set.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_PICKAXE));
    }

    /** Never gives up its pickaxe for a picked-up item. */
    @Override
    protected boolean canReplaceCurrentItem(ItemStack candidate, ItemStack existing) {
        // Only a held iron pickaxe is protected. If the miner holds anything else, the normal
        // replacement rules apply.
        return !existing.is(Items.IRON_PICKAXE) && super.canReplaceCurrentItem(candidate, existing);
    }

    @Override
    public int variantCount() {
        return 3;
    }
}
