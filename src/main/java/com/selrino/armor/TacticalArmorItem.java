/*
 * Armor item bound to one set and one piece definition; its equipment slot comes from the piece's
 * type. ArmorEffects reads the ballistic block and the explosion share through the set() and
 * piece() accessors. The armor texture is resolved from the piece id. For carrier pieces, the
 * stored pocket contents are dropped when the item breaks in use or when its dropped item entity
 * is destroyed. The tooltip adds the set name, the pocket usage, the ballistic block and the set
 * bonus.
 */
package com.selrino.armor;

import com.selrino.SelriNo;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;

import org.jetbrains.annotations.Nullable;

public class TacticalArmorItem extends ArmorItem {
    private final ArmorSet set;
    private final ArmorSet.Piece piece;

    public TacticalArmorItem(Holder<ArmorMaterial> material, ArmorSet set,
                             ArmorSet.Piece piece, Properties properties) {
        // ArmorEffects.worn and fullSet count a piece only when this slot matches the slot it is
        // worn in.
        super(material, piece.type(), properties);
        this.set = set;
        this.piece = piece;
    }

    public ArmorSet set() {
        return set;
    }

    public ArmorSet.Piece piece() {
        return piece;
    }

    /** One armor texture per piece, named after the piece id. */
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot,
                                            ArmorMaterial.Layer layer, boolean isSecondLayer) {
        // For example, the piece eod_helmet resolves to textures/models/armor/eod_helmet.png. The
        // slot, layer and entity are ignored, so one texture serves both layers.
        return SelriNo.id("textures/models/armor/" + piece.id() + ".png");
    }

    /** Tactical armor never goes inside container items. */
    @Override
    public boolean canFitInsideContainerItems() {
        return false;
    }

    /** When the dropped item is destroyed, its stored contents are scattered like a normal container. */
    @Override
    public void onDestroyed(ItemEntity itemEntity) {
        // set returns the previous value, so the contents are taken and cleared in one step. That
        // value is null when the stack had no container.
        ItemContainerContents contents = itemEntity.getItem()
                .set(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
        if (contents != null) {
            ItemUtils.onContainerDestroyed(itemEntity, contents.nonEmptyItemsCopy());
        }
    }

    /** Server-side, when this damage would break a carrier, its pocket contents are dropped first.
     *  The amount is returned unchanged. */
    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, @Nullable T entity,
                                                  Consumer<Item> onBroken) {
        // The drop happens only on the server, with a known entity, and when this hit reaches the
        // maximum damage. For example, with a maximum of 300, current damage 295 and amount 5, 295
        // + 5 >= 300, so the pockets are emptied.
        if (entity != null && !entity.level().isClientSide() && stack.isDamageableItem()
                && stack.getDamageValue() + amount >= stack.getMaxDamage() && VestContents.isCarrier(stack)) {
            for (ItemStack content : VestContents.read(stack)) {
                if (!content.isEmpty()) {
                    // The contents spawn at the wearer's position.
                    entity.spawnAtLocation(content.copy());
                }
            }
            // The component is cleared after the drops so the broken stack no longer holds the
            // items that were just spawned.
            stack.remove(DataComponents.CONTAINER);
        }
        return amount;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag tooltipFlag) {
        // The parent lines come first, and the set lines follow below them.
        super.appendHoverText(stack, context, tooltip, tooltipFlag);
        tooltip.add(Component.translatable("tooltip.selrino.armor.set",
                Component.translatable("armor_set.selrino." + set.id()))
                .withStyle(ChatFormatting.GRAY));
        // Shows the count of filled pockets against the total, only for pieces that have pockets.
        if (piece.pockets() > 0) {
            tooltip.add(Component.translatable("tooltip.selrino.armor.pockets",
                    VestContents.used(stack), piece.pockets()).withStyle(ChatFormatting.GOLD));
        }
        if (piece.ballistic() > 0) {
            // For example, a ballistic block of 0.12 is shown as 12.
            tooltip.add(Component.translatable("tooltip.selrino.armor.ballistic",
                    Math.round(piece.ballistic() * 100)).withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.translatable("tooltip.selrino.armor.set_bonus",
                Component.translatable("armor_set.selrino." + set.id() + ".bonus"))
                .withStyle(ChatFormatting.DARK_AQUA));
    }
}
