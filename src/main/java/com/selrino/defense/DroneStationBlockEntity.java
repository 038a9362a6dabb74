/*
 * Holds the state and logic behind both drone pads: ownership and allies, a link to one drone by
 * UUID, the kit and supply inventories, and the auto, radius and flight settings. Each server tick
 * runs in order: fuel is burned, a drone that now names another station is unlinked, the kit and
 * the docked drone are charged, the guard station refills rounds, an automatic start is tried,
 * allies and team are refreshed every 20 ticks, and CHARGING is written if it changed. link and
 * forget keep droneId and the drone's station pointing at each other. The menu reads live values
 * through data, and only ownership is synced to clients.
 */
package com.selrino.defense;

import com.tacz.guns.api.item.IAmmo;
import com.selrino.companion.OwnedUnit;
import com.selrino.companion.PlayerDrone;
import com.selrino.companion.UnitLogic;
import com.selrino.registry.Companions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The block entity of both drone pads: a powered, owner-claimed station with a kit slot and, on
 * the guard station, a supply of rounds. It is home to one {@link PlayerDrone}, found by
 * {@link #droneId()}: every tick it charges the kit in its kit slot and its docked drone from the
 * buffer, at {@link DefenseConfig#chargePerTick()} each.
 * <ul>
 *   <li>Drone charger: with auto on, a full drone goes back to its task.</li>
 *   <li>Guard station: tops the docked drone's rounds up from the supply and, with auto on (the
 *       default), launches it on patrol around the pad at {@link DroneBattery#LAUNCH_FRACTION}
 *       charge with at least {@link DroneBattery#LAUNCH_ROUNDS} rounds.</li>
 * </ul>
 * The owner, the drone's allies (copied from the drone) and the owner's team may use and break it.
 */
public class DroneStationBlockEntity extends PoweredBlockEntity {

    // ------------------------------------------------------------------ constants

    /**
     * AutomationView exposes these as slots 0..8 on the guard station, then the fuel slot.
     */
    public static final int SUPPLY_SLOTS = 9;

    /** Guard radius bounds, as the guardRadius config allows; each button press moves it a step. */
    public static final int MIN_RADIUS = 8;
    public static final int MAX_RADIUS = 48;
    public static final int RADIUS_STEP = 4;

    // ------------------------------------------------------------------ container data

    public static final int D_ENERGY = 0;
    /**
     * These indices select the value data.get returns; each must stay below D_COUNT, the number of
     * values the menu syncs.
     */
    public static final int D_CAPACITY = 1;
    public static final int D_BURN = 2;
    public static final int D_BURN_TOTAL = 3;
    public static final int D_REDSTONE = 4;
    /**
     * Per mille of the capacity, -1 while the drone is not loaded or there is none.
     */
    public static final int D_BATTERY = 5;
    public static final int D_POWER = 6;       // PlayerDrone.Power ordinal, -1 without a drone
    /**
     * Rounds carried by the linked drone, 0 without a loaded drone.
     */
    public static final int D_ROUNDS = 7;
    /**
     * Patrol radius in blocks, always within MIN_RADIUS..MAX_RADIUS.
     */
    public static final int D_RADIUS = 8;
    /**
     * Bit values match FLAG_AUTO and FLAG_LINKED below.
     */
    public static final int D_FLAGS = 9;
    /**
     * Automatic starts counted so far.
     */
    public static final int D_FLIGHTS = 10;
    /** The kit's battery in FE, -1 while the kit slot is empty. */
    public static final int D_KIT = 11;
    /** Seconds to the next automatic start, NEXT_AMMO or NEXT_UNKNOWN. */
    public static final int D_NEXT = 12;
    /**
     * One past the last index; the menu syncs this many values.
     */
    public static final int D_COUNT = 13;

    /**
     * Set in D_FLAGS while automatic starts are on.
     */
    public static final int FLAG_AUTO = 1;
    /** A drone is linked, loaded or not: release is possible. */
    public static final int FLAG_LINKED = 4;

    /**
     * Negative markers for D_NEXT, so any value of 0 or more is a countdown in seconds.
     */
    public static final int NEXT_UNKNOWN = -1;
    public static final int NEXT_AMMO = -2;

    /**
     * Ids handled by handleButton; any other id does nothing.
     */
    public static final int BUTTON_REDSTONE = 1;
    public static final int BUTTON_CALL = 2;
    public static final int BUTTON_AUTO = 3;
    public static final int BUTTON_RADIUS_DOWN = 4;
    public static final int BUTTON_RADIUS_UP = 5;
    public static final int BUTTON_RELEASE = 6;

    // ------------------------------------------------------------------ state

    /** Owner and allies; the allies and team rule are copied from the drone. */
    private final OwnedUnit.State unit = new OwnedUnit.State();
    /**
     * Owner's name for the not-yours message; empty until claimed.
     */
    private String ownerName = "";
    /**
     * Last team name seen for the owner; ownerTeam refreshes it while the owner is online.
     */
    private @Nullable String ownerTeam;
    /**
     * Only the server resolves this UUID to an entity, through drone().
     */
    private @Nullable UUID droneId;
    private boolean auto;
    /**
     * Clamped so any configured value gives a legal radius: a config of 100 becomes 48, one of 2
     * becomes 8.
     */
    private int radius = Mth.clamp(DefenseConfig.guardRadius(), MIN_RADIUS, MAX_RADIUS);
    /**
     * Raised by one for each automatic start.
     */
    private int flights;

    /** One combat drone kit, charged in place. */
    private final ItemStackHandler kit = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.is(Companions.COMBAT_DRONE.get());
        }

        @Override
        public int getSlotLimit(int slot) {
            // One kit at a time; the charging code reads only slot 0.
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Marks the block entity changed so the kit is saved.
            setChanged();
        }
    };

    /** The guard station's rounds, the docked drone is topped up from. */
    private final ItemStackHandler supply = new ItemStackHandler(SUPPLY_SLOTS) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Any IAmmo is accepted here; refill later takes only rounds whose ammo id matches the
            // drone's gun.
            return stack.getItem() instanceof IAmmo;
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    // values synced to the open menu
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                // Energy values are sent in raw FE; fitsMenuData tells whether they fit the synced
                // 16-bit values.
                case D_ENERGY -> energy.getEnergyStored();
                case D_CAPACITY -> energy.getMaxEnergyStored();
                case D_BURN -> burnLeft;
                case D_BURN_TOTAL -> burnTotal;
                case D_REDSTONE -> redstoneMode.ordinal();
                case D_BATTERY -> {
                    PlayerDrone d = drone();
                    // For example, 1500 of 3000 is sent as 500.
                    yield d == null ? -1 : Math.round(1000f * d.battery() / Math.max(1, DroneBattery.capacity()));
                }
                case D_POWER -> {
                    PlayerDrone d = drone();
                    yield d == null ? -1 : d.power().ordinal();
                }
                case D_ROUNDS -> {
                    PlayerDrone d = drone();
                    yield d == null ? 0 : UnitLogic.rounds(d);
                }
                case D_RADIUS -> radius;
                case D_FLAGS -> (auto ? FLAG_AUTO : 0) | (droneId != null ? FLAG_LINKED : 0);
                // Container data is synced as shorts, so the count is clamped to Short.MAX_VALUE.
                case D_FLIGHTS -> Math.min(flights, Short.MAX_VALUE);
                // Sends the kit's raw FE, so the value fits the sync only while fitsMenuData
                // holds.
                case D_KIT -> kit.getStackInSlot(0).isEmpty() ? -1 : kitBattery(kit.getStackInSlot(0));
                // Computed on each read from the current drone, buffer, fuel and redstone state.
                case D_NEXT -> nextStart();
                // Indices outside the table read 0.
                default -> 0;
            };
        }

        // Values are read live from the fields; writes are ignored.
        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return D_COUNT;
        }
    };

    public DroneStationBlockEntity(BlockPos pos, BlockState state) {
        // super must run first: guard() reads the block state the base constructor stores.
        super(DefenseRegistry.DRONE_STATION_BLOCK_ENTITY.get(), pos, state);
        // A guard station flies its patrols by itself; a charger keeps its drone until told.
        auto = guard();
    }

    // ------------------------------------------------------------------ identity

    /** True for the guard station, false for the drone charger: the block decides. */
    public boolean guard() {
        // Both pads share one block entity type, so only the block in the world tells them apart.
        return getBlockState().is(DefenseRegistry.DRONE_GUARD_STATION_BLOCK.get());
    }

    public @Nullable UUID droneId() {
        return droneId;
    }

    public int radius() {
        return radius;
    }

    public boolean auto() {
        return auto;
    }

    public int flights() {
        return flights;
    }

    public ItemStackHandler kit() {
        return kit;
    }

    public ItemStackHandler supply() {
        return supply;
    }

    public ContainerData data() {
        return data;
    }

    /** The battery a drone kit carries; a kit without battery data is full. */
    public static int kitBattery(ItemStack kit) {
        // A kit charged under a larger configured capacity reads as full, never above it.
        return Math.min(DroneBattery.capacity(),
                kit.getOrDefault(DefenseRegistry.DRONE_BATTERY.get(), DroneBattery.capacity()));
    }

    /**
     * Whether the buffer and the kit battery, both sent in raw FE, fit the menu's 16-bit data.
     * The config caps both at 32000, below Short.MAX_VALUE.
     */
    public static boolean fitsMenuData() {
        // For example, 32000 passes, while 40000 would not fit a signed short.
        return DefenseConfig.capacity() <= Short.MAX_VALUE && DroneBattery.capacity() <= Short.MAX_VALUE;
    }

    // ------------------------------------------------------------------ relations

    /**
     * Owner, an ally of the drone, or (team rule) on the owner's team. An unclaimed station
     * allows nobody.
     */
    public boolean isAllied(Player player) {
        if (unit.owner == null) {
            return false;
        }
        if (unit.owner.equals(player.getUUID())) {
            return true;
        }
        // Allies are stored lowercase, as the drone keeps them.
        if (unit.allies.contains(player.getGameProfile().getName().toLowerCase(Locale.ROOT))) {
            return true;
        }
        // Team allies count only while the drone's team rule is on.
        if (!unit.teamAllies) {
            return false;
        }
        // Both must be on a team and the names must be equal; no team on either side fails the
        // check.
        String team = ownerTeam();
        return team != null && player.getTeam() != null
                && team.equals(player.getTeam().getName());
    }

    /** Anyone may break an unclaimed pad; a claimed one only its owner and allies. */
    boolean mayBreak(Player player) {
        // An unclaimed pad breaks like an ordinary block for anyone.
        return unit.owner == null || isAllied(player);
    }

    private @Nullable String ownerTeam() {
        // The cached team refreshes only while the owner is online. When they are offline, the
        // last team seen is used.
        Player owner = unit.owner != null && level != null ? level.getPlayerByUUID(unit.owner) : null;
        if (owner != null) {
            // An online owner with no team clears the cache, so a team they left stops granting
            // access.
            ownerTeam = owner.getTeam() == null ? null : owner.getTeam().getName();
        }
        return ownerTeam;
    }

    /** Claim (or change) ownership. */
    public void claim(Player player) {
        // Replaces any earlier owner outright; the allies stay as they were until adoptAllies
        // changes them.
        unit.owner = player.getUUID();
        ownerName = player.getGameProfile().getName();
        ownerTeam = player.getTeam() == null ? null : player.getTeam().getName();
        // Synced at once so clients see the new owner for their break check.
        sync();
    }

    /** Takes over the drone's allies and team rule, so the pad is shared as the drone is. */
    private void adoptAllies(PlayerDrone drone) {
        OwnedUnit.State from = drone.unitState();
        // Returns early when nothing changed, so the 20-tick refresh marks nothing changed and
        // sends no update while the allies stay the same.
        if (unit.allies.equals(from.allies) && unit.teamAllies == from.teamAllies) {
            return;
        }
        // Copied element by element, so the pad holds its own set and later changes on the drone
        // reach it only through the next adoptAllies.
        unit.allies.clear();
        unit.allies.addAll(from.allies);
        unit.teamAllies = from.teamAllies;
        sync();
    }

    // ------------------------------------------------------------------ the drone

    public @Nullable PlayerDrone drone() {
        // Only the server can resolve the drone; the client always gets null.
        if (droneId != null && level instanceof ServerLevel sl) {
            // A dead or missing entity gives null just as an unloaded one does, while droneId
            // stays set.
            Entity e = sl.getEntity(droneId);
            return e instanceof PlayerDrone d && d.isAlive() ? d : null;
        }
        return null;
    }

    /**
     * Makes this station the drone's home. The station it had before forgets it, and a drone this
     * station had before is let go, so both sides always name each other.
     */
    public void link(PlayerDrone drone) {
        // Without a level the station cannot be written to the drone, so nothing changes.
        if (level == null) {
            return;
        }
        // Leaving this very station would undock the drone only to link it again.
        if (!worldPosition.equals(drone.station())) {
            DroneBattery.leaveStation(drone);
        }
        // Resolved before droneId changes; a different drone still linked here is forgotten, so it
        // stops naming this pad.
        PlayerDrone previous = drone();
        if (previous != null && previous != drone) {
            forget(previous);
        }
        droneId = drone.getUUID();
        drone.setStation(worldPosition, level.dimension());
        // The pad takes the new drone's allies and team rule at once.
        adoptAllies(drone);
        sync();
    }

    /**
     * Drops the drone if it is this station's. A drone that still names this station is let go as
     * well: it flies free instead of reporting its station lost.
     */
    public void forget(PlayerDrone drone) {
        // Ignores drones this pad is not linked to, so a stale call cannot unlink the current
        // drone.
        if (!drone.getUUID().equals(droneId)) {
            return;
        }
        droneId = null;
        // A drone that has already moved to another station keeps that station; only one still
        // naming this pad is freed and resumed.
        if (worldPosition.equals(drone.station())) {
            drone.setStation(null, null);
            DroneBattery.resume(drone);
        }
        sync();
    }

    /** Called by the drone's station goal once it settles on the dock point. */
    public void onDocked(PlayerDrone drone) {
        if (!drone.getUUID().equals(droneId)) {
            return;
        }
        // Its allies may have changed in flight; the pad follows them from now on.
        adoptAllies(drone);
        // Only setChanged here: adoptAllies already synced if the allies changed, and nothing else
        // the client reads has moved.
        setChanged();
    }

    /** Battery at which a docked drone starts on its own: 80 % for patrols, full for the charger. */
    private int launchLevel() {
        // Rounded up: 80 % of 3000 is 2400, of 3001 it is 2401.
        return guard() ? (int) Math.ceil(DroneBattery.capacity() * DroneBattery.LAUNCH_FRACTION)
                : DroneBattery.capacity();
    }

    /** FE per tick put into each of the kit and the docked drone. */
    private int chargeRate() {
        // Speed upgrades raise the default 10 to 18 or 25.
        return (int) Math.round(DefenseConfig.chargePerTick() * speedFactor());
    }

    /**
     * Seconds until the docked drone starts by itself: {@link #NEXT_AMMO} while a guard drone
     * lacks rounds, {@link #NEXT_UNKNOWN} with auto off, no docked drone, or no charge coming.
     */
    private int nextStart() {
        PlayerDrone drone = drone();
        // Nothing to count down while auto is off, or while the drone is missing, unloaded or not
        // docked.
        if (!auto || drone == null || drone.power() != PlayerDrone.Power.DOCKED) {
            return NEXT_UNKNOWN;
        }
        // Rounds are checked before charge, so a fully charged guard drone that is short of rounds
        // shows NEXT_AMMO.
        if (guard() && UnitLogic.rounds(drone) < DroneBattery.LAUNCH_ROUNDS) {
            return NEXT_AMMO;
        }
        int missing = launchLevel() - drone.battery();
        // Already at the launch level, shown as 0 seconds.
        if (missing <= 0) {
            return 0;
        }
        // An empty buffer with nothing burning, or a redstone pause, charges nothing.
        if (!redstoneAllows() || (energy.getEnergyStored() <= 0 && burnLeft <= 0)) {
            return NEXT_UNKNOWN;
        }
        // Rounded up: 1950 FE at 10 FE per tick is 195 ticks, shown as 10 s.
        return (int) Math.ceil(missing / (chargeRate() * 20.0));
    }

    // ------------------------------------------------------------------ tick

    public static void serverTick(Level level, BlockPos pos, BlockState state, DroneStationBlockEntity be) {
        // The ticker is registered only on the server; the check gives tick the ServerLevel it
        // takes.
        if (level instanceof ServerLevel sl) {
            be.tick(sl, pos, state);
        }
    }

    /** Spreads the periodic work so many stations don't do it on the same tick. */
    private int phase() {
        // floorMod keeps the phase in 0..19 even for a negative hash.
        return Math.floorMod(worldPosition.hashCode(), 20);
    }

    private void tick(ServerLevel level, BlockPos pos, BlockState state) {
        // Read once, so burning, charging and launching all see the same answer this tick.
        boolean redstoneOk = redstoneAllows();
        // burnFuel is told the redstone result and runs before any charge is taken from the
        // buffer.
        burnFuel(redstoneOk);

        PlayerDrone drone = drone();
        // A drone linked to another pad while this one was unloaded is dropped here, or this pad
        // would still charge and launch it.
        if (drone != null && !pos.equals(drone.station())) {
            droneId = null;
            sync();
            drone = null;
        }
        // Only a drone in DOCKED power is charged, refilled or launched; a linked drone in flight
        // just keeps its link.
        boolean docked = drone != null && drone.power() == PlayerDrone.Power.DOCKED;

        // --- charging: the kit and the docked drone, each at the full rate ---
        boolean charging = false;
        if (redstoneOk) {
            // The kit charges even with no drone docked; with both present each takes up to the
            // full rate, so the buffer can pay twice in one tick.
            charging = chargeKit();
            if (docked && chargeDrone(drone)) {
                charging = true;
            }
        }

        // --- the docked drone: rounds, then the automatic start ---
        if (docked) {
            // Refill runs before the start check, so rounds added this tick count toward
            // LAUNCH_ROUNDS.
            if (guard()) {
                refill(drone);
            }
            // A redstone pause blocks the automatic start as well as the charging.
            if (auto && redstoneOk) {
                launchIfReady(drone);
            }
        }

        // --- periodic work (position-phased) ---
        if ((level.getGameTime() + phase()) % 20L == 0) {
            if (drone != null) {
                // Picks up ally changes made on the drone, docked or in flight.
                adoptAllies(drone);
            }
            ownerTeam(); // keep the cache fresh for when they log off
        }

        // The block state is written only when the charging value changes, not every tick.
        if (state.hasProperty(DroneStationBlock.CHARGING)
                && state.getValue(DroneStationBlock.CHARGING) != charging) {
            // UPDATE_ALL notifies neighbours and clients, so the brighter glow shows on screen.
            level.setBlock(pos, state.setValue(DroneStationBlock.CHARGING, charging), Block.UPDATE_ALL);
        }
    }

    /** Tops up the kit in the kit slot. Returns whether it took any charge. */
    private boolean chargeKit() {
        ItemStack stack = kit.getStackInSlot(0);
        if (!stack.is(Companions.COMBAT_DRONE.get())) {
            return false;
        }
        int now = kitBattery(stack);
        // The least of rate, room left and stored energy: at rate 10, with a kit at 2995 of 3000
        // and 500 FE stored, add is 5.
        int add = Math.min(Math.min(chargeRate(), DroneBattery.capacity() - now), energy.getEnergyStored());
        if (add <= 0) {
            return false;
        }
        // The battery component is written onto the stack in the slot itself.
        stack.set(DefenseRegistry.DRONE_BATTERY.get(), now + add);
        // The draw follows efficiency upgrades, as the other powered devices do.
        energy.consume(effectiveCost(add));
        setChanged();
        return true;
    }

    /** Charges the docked drone from the buffer. Returns whether it took any charge. */
    private boolean chargeDrone(PlayerDrone drone) {
        // Never more than is stored, so every FE the drone gets comes from the buffer.
        int took = DroneBattery.charge(drone, Math.min(chargeRate(), energy.getEnergyStored()));
        if (took <= 0) {
            return false;
        }
        // Pays only for what the drone took, which may be less than offered when it is nearly
        // full.
        energy.consume(effectiveCost(took));
        return true;
    }

    /** Tops the drone's rounds up from the supply, in slot order, with rounds matching its gun. */
    private void refill(PlayerDrone drone) {
        Optional<ResourceLocation> want = UnitLogic.ammoId(drone);
        // A drone without a known ammo id gets nothing.
        if (want.isEmpty()) {
            return;
        }
        // Counts the loaded rounds too, so a drone with 10 rounds takes 50 to reach 60.
        int need = UnitLogic.REFILL_TARGET - UnitLogic.rounds(drone);
        // Stops once the target is reached; a drone already at or over the target skips the loop.
        for (int i = 0; i < supply.getSlots() && need > 0; i++) {
            ItemStack s = supply.getStackInSlot(i);
            if (s.getItem() instanceof IAmmo a && a.getAmmoId(s).equals(want.get())) {
                // Simulates the extract and the insert first, so only what the stash really
                // accepts leaves the supply.
                ItemStack taken = supply.extractItem(i, need, true);
                ItemStack rest = ItemHandlerHelper.insertItemStacked(drone.stash(), taken, true);
                // n is what the supply can give and the stash can take; for example, 30 taken with
                // 12 left over moves 18.
                int n = taken.getCount() - rest.getCount();
                if (n > 0) {
                    // The real extract and insert use n, the amount the simulation showed both
                    // sides accept.
                    ItemHandlerHelper.insertItemStacked(drone.stash(), supply.extractItem(i, n, false), false);
                    need -= n;
                }
            }
        }
    }

    /**
     * The automatic start of a docked drone. A guard drone goes on patrol once charged to the
     * launch level with enough rounds; a charger's drone goes back to its task once full. Each
     * start counts as a flight.
     */
    private void launchIfReady(PlayerDrone drone) {
        // Checked every tick while docked; below the launch level nothing happens.
        if (drone.battery() < launchLevel()) {
            return;
        }
        if (guard()) {
            if (UnitLogic.rounds(drone) < DroneBattery.LAUNCH_ROUNDS) {
                return; // waits for ammo
            }
            // PATROL takes the drone off DOCKED, so later ticks stop charging, refilling and
            // launching it.
            drone.setPower(PlayerDrone.Power.PATROL);
        } else {
            // The charger's drone goes back to its task through DroneBattery.resume.
            DroneBattery.resume(drone);
        }
        // Counted only when a start actually happens.
        flights++;
        setChanged();
    }

    // ------------------------------------------------------------------ interaction

    /** Right-click without a kit: the first player claims an unclaimed pad; allies get the menu. */
    public InteractionResult open(Player player) {
        if (level == null) {
            return InteractionResult.PASS;
        }
        // The client reports success at once; every decision is made on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (unit.owner == null) {
            // The first to open an unclaimed pad becomes its owner and so passes the ally check
            // below.
            claim(player);
        }
        if (!isAllied(player)) {
            player.displayClientMessage(
                    Component.translatable("message.selrino.station.not_yours", ownerName), true);
            // SUCCESS even when refused, so the click ends here.
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp) {
            // The station's position travels with the menu-open request.
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * A held combat drone kit is set down on the pad: the drone deploys docked on the dock point,
     * linked to this station, and the kit is used up. Refused while the station's drone is around.
     */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (!held.is(Companions.COMBAT_DRONE.get()) || level == null) {
            return InteractionResult.PASS;
        }
        if (!(level instanceof ServerLevel sl)) {
            // The client reports success; the server decides.
            return InteractionResult.SUCCESS;
        }
        if (unit.owner == null) {
            claim(player);
        }
        // Non-allies get PASS, and their kit is not used.
        if (!isAllied(player)) {
            return InteractionResult.PASS;
        }
        // A linked drone that is alive and loaded blocks a new deploy; an unloaded or dead one
        // does not, and link then overwrites droneId.
        if (drone() != null) {
            player.displayClientMessage(Component.translatable("message.selrino.station.occupied"), true);
            return InteractionResult.SUCCESS;
        }
        PlayerDrone drone = UnitLogic.deploy(Companions.PLAYER_DRONE.get(), sl,
                DroneBattery.dockPoint(worldPosition), player.getYRot(), player, held);
        if (drone == null) {
            // FAIL leaves the kit in the hand.
            return InteractionResult.FAIL;
        }
        // link comes first; the DOCKED power set after it is the state the drone is left in.
        link(drone);
        // Docked even with an empty kit, which would otherwise deploy landed: the pad charges it.
        drone.setPower(PlayerDrone.Power.DOCKED);
        // Creative players keep the kit.
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
        }
        player.displayClientMessage(
                Component.translatable("message.selrino.unit.deployed", drone.getDisplayName()), true);
        return InteractionResult.SUCCESS;
    }

    /** Container button clicks from the GUI. Allies only: the packet can't be trusted. */
    public boolean handleButton(Player player, int id) {
        if (!isAllied(player)) {
            return false;
        }
        switch (id) {
            case BUTTON_REDSTONE -> setRedstoneMode(redstoneMode.next());
            case BUTTON_CALL -> {
                // Calls the drone home; sendHome tells the player why it can't come.
                PlayerDrone drone = drone();
                return drone != null && DroneBattery.sendHome(drone, player);
            }
            case BUTTON_AUTO -> {
                // Turning auto off only stops future starts; a drone already on patrol is not
                // called back.
                auto = !auto;
                setChanged();
            }
            case BUTTON_RADIUS_DOWN, BUTTON_RADIUS_UP -> {
                // Only the guard station patrols a radius.
                if (!guard()) {
                    return false;
                }
                // At 46, up gives 50, which is clamped to 48; at 8, down stays 8.
                radius = Mth.clamp(radius + (id == BUTTON_RADIUS_UP ? RADIUS_STEP : -RADIUS_STEP),
                        MIN_RADIUS, MAX_RADIUS);
                setChanged();
            }
            case BUTTON_RELEASE -> {
                if (droneId == null) {
                    return false;
                }
                PlayerDrone drone = drone();
                if (drone != null) {
                    // forget clears droneId and frees the drone if it still names this station.
                    forget(drone);
                } else {
                    // An unloaded drone finds the station gone when it loads again.
                    droneId = null;
                    sync();
                }
            }
            default -> {
                // Unknown ids change nothing and report false.
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ inventory

    /** Everything in the kit, fuel, upgrade and supply slots, dropped when the pad is broken. */
    public List<ItemStack> items() {
        List<ItemStack> out = new ArrayList<>();
        // Fuel and upgrades come from the powered base class; kit and supply belong to this class.
        for (IItemHandler h : List.of(kit, fuel, upgrades, supply)) {
            for (int i = 0; i < h.getSlots(); i++) {
                if (!h.getStackInSlot(i).isEmpty()) {
                    // Copies are returned, so callers never hold the handlers' own stacks.
                    out.add(h.getStackInSlot(i).copy());
                }
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ menu / capabilities

    @Override
    public Component getDisplayName() {
        // The block's own name, so each pad's menu shows its own title.
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new DroneStationMenu(id, inventory, this);
    }

    /**
     * The handler automation sees: on the guard station the 9 supply slots, then the fuel slot
     * on both pads. The bottom face only extracts supply; every other face only inserts.
     */
    public IItemHandler itemHandlerFor(@Nullable Direction side) {
        // A fresh view each call; it keeps only the face, so every read goes to the live handlers.
        return new AutomationView(this, side == Direction.DOWN);
    }

    private record AutomationView(DroneStationBlockEntity be, boolean bottom) implements IItemHandler {
        /** The charger has no supply to reach. */
        private int supplySlots() {
            return be.guard() ? SUPPLY_SLOTS : 0;
        }

        @Override
        public int getSlots() {
            // The charger exposes only the fuel slot at index 0; the guard station exposes supply
            // at 0..8 and fuel at 9.
            return supplySlots() + 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Any index at or past the supply slots maps to fuel slot 0.
            return slot < supplySlots() ? be.supply.getStackInSlot(slot) : be.fuel.getStackInSlot(0);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (bottom) {
                // Returning the stack unchanged means nothing was accepted.
                return stack;
            }
            // Goes through the real handlers, so their own item rules still apply.
            return slot < supplySlots() ? be.supply.insertItem(slot, stack, simulate)
                    : be.fuel.insertItem(0, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // The fuel slot is never extractable, and the bottom face is the only one that can
            // extract.
            return bottom && slot < supplySlots() ? be.supply.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            // Reports 64 for every slot, whatever the underlying handler's limit.
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // The bottom face accepts no item, matching its refusal to insert.
            return !bottom && (slot < supplySlots() ? be.supply.isItemValid(slot, stack)
                    : be.fuel.isItemValid(0, stack));
        }
    }

    // ------------------------------------------------------------------ world NBT

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The base class writes its own state first.
        super.saveAdditional(tag, registries);
        unit.save(tag);
        tag.putString("ownerName", ownerName);
        if (ownerTeam != null) {
            tag.putString("ownerTeam", ownerTeam);
        }
        if (droneId != null) {
            // With no drone key written, loading reads droneId as null.
            tag.putUUID("drone", droneId);
        }
        tag.put("kit", kit.serializeNBT(registries));
        tag.put("supply", supply.serializeNBT(registries));
        tag.putBoolean("auto", auto);
        tag.putInt("radius", radius);
        tag.putInt("flights", flights);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        unit.load(tag);
        ownerName = tag.getString("ownerName");
        ownerTeam = tag.contains("ownerTeam") ? tag.getString("ownerTeam") : null;
        droneId = tag.hasUUID("drone") ? tag.getUUID("drone") : null;
        // A missing key leaves the handler's contents as they were.
        if (tag.contains("kit")) {
            kit.deserializeNBT(registries, tag.getCompound("kit"));
        }
        if (tag.contains("supply")) {
            supply.deserializeNBT(registries, tag.getCompound("supply"));
        }
        // Without saved values the block's defaults apply.
        auto = tag.contains("auto") ? tag.getBoolean("auto") : guard();
        // A saved radius is clamped again, so an out-of-range value becomes legal; a missing key
        // keeps the initial radius.
        radius = tag.contains("radius") ? Mth.clamp(tag.getInt("radius"), MIN_RADIUS, MAX_RADIUS) : radius;
        // A missing key reads as 0.
        flights = tag.getInt("flights");
    }

    // ------------------------------------------------------------------ client sync

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive only ownership and allies, which the break rule needs there too; the
        // menu's values come through ContainerData.
        CompoundTag tag = new CompoundTag();
        unit.save(tag);
        tag.putString("ownerName", ownerName);
        if (ownerTeam != null) {
            tag.putString("ownerTeam", ownerTeam);
        }
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag built by getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Reads only the keys written in getUpdateTag.
        unit.load(tag);
        ownerName = tag.getString("ownerName");
        ownerTeam = tag.contains("ownerTeam") ? tag.getString("ownerTeam") : null;
    }

    private void sync() {
        // setChanged marks the change for saving; the block update below is sent only from the
        // server.
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Sends the update packet built from getUpdateTag to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}
