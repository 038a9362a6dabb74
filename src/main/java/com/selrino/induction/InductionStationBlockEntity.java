/*
 * Runs a server-ticked station that stores energy and spends it charging nearby drones,
 * energy-storage blocks and the items of allied players. The single core slot sets a tier, and any
 * change to it is mirrored into the block's CORE property. Every tick the station burns fuel, pays
 * the tier's idle draw and notes when its energized state flips. On its own phase tick it samples
 * a field value, either from its tier or from a coil group. It then feeds the nearest targets,
 * sets the CHARGING property and syncs clients when the sampled state changed. The first player to
 * use the station claims it, and only the owner and team members may use it afterwards.
 */
package com.selrino.induction;

import com.selrino.boss.henry.ArcEffects;
import com.selrino.companion.PlayerDrone;
import com.selrino.defense.DefenseRegistry;
import com.selrino.defense.DroneBattery;
import com.selrino.defense.DroneStationBlockEntity;
import com.selrino.defense.PoweredBlockEntity;
import com.selrino.registry.Companions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The Induction Station BlockEntity: a powered, owner-claimed station with a one-slot coil
 * core inventory on top of the fuel and upgrade inventories. Every {@link #CYCLE} ticks
 * (server) it samples the field Henry from its core or its {@link CoilGroup}, refreshes the
 * Henry stage and the {@code CHARGING} block property, and delivers energy to up to
 * {@link #MAX_TARGETS} nearest valid targets, efficiency falling off with distance.
 */
public class InductionStationBlockEntity extends PoweredBlockEntity {

    /** Ticks between charge cycles. */
    public static final int CYCLE = 10;
    /**
     * Caps how many targets charge feeds per cycle; once this many have taken energy, the rest of
     * the sorted list is ignored.
     */
    public static final int MAX_TARGETS = 4;

    // ContainerData slots
    public static final int D_ENERGY = 0;
    public static final int D_CAPACITY = 1;
    public static final int D_BURN = 2;
    public static final int D_BURN_TOTAL = 3;
    public static final int D_REDSTONE = 4;
    public static final int D_OWN_LOG = 5;     // core Henry (log1000)
    public static final int D_FIELD_LOG = 6;   // field Henry sampled from the coil group
    public static final int D_GROUP_SIZE = 7;
    public static final int D_TARGETS = 8;     // devices fed last cycle
    public static final int D_DELIVERED = 9;   // FE delivered last cycle
    public static final int D_STAGE = 10;      // HenryStage ordinal
    public static final int D_FLAGS = 11;      // bit 0: energized, bit 1: tame
    /**
     * Value returned by getCount, so it must stay one above the highest D_ index or the menu will
     * not sync the last slot.
     */
    public static final int D_COUNT = 12;

    /**
     * FLAG_ENERGIZED and FLAG_TAME are ORed into the D_FLAGS value by data.get.
     */
    public static final int FLAG_ENERGIZED = 1;
    public static final int FLAG_TAME = 2;
    public static final int FLAG_OWNER = 4;

    /** Button id: cycle the redstone mode. */
    public static final int BUTTON_REDSTONE = 1;

    // ── Inventories ───────────────────────────────────────────────────────────
    private final ItemStackHandler core = new ItemStackHandler(1) {
        // Only coil cores are accepted, and the slot limit of 1 keeps the core a single item.
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return stack.getItem() instanceof CoilCoreItem;
        }
        @Override public int getSlotLimit(int slot) { return 1; }
        // Every slot change made through the handler runs coreChanged, including the
        // setStackInSlot calls in burnCore, wipe and useItem.
        @Override protected void onContentsChanged(int slot) { coreChanged(); }
    };

    // ── Claim (owner) ────────────────────────────────────────────────────────
    @Nullable private UUID owner;
    /**
     * Stays empty until the station is claimed; it is shown to other players in the not_yours
     * message.
     */
    private String ownerName = "";
    /**
     * Captured only in claim and loadShared, so isAllied compares other players against the
     * owner's team as it was at claim time.
     */
    @Nullable private String ownerTeam;

    // ── Sampled/derived live state ───────────────────────────────────────────
    private double fieldHenry = CoreTier.NONE.henry();
    private int groupSize = 1;
    private int targets;          // devices fed last cycle
    private int delivered;        // FE delivered last cycle
    private HenryStage stage = HenryStage.CALM;
    private boolean energized;
    /**
     * A value of -1 means the offset has not yet been computed; phase() fills it in lazily.
     */
    private int phase = -1;

    /**
     * Read-only view for the menu. set ignores writes, so the client cannot change any of these
     * values.
     */
    private final ContainerData data = new ContainerData() {
        @Override public int get(int index) {
            return switch (index) {
                case D_ENERGY -> energy.getEnergyStored();
                case D_CAPACITY -> energy.getMaxEnergyStored();
                case D_BURN -> burnLeft;
                case D_BURN_TOTAL -> burnTotal;
                case D_REDSTONE -> redstoneMode.ordinal();
                // Henry values are doubles, so they are passed through Henry.toLog1000 to fit an
                // int slot.
                case D_OWN_LOG -> Henry.toLog1000(tier().henry());
                case D_FIELD_LOG -> Henry.toLog1000(fieldHenry);
                // Vanilla sends container data as shorts, so large values are clamped; a group of
                // 40000 would show as 32767.
                case D_GROUP_SIZE -> Math.min(groupSize, Short.MAX_VALUE);
                case D_TARGETS -> targets;
                // Holds twice the FE given on the last cycle, clamped to the short range like the
                // group size.
                case D_DELIVERED -> Math.min(delivered, Short.MAX_VALUE);
                case D_STAGE -> stage.ordinal();
                // Uses the energized field cached by tick, not the live energized() check.
                case D_FLAGS -> (energized ? FLAG_ENERGIZED : 0) | (tier().tame() ? FLAG_TAME : 0);
                default -> 0;
            };
        }

        @Override public void set(int index, int value) { }

        @Override public int getCount() { return D_COUNT; }
    };

    public InductionStationBlockEntity(BlockPos pos, BlockState state) {
        super(InductionRegistry.STATION_BLOCK_ENTITY.get(), pos, state);
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public ItemStackHandler core() {
        return core;
    }

    /**
     * Computed on every call from the core stack, so it changes as soon as the slot changes.
     */
    public CoreTier tier() {
        return CoilCoreItem.tierOf(core.getStackInSlot(0));
    }

    public ContainerData data() {
        return data;
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    /**
     * Live check on stored energy and redstone mode. tick copies the result into the energized
     * field once per tick.
     */
    public boolean energized() {
        return energy.getEnergyStored() > 0 && redstoneAllows();
    }

    /** True when the station is energized and its core tier is not tame. */
    public boolean couples() {
        return energized() && !tier().tame();
    }

    public double fieldHenry() {
        return fieldHenry;
    }

    public int groupSize() {
        return groupSize;
    }

    public HenryStage stage() {
        return stage;
    }

    /** Devices this station fed on its last charge cycle. */
    public int lastTargets() {
        return targets;
    }

    /**
     * Always false while the station is unclaimed.
     */
    public boolean isOwner(Player player) {
        return owner != null && owner.equals(player.getUUID());
    }

    /**
     * An unclaimed station is allied with no one. Otherwise the player must be the owner or be on
     * a team whose name matches the team stored at claim time.
     */
    public boolean isAllied(Player player) {
        if (owner == null) return false;
        if (isOwner(player)) return true;
        return ownerTeam != null
                && player.getTeam() != null
                && ownerTeam.equals(player.getTeam().getName());
    }

    /** True if someone this station serves may have gear charged here — owner or ally. */
    public boolean serves(@Nullable UUID unitOwner) {
        // A unit owned by the station's owner matches directly, even if the owner is offline. Any
        // other owner must be online so their team can be looked up.
        if (unitOwner == null || owner == null) return false;
        if (unitOwner.equals(owner)) return true;
        Player p = level == null ? null : level.getPlayerByUUID(unitOwner);
        return p != null && isAllied(p);
    }

    // ── State mutation ────────────────────────────────────────────────────────

    public void claim(Player player) {
        // Sets the UUID, name and team together and then syncs, so clients learn the new owner
        // right away.
        owner = player.getUUID();
        ownerName = player.getGameProfile().getName();
        ownerTeam = player.getTeam() == null ? null : player.getTeam().getName();
        sync();
    }

    /** Destroys the core and drains all stored energy. */
    public void burnCore() {
        // Clearing the slot runs coreChanged, which resets the CORE property. Consuming the full
        // stored amount empties the buffer.
        core.setStackInSlot(0, ItemStack.EMPTY);
        energy.consume(energy.getEnergyStored());
    }

    /** Destroys everything loaded inside the station and drains all stored energy. */
    public void wipe() {
        // Clears core, fuel and upgrades without dropping anything, then drains the energy.
        core.setStackInSlot(0, ItemStack.EMPTY);
        fuel.setStackInSlot(0, ItemStack.EMPTY);
        for (int i = 0; i < upgrades.getSlots(); i++) {
            upgrades.setStackInSlot(i, ItemStack.EMPTY);
        }
        energy.consume(energy.getEnergyStored());
    }

    /**
     * Marks the station for saving. On the server it also updates the block state and invalidates
     * the coil groups, because tick only asks for a group when the tier is not tame.
     */
    private void coreChanged() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Mirror the tier into the block's CORE property
            BlockState state = getBlockState();
            int want = tier().ordinal();
            // Writes the block state only when the CORE value actually differs, which avoids
            // needless block updates.
            if (state.hasProperty(InductionStationBlock.CORE)
                    && state.getValue(InductionStationBlock.CORE) != want) {
                level.setBlock(worldPosition, state.setValue(InductionStationBlock.CORE, want), Block.UPDATE_ALL);
            }
            CoilGroup.invalidate(level);
        }
    }

    /**
     * sendBlockUpdated makes vanilla send getUpdatePacket to clients, carrying the shared fields
     * from getUpdateTag.
     */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** Per-station tick offset so stations don't all run their cycle on the same tick. */
    private int phase() {
        // floorMod keeps the offset in 0..9 even for negative hashes; a hash of -13 gives 7.
        if (phase < 0) phase = Math.floorMod(worldPosition.hashCode(), CYCLE);
        return phase;
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    public static void serverTick(Level level, BlockPos pos, BlockState state, InductionStationBlockEntity be) {
        // Client-side ticks are ignored, so charging and state changes happen only on the server.
        if (!(level instanceof ServerLevel sl)) return;
        be.tick(sl, pos, state);
    }

    private void tick(ServerLevel level, BlockPos pos, BlockState state) {
        // The redstone state is read before burnFuel so that fuel burning can respect it.
        boolean redstoneOk = redstoneAllows();
        burnFuel(redstoneOk);

        // A powered station draws its tier's idle power every tick
        boolean nowEnergized = energized();
        // The idle draw is paid every tick, not once per cycle. energized() is checked again
        // because the draw may empty the buffer.
        if (nowEnergized) energy.consume(tier().idleDraw());
        nowEnergized = energized();
        // The coil groups are invalidated only when energization flips, not on every tick.
        if (nowEnergized != energized) {
            energized = nowEnergized;
            CoilGroup.invalidate(level); // coil groups depend on energization
        }

        // Only phase ticks continue past this check. With phase 7, game time 1003 gives 1010,
        // which is divisible by 10, so the cycle runs.
        if ((level.getGameTime() + phase()) % CYCLE != 0) return;

        CoreTier tier = tier();

        // 1. Field sample: own tier, or the coil group's field (tame: no coil group)
        double henry = tier.henry();
        int size = 1;
        HenryStage newStage = HenryStage.CALM;
        // A tame tier, a de-energized station or a missing group keeps the tier's own value, a
        // size of 1 and the CALM stage.
        if (energized && !tier.tame()) {
            CoilGroup.Group group = CoilGroup.get(level, pos);
            if (group != null) {
                henry = group.henry();
                size = group.size();
                newStage = HenryThreshold.stageOf(henry);
            }
        }

        // 2. Charge loop: nearest targets first, efficiency by distance ratio
        int charged = 0;
        int given = 0;
        // A de-energized station charges nothing, so targets and delivered both drop to 0.
        if (energized) {
            int[] result = charge(level, henry);
            charged = result[0];
            given = result[1];
        }

        // The values are compared after log1000 encoding, so tiny changes in the field do not
        // trigger a sync. Targets and delivered reach the menu through ContainerData instead.
        boolean changed = Henry.toLog1000(henry) != Henry.toLog1000(fieldHenry)
                || newStage != stage || size != groupSize;
        fieldHenry = henry;
        groupSize = size;
        targets = charged;
        delivered = given * 2;
        stage = newStage;

        // 3. Mirror charging into the CHARGING property
        boolean charging = charged > 0;
        if (state.hasProperty(InductionStationBlock.CHARGING)
                && state.getValue(InductionStationBlock.CHARGING) != charging) {
            level.setBlock(pos, state.setValue(InductionStationBlock.CHARGING, charging), Block.UPDATE_CLIENTS);
        }
        if (changed) sync();
    }

    /**
     * The distance drives both the sort order and the efficiency. at is where the arc ends, and
     * accept takes an offered FE amount and returns how much was taken.
     */
    private record Target(double distance, Vec3 at, IntUnaryOperator accept) {}

    /**
     * Feeds up to {@link #MAX_TARGETS} nearest targets within range, efficiency falling off
     * with distance. Returns {@code {devicesFed, feDelivered}}.
     */
    private int[] charge(ServerLevel level, double henry) {
        // The search box is a cube around the point half a block above the block's bottom center.
        // Each candidate's exact distance is still checked against range, because the cube's
        // corners lie outside the sphere.
        double range = InductionMath.range(henry);
        Vec3 c = Vec3.atBottomCenterOf(worldPosition).add(0, 0.5, 0);

        List<Target> found = new ArrayList<>();
        AABB box = new AABB(c, c).inflate(range);

        // Friendly drones (claim + distance)
        for (PlayerDrone d : level.getEntitiesOfClass(PlayerDrone.class, box,
                e -> e.isAlive() && e.battery() < DroneBattery.capacity())) {
            double dist = d.position().distanceTo(c);
            // A drone qualifies if it is inside the sphere and its owner is someone this station
            // serves.
            if (dist <= range && serves(d.unitState().owner)) {
                found.add(new Target(dist, d.position().add(0, d.getBbHeight() * 0.5, 0),
                        amount -> DroneBattery.charge(d, amount)));
            }
        }

        collectDevices(level, c, range, found);

        // Allied players carrying chargeable items
        for (ServerPlayer p : level.players()) {
            double dist = p.position().distanceTo(c);
            if (dist > range || p.isSpectator() || !isAllied(p) || !playerNeedsCharge(p)) continue;
            found.add(new Target(dist, p.position().add(0, 0.9, 0),
                    amount -> chargePlayer(p, amount)));
        }

        if (found.isEmpty()) return new int[]{0, 0};

        // Nearest first
        found.sort(Comparator.comparingDouble(Target::distance));

        // One cycle's worth of FE per target; the stored FE drawn is what the target
        // took divided by the efficiency at its distance.
        int perTarget = (int) Math.round(InductionMath.rate(henry) * speedFactor() * CYCLE);
        int count = 0;
        int total = 0;
        for (Target t : found) {
            // The loop stops when MAX_TARGETS have been fed or the buffer is empty. Targets that
            // take nothing do not count toward the cap.
            if (count >= MAX_TARGETS || energy.getEnergyStored() <= 0) break;
            double eff = InductionMath.efficiency(t.distance(), range);
            if (eff <= 0) continue;
            // The offer is capped at stored energy times efficiency, so the source cost fits in
            // the buffer. With 1000 stored, an efficiency of 0.5 and perTarget 800, the offer is
            // 500.
            int offer = Math.min(perTarget, (int) Math.floor(energy.getEnergyStored() * eff));
            if (offer <= 0) continue;
            int took = t.accept().applyAsInt(offer);
            if (took <= 0) continue;
            // If the target takes 300 at an efficiency of 0.5, the cost is ceil(600) passed
            // through effectiveCost. min keeps the consume call from exceeding what is stored.
            energy.consume(Math.min(energy.getEnergyStored(), effectiveCost((int) Math.ceil(took / eff))));
            total += took;
            count++;
            // Effects are shown only for targets that actually took energy.
            sparkTo(level, c, t.at());
        }
        return new int[]{count, total};
    }

    private void collectDevices(ServerLevel level, Vec3 c, double range, List<Target> found) {
        // Shifting right by 4 turns block coordinates into chunk coordinates, covering every chunk
        // the range square touches.
        int minCx = Mth.floor(c.x - range) >> 4;
        int maxCx = Mth.floor(c.x + range) >> 4;
        int minCz = Mth.floor(c.z - range) >> 4;
        int maxCz = Mth.floor(c.z + range) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                // getChunkNow returns null for chunks that are not loaded, so the scan skips them
                // and never loads any.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                // Iterates a snapshot, so changes to the chunk's block-entity map during the scan
                // cannot break iteration.
                for (BlockEntity be : List.copyOf(chunk.getBlockEntities().values())) {
                    // Stations, this one included, are never treated as targets, so they cannot
                    // feed each other.
                    if (be instanceof InductionStationBlockEntity || be.isRemoved()) continue;
                    double dist = Vec3.atCenterOf(be.getBlockPos()).distanceTo(c);
                    if (dist > range) continue;
                    // The null side is queried first, and the top face is used as a fallback.
                    IEnergyStorage storage = level.getCapability(
                            Capabilities.EnergyStorage.BLOCK, be.getBlockPos(), null);
                    if (storage == null) {
                        storage = level.getCapability(
                                Capabilities.EnergyStorage.BLOCK, be.getBlockPos(), Direction.UP);
                    }
                    // Storages that cannot receive or are already full are skipped, so they never
                    // take a slot among the MAX_TARGETS.
                    if (storage == null || !storage.canReceive()
                            || storage.getEnergyStored() >= storage.getMaxEnergyStored()) continue;
                    // An effectively final copy, so the lambda can capture it.
                    IEnergyStorage target = storage;
                    found.add(new Target(dist, Vec3.atCenterOf(be.getBlockPos()),
                            amount -> target.receiveEnergy(amount, false)));
                }
            }
        }
    }

    /** True if any carried drone kit or FE item has room for charge. */
    private static boolean playerNeedsCharge(Player p) {
        for (ItemStack s : allItems(p)) {
            if (itemRoom(s) > 0) return true;
        }
        return false;
    }

    /**
     * Fills stacks in allItems order until the amount runs out. Drone kits are filled up to
     * battery capacity through the DRONE_BATTERY component, and other items through their energy
     * capability. The return value is the amount used.
     */
    private static int chargePlayer(Player p, int amount) {
        int left = amount;
        for (ItemStack s : allItems(p)) {
            if (left <= 0) break;
            if (s.is(Companions.COMBAT_DRONE.get())) {
                int now = DroneStationBlockEntity.kitBattery(s);
                // If a kit already reads at or above capacity, add is not positive and the kit is
                // left alone.
                int add = Math.min(left, DroneBattery.capacity() - now);
                if (add > 0) {
                    s.set(DefenseRegistry.DRONE_BATTERY.get(), now + add);
                    left -= add;
                }
            } else {
                IEnergyStorage storage = s.getCapability(Capabilities.EnergyStorage.ITEM);
                if (storage != null && storage.canReceive()) {
                    left -= storage.receiveEnergy(left, false);
                }
            }
        }
        return amount - left;
    }

    /**
     * Uses the same two kinds of item as chargePlayer, so the check agrees with what chargePlayer
     * can actually fill.
     */
    private static int itemRoom(ItemStack s) {
        if (s.isEmpty()) return 0;
        if (s.is(Companions.COMBAT_DRONE.get())) {
            return DroneBattery.capacity() - DroneStationBlockEntity.kitBattery(s);
        }
        IEnergyStorage storage = s.getCapability(Capabilities.EnergyStorage.ITEM);
        return storage != null && storage.canReceive()
                ? storage.getMaxEnergyStored() - storage.getEnergyStored() : 0;
    }

    /** The player's full loadout: inventory + armor + offhand. */
    private static List<ItemStack> allItems(Player p) {
        Inventory inv = p.getInventory();
        // Main inventory first, then armor, then offhand; the extra 5 leaves room for the armor
        // and offhand stacks.
        List<ItemStack> out = new ArrayList<>(inv.items.size() + 5);
        out.addAll(inv.items);
        out.addAll(inv.armor);
        out.addAll(inv.offhand);
        return out;
    }

    /** Sparks at the station and, every other cycle, an arc to the target. */
    private void sparkTo(ServerLevel level, Vec3 from, Vec3 to) {
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                from.x, from.y + 0.2, from.z, 3, 0.2, 0.1, 0.2, 0.05);
        // The arc is drawn only on even-numbered cycles; game times 1000–1009 draw it, and
        // 1010–1019 do not.
        if ((level.getGameTime() / CYCLE) % 2 == 0) {
            ArcEffects.arc(level, from.add(0, 0.1, 0), to, 0);
        }
    }

    // ── Interaction ───────────────────────────────────────────────────────────

    public InteractionResult open(Player player) {
        // The client returns SUCCESS at once. On the server the first user claims the station, and
        // a non-ally only gets the owner's name.
        if (level == null) return InteractionResult.PASS;
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (owner == null) claim(player);
        if (!isAllied(player)) {
            player.displayClientMessage(
                    Component.translatable("message.selrino.induction.not_yours", ownerName), true);
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp) {
            // The block position is written to the buffer so the client can find this station when
            // it builds the menu.
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        }
        return InteractionResult.SUCCESS;
    }

    /** Inserts a held coil core, returning any previous core to the player. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        // Only coil cores are handled here. Anything else returns PASS, so other handling can
        // apply.
        ItemStack held = player.getItemInHand(hand);
        if (held.getItem() instanceof CoilCoreItem && level != null) {
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            if (owner == null) claim(player);
            // A non-ally gets PASS after the claim check, so a core held by an outsider is not
            // inserted.
            if (!isAllied(player)) return InteractionResult.PASS;
            // The old core is copied before setStackInSlot replaces it. split(1) takes exactly one
            // core from the held stack.
            ItemStack old = core.getStackInSlot(0).copy();
            core.setStackInSlot(0, held.split(1));
            // The returned core goes into the player's inventory, or is dropped at the player if
            // the inventory is full.
            if (!old.isEmpty() && !player.getInventory().add(old)) {
                player.drop(old, false);
            }
            player.displayClientMessage(Component.translatable(
                    "message.selrino.induction.core_set",
                    HenryText.format(tier().henry())), true);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /** Button clicks from the menu (redstone mode cycle). Returns true if handled. */
    public boolean handleButton(Player player, int id) {
        // Buttons are ignored for non-allies.
        if (!isAllied(player)) return false;
        if (id == BUTTON_REDSTONE) {
            setRedstoneMode(redstoneMode.next());
            // The redstone mode affects energization, so refresh the coil groups
            CoilGroup.invalidate(level);
            return true;
        }
        return false;
    }

    // ── Inventory ─────────────────────────────────────────────────────────────

    public List<ItemStack> items() {
        // Returns copies of every non-empty stack in the core, fuel and upgrade slots; the
        // handlers themselves stay unchanged.
        List<ItemStack> out = new ArrayList<>();
        for (IItemHandler h : List.of(core, fuel, upgrades)) {
            for (int i = 0; i < h.getSlots(); i++) {
                if (!h.getStackInSlot(i).isEmpty()) out.add(h.getStackInSlot(i).copy());
            }
        }
        return out;
    }

    public IItemHandler itemHandlerFor(@Nullable Direction side) {
        // The side is ignored, so every face exposes only the fuel handler.
        return fuel; // automation only reaches the fuel slot
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.selrino.induction_station");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new InductionMenu(id, inventory, this);
    }

    @Override
    public void setRemoved() {
        // Invalidates the coil groups and untracks the position so the group and threshold
        // bookkeeping drop this station.
        super.setRemoved();
        if (level != null) {
            CoilGroup.invalidate(level);
            HenryThreshold.untrack(level, worldPosition);
        }
    }

    @Override
    public void onLoad() {
        // Mirrors setRemoved: the coil groups are invalidated and the position is tracked again
        // after loading.
        super.onLoad();
        if (level != null) {
            CoilGroup.invalidate(level);
            HenryThreshold.track(level, worldPosition);
        }
    }

    // ── NBT / sync ────────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The core is saved under "core". The shared fields go through saveShared, which the
        // client update tag also uses.
        tag.put("core", core.serializeNBT(registries));
        saveShared(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without "core" leaves the slot as it is.
        if (tag.contains("core")) core.deserializeNBT(registries, tag.getCompound("core"));
        loadShared(tag);
    }

    private void saveShared(CompoundTag tag) {
        if (owner != null) tag.putUUID("owner", owner);
        tag.putString("ownerName", ownerName);
        if (ownerTeam != null) tag.putString("ownerTeam", ownerTeam);
        tag.putInt("fieldLog1000", Henry.toLog1000(fieldHenry));
        tag.putInt("stage", stage.ordinal());
        tag.putInt("group", groupSize);
    }

    private void loadShared(CompoundTag tag) {
        // A missing key resets the owner to null, so loading a tag without an owner unclaims the
        // station.
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        ownerName = tag.getString("ownerName");
        ownerTeam = tag.contains("ownerTeam") ? tag.getString("ownerTeam") : null;
        // The field is stored only in log1000 form, so a reload returns the encoded value rather
        // than the exact double.
        if (tag.contains("fieldLog1000")) fieldHenry = Henry.fromLog1000(tag.getInt("fieldLog1000"));
        int s = tag.getInt("stage");
        // The ordinal is clamped to the valid range; a missing key reads as 0, the first stage.
        stage = HenryStage.values()[Math.max(0, Math.min(HenryStage.values().length - 1, s))];
        // The size is kept at least 1, matching the default.
        if (tag.contains("group")) groupSize = Math.max(1, tag.getInt("group"));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Adds only the shared fields; the core inventory is not sent, and its tier reaches
        // clients through the CORE block property.
        CompoundTag tag = super.getUpdateTag(registries);
        saveShared(tag);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // The client applies only the shared fields from the tag.
        loadShared(tag);
    }
}
