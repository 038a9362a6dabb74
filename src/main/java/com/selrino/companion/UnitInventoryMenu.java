package com.selrino.companion;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import com.selrino.mob.GunnerMob;
import com.selrino.mob.ai.GunChamber;
import com.selrino.registry.ModMenus;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * A unit's inventory. One container, three regions:
 *
 * <pre>
 *   [ gun      ]    slot 0   – the held weapon, one item, type-checked
 *   [ ammo ×N  ]    slots 1…N – ammo, checked against the mounted gun; N = stash size
 *   [ backpack ×27 ][ ×9 ]   the player's own inventory
 * </pre>
 *
 * The container is the <em>live</em> rendering of the unit:
 *
 * <ul>
 *   <li>slot 0 IS {@code mainHandItem}. The container's
 *       {@code setItem}/{@code removeItem} delegate straight to
 *       {@link UnitLogic#mountGun}/{@link UnitLogic#unmountGun}.</li>
 *   <li>ammo slots ARE the {@link GunnerMob#stash} handler, reference-shared,
 *       so clicks on them write straight into the stash.</li>
 * </ul>
 *
 * The stash size is read on the server and packed into the open packet, since
 * the client has no stash to ask.
 */
public class UnitInventoryMenu extends AbstractContainerMenu {

    public static final int GUN_SLOT = 0;

    /** Squared reach for keeping the menu open: 8 blocks. */
    public static final double REACH_SQR = 64.0;

    // Layout, for the screen too.
    public static final int GUN_X = 22, GUN_Y = 36;
    public static final int AMMO_X = 62, AMMO_Y = 36;
    public static final int INV_Y = 104, HOTBAR_Y = 162;

    @Nullable
    private final Mob unit;
    private final int unitId;
    private final int ammoSlots;
    private final Container gun;

    /** Client side: the id and slot count arrive in the open packet. */
    public UnitInventoryMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Reads in the same order open() writes: unit id first, then ammo slot count. Swapping
        // either side misreads both values.
        this(id, inventory, null, buf.readVarInt(), buf.readVarInt(),
                new SimpleContainer(1), null);
    }

    /** Server side: read the unit's live handlers. */
    public UnitInventoryMenu(int id, Inventory inventory, Mob unit) {
        // The casts throw unless the unit is a GunnerMob. Callers are expected to check
        // hasInventory first.
        this(id, inventory, unit, unit.getId(),
                ((GunnerMob) unit).stash().getSlots(),
                new GunContainer(unit), ((GunnerMob) unit).stash());
    }

    private UnitInventoryMenu(int id, Inventory inventory, @Nullable Mob unit,
                              int unitId, int ammoSlots, Container gun, @Nullable IItemHandler stash) {
        super(ModMenus.UNIT_INVENTORY.get(), id);
        this.unit = unit;
        this.unitId = unitId;
        this.ammoSlots = ammoSlots;
        this.gun = gun;

        // Client fallback: a throwaway handler so the ammo slots still render.
        IItemHandler ammo = stash != null ? stash : new ItemStackHandler(ammoSlots);

        // Add order fixes the menu indices that quickMoveStack and rounds rely on: 0 is the gun,
        // 1..N are ammo, the next 27 are the backpack, and the last 9 are the hotbar.
        addSlot(new GunSlot(gun, GUN_X, GUN_Y));
        for (int i = 0; i < ammoSlots; i++) {
            // Ammo is laid out three per row. For example, i = 4 gives x = 62 + 18 = 80 and y = 36
            // + 18 = 54.
            addSlot(new AmmoSlot(ammo, i, AMMO_X + (i % 3) * 18, AMMO_Y + (i / 3) * 18));
        }
        // Player backpack + hotbar, the usual layout.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Backpack player-inventory indices run 9..35. For example, row 1, col 0 is index
                // 18.
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar player-inventory indices are 0..8.
            addSlot(new Slot(inventory, col, 8 + col * 18, HOTBAR_Y));
        }
    }

    // ===== opening ===========================================================

    /**
     * Open the unit's inventory for a player. The slot count rides in the packet:
     * the client has no stash to ask.
     */
    public static void open(ServerPlayer player, Mob unit) {
        // The same count builds the server menu and goes into the packet. If the two sides
        // disagreed, their slot lists would not line up.
        int ammo = ((GunnerMob) unit).stash().getSlots();
        player.openMenu(
                new SimpleMenuProvider((id, inv, p) -> new UnitInventoryMenu(id, inv, unit), unit.getDisplayName()),
                buf -> {
                    buf.writeVarInt(unit.getId());
                    buf.writeVarInt(ammo);
                });
    }

    /** Whether the unit has an inventory this menu can show. */
    public static boolean hasInventory(Mob unit) {
        return (unit instanceof PlayerDrone || unit instanceof PlayerTurret)
                && unit instanceof GunnerMob;
    }

    // ===== queries for the screen ============================================

    public int unitId() {
        return unitId;
    }

    public int ammoSlots() {
        return ammoSlots;
    }

    public ItemStack gunStack() {
        return gun.getItem(GUN_SLOT);
    }

    /** Rounds in the gun plus every ammo slot. */
    public int rounds() {
        int n = 0;
        // Menu indices 1..ammoSlots are the ammo slots. On the client these hold synced copies,
        // not the stash.
        for (int i = 1; i <= ammoSlots; i++) {
            n += getSlot(i).getItem().getCount();
        }
        ItemStack g = gunStack();
        if (g.getItem() instanceof IGun) {
            n += GunChamber.roundsInGun(g);
        }
        return n;
    }

    /** The ammo id the given gun uses, if it is a gun with known data. */
    public static Optional<ResourceLocation> ammoOf(ItemStack gun) {
        if (gun.getItem() instanceof IGun iGun) {
            return TimelessAPI.getCommonGunIndex(iGun.getGunId(gun))
                    .map(i -> i.getGunData().getAmmoId());
        }
        return Optional.empty();
    }

    // ===== rules =============================================================

    public boolean accepts(ItemStack stack) {
        if (stack.getItem() instanceof IAmmo ammo) {
            // With no gun mounted, or a gun with no known data, any ammo is accepted. Non-ammo is
            // never accepted.
            Optional<ResourceLocation> want = ammoOf(gunStack());
            return want.isEmpty() || want.get().equals(ammo.getAmmoId(stack));
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        // With N = 6 ammo slots, the unit covers 0..6, the backpack 7..33, the hotbar 34..42, and
        // invEnd is 43.
        int unitEnd = 1 + ammoSlots;
        int invEnd = unitEnd + 36;

        if (index < unitEnd) {
            // From the unit to the player.
            if (!moveItemStackTo(stack, unitEnd, invEnd, true)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.getItem() instanceof IGun) {
            // Straight into the gun slot; only one fits, the rest stay put.
            if (!moveItemStackTo(stack, GUN_SLOT, GUN_SLOT + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (accepts(stack)) {
            // Ammo the mounted gun takes goes into the ammo slots.
            if (!moveItemStackTo(stack, 1, unitEnd, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < unitEnd + 27) {
            if (!moveItemStackTo(stack, unitEnd + 27, invEnd, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, unitEnd, unitEnd + 27, false)) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning EMPTY when nothing moved ends the repeated quick-move for this click.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        if (unit == null) {
            // The server runs the real check and closes the menu for both sides.
            return true; // client-side constructed menu
        }
        // Only the owner, within 8 blocks of a live unit, keeps the menu open.
        return unit.isAlive() && !unit.isRemoved()
                && unit instanceof OwnedUnit u
                && u.isOwnedBy(player)
                && player.distanceToSqr(unit) <= REACH_SQR;
    }

    // ===== slots =============================================================

    /** The weapon slot: guns only, one item. */
    static final class GunSlot extends Slot {
        GunSlot(Container container, int x, int y) {
            super(container, GUN_SLOT, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.getItem() instanceof IGun;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /** A view onto one {@link GunnerMob#stash} slot; only accepted ammo may be placed. */
    final class AmmoSlot extends SlotItemHandler {
        AmmoSlot(IItemHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return accepts(stack);
        }
    }

    /**
     * The menu's view of the held weapon. It is live: reads and writes go
     * straight to the unit's {@code mainHandItem}.
     */
    static final class GunContainer implements Container {
        private final Mob unit;

        GunContainer(Mob unit) {
            this.unit = unit;
        }

        @Override
        public int getContainerSize() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return unit.getMainHandItem().isEmpty();
        }

        @Override
        public ItemStack getItem(int slot) {
            return unit.getMainHandItem();
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            ItemStack held = unit.getMainHandItem();
            // The amount is otherwise ignored, since the slot holds at most one item.
            if (held.isEmpty() || amount <= 0) {
                return ItemStack.EMPTY;
            }
            // The copy is taken before unmounting, so the returned stack survives whatever
            // unmountGun does to the held item.
            ItemStack out = held.copy();
            UnitLogic.unmountGun(unit);
            return out;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            // Goes through removeItem so this path also unmounts the gun.
            return removeItem(slot, 1);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            // An empty stack means the slot was cleared, which maps to unmounting rather than
            // mounting nothing.
            if (stack.isEmpty()) {
                UnitLogic.unmountGun(unit);
            } else {
                UnitLogic.mountGun(unit, stack);
            }
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        /**
         * Nothing to flag, because writes already went straight to the unit.
         */
        @Override
        public void setChanged() {
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        @Override
        public void clearContent() {
            // Unmount the gun and store or hand it back rather than deleting it.
            ItemStack held = unit.getMainHandItem().copy();
            if (held.isEmpty()) {
                return;
            }
            UnitLogic.unmountGun(unit);
            if (unit instanceof GunnerMob g) {
                // A unit that is not an OwnedUnit passes no owner.
                UnitLogic.storeOrReturn(unit, g, held, unit instanceof OwnedUnit u ? u.owner() : null);
            } else {
                unit.spawnAtLocation(held);
            }
        }
    }
}
