// Stand-in for NeoForge's PlayerMainInvWrapper: the 36 main slots of a player's inventory as an item handler.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.entity.player.Inventory;

/**
 * Inserts here skip NeoForge's follow-up, which sets the slot's pop time on the client and
 * broadcasts menu changes on the server.
 */
public class PlayerMainInvWrapper extends RangedWrapper {
    private final Inventory inventoryPlayer;

    public PlayerMainInvWrapper(Inventory inv) {
        super(new InvWrapper(inv), 0, inv.items.size());
        inventoryPlayer = inv;
    }
}
