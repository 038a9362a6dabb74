/*
 * Runs a sentry turret block: it holds a one-slot gun, an ammo stash, a supply ring, health,
 * power, redstone mode and owner settings, and it keeps a separate head entity bound to it by
 * sharing the turret's UUID. Each server tick burns fuel, makes sure the head exists, moves the
 * extension toward its target, charges energy while raised and per round fired, tops the stash up
 * from the ring, sets the status and, for non-persistent enemy turrets, checks whether to despawn.
 * Whether a turret is owned or an enemy depends only on whether the owner UUID is null. Player
 * clicks go through interact, which checks ammo feeding before ownership. State is saved as world
 * NBT, carried on the turret item as data components, and partly synced to clients.
 */
package com.selrino.defense;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import com.selrino.companion.CompanionNetwork;
import com.selrino.companion.DroneControllerItem;
import com.selrino.companion.OwnedUnit;
import com.selrino.companion.UnitLogic;
import com.selrino.config.TmConfig;
import com.selrino.machine.RedstoneMode;
import com.selrino.magazine.MagazineItem;
import com.selrino.mob.MobAmmoStash;
import com.selrino.mob.ai.Autoloader;
import com.selrino.mob.ai.GunChamber;
import com.selrino.radiation.RobotJam;
import com.selrino.registry.Companions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The sentry turret block entity. While raised it keeps a {@link TurretHead} entity,
 * found by {@link #turretId()}, which does the aiming and firing.
 *
 * This class holds the turret's state:
 * <ul>
 *   <li>weapon (1-slot handler), ammo stash, supply ring, health, power,
 *       redstone mode and the owner's unit settings (targets, stance, allies, team rule).</li>
 *   <li>automation: supply and fuel slots are reachable through {@link #itemHandlerFor(Direction)}.</li>
 * </ul>
 *
 * Tame/enemy is {@link OwnedUnit.State#owner} nullability, nothing more: same class,
 * same serializer. Claim = set owner + newTurretId.
 */
public class TurretBlockEntity extends PoweredBlockEntity {

    // ------------------------------------------------------------------ constants

    public static final int AMMO_SLOTS = 6;
    /**
     * Automation sees these supply slots as indices 0 to 8, with the fuel slot after them at index
     * 9.
     */
    public static final int SUPPLY_SLOTS = 9;

    /** Blocks of rise between fully retracted and fully extended. */
    public static final float RISE = 0.7f;
    /** Distance of the head below the top of the block when retracted. */
    public static final float HEAD_HEIGHT = 0.6f;
    /**
     * At a speed factor of 1 the turret goes from flush to fully raised in 10 ticks (0.10 per
     * tick).
     */
    public static final float EXTEND_STEP = 0.10f; // per tick, scaled by speedFactor()

    // -- defence-mode despawn (enemies only) --
    public static final double DESPAWN_FAR = 128.0;        // instant vanish beyond this
    /**
     * Compared as a squared distance in despawnCheck, like DESPAWN_FAR.
     */
    public static final double DESPAWN_NEAR = 48.0;        // lonely time counts beyond this
    /**
     * despawnCheck runs once every 20 ticks and adds 20 each time, so 300 checks with no player
     * nearby reach this limit.
     */
    public static final int DESPAWN_LONELY_TICKS = 6000;   // 5 min

    /**
     * A repair never takes health above maxHealth(), so an ingot used at 35 of 40 adds only 5.
     */
    public static final float REPAIR_PER_INGOT = 10.0f;

    // ------------------------------------------------------------------ container data

    public static final int D_ENERGY = 0;
    public static final int D_CAPACITY = 1;
    public static final int D_BURN = 2;
    public static final int D_BURN_TOTAL = 3;
    public static final int D_STATUS = 4;
    public static final int D_REDSTONE = 5;
    /**
     * Math.round of extension times 100, so an extension of 0.354 is sent as 35.
     */
    public static final int D_EXTENSION = 6;   // percent, 0..100
    /**
     * Health times 10, rounded, so 23.45 health is sent as 235; the screen has to divide by 10.
     */
    public static final int D_HEALTH = 7;      // tenths
    public static final int D_MAX_HEALTH = 8;  // tenths
    public static final int D_ROUNDS = 9;
    public static final int D_SUPPLY = 10;
    /**
     * Combines FLAG_WANT_EXTENDED and FLAG_ENEMY, so an enemy turret set to extend sends 3.
     */
    public static final int D_FLAGS = 11;      // bit0 extend, 1 enemy
    public static final int D_COUNT = 12;

    /**
     * Bit 0 of D_FLAGS, set while wantExtended is true.
     */
    public static final int FLAG_WANT_EXTENDED = 1;
    /**
     * Bit 1 of D_FLAGS, set while the turret has no owner.
     */
    public static final int FLAG_ENEMY = 1 << 1;

    /**
     * Button ids that handleButton understands; it refuses any other id and returns false.
     */
    public static final int BUTTON_REDSTONE = 1;
    public static final int BUTTON_EXTEND = 2;
    public static final int BUTTON_SETTINGS = 3;

    // ------------------------------------------------------------------ state

    private UUID turretId = UUID.randomUUID();
    /**
     * Owner, targets, stance, allies and team rule; a null owner makes the turret an enemy. Mode
     * and guardPos are forced to GUARD at this block in the constructor and again after each load.
     */
    private final OwnedUnit.State unit = new OwnedUnit.State();
    /**
     * Shown in the "owned by" message; set to empty by setupEnemy and by setOwner when given null.
     */
    private String ownerName = "";
    /**
     * Owner's team name as last seen, so the team rule in isAllied still works while the owner is
     * offline.
     */
    private @Nullable String ownerTeam;

    /** One-slot gun handler. */
    private final ItemStackHandler weapon = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Only gun items can go in the weapon slot, whether they come from the menu or from
            // setStackInSlot callers that check validity.
            return stack.getItem() instanceof IGun;
        }

        @Override
        public int getSlotLimit(int slot) {
            // Holds one gun; interact and the component loader also reduce stacks to a count of 1
            // before placing them.
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Setting this to -1 makes the next tick take the new gun's rounds as a fresh
            // baseline, so a gun swap is not charged as rounds fired.
            lastRounds = -1;
            setChanged();
        }
    };

    /** Ammo stash the gun reloads from; only rounds that fit the mounted gun. */
    private final MobAmmoStash ammo = new MobAmmoStash(AMMO_SLOTS) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Adds the gun check to the stash's own rule; with no gun mounted fitsGun accepts any
            // ammo item.
            return super.isItemValid(slot, stack) && fitsGun(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /** The supply ring: rounds the stash is topped up from. */
    private final ItemStackHandler supply = new ItemStackHandler(SUPPLY_SLOTS) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // The ring accepts any ammo item whatever the gun, and pullSupply later picks out the
            // matching rounds.
            return stack.getItem() instanceof IAmmo;
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /**
     * Starts at the configured maximum; loading and item components overwrite it.
     */
    private float health = DefenseConfig.turretHealth();
    /**
     * Moves by steps of EXTEND_STEP times speedFactor(); only at exactly 1 can the turret fire,
     * reload while idle or report ENGAGING.
     */
    private float extension; // 0 = flush, 1 = raised
    private boolean wantExtended = true;
    /**
     * Only a non-persistent enemy runs the despawn check; claiming or changing the owner sets this
     * back to true.
     */
    private boolean persistent = true;
    /**
     * Time the nearest player has stayed between DESPAWN_NEAR and DESPAWN_FAR, in ticks, going up
     * by 20 for each check.
     */
    private int lonelyTicks;
    /**
     * Counts ticks while raised until one FE is due, using the interval from readyTicksPerFe.
     */
    private int readyTicks;
    /**
     * Counts up to 40 ticks of idle time with no target between automatic reloads.
     */
    private int idleReload;
    /**
     * Rounds in the gun as seen last tick; -1 means no baseline yet, and then no shot charge is
     * taken.
     */
    private int lastRounds = -1;
    private TurretStatus status = TurretStatus.NO_WEAPON;
    /**
     * Once true, destroy() does nothing, which stops a second drop and keeps a despawned or
     * picked-up turret from dropping loot.
     */
    private boolean dropsHandled;

    // values synced to the open menu
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            // Every value is read live from the block entity each time it is asked for, so the
            // menu always shows current state.
            return switch (index) {
                case D_ENERGY -> energy.getEnergyStored();
                case D_CAPACITY -> energy.getMaxEnergyStored();
                case D_BURN -> burnLeft;
                case D_BURN_TOTAL -> burnTotal;
                case D_STATUS -> status.ordinal();
                case D_REDSTONE -> redstoneMode.ordinal();
                case D_EXTENSION -> Math.round(extension * 100f);
                case D_HEALTH -> Math.round(health * 10f);
                case D_MAX_HEALTH -> Math.round(maxHealth() * 10f);
                case D_ROUNDS -> rounds();
                case D_SUPPLY -> supplyRounds();
                case D_FLAGS -> (wantExtended ? FLAG_WANT_EXTENDED : 0)
                        | (isEnemy() ? FLAG_ENEMY : 0);
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return D_COUNT;
        }
    };

    public TurretBlockEntity(BlockPos pos, BlockState state) {
        super(DefenseRegistry.TURRET_BLOCK_ENTITY.get(), pos, state);
        // The guard position is this block, so the unit logic keeps the turret tied to where it
        // stands.
        unit.mode = OwnedUnit.Mode.GUARD; // a turret never wanders
        unit.guardPos = pos;
    }

    // ------------------------------------------------------------------ identity

    public UUID turretId() {
        return turretId;
    }

    public OwnedUnit.State unitState() {
        return unit;
    }

    public String ownerName() {
        return ownerName;
    }

    public boolean isEnemy() {
        // A null owner is the only thing that marks an enemy; claim and setOwner turn it into an
        // owned turret.
        return unit.owner == null;
    }

    public ItemStack gun() {
        return weapon.getStackInSlot(0);
    }

    public ItemStackHandler weapon() {
        return weapon;
    }

    public MobAmmoStash ammo() {
        return ammo;
    }

    public ItemStackHandler supply() {
        return supply;
    }

    public float extension() {
        return extension;
    }

    public boolean wantExtended() {
        return wantExtended;
    }

    public TurretStatus status() {
        return status;
    }

    public float health() {
        return health;
    }

    public float maxHealth() {
        // Read from config on every call, so a config change moves the cap for health checks,
        // repairs and the synced maximum.
        return DefenseConfig.turretHealth();
    }

    public boolean persistent() {
        return persistent;
    }

    public ContainerData data() {
        return data;
    }

    // ------------------------------------------------------------------ ammo questions

    /** Stash rounds + what's loaded in the gun. */
    public int rounds() {
        // Adds the rounds in the stash to what is chambered or loaded in a mounted gun; with no
        // gun only the stash counts.
        int n = ammo.totalRounds();
        if (gun().getItem() instanceof IGun) {
            n += GunChamber.roundsInGun(gun());
        }
        return n;
    }

    public int supplyRounds() {
        // Each item in the ring counts as one round, so three stacks of 64 give 192.
        int n = 0;
        for (int i = 0; i < supply.getSlots(); i++) {
            n += supply.getStackInSlot(i).getCount();
        }
        return n;
    }

    /** The ammo id the mounted gun uses. */
    public Optional<ResourceLocation> ammoId() {
        // Empty when no gun is mounted or TimelessAPI has no index for the gun's id; pullSupply
        // does nothing in that case.
        ItemStack gun = gun();
        if (gun.getItem() instanceof IGun iGun) {
            return TimelessAPI.getCommonGunIndex(iGun.getGunId(gun))
                    .map(i -> i.getGunData().getAmmoId());
        }
        return Optional.empty();
    }

    boolean fitsGun(ItemStack stack) {
        // For a gun using ammo X, a stack of X fits and a stack of Y does not; with no gun or an
        // unknown gun every ammo item fits, and non-ammo items never do.
        if (stack.getItem() instanceof IAmmo a) {
            Optional<ResourceLocation> want = ammoId();
            return want.isEmpty() || want.get().equals(a.getAmmoId(stack));
        }
        return false;
    }

    // ------------------------------------------------------------------ relations

    public boolean isOwner(Player player) {
        // Compares UUIDs only; an enemy turret has no owner and so no owner either.
        return unit.owner != null && unit.owner.equals(player.getUUID());
    }

    /**
     * Owner, personally allowed, or (team rule) on the owner's team. Enemies allow
     * nobody. The owner's team comes from the live player when online, else from
     * the cached team name.
     */
    public boolean isAllied(Player player) {
        // Checks in order: no owner means nobody, then the owner, then the lowercased profile name
        // in the allies list, then the team rule. The allies entries must be lowercase to match.
        if (unit.owner == null) {
            return false;
        }
        if (isOwner(player)) {
            return true;
        }
        if (unit.allies.contains(player.getGameProfile().getName().toLowerCase(Locale.ROOT))) {
            return true;
        }
        if (!unit.teamAllies) {
            return false;
        }
        String team = ownerTeam();
        return team != null && player.getTeam() != null
                && team.equals(player.getTeam().getName());
    }

    private @Nullable String ownerTeam() {
        // Looks up the owner only when the level is set; if the owner is online the cached team
        // name is refreshed, and if not the saved name is used as is.
        Player owner = unit.owner != null && level != null ? level.getPlayerByUUID(unit.owner) : null;
        if (owner != null) {
            ownerTeam = owner.getTeam() == null ? null : owner.getTeam().getName();
        }
        return ownerTeam;
    }

    /** Claim (or change) ownership. Same class, same state — tame is this, nothing else. */
    public void claim(Player player) {
        // Saves the player's name and team too, so messages and the offline team check work.
        // sync() pushes the new owner to clients.
        unit.owner = player.getUUID();
        ownerName = player.getGameProfile().getName();
        ownerTeam = player.getTeam() == null ? null : player.getTeam().getName();
        persistent = true;
        sync();
    }

    /** Hand the turret to another owner. */
    public void setOwner(UUID owner, String name) {
        // Leaves the team cache as it is until ownerTeam() next finds the new owner online.
        unit.owner = owner;
        ownerName = name == null ? "" : name;
        persistent = true;
        sync();
    }

    /** New id, so a head bound to the old one is no longer found. */
    public void newTurretId() {
        // head() looks up entities by this id, so the old head is no longer found and the next
        // ensureHead spawns a new one.
        turretId = UUID.randomUUID();
        setChanged();
    }

    // ------------------------------------------------------------------ the head

    public @Nullable TurretHead head() {
        // Works only on the server; on the client it always returns null. A dead entity with the
        // right id also counts as no head.
        if (level instanceof ServerLevel sl) {
            Entity e = sl.getEntity(turretId);
            return e instanceof TurretHead h && h.isAlive() ? h : null;
        }
        return null;
    }

    private EntityType<? extends TurretHead> headType() {
        // Which entity type the head should be depends on ownership, so claiming a turret changes
        // the required type.
        return isEnemy() ? DefenseRegistry.ENEMY_TURRET_HEAD.get() : DefenseRegistry.TURRET_HEAD.get();
    }

    /** Ensure a live head of the right type exists under {@link #turretId}; a head
     *  of the wrong type is replaced. */
    public void ensureHead(ServerLevel level) {
        // Runs every tick; it returns at once when the bound head is alive and of the right type.
        TurretHead current = head();
        if (current != null && current.getType() == headType()) {
            return; // already bound, alive, and still the right kind
        }
        if (current != null) {
            current.discard(); // kind changed (claim/capture)
        }
        // Until the chunk's entities have loaded, head() can miss an existing head; spawning then
        // could leave two heads with the same id.
        if (!level.areEntitiesLoaded(ChunkPos.asLong(worldPosition))) {
            return; // wait until the chunk's entities are loaded, or a duplicate could spawn
        }
        TurretHead head = headType().create(level);
        if (head == null) {
            return;
        }
        // Giving the head the turret's id is what lets head() find it again after a reload.
        head.setUUID(turretId);
        head.bind(this);
        level.addFreshEntity(head);
    }

    /** Where the barrel is, for the head's position. */
    public double headY() {
        // For a block at y=64 the head sits at 64.4 when flush and at 65.1 when fully raised (64 +
        // 1 − 0.6 + 0.7).
        return worldPosition.getY() + 1.0 - HEAD_HEIGHT + extension * RISE;
    }

    /** Whether the head may fire: fully raised, powered, allowed by redstone, gun
     *  mounted, and not holding fire. */
    public boolean fireAllowed() {
        // Only an owned turret can hold fire; an enemy turret ignores the stance check.
        return extension >= 1f
                && energy.getEnergyStored() > 0
                && redstoneAllows()
                && gun().getItem() instanceof IGun
                && (isEnemy() || unit.stance != OwnedUnit.Stance.HOLD_FIRE);
    }

    /** Health written back by the head. */
    public void setHealthFromHead(float value) {
        // Clamped to 0..maxHealth(); unlike readItemState this clamp allows 0.
        health = Math.max(0f, Math.min(maxHealth(), value));
        setChanged();
    }

    // ------------------------------------------------------------------ tick

    public static void serverTick(Level level, BlockPos pos, BlockState state, TurretBlockEntity be) {
        // Does nothing on the client, so tick() always gets a ServerLevel.
        if (level instanceof ServerLevel sl) {
            be.tick(sl, pos, state);
        }
    }

    /** Spreads the periodic work so many turrets don't do it on the same tick.
     *  Position-derived, so nothing needs saving. */
    private int phase() {
        // floorMod keeps the result in 0..19 even for negative hash codes, so each turret does its
        // periodic work on one of 20 tick offsets.
        return Math.floorMod(worldPosition.hashCode(), 20);
    }

    private void tick(ServerLevel level, BlockPos pos, BlockState state) {
        // items that found no slot drop on top of the block
        if (!overflow.isEmpty()) {
            // Overflow comes from adoptLegacy; each stack pops above the block, and the list is
            // then emptied so nothing drops twice.
            overflow.forEach(s -> Block.popResource(level, pos.above(), s));
            overflow.clear();
        }
        boolean redstoneOk = redstoneAllows();
        // Fuel is burned before the power check below, so energy made this tick already counts for
        // raising and status.
        burnFuel(redstoneOk);

        // The head may still be null after this when chunk entities are not loaded yet; the
        // extension target then drops to 0.
        ensureHead(level);
        TurretHead head = head();
        ItemStack gun = gun();
        boolean hasGun = gun.getItem() instanceof IGun;
        boolean powered = energy.getEnergyStored() > 0;

        // --- extension ---
        float target = wantExtended && redstoneOk && hasGun && powered && head != null ? 1f : 0f;
        // The flat extension cost is charged only when a rise starts from fully flush, so a turret
        // already partly raised keeps rising without paying again.
        if (target > extension && extension <= 0f) {
            // Raising costs the flat extension draw up front; fail and stay down.
            if (tryConsume(effectiveCost(DefenseConfig.extendEnergy()))) {
                level.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.5f, 1.3f);
            } else {
                // Failing to pay keeps the target at 0, so a turret that is flush with too little
                // energy stays down.
                target = 0f;
            }
        } else if (target < extension && extension >= 1f) {
            // The retract sound plays only when leaving the fully raised position, not on every
            // step down.
            level.playSound(null, pos, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.5f, 1.3f);
        }
        float before = extension;
        float step = (float) (EXTEND_STEP * speedFactor());
        // Moves one step toward the target and stops there, so at a step of 0.1 an extension of
        // 0.95 heading up becomes 1 and not 1.05.
        extension = target > extension
                ? Math.min(target, extension + step) : Math.max(target, extension - step);
        if (extension != before) {
            setChanged();
            if (extension <= 0f) {
                level.playSound(null, pos, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.4f, 1.4f);
            }
        }

        // --- power draw: while raised, and per round fired ---
        if (extension > 0f && ++readyTicks >= effectiveInterval(DefenseConfig.readyTicksPerFe())) {
            readyTicks = 0;
            energy.consume(1);
        }
        int inGun = hasGun ? GunChamber.roundsInGun(gun) : 0;
        // Only a drop in loaded rounds is charged: from 30 to 27 costs three times the shot cost,
        // while a reload that raises the count costs nothing.
        if (lastRounds >= 0 && inGun < lastRounds) {
            energy.consume(effectiveCost(DefenseConfig.shotEnergy()) * (lastRounds - inGun));
        }
        if (inGun != lastRounds) {
            lastRounds = inGun;
            setChanged();
        }

        // --- periodic work (position-phased) ---
        if ((level.getGameTime() + phase()) % 20L == 0) {
            pullSupply();
            // Called only for its side effect of refreshing the team cache while the owner is
            // online.
            ownerTeam(); // keep the cache fresh for when they log off
        }

        // --- idle reload: with no target, top the gun up every 40 ticks ---
        if (head != null && extension >= 1f && head.getTarget() == null
                && hasGun && ++idleReload >= 40) {
            idleReload = 0;
            Autoloader.fill(head, gun);
        }

        // --- status, alert block state and comparator output ---
        TurretStatus was = status;
        // The bell plays only when the status first turns to ENGAGING.
        status = computeStatus(redstoneOk, hasGun, powered, head);
        if (status == TurretStatus.ENGAGING && was != TurretStatus.ENGAGING) {
            level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.5f, 1.6f);
        }
        boolean alert = status == TurretStatus.ENGAGING;
        // The block state is written only when the alert value actually changes, which avoids a
        // block update every tick.
        if (state.hasProperty(TurretBlock.ALERT)
                && state.getValue(TurretBlock.ALERT) != alert) {
            level.setBlock(pos, state.setValue(TurretBlock.ALERT, alert), Block.UPDATE_ALL);
        }
        // Neighbours are told about the output signal only when the status has changed.
        if (was != status) {
            level.updateNeighbourForOutputSignal(pos, state.getBlock());
        }

        // --- defence-mode despawn ---
        if (isEnemy() && !persistent && (level.getGameTime() + phase()) % 20L == 0) {
            despawnCheck(level);
        }
    }

    private TurretStatus computeStatus(boolean redstoneOk, boolean hasGun, boolean powered,
            @Nullable TurretHead head) {
        // The first check that matches wins, so a jammed head is reported even when the turret
        // also has no gun or no energy.
        if (head != null && RobotJam.isJammed(head)) {
            return TurretStatus.JAMMED;
        }
        if (!hasGun) {
            return TurretStatus.NO_WEAPON;
        }
        if (!powered) {
            return TurretStatus.NO_ENERGY;
        }
        if (!redstoneOk) {
            return TurretStatus.REDSTONE_PAUSED;
        }
        if (!wantExtended) {
            return TurretStatus.RETRACTED;
        }
        // Counts stash and gun rounds only, not the ring; a turret with a full ring but an empty
        // stash and gun shows NO_AMMO until pullSupply runs.
        if (rounds() <= 0) {
            return TurretStatus.NO_AMMO;
        }
        if (!isEnemy() && unit.stance == OwnedUnit.Stance.HOLD_FIRE) {
            return TurretStatus.HOLD_FIRE;
        }
        // ENGAGING needs a target and full extension; anything else that gets this far is READY.
        return head != null && head.getTarget() != null && extension >= 1f
                ? TurretStatus.ENGAGING : TurretStatus.READY;
    }

    /** Top the stash up from the ring with rounds matching the gun, in slot order. */
    void pullSupply() {
        // With a configured level of 64 and 40 rounds in the stash, need is 24; a ring slot with
        // 10 matching rounds gives 10, leaving 14 for later slots.
        Optional<ResourceLocation> want = ammoId();
        if (want.isEmpty()) {
            return;
        }
        // When the stash is already at or above the configured level, need is 0 or less and the
        // loop does not run.
        int need = DefenseConfig.supplyRounds() - ammo.totalRounds();
        for (int i = 0; i < supply.getSlots() && need > 0; i++) {
            ItemStack s = supply.getStackInSlot(i);
            if (s.getItem() instanceof IAmmo a && a.getAmmoId(s).equals(want.get())) {
                // Extraction and insertion are first simulated to find how many rounds the stash
                // will really accept; only that count is then taken out for real, so no rounds are
                // lost.
                ItemStack taken = supply.extractItem(i, need, true);
                ItemStack rest = ItemHandlerHelper.insertItemStacked(ammo, taken, true);
                int n = taken.getCount() - rest.getCount();
                if (n > 0) {
                    ItemHandlerHelper.insertItemStacked(ammo, supply.extractItem(i, n, false), false);
                    need -= n;
                }
            }
        }
    }

    private void despawnCheck(ServerLevel level) {
        // A range of -1 finds the nearest player at any distance, and the flag allows creative
        // players to count.
        Player near = level.getNearestPlayer(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                worldPosition.getZ() + 0.5, -1, false);
        // With no player in the level, nothing changes: lonelyTicks neither grows nor resets.
        if (near == null) {
            return; // no one there to notice
        }
        double dist = near.distanceToSqr(worldPosition.getCenter());
        // Distances are compared squared; beyond 128 blocks the turret vanishes at once.
        if (dist > DESPAWN_FAR * DESPAWN_FAR) {
            vanish(level);
            return;
        }
        // Lonely time accrues while the nearest player stays beyond DESPAWN_NEAR.
        lonelyTicks = dist > DESPAWN_NEAR * DESPAWN_NEAR ? lonelyTicks + 20 : 0;
        if (lonelyTicks >= DESPAWN_LONELY_TICKS) {
            vanish(level);
        }
    }

    private void vanish(ServerLevel level) {
        // Must be set before removeBlock, so the destroy() that block removal may call drops no
        // loot.
        dropsHandled = true; // deliberate — a despawned turret leaves nothing behind
        TurretHead head = head();
        if (head != null) {
            head.discard();
        }
        level.removeBlock(worldPosition, false);
    }

    // ------------------------------------------------------------------ lifecycle / loot

    /**
     * Destruction. Enemies drop their loot here; owned turrets drop as the turret
     * item at a quarter health, plus their loose stacks.
     */
    public void destroy() {
        // Runs only on the server and only once; dropsHandled blocks any later call.
        if (!(level instanceof ServerLevel sl) || dropsHandled) {
            return;
        }
        BlockPos pos = worldPosition;
        if (isEnemy()) {
            dropEnemyLoot(sl);
        } else {
            // Health is lowered before toItem() so the item carries it: a maximum of 40 gives 10,
            // and the floor of 1 matters only for very low maximums.
            health = Math.max(1f, maxHealth() * 0.25f);
            Block.popResource(sl, pos, toItem());
            for (ItemStack s : looseItems()) {
                Block.popResource(sl, pos, s);
            }
        }
        dropsHandled = true;
        TurretHead head = head();
        if (head != null) {
            head.discard();
        }
        sl.sendParticles(ParticleTypes.EXPLOSION, pos.getX() + 0.5, pos.getY() + 1.0,
                pos.getZ() + 0.5, 1, 0, 0, 0, 0);
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, pos.getX() + 0.5, pos.getY() + 1.0,
                pos.getZ() + 0.5, 12, 0.3, 0.3, 0.3, 0.02);
        sl.playSound(null, pos, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 0.8f, 1.4f);
        // From TurretBlock.onRemove the position already holds the block replacing the turret.
        if (sl.getBlockState(pos).getBlock() instanceof TurretBlock) sl.removeBlock(pos, false);
    }

    /** Iron and redstone always, the gun only by the configured chance, and about
     *  half of some stash stacks. */
    private void dropEnemyLoot(ServerLevel level) {
        BlockPos pos = worldPosition;
        // Drops 4 to 8 iron nuggets and 1 to 2 redstone, since nextInt(n) gives 0 to n−1.
        Block.popResource(level, pos, new ItemStack(Items.IRON_NUGGET, 4 + level.random.nextInt(5)));
        Block.popResource(level, pos, new ItemStack(Items.REDSTONE, 1 + level.random.nextInt(2)));
        // Uses the server config chance when it has loaded, and 0.05 before that.
        double gunChance = TmConfig.SERVER_SPEC.isLoaded() ? TmConfig.MOB_GUN_DROP_CHANCE.get() : 0.05;
        if (!gun().isEmpty() && level.random.nextDouble() < gunChance) {
            Block.popResource(level, pos, gun().copy());
        }
        // Each stash stack has an even chance to spill half of itself.
        for (int i = 0; i < ammo.getSlots(); i++) {
            ItemStack s = ammo.getStackInSlot(i);
            if (!s.isEmpty() && level.random.nextBoolean()) {
                // Drops half of each chosen stack, at least one: 7 gives 3, 1 gives 1. The stash
                // itself is left as is.
                Block.popResource(level, pos, s.copyWithCount(Math.max(1, s.getCount() / 2)));
            }
        }
    }

    /** Everything in the supply ring, fuel and upgrade slots. */
    public List<ItemStack> looseItems() {
        // Copies each non-empty stack from the supply ring, the fuel slots and the upgrade slots;
        // the gun and stash are left out because toItem carries them.
        List<ItemStack> out = new ArrayList<>();
        for (IItemHandler h : List.of(supply, fuel, upgrades)) {
            for (int i = 0; i < h.getSlots(); i++) {
                if (!h.getStackInSlot(i).isEmpty()) {
                    out.add(h.getStackInSlot(i).copy());
                }
            }
        }
        return out;
    }

    /** Gun, stash, and loose stacks. */
    public List<ItemStack> allItems() {
        // Gun first, then stash stacks, then the loose stacks, all as copies.
        List<ItemStack> out = new ArrayList<>();
        if (!gun().isEmpty()) {
            out.add(gun().copy());
        }
        for (int i = 0; i < ammo.getSlots(); i++) {
            if (!ammo.getStackInSlot(i).isEmpty()) {
                out.add(ammo.getStackInSlot(i).copy());
            }
        }
        out.addAll(looseItems());
        return out;
    }

    public boolean dropsHandled() {
        return dropsHandled;
    }

    public void markDropsHandled() {
        dropsHandled = true;
    }

    /** The turret item, carrying gun, stash and settings as components. */
    public ItemStack toItem() {
        // collectComponents gathers what collectImplicitComponents sets, so the item holds the
        // gun, the stash and the settings that placing it applies again.
        ItemStack stack = new ItemStack(DefenseRegistry.SENTRY_TURRET.get());
        stack.applyComponents(collectComponents());
        return stack;
    }

    /** Pick up: give the turret item and loose stacks back, remove the head and the block. */
    public void pickUp(Player player) {
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        // Marked before the block is removed, so the destroy() that follows drops nothing more.
        dropsHandled = true; // picked up is the owner keeping them — not a death
        ItemHandlerHelper.giveItemToPlayer(player, toItem());
        for (ItemStack s : looseItems()) {
            ItemHandlerHelper.giveItemToPlayer(player, s);
        }
        TurretHead head = head();
        if (head != null) {
            head.discard();
        }
        sl.playSound(null, worldPosition, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.8f, 0.8f);
        sl.removeBlock(worldPosition, false);
    }

    // ------------------------------------------------------------------ interaction

    public InteractionResult interact(Player player, InteractionHand hand) {
        // The order of checks matters: the override chip and ammo feeding come before the
        // ownership test, so anyone can use them on any turret.
        if (level == null) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.getItemInHand(hand);
        if (level.isClientSide()) {
            // On the client it only returns SUCCESS; all the work happens on the server.
            return InteractionResult.SUCCESS;
        }
        if (held.is(Companions.OVERRIDE_CHIP.get())) {
            overrideChip(player, held);
            return InteractionResult.SUCCESS;
        }
        // Anyone may feed ammo, enemy turrets included.
        if (held.getItem() instanceof IAmmo) {
            // The message shows the rounds just moved and the new total of stash, gun and ring.
            int n = loadAmmo(held);
            player.displayClientMessage(n > 0
                    ? Component.translatable("message.selrino.turret.loaded", n, rounds() + supplyRounds())
                    : Component.translatable("message.selrino.turret.full"), true);
            return InteractionResult.SUCCESS;
        }
        // Everything from here is the owner's business.
        if (isEnemy()) {
            player.displayClientMessage(Component.translatable("message.selrino.turret.enemy"), true);
            return InteractionResult.SUCCESS;
        }
        if (!isOwner(player)) {
            player.displayClientMessage(Component.translatable("message.selrino.turret.owned_by", ownerName), true);
            return InteractionResult.SUCCESS;
        }
        // An iron ingot repairs only when health is below the maximum; at full health the click
        // goes on to the later checks.
        if (held.is(Items.IRON_INGOT) && health < maxHealth()) {
            health = Math.min(maxHealth(), health + REPAIR_PER_INGOT);
            TurretHead head = head();
            if (head != null) {
                // The head's health is set too, so the head cannot write an older value back
                // through setHealthFromHead.
                head.setHealth(health);
            }
            if (!player.getAbilities().instabuild) {
                held.shrink(1);
            }
            level.playSound(null, worldPosition, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.4f, 1.5f);
            player.displayClientMessage(Component.translatable("message.selrino.turret.repaired",
                    Math.round(health), Math.round(maxHealth())), true);
            setChanged();
            return InteractionResult.SUCCESS;
        }
        if (held.getItem() instanceof DroneControllerItem) {
            TurretHead head = head();
            if (head != null) {
                // Does nothing without a live head, though the click still returns SUCCESS.
                DroneControllerItem.link(held, head);
                player.displayClientMessage(Component.translatable("message.selrino.unit.linked",
                        head.getDisplayName()), true);
            }
            return InteractionResult.SUCCESS;
        }
        // Swap the gun in the weapon slot.
        if (held.getItem() instanceof IGun) {
            // The old gun is copied before it is overwritten; setting the slot resets lastRounds,
            // so the swap is not charged as shots.
            ItemStack old = gun().copy();
            weapon.setStackInSlot(0, held.copyWithCount(1));
            held.shrink(1);
            if (!old.isEmpty()) {
                ItemHandlerHelper.giveItemToPlayer(player, old);
            }
            player.displayClientMessage(Component.translatable("message.selrino.unit.gun_mounted",
                    gun().getHoverName()), true);
            return InteractionResult.SUCCESS;
        }
        // With an empty hand, sneaking picks the turret up; without sneaking the menu opens.
        if (held.isEmpty() && player.isShiftKeyDown()) {
            pickUp(player);
            return InteractionResult.SUCCESS;
        }
        if (held.isEmpty() && player instanceof ServerPlayer sp) {
            sp.openMenu(this, worldPosition);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /** Same-ammo rule: matching rounds into the stash, the rest into the ring.
     *  Returns rounds taken from the hand. */
    public int loadAmmo(ItemStack held) {
        int before = held.getCount();
        // Rounds that fit go to the stash first and the rest to the ring: holding 20 fitting
        // rounds with 12 stash spaces and room for 8 in the ring moves all 20.
        ItemStack rest = fitsGun(held) ? ItemHandlerHelper.insertItemStacked(ammo, held.copy(), false) : held.copy();
        rest = ItemHandlerHelper.insertItemStacked(supply, rest, false);
        int moved = before - rest.getCount();
        // Only what was actually placed is taken from the hand; anything left over stays with the
        // player.
        held.shrink(moved);
        return moved;
    }

    /** Use an override chip on an enemy turret at low health: claim it, contents intact. */
    public boolean overrideChip(Player player, ItemStack chip) {
        // Returns false without using the chip for owned turrets or while health is above the tame
        // threshold.
        if (!(level instanceof ServerLevel sl)) {
            return false;
        }
        if (!isEnemy()) {
            return false;
        }
        // Capture is allowed only at or below maxHealth times UnitLogic.TAME_HEALTH.
        if (health > maxHealth() * UnitLogic.TAME_HEALTH) {
            player.displayClientMessage(Component.translatable("message.selrino.unit.tame_hint",
                    Math.round(40f)), true);
            return false;
        }
        TurretHead old = head();
        // Claim comes first so the new owner is in place; the new id then unbinds the wild head,
        // and ensureHead spawns an owned head on the next tick.
        claim(player);
        newTurretId(); // the wild head is no longer bound
        if (old != null) {
            old.discard();
        }
        if (!player.getAbilities().instabuild) {
            chip.shrink(1);
        }
        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, worldPosition.getX() + 0.5,
                worldPosition.getY() + 1.2, worldPosition.getZ() + 0.5, 20, 0.4, 0.4, 0.4, 0.1);
        sl.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8f, 1.6f);
        player.displayClientMessage(Component.translatable("message.selrino.turret.captured"), true);
        return true;
    }

    public void toggleExtended() {
        // Only flips the wish; the next tick moves the extension and charges the cost of raising.
        wantExtended = !wantExtended;
        setChanged();
    }

    /** Container button clicks from the GUI. Owner-only — the menu only opens for them,
     *  but the packet can't be trusted. */
    public boolean handleButton(Player player, int id) {
        // Ownership is checked again here because the button id comes from a client packet.
        if (!isOwner(player)) {
            return false;
        }
        switch (id) {
            case BUTTON_REDSTONE -> setRedstoneMode(redstoneMode.next());
            case BUTTON_EXTEND -> toggleExtended();
            // Without a live head the settings cannot open and the button returns false; the
            // turret menu is closed before the settings screen opens.
            case BUTTON_SETTINGS -> {
                TurretHead head = head();
                if (head == null) {
                    return false;
                }
                if (player instanceof ServerPlayer sp) {
                    sp.closeContainer();
                }
                CompanionNetwork.openSettings(player, head);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ setup from outside

    /** Spawn-time fill: a wild turret comes armed, stocked, and fully powered. */
    public void setupEnemy(ItemStack gun, List<ItemStack> rounds, boolean persistent) {
        // Clears the owner, making the turret an enemy; stash overflow goes to the ring, and
        // anything that fits neither is not kept.
        unit.owner = null;
        ownerName = "";
        this.persistent = persistent;
        weapon.setStackInSlot(0, gun.copyWithCount(1));
        for (ItemStack s : rounds) {
            ItemStack rest = ItemHandlerHelper.insertItemStacked(ammo, s.copy(), false);
            if (!rest.isEmpty()) {
                ItemHandlerHelper.insertItemStacked(supply, rest, false);
            }
        }
        // Fills energy to capacity and health to maximum so a newly spawned enemy turret is ready
        // at once.
        energy.setStoredForSync(energy.getMaxEnergyStored());
        health = maxHealth();
        setChanged();
    }

    /** Takes over a legacy turret's gun, items and settings; what doesn't fit goes to overflow. */
    public void adoptLegacy(ItemStack gun, List<ItemStack> rest, @Nullable OwnedUnit.State settings, float healthShare) {
        // A non-gun item in the gun position is not lost but goes to overflow.
        if (gun.getItem() instanceof IGun) {
            weapon.setStackInSlot(0, gun.copyWithCount(1));
        } else if (!gun.isEmpty()) {
            overflow.add(gun.copy());
        }
        for (ItemStack s : rest) {
            if (s.isEmpty()) {
                continue;
            }
            // The same routing as loadAmmo; whatever fits neither the stash nor the ring goes to
            // overflow and drops above the block on the next tick.
            ItemStack left = fitsGun(s) ? ItemHandlerHelper.insertItemStacked(ammo, s.copy(), false) : s.copy();
            left = ItemHandlerHelper.insertItemStacked(supply, left, false);
            if (!left.isEmpty()) {
                overflow.add(left);
            }
        }
        if (settings != null) {
            copySettings(settings);
        }
        energy.setStoredForSync(energy.getMaxEnergyStored());
        // A share of 0.5 with a maximum of 40 gives 20 health; the floor of 1 stops a share of 0
        // from leaving a turret with no health.
        health = Math.max(1f, maxHealth() * healthShare);
        setChanged();
    }

    private void copySettings(OwnedUnit.State from) {
        // targets is cloned and allies is refilled, so this turret never shares a settings object
        // with the source; owner, mode and guardPos are not copied.
        unit.targets = from.targets.clone();
        unit.stance = from.stance;
        unit.teamAllies = from.teamAllies;
        unit.allies.clear();
        unit.allies.addAll(from.allies);
    }

    /** Items that found no slot (legacy adoption); dropped on top of the block next tick. */
    private final List<ItemStack> overflow = new ArrayList<>();

    /**
     * Returns the live list, so callers can add to it or clear it directly.
     */
    public List<ItemStack> overflow() {
        return overflow;
    }

    // ------------------------------------------------------------------ menu / capabilities

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.selrino.sentry_turret");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The menu gets this block entity, and with it the ContainerData above.
        return new TurretMenu(id, inventory, this);
    }

    /**
     * The handler automation sees: 9 supply slots, then fuel slot 0. The bottom face
     * only extracts supply; every other face only inserts.
     */
    public IItemHandler itemHandlerFor(@Nullable Direction side) {
        // A new view is made for each call; only the DOWN side is the bottom, so a null side
        // counts as an inserting face.
        return new AutomationView(this, side == Direction.DOWN);
    }

    private record AutomationView(TurretBlockEntity be, boolean bottom) implements IItemHandler {
        @Override
        public int getSlots() {
            // Nine supply slots plus the single fuel slot.
            return SUPPLY_SLOTS + 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Any index of 9 or more reads fuel slot 0.
            return slot < SUPPLY_SLOTS ? be.supply.getStackInSlot(slot) : be.fuel.getStackInSlot(0);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // The bottom face refuses every insert and returns the stack unchanged.
            if (bottom) {
                return stack;
            }
            return slot < SUPPLY_SLOTS ? be.supply.insertItem(slot, stack, simulate)
                    : be.fuel.insertItem(0, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Only supply slots can be extracted, and only from the bottom; fuel can never be
            // taken out this way.
            return bottom && slot < SUPPLY_SLOTS ? be.supply.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            // Reports 64 for every slot; the real limits come from the wrapped handlers.
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Always false on the bottom face, matching insertItem there.
            return !bottom && (slot < SUPPLY_SLOTS ? be.supply.isItemValid(slot, stack)
                    : be.fuel.isItemValid(0, stack));
        }
    }

    // ------------------------------------------------------------------ components

    // Gun + stash go out/in via DataComponents.CONTAINER, settings via TURRET_STATE.

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput input) {
        super.applyImplicitComponents(input);
        // The list has seven positions, the gun at index 0 and the stash at 1 to 6, matching
        // collectImplicitComponents.
        NonNullList<ItemStack> items = NonNullList.withSize(1 + AMMO_SLOTS, ItemStack.EMPTY);
        input.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(items);
        // An item at index 0 that is not a gun is ignored and does not replace the mounted gun.
        if (items.get(0).getItem() instanceof IGun) {
            weapon.setStackInSlot(0, items.get(0).copyWithCount(1));
        }
        for (int i = 0; i < AMMO_SLOTS; i++) {
            // Every stash slot is overwritten, so an item without the component ends up with an
            // empty stash.
            ammo.setStackInSlot(i, items.get(1 + i).copy());
        }
        CustomData state = input.get(DefenseRegistry.TURRET_STATE.get());
        if (state != null) {
            // Settings, energy and health are read only when the item has the turret state
            // component.
            readItemState(state.copyTag());
        }
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // Writes the gun and then the six stash slots in the same order that
        // applyImplicitComponents reads them.
        List<ItemStack> items = new ArrayList<>();
        items.add(gun().copy());
        for (int i = 0; i < AMMO_SLOTS; i++) {
            items.add(ammo.getStackInSlot(i).copy());
        }
        builder.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
        builder.set(DefenseRegistry.TURRET_STATE.get(), CustomData.of(writeItemState()));
    }

    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        // These keys are carried by the CONTAINER component, so they are left out of the item's
        // saved block entity tag.
        tag.remove("weapon");
        tag.remove("ammo");
    }

    private CompoundTag writeItemState() {
        CompoundTag t = new CompoundTag();
        t.putInt("energy", energy.getEnergyStored());
        t.putFloat("health", health);
        t.putBoolean("extend", wantExtended);
        t.putString("redstone", redstoneMode.name());
        // A fresh State holds only targets, stance and allies, so the owner in unit is not written
        // and whoever places the item gets the turret's settings without its ownership.
        OwnedUnit.State copy = new OwnedUnit.State();
        copy.targets = unit.targets.clone();
        copy.stance = unit.stance;
        copy.teamAllies = unit.teamAllies;
        copy.allies.addAll(unit.allies);
        copy.save(t); // settings only; the owner is left out
        return t;
    }

    private void readItemState(CompoundTag t) {
        energy.setStoredForSync(t.getInt("energy"));
        // Health from the item is clamped to between 1 and the maximum; when the key is missing
        // the turret starts at full health.
        health = t.contains("health") ? Math.max(1f, Math.min(maxHealth(), t.getFloat("health"))) : maxHealth();
        // A missing key means extend, matching the default of the field.
        wantExtended = !t.contains("extend") || t.getBoolean("extend");
        try {
            if (t.contains("redstone")) {
                redstoneMode = RedstoneMode.valueOf(t.getString("redstone"));
            }
        } catch (IllegalArgumentException ignored) {
            // An unknown mode name falls back to IGNORE, so a bad value cannot stop the turret
            // from loading.
            redstoneMode = RedstoneMode.IGNORE;
        }
        OwnedUnit.State read = new OwnedUnit.State();
        read.load(t);
        // Settings pass through copySettings, so reading an item never sets an owner.
        copySettings(read);
    }

    // ------------------------------------------------------------------ world NBT

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The turret id is saved so the head already in the world is found again after a reload.
        tag.putUUID("turretId", turretId);
        unit.save(tag);
        tag.putString("ownerName", ownerName);
        if (ownerTeam != null) {
            tag.putString("ownerTeam", ownerTeam);
        }
        tag.put("weapon", weapon.serializeNBT(registries));
        tag.put("ammo", ammo.serializeNBT(registries));
        tag.put("supply", supply.serializeNBT(registries));
        tag.putFloat("health", health);
        tag.putFloat("extension", extension);
        tag.putBoolean("wantExtended", wantExtended);
        tag.putBoolean("persistent", persistent);
        tag.putInt("lonely", lonelyTicks);
        // The overflow list is written only when not empty; loadAdditional treats a missing list
        // as empty.
        if (!overflow.isEmpty()) {
            ListTag list = new ListTag();
            for (ItemStack s : overflow) {
                list.add(s.save(registries));
            }
            tag.put("overflow", list);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.hasUUID("turretId")) {
            turretId = tag.getUUID("turretId");
        }
        unit.load(tag);
        // Forced again after unit.load so the turret always guards its own block, whatever the tag
        // held.
        unit.mode = OwnedUnit.Mode.GUARD;
        unit.guardPos = worldPosition;
        ownerName = tag.getString("ownerName");
        ownerTeam = tag.contains("ownerTeam") ? tag.getString("ownerTeam") : null;
        if (tag.contains("weapon")) {
            weapon.deserializeNBT(registries, tag.getCompound("weapon"));
        }
        if (tag.contains("ammo")) {
            ammo.deserializeNBT(registries, tag.getCompound("ammo"));
        }
        if (tag.contains("supply")) {
            supply.deserializeNBT(registries, tag.getCompound("supply"));
        }
        // A missing health key loads as full health; a saved value is used without clamping.
        health = tag.contains("health") ? tag.getFloat("health") : maxHealth();
        extension = tag.getFloat("extension");
        wantExtended = !tag.contains("wantExtended") || tag.getBoolean("wantExtended");
        // Missing flags load as true, so a tag without them gives an extending, persistent turret.
        persistent = !tag.contains("persistent") || tag.getBoolean("persistent");
        lonelyTicks = tag.getInt("lonely");
        // Cleared before reading so a second load cannot keep stacks from the first.
        overflow.clear();
        ListTag list = tag.getList("overflow", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ItemStack.parse(registries, list.getCompound(i)).ifPresent(overflow::add);
        }
        lastRounds = -1; // re-baseline next tick
    }

    // ------------------------------------------------------------------ client sync

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get only the id, unit settings and owner name; inventory, health and power reach
        // an open menu through ContainerData instead.
        CompoundTag tag = new CompoundTag();
        tag.putUUID("turretId", turretId);
        unit.save(tag);
        tag.putString("ownerName", ownerName);
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        // The update packet uses getUpdateTag, so it carries the same three values.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // The id is read only when it is present, and mode and guardPos are not forced here as
        // they are in loadAdditional.
        if (tag.hasUUID("turretId")) {
            turretId = tag.getUUID("turretId");
        }
        unit.load(tag);
        ownerName = tag.getString("ownerName");
    }

    private void sync() {
        setChanged();
        // Only the server sends the block update; on the client this only marks the block entity
        // as changed.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    // ------------------------------------------------------------------ helpers

    static boolean isMagazine(ItemStack stack) {
        return stack.getItem() instanceof MagazineItem;
    }
}
