/*
 * Tumbles casings in batches. Each cycle uses the first tumbling recipe that matches the input
 * stack, takes up to the recipe's batch size, and draws media from sand, where one sand item
 * covers MEDIA_PER_SAND batches. Crack results are rolled while the operation is built, from a
 * random source seeded with the block position and a running batch counter. The consume action
 * takes the casings, advances the media charge and the counter. Both values are saved in NBT, so
 * the seed sequence and remaining charge carry over after a reload.
 */
package com.selrino.machine;

import com.selrino.ammo.CaliberIndex;
import com.selrino.registry.ModBlockEntities;
import com.selrino.registry.ModItems;
import com.selrino.registry.ModMenus;
import com.selrino.registry.ModRecipes;
import com.selrino.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Tumbles casings from {@link #SLOT_INPUT} using sand from
 * {@link #SLOT_MEDIA} as media; each casing in a batch may crack and
 * come out as casing scrap instead.
 */
public class CaseTumblerBlockEntity extends MachineBlockEntity {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_MEDIA = 1;
    public static final int SLOT_FUEL = 2;

    /** Batches a single block of sand feeds. */
    public static final int MEDIA_PER_SAND = 4;

    public static final MachineLayout LAYOUT = new MachineLayout(
            List.of(MachineLayout.at(SLOT_INPUT, 48, 22),
                    MachineLayout.at(SLOT_MEDIA, 48, 44)),
            List.of(
                    MachineLayout.at(0, 152, 18),
                    MachineLayout.at(1, 152, 36),
                    MachineLayout.at(2, 152, 54)),
            24, 54);

    /**
     * Batches left from the last sand item consumed. At 0 the next batch must take a sand item.
     * Synced as extra data 0.
     */
    private int mediaCharge = 0;
    /**
     * Count of consume actions run so far. It is part of the RNG seed, so each batch rolls
     * differently.
     */
    private long batches = 0;

    public CaseTumblerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CASE_TUMBLER.get(), pos, state, 3, 3);
    }

    @Override
    protected int fuelSlot() {
        return SLOT_FUEL;
    }

    @Override
    protected boolean isValidInput(int slot, ItemStack stack) {
        // The media slot takes only sand. Other input slots take only items that match some
        // tumbling recipe's input, or anything at all when there is no level.
        if (slot == SLOT_MEDIA) return stack.is(ItemTags.SAND);
        if (level == null) return true;
        for (RecipeHolder<TumblingRecipe> h : CaliberIndex.sorted(level, ModRecipes.TUMBLING_TYPE.get())) {
            if (h.value().input().test(stack)) return true;
        }
        return false;
    }

    @Override
    protected SoundEvent cycleSound() {
        return ModSounds.TUMBLER_CYCLE.get();
    }

    @Override
    protected int extraData(int i) {
        return i == 0 ? mediaCharge : 0;
    }

    @Override
    @Nullable
    protected Operation currentOperation(Level level) {
        ItemStack in = inputs.getStackInSlot(SLOT_INPUT);
        if (in.isEmpty()) {
            waitingReason = MachineStatus.IDLE;
            return null;
        }
        TumblingRecipe recipe = null;
        // The first matching recipe in CaliberIndex.sorted order wins.
        for (RecipeHolder<TumblingRecipe> h : CaliberIndex.sorted(level, ModRecipes.TUMBLING_TYPE.get())) {
            if (h.value().matches(new SingleRecipeInput(in), level)) {
                recipe = h.value();
                break;
            }
        }
        if (recipe == null) {
            waitingReason = MachineStatus.WRONG_AMMO;
            return null;
        }
        // Leftover charge lets a batch run even when the media slot is empty.
        if (mediaCharge <= 0 && !inputs.getStackInSlot(SLOT_MEDIA).is(ItemTags.SAND)) {
            waitingReason = MachineStatus.NO_MEDIA;
            return null;
        }
        // Roll the crack chance for every casing in the batch up front, so the
        // result is fixed before the cycle starts.
        int limit = Math.min(in.getCount(), recipe.batch());
        // The seed changes only when batches increments, so rebuilding the operation before
        // consume rolls the same cracks. At position value p and batch 5 the seed is p*31+5.
        RandomSource rng = RandomSource.create(
                worldPosition.asLong() * 31L + batches);
        int cracked = 0;
        for (int i = 0; i < limit; i++) {
            // A crack chance of 0 or less never cracks, and 1 or more always cracks, because
            // nextFloat returns a value in [0, 1).
            if (rng.nextFloat() < recipe.crackChance()) cracked++;
        }
        List<ItemStack> out = new ArrayList<>();
        if (limit - cracked > 0) {
            // Each surviving casing yields the recipe result's full count. With result count 1,
            // limit 8 and 2 cracked, the outputs are 6 results plus 2 scrap.
            out.add(recipe.result().copyWithCount(recipe.result().getCount() * (limit - cracked)));
        }
        if (cracked > 0) {
            out.add(new ItemStack(ModItems.CASING_SCRAP.get(), cracked));
        }
        int batch = limit;
        return new Operation(recipe.energy(), recipe.time(), out, () -> {
            inputs.extractItem(SLOT_INPUT, batch, false);
            // Sand is taken only when the charge is used up. The charge is then set to 4 and
            // decremented to 3, so one sand covers this batch and three more.
            if (mediaCharge <= 0) {
                inputs.extractItem(SLOT_MEDIA, 1, false);
                mediaCharge = MEDIA_PER_SAND;
            }
            mediaCharge--;
            batches++;
        });
    }

    @Override
    protected void saveMachine(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("media", mediaCharge);
        tag.putLong("batches", batches);
    }

    @Override
    protected void loadMachine(CompoundTag tag, HolderLookup.Provider registries) {
        // Missing keys read as 0, so a fresh tag starts with no charge and seed counter 0.
        mediaCharge = tag.getInt("media");
        batches = tag.getLong("batches");
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.selrino.case_tumbler");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new MachineMenu(ModMenus.CASE_TUMBLER.get(), id, inventory, this, LAYOUT);
    }
}
