package com.selrino.magazine;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.resource.index.CommonAmmoIndex;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;
import com.selrino.pouch.PouchAccess;
import com.selrino.registry.ModItems;
import com.selrino.registry.ModRecipes;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Empties a loaded magazine placed alone in the crafting grid. The result is the emptied
 * magazine; the rounds it held are handed to the player when the craft is taken.
 */
public class MagazineEmptyRecipe extends CustomRecipe {

    public MagazineEmptyRecipe(CraftingBookCategory category) {
        super(category);
    }

    /**
     * The single loaded magazine in the grid, or empty when anything else is present or the
     * magazine holds no rounds.
     */
    static Optional<ItemStack> magazine(CraftingInput input) {
        ItemStack found = ItemStack.EMPTY;
        for (int i = 0; i < input.size(); i++) {
            ItemStack s = input.getItem(i);
            if (s.isEmpty()) {
                continue;
            }
            // A second stack, or any item that is not a magazine, means the grid is not this
            // recipe.
            if (!found.isEmpty() || !s.is(ModItems.MAGAZINE.get())) {
                return Optional.empty();
            }
            found = s;
        }
        // A magazine without contents or without rounds does not match, so empty magazines are
        // never offered here.
        if (found.isEmpty() || MagazineItem.contents(found).map(MagazineContents::isEmpty).orElse(true)) {
            return Optional.empty();
        }
        return Optional.of(found);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return magazine(input).isPresent();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return magazine(input).flatMap(MagazineItem::contents)
                .map(c -> MagazineItem.create(MagazineItem.neutralIfEmpty(c.emptied())))
                .orElse(ItemStack.EMPTY);
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // The single input fits any grid with at least one slot.
        return width * height >= 1;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.MAGAZINE_EMPTY.get();
    }

    /**
     * Hands the magazine's rounds to the player as cartridges, grouped by variant and split into
     * stacks of the ammo's stack size. What does not fit in the inventory goes to the pouch.
     */
    public static void giveRounds(Player player, ItemStack magazine) {
        MagazineItem.contents(magazine).filter(c -> !c.isEmpty()).ifPresent(c -> {
            Map<AmmoVariant, Integer> counts = new EnumMap<>(AmmoVariant.class);
            // Only totals per variant matter here. The EnumMap then hands them out in variant
            // declaration order.
            for (AmmoVariant v : c.firingOrder()) {
                counts.merge(v, 1, Integer::sum);
            }
            int stackSize = TimelessAPI.getCommonAmmoIndex(c.ammoId())
                    .map(CommonAmmoIndex::getStackSize).orElse(64);
            counts.forEach((variant, total) -> {
                for (int left = total; left > 0; ) {
                    // The max(1,…) keeps the loop finite if a stack size is 0 or negative. 150
                    // rounds at size 60 give 60, 60 and 30.
                    int n = Math.min(left, Math.max(1, stackSize));
                    left -= n;
                    ItemStack rounds = AmmoVariants.cartridges(c.ammoId(), variant, n);
                    // add() shrinks the stack by what it placed; only the remainder goes to the
                    // pouch.
                    player.getInventory().add(rounds);
                    if (!rounds.isEmpty()) {
                        PouchAccess.give(player, rounds);
                    }
                }
            });
            player.displayClientMessage(Component.translatable(
                    "message.selrino.magazine.emptied", c.rounds()), true);
        });
    }

    @EventBusSubscriber(modid = "selrino")
    public static final class Events {

        @SubscribeEvent
        public static void onCrafted(PlayerEvent.ItemCraftedEvent event) {
            Player player = event.getEntity();
            // Rounds are given on the server only, and only when the crafted result is a neutral
            // magazine.
            if (player.level().isClientSide() || !MagazineItem.isNeutral(event.getCrafting())) {
                return;
            }
            // Only a grid holding exactly one magazine and nothing else is this recipe.
            Container grid = event.getInventory();
            ItemStack found = ItemStack.EMPTY;
            // The event fires before the grid is consumed, so the loaded magazine can still be
            // read here.
            for (int i = 0; i < grid.getContainerSize(); i++) {
                ItemStack s = grid.getItem(i);
                if (s.isEmpty()) {
                    continue;
                }
                if (!found.isEmpty() || !s.is(ModItems.MAGAZINE.get())) {
                    return;
                }
                found = s;
            }
            // An empty grid leaves found empty; giveRounds then finds no contents and gives
            // nothing.
            giveRounds(player, found);
        }

        private Events() {
        }
    }
}
