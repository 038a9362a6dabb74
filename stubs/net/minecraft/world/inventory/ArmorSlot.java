// Stand-in for Minecraft's ArmorSlot: a slot of the player's inventory menu that takes one piece for its armour slot.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;

class ArmorSlot extends Slot {
    private final LivingEntity owner;
    private final EquipmentSlot slot;

    public ArmorSlot(Container container, LivingEntity owner, EquipmentSlot slot, int slotIndex, int x, int y) {
        super(container, slotIndex, x, y);
        this.owner = owner;
        this.slot = slot;
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    /**
     * There is no mayPickup override, so armour with Curse of Binding can be taken out here, which
     * Minecraft forbids outside creative mode.
     */
    @Override
    public boolean mayPlace(ItemStack stack) {
        Equipable equipable = Equipable.get(stack);
        return equipable != null && equipable.getEquipmentSlot() == slot;
    }
}
