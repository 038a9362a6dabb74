// Stand-in for Minecraft's Equipable: an item worn in an equipment slot.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    /** Swaps the held stack with what is worn in its slot, as right-clicking armour does. */
    default InteractionResultHolder<ItemStack> swapWithEquipmentSlot(Item item, Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        EquipmentSlot slot = getEquipmentSlot();
        ItemStack worn = player.getItemBySlot(slot);
        // The game also refuses the swap when the worn stack has Curse of Binding outside
        // creative; here only matching stacks are refused.
        if (ItemStack.matches(held, worn)) {
            return InteractionResultHolder.fail(held);
        }
        ItemStack result = worn.isEmpty() ? held : worn.copyAndClear();
        ItemStack equipped = player.isCreative() ? held.copy() : held.copyAndClear();
        player.setItemSlot(slot, equipped);
        return InteractionResultHolder.sidedSuccess(result, level.isClientSide());
    }

    @Nullable
    static Equipable get(ItemStack stack) {
        Item item = stack.getItem();
        return item instanceof Equipable equipable ? equipable : null;
    }
}
