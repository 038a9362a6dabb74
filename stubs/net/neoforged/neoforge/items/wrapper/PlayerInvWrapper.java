// Stand-in for NeoForge's PlayerInvWrapper: a player's whole inventory (main slots, armour, off hand) as one item handler.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.entity.player.Inventory;

public class PlayerInvWrapper extends CombinedInvWrapper {
    public PlayerInvWrapper(Inventory inv) {
        // The armour slots here are one plain window over the vanilla inventory, so they take any
        // item, unlike NeoForge, whose armour wrapper refuses items that cannot be equipped there.
        super(new PlayerMainInvWrapper(inv), new RangedWrapper(new InvWrapper(inv), inv.items.size(), inv.getContainerSize()));
    }
}
