// Stand-in for Minecraft's ResultSlot: the crafting result slot; taking from it fires the crafted event and uses up the grid.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.event.EventHooks;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;
    private int removeCount;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int xPosition, int yPosition) {
        super(container, slot, xPosition, yPosition);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public ItemStack remove(int amount) {
        if (hasItem()) {
            removeCount += Math.min(amount, getItem().getCount());
        }
        return super.remove(amount);
    }

    @Override
    protected void onQuickCraft(ItemStack stack, int amount) {
        removeCount += amount;
        checkTakeAchievements(stack);
    }

    @Override
    protected void onSwapCraft(int numItemsCrafted) {
        removeCount += numItemsCrafted;
    }

    @Override
    protected void checkTakeAchievements(ItemStack stack) {
        // The game also calls onCraftedBy on the stack and awards the used recipe here; this stub
        // only fires the crafting event.
        if (removeCount > 0) {
            EventHooks.firePlayerCraftingEvent(player, stack, craftSlots);
        }
        removeCount = 0;
    }

    /** Uses one item from each grid slot and puts the recipe's remaining items (buckets and the like) back. */
    @Override
    public void onTake(Player player, ItemStack stack) {
        checkTakeAchievements(stack);
        CraftingInput.Positioned positioned = craftSlots.asPositionedCraftInput();
        CraftingInput input = positioned.input();
        int left = positioned.left();
        int top = positioned.top();
        // The game sets NeoForge's crafting player around this lookup; this stub does not.
        NonNullList<ItemStack> remaining = player.level().getRecipeManager()
                .getRemainingItemsFor(RecipeType.CRAFTING, input, player.level());
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                int index = x + left + (y + top) * craftSlots.getWidth();
                ItemStack inGrid = craftSlots.getItem(index);
                ItemStack rest = remaining.get(x + y * input.width());
                if (!inGrid.isEmpty()) {
                    craftSlots.removeItem(index, 1);
                    inGrid = craftSlots.getItem(index);
                }
                if (!rest.isEmpty()) {
                    if (inGrid.isEmpty()) {
                        craftSlots.setItem(index, rest);
                    } else if (ItemStack.isSameItemSameComponents(inGrid, rest)) {
                        rest.grow(inGrid.getCount());
                        craftSlots.setItem(index, rest);
                    } else if (!player.getInventory().add(rest)) {
                        player.drop(rest, false);
                    }
                }
            }
        }
    }
}
