package com.selrino.boss;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.util.AttachmentDataUtils;
import com.tacz.guns.util.DefaultGunAttachments;
import com.selrino.ammo.AmmoClass;
import com.selrino.armor.ArmorEffects;
import com.selrino.boss.fight.BossFx;
import com.selrino.boss.fight.GigaMoves;
import com.selrino.boss.fight.Shake;
import com.selrino.boss.fight.SignatureMove;
import com.selrino.boss.fight.SteveMoves;
import com.selrino.casing.CasingEjector;
import com.selrino.mob.GunnerSupport;
import com.selrino.mob.Loadout;
import com.selrino.mob.LoadoutManager;
import com.selrino.mob.ai.GunChamber;
import com.selrino.mob.ai.TakeCoverGoal;
import com.selrino.mob.ai.TakesCover;
import com.selrino.mob.tactical.BossBar;
import com.selrino.mob.tactical.Faction;
import com.selrino.mob.tactical.TacticalMob;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Dual-wielding gunner boss: stash-fed pistol reloads, rocket volleys, an
 * optional secondary salvo, grenades and a low-health nuke call-in that
 * lands as a blast followed by a fallout cloud. Three health phases unlock
 * further abilities.
 */
public class CommandoSteve extends TacticalMob implements TakesCover {

    // --- action ids (animation states) ---
    public static final int ACTION_ROCKETS = 1;
    public static final int ACTION_NUKE = 2;
    public static final int ACTION_COVER = 3;
    /** Taunt: smoke rising while he celebrates. */
    public static final int ACTION_TAUNT = 4;
    /** AoE slam after a hop. */
    public static final int ACTION_SLAM = 5;
    /** Sideways flit around the target. */
    public static final int ACTION_DASH = 6;
    /** Aura pose with the shades on. */
    public static final int ACTION_SHADES = 7;
    /** Pistols-out 360 spin: bullet hose in every direction. */
    public static final int ACTION_SPIN = 8;
    /** Line of strikes; he walks away while they land. */
    public static final int ACTION_STRIKE = 9;
    public static final int ACTION_ROLL_LEFT = 10;
    public static final int ACTION_ROLL_RIGHT = 11;
    /** Stand, exhale. */
    public static final int ACTION_PUFF = 12;
    /** Arms-crossed brooding. */
    public static final int ACTION_CROSS = 13;
    /** Walk away from a danger point with his back turned. */
    public static final int ACTION_WALK_AWAY = 14;
    public static final int ACTION_ROLL_BACK = 15;

    /** Quick combat roll - directional, ~12 tick roll. */
    public static final int ROLL_TICKS = 12;
    /** Ticks at the start of a roll that keep pushing. */
    public static final int ROLL_PUSH_TICKS = 5;
    public static final int ROLL_COOLDOWN = 40;
    /** Chance to roll when hit by a projectile. */
    public static final float ROLL_CHANCE = 0.7F;
    /** Chance to roll when shot at. */
    public static final float SHOT_AT_ROLL_CHANCE = 0.3F;
    /** Chance per tick while an aiming player is lined up on him. */
    public static final float AIMED_ROLL_CHANCE = 0.12F;
    /** Chance per check to roll away when the target is closer than keepMin. */
    public static final float CLOSE_ROLL_CHANCE = 0.05F;
    /** Chance per check when the target is closer than 60% of keepMin. */
    public static final float TOO_CLOSE_ROLL_CHANCE = 0.15F;
    public static final double SHOT_AT_MISS = 2.5;
    public static final double ROLL_START_SPEED = 0.85;
    public static final double ROLL_HOP = 0.18;
    public static final double ROLL_POWER = 0.12;
    /** Blocks checked along a roll path. */
    public static final int ROLL_REACH = 7;
    /** Body turn speed (deg/tick) while permitted to track. */
    public static final float FACE_TURN = 36.0F;
    /** Max facing error to discharge a shot - he aims before firing. */
    public static final float FIRE_FACING = 25.0F;
    /** Max facing error for select aim-only actions (burst opener, launcher roll). */
    public static final float AIM_FACING = 45.0F;

    /** Exhale animation cycle: build, release, dissipate. */
    public static final int AURA_TICKS = 50;
    public static final int AURA_COOLDOWN = 300;
    /** When the cloud blows out mid-cycle. */
    public static final int PUFF_EXHALE = 28;
    /** Walk-away uptime. */
    public static final int WALK_AWAY_TICKS = 60;
    public static final double WALK_AWAY_SPEED = 0.6;
    public static final int ENTRANCE_TICKS = 40;
    public static final int DEATH_TICKS = 60;
    public static final int ACTION_ASCEND = 16;
    public static final int ACTION_LEAP = 17;
    /** Phase transition pose. */
    public static final int ACTION_POWER = 27;
    public static final int ACTION_LASER = 18;
    public static final int ACTION_FLASHBANG = 19;
    public static final int ACTION_CLAYMORE = 20;
    public static final int ACTION_QUAKE = 21;
    public static final int ACTION_BOULDER = 22;
    public static final int ACTION_CHARGE = 23;
    public static final int ACTION_JUDGMENT = 24;
    public static final int ACTION_BLINK = 25;
    public static final int ACTION_BEAM = 26;
    public static final int ACTION_STUNNED = 28;
    public static final int RIFT_SIGMA_TICKS = 118;
    public static final int RIFT_GIGA_TICKS = 90;
    public static final int HOLY_TICKS = 110;
    public static final int NUKE_PRELUDE_TICKS = 24;
    /** Health ratios at which phases 2 and 3 begin. */
    public static final float PHASE2_AT = 0.6F;
    public static final float PHASE3_AT = 0.3F;
    public static final int TRANSITION_TICKS = 60;
    public static final int SHADES_TICKS = 40;
    public static final int TAUNT_TICKS = 35;
    /** Remaining ability ticks at which the slam lands. */
    public static final int SLAM_WINDUP = 20;
    public static final int SLAM_TICKS = 40;
    public static final int DASH_TICKS = 14;
    public static final int SPIN_TICKS = 40;
    public static final int STRIKE_TICKS = 60;
    public static final int STRIKE_OFFSET = 10;
    public static final int STRIKE_INTERVAL = 10;
    public static final float SLAM_DAMAGE = 8.0F;
    public static final double SLAM_RADIUS = 5.0;
    public static final double TRANSITION_RADIUS = 6.0;
    public static final double DASH_POWER = 1.1;
    public static final int TAUNT_COOLDOWN = 400;
    public static final int SHADES_COOLDOWN = 1200;
    public static final int SLAM_COOLDOWN = 200;
    public static final int DASH_COOLDOWN = 160;
    public static final int SPIN_COOLDOWN = 500;
    public static final int STRIKE_COOLDOWN = 300;
    /** Shared gap between abilities. */
    public static final int ABILITY_COOLDOWN = 50;

    public int entranceTicks() {
        return entranceTicks;
    }

    /** How the fight opens. */
    public enum Entrance {
        NONE,
        SMOKE,
        SKY,
        HOLY,
        RIFT,
        NUKE
    }

    private Entrance entrance = Entrance.NONE;

    /** The opening this fight runs. */
    public Entrance entrance() {
        return entrance;
    }

    /** This opening's total length, fixed when it starts. */
    private int entranceLength;

    public int entranceLength() {
        return entranceLength;
    }

    /**
     * Starts the opening for this spawn. Herobrine never rifts: a rift
     * becomes the holy entrance.
     */
    void startEntrance(Entrance kind) {
        // The swap happens before the length is chosen, so a Herobrine spawn gets the holy
        // entrance's length.
        if (kind == Entrance.RIFT && showStyle() == BossShow.Style.HEROBRINE) {
            kind = Entrance.HOLY;
        }
        entrance = kind;
        entranceLength =
                switch (kind) {
                    case NONE -> 0;
                    case SMOKE, SKY -> ENTRANCE_TICKS;
                    case HOLY -> HOLY_TICKS;
                    case RIFT -> showStyle() == BossShow.Style.GIGA ? RIFT_GIGA_TICKS : RIFT_SIGMA_TICKS;
                    case NUKE -> 134;
                };
        // Entrance countdown and total length start equal. The show step reads elapsed as their
        // difference.
        entranceTicks = entranceLength;
    }

    /** Drops straight into combat. */
    public void skipEntrance() {
        // Only a sky entrance still falling is moved down when skipped.
        if (dropping && entrance == Entrance.SKY) {
            moveTo(getX(), getY() - BossShow.DROP_HEIGHT, getZ(), getYRot(), getXRot());
        }
        entranceTicks = 0;
        dropping = false;
        entrance = Entrance.NONE;
        setNoGravity(false);
        setInvisible(false);
    }

    /** Presentation style: picks moves, entrances and the bar. */
    public BossShow.Style showStyle() {
        return BossShow.Style.SIGMA;
    }

    /** Signature moves unlocked for this style and phase. */
    public List<SignatureMove> unlockedMoves() {
        return SteveMoves.unlocked(showStyle(), phase());
    }

    public void extendMove(int ticks) {
        if (move != null) {
            // Only lengthens the move in flight, never shortens it, and does nothing with no move
            // running.
            abilityTicks = Math.max(abilityTicks, ticks);
        }
    }

    public void readySecondary() {
        secondaryCooldown = 0;
    }

    public boolean stunned() {
        return move != null && action() == ACTION_STUNNED;
    }

    /** The signature move in flight, for surfaces that key on a beat. */
    @Nullable
    public SignatureMove currentMove() {
        return move;
    }

    /** Starts a signature move by action id, preempting any move in flight. */
    public boolean startMove(int action, LivingEntity target) {
        SignatureMove m = SteveMoves.byAction(showStyle(), action);
        // Moves never start during a phase transition, the entrance, or the death animation, and
        // only on the server.
        if (m == null
                || !(level() instanceof ServerLevel sl)
                || transitionTicks > 0
                || entranceTicks > 0
                || isDeadOrDying()) {
            return false;
        }
        // The old move's end hook runs before the new one starts, so their state never overlaps.
        endMove(); // preempt the current one
        director.used(action);
        beginMove(m, sl, target);
        return true;
    }

    private void beginMove(SignatureMove m, ServerLevel sl, LivingEntity target) {
        // The shared ability timer drives the move with no cooldown of its own. The move's
        // cooldown lives in moveCooldowns instead.
        beginAbility(m.action(), m.duration(), 0);
        move = m;
        moveState = new SignatureMove.State();
        moveTick = 0;
        // Move cooldowns are set at start and drain every tick in tickAbilities, so they also run
        // down while the move plays.
        moveCooldowns.put(m.action(), m.cooldown());
        m.start(this, sl, target, moveState);
    }

    private void endMove() {
        SignatureMove m = move;
        // move is cleared before the end hook runs. A nested endMove from inside the hook then
        // finds nothing and cannot end the move twice.
        move = null;
        if (m != null && level() instanceof ServerLevel sl) {
            m.end(this, sl, moveState);
        }
    }

    protected BossBar.Style barStyle() {
        return switch (showStyle()) {
            case SIGMA -> BossBar.Style.SIGMA;
            case GIGA -> BossBar.Style.GIGA;
            case HEROBRINE -> BossBar.Style.HEROBRINE;
        };
    }

    /** Starts a bare pose with no cooldown of its own. */
    void startPose(int action, int ticks) {
        beginAbility(action, ticks, 0);
    }

    public static boolean walksDuring(int action) {
        return isAura(action) || action == ACTION_TAUNT;
    }

    public static boolean isRoll(int action) {
        return action == ACTION_ROLL_LEFT || action == ACTION_ROLL_RIGHT || action == ACTION_ROLL_BACK;
    }

    public static boolean isAura(int action) {
        return action == ACTION_PUFF || action == ACTION_CROSS || action == ACTION_SHADES;
    }

    // launcher preference: M3E1 where it exists, base RPG-7 otherwise
    private static final ResourceLocation M3E1 = ResourceLocation.fromNamespaceAndPath("selrino", "m3e1");
    private static final ResourceLocation RPG7 = ResourceLocation.fromNamespaceAndPath("tacz", "rpg7");

    /** Aim delay before the first rocket. */
    public static final int ROCKET_AIM_TICKS = 24;

    public static final int ROCKET_REAIM_TICKS = 12;
    /** Between volleys. */
    public static final int ROCKET_COOLDOWN = 300;

    public static final int ROCKET_COOLDOWN_SPREAD = 160;
    /** Rounds a finished pistol reload tops the magazine up to. */
    public static final int MAGAZINE = 64;
    /** Stash slots holding pistol ammo; rockets go in the slots after. */
    public static final int PISTOL_SLOTS = 6;

    private final BossBar bar;

    /** The pistols parked while another weapon is out. */
    private ItemStack holsteredMain = ItemStack.EMPTY;

    private ItemStack holsteredOff = ItemStack.EMPTY;
    private Loadout.Entry pistolEntry;

    /** Rockets left in the current volley (1, or 2 on a lucky roll). */
    private int rocketsLeft;

    private int rocketTimer;
    private int rocketCooldown = 160;
    private int grenadeCooldown = 80;

    // secondary salvo state
    private int secondaryLeft;
    private int secondaryTimer;
    private int secondaryCooldown;
    private int secondaryStalled;
    private int minigunIdle;

    /** True while the holstered pistols belong to a secondary salvo rather than a rocket volley. */
    private boolean secondaryVolley;

    public static final int STALL_LIMIT = 60;

    /** Ticks until the blast; 0 = idle. */
    private int nukeTicks;

    private int nukeCooldown;

    /** Ticks since detonation while the fallout cloud lingers; -1 = no cloud. */
    private int cloudTicks = -1;

    /** Opening countdown; no abilities start until 0. */
    private int entranceTicks;

    /** Sky entrance: still falling in. */
    boolean dropping;
    /** Tick of touchdown, -100 until then. */
    int landedAt = -100;
    /** Holy return: where he hovers/rises to. */
    double holyBaseY;

    /** Ground point of the called-in strike. */
    private Vec3 nukePos = Vec3.ZERO;

    private boolean inCover;
    private boolean coverRequested;

    /** Reload state last tick; a finished reload tops the magazine up. */
    private boolean wasReloading;

    private final AttackDirector director = new AttackDirector();

    @Nullable
    private SignatureMove move;

    private SignatureMove.State moveState = new SignatureMove.State();
    private int moveTick;
    private final Map<Integer, Integer> moveCooldowns = new HashMap<>();

    public CommandoSteve(EntityType<? extends TacticalMob> type, Level level) {
        super(type, level);
        bar = new BossBar(this, barStyle());
        moveControl = new SteveMoveControl(this);
        setPersistenceRequired();
    }

    // preferred combat distances; tighter when he hunts players
    public double keepMin() {
        return huntsPlayers() ? 10.0 : 12.0;
    }

    public double keepIdeal() {
        return huntsPlayers() ? 15.0 : 18.0;
    }

    public double keepMax() {
        return huntsPlayers() ? 22.0 : 26.0;
    }

    @Nullable
    private LivingEntity combatFacing;

    @Nullable
    public LivingEntity combatFacing() {
        return combatFacing;
    }

    public void setCombatFacing(@Nullable LivingEntity target) {
        combatFacing = target;
    }

    /** Turns toward the target at FACE_TURN; returns the remaining yaw error. */
    public float faceTarget(LivingEntity target) {
        float want = FacingMath.yawTo(target.getX() - getX(), target.getZ() - getZ());
        float yaw = FacingMath.turn(getYRot(), want, FACE_TURN);
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
        return Math.abs(FacingMath.wrap(want - yaw));
    }

    public boolean facesTarget() {
        return !backTurned() && action() != ACTION_SPIN && action() != ACTION_DASH;
    }

    protected BodyRotationControl createBodyControl() {
        return new BodyRotationControl(this) {
            @Override
            public void clientTick() {
                // aiming while idle: body follows the head
                if (CommandoSteve.this.isAiming() && CommandoSteve.this.action() == 0) {
                    CommandoSteve.this.yBodyRot = CommandoSteve.this.yHeadRot;
                    return;
                }
                super.clientTick();
            }
        };
    }

    @Override
    protected int stashSlots() {
        return 10;
    }

    public static ResourceLocation launcherId() {
        // M3E1 is used when the gun index knows it, RPG-7 otherwise.
        return TimelessAPI.getCommonGunIndex(M3E1).isPresent() ? M3E1 : RPG7;
    }

    public static ResourceLocation rocketAmmoId() {
        // Rocket ammo follows the chosen launcher's gun data, with the ROCKET class ammo as
        // fallback.
        return TimelessAPI.getCommonGunIndex(launcherId())
                .map(i -> i.getGunData().getAmmoId())
                .orElse(AmmoClass.ROCKET.ammoId());
    }

    private static Loadout.Entry rocketEntry() {
        return new Loadout.Entry(launcherId(), 1, 0, 0, 1, 1, 30, 50, 32.0F);
    }

    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(CommandoSteve.class, EntityDataSerializers.INT);

    /** Synced: immune through the entrance and transitions. */
    private static final EntityDataAccessor<Boolean> DATA_UNTOUCHABLE =
            SynchedEntityData.defineId(CommandoSteve.class, EntityDataSerializers.BOOLEAN);

    public static final int GRUDGE_TICKS = 1200;
    public static final int MAX_COVER_PLAYERS = 4;

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // phase 1..3
        builder.define(DATA_PHASE, 1);
        builder.define(DATA_UNTOUCHABLE, false);
    }

    public boolean untouchable() {
        return entityData.get(DATA_UNTOUCHABLE);
    }

    /** Which phase the boss has reached (1, 2 or 3). */
    public int phase() {
        return entityData.get(DATA_PHASE);
    }

    private void setPhase(int phase) {
        // The synced phase stays between 1 and 3 whatever is passed in.
        entityData.set(DATA_PHASE, Math.clamp(phase, 1, 3));
    }

    /**
     * Phase 2: the smoked shades come on for good. Specs that open
     * faceless ({@link #alwaysShades()}) wear them from the first tick
     * and never take them off.
     */
    public boolean shades() {
        return alwaysShades() || phase() >= 2;
    }

    protected boolean alwaysShades() {
        return false;
    }

    /** Phase 3 verb: the 360 spin. Off by default. */
    protected boolean spins() {
        return false;
    }

    /** Phase thresholds against max health. */
    public void updatePhase() {
        if (isDeadOrDying()) {
            return; // no phase shows while dying
        }
        float ratio = getHealth() / getMaxHealth();
        // Thresholds are inclusive. With 400 max health, 120 health gives a ratio of 0.3 and phase
        // 3.
        int desired = ratio <= PHASE3_AT ? 3 : ratio <= PHASE2_AT ? 2 : 1;
        // Phases only go up. Healing never lowers one, and a drop straight past both thresholds
        // makes a single transition to phase 3.
        if (desired > phase()) {
            beginTransition(desired);
        }
    }

    private void beginTransition(int newPhase) {
        endMove(); // a transition cancels any move
        setPhase(newPhase);
        transitionTicks = TRANSITION_TICKS;
        abilityCooldown = ABILITY_COOLDOWN;
        setAction(ACTION_POWER);
        // The transition runs as an ability, so nothing else starts and the pose holds for
        // TRANSITION_TICKS.
        abilityTicks = TRANSITION_TICKS;
        getNavigation().stop();
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new TakeCoverGoal<>(this, 1.5));
        goalSelector.addGoal(3, new CommandoCombatGoal(this));
        goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.2, false));
        // idle behaviour, low priority - anything stronger wins
        addIdleGoals();
        targetSelector.addGoal(1, new SteveTargetGoal(this));
    }

    /** Who he holds a grudge against: uuid → expiry game-time. */
    private final Map<UUID, Long> grudges = new HashMap<>();

    /** Whether he hunts players without a grudge. */
    public boolean huntsPlayers() {
        return false;
    }

    /** Re-picks the target through chooseTarget(). */
    public void retarget() {
        LivingEntity best = chooseTarget();
        if (best != getTarget()) {
            super.setTarget(best);
        }
    }

    /**
     * Hostile players first, nearest-preferred; then the still-valid current
     * target; then the nearest huntable mob.
     */
    @Nullable
    public LivingEntity chooseTarget() {
        double range = getAttributeValue(Attributes.FOLLOW_RANGE);
        LivingEntity current = getTarget();
        // a valid player target is kept as-is
        boolean currentValid = current != null
                && current.isAlive()
                && !current.isRemoved()
                && current.level() == level()
                && distanceToSqr(current) <= range * range
                && (!(current instanceof Player p) || hostilePlayer(p, range));
        // A valid player target is never swapped for another player or a mob.
        if (currentValid && current instanceof Player) {
            return current;
        }
        Player player = null;
        for (Player p : level().players()) {
            if (hostilePlayer(p, range)) {
                if (player == null || distanceToSqr(p) < distanceToSqr(player)) {
                    player = p;
                }
            }
        }
        if (player != null) {
            return player;
        }
        // A mob target is kept only when no hostile player is in range.
        if (currentValid) {
            return current; // a still-valid mob target is kept
        }
        // mob section: half-range vertical search
        LivingEntity best = null;
        for (LivingEntity e : level()
                .getEntitiesOfClass(
                        LivingEntity.class, getBoundingBox().inflate(range, range / 2, range))) {
            if (e instanceof Player || !e.isAlive() || distanceToSqr(e) > range * range || !huntable(e)) {
                continue;
            }
            if (best == null || distanceToSqr(e) < distanceToSqr(best)) {
                best = e;
            }
        }
        return best;
    }

    /** A player is prey if alive, not creative, within range, in-level, and he hunts people OR holds them in grudge. */
    public boolean hostilePlayer(Player p, double range) {
        return p.isAlive()
                && !p.isCreative()
                && !p.isSpectator()
                && p.level() == level()
                && distanceToSqr(p) <= range * range
                && (huntsPlayers() || hasGrudge(p));
    }

    private boolean huntable(LivingEntity e) {
        if (huntsPlayers()) {
            return isHuntable(this, e);
        }
        // When not hunting players he goes after Enemy mobs or anything he holds a grudge against,
        // never himself or another of his kind.
        return e != this && !(e instanceof CommandoSteve) && (e instanceof Enemy || hasGrudge(e));
    }

    public boolean hasGrudge(Entity e) {
        Long until = grudges.get(e.getUUID());
        // The grudge still holds on its expiry tick.
        return until != null && until >= level().getGameTime();
    }

    private void grudge(LivingEntity attacker) {
        // Each hit or new target restarts the full GRUDGE_TICKS.
        grudges.put(attacker.getUUID(), level().getGameTime() + GRUDGE_TICKS);
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Targeting a player from any AI records a grudge, so hostilePlayer keeps accepting them
        // as a target.
        if (target instanceof Player p && !huntsPlayers() && !hasGrudge(p) && !level().isClientSide()) {
            // targeting a player starts a grudge (server side)
            grudge(p);
        }
        super.setTarget(target);
    }

    /** Cover threats: his target, then the nearest hostile players, up to four players in total. */
    @Override
    public List<LivingEntity> coverThreats() {
        List<LivingEntity> out = new ArrayList<>();
        LivingEntity target = getTarget();
        if (target != null) {
            out.add(target);
        }
        // A player target takes one of the MAX_COVER_PLAYERS places.
        int players = target instanceof Player ? 1 : 0;
        // nearest hostile players first
        List<Player> nearby = new ArrayList<>();
        for (Player p : level().players()) {
            if (p != target && hostilePlayer(p, COVER_THREAT_RANGE)) {
                nearby.add(p);
            }
        }
        nearby.sort(Comparator.comparingDouble(this::distanceToSqr));
        for (Player p : nearby) {
            if (players >= MAX_COVER_PLAYERS) {
                break;
            }
            out.add(p);
            players++;
        }
        return out;
    }

    /** What a player-hunting boss attacks: survival players, hostile mobs, faction members and iron golems. */
    public static boolean isHuntable(LivingEntity self, LivingEntity e) {
        if (e == self || !e.isAlive() || e instanceof CommandoSteve) {
            return false;
        }
        if (e instanceof Player p) {
            return !p.isCreative() && !p.isSpectator();
        }
        return e instanceof Enemy || e instanceof Faction.Member || e instanceof IronGolem;
    }

    @Override
    protected void onSpawned(ServerLevelAccessor level, MobSpawnType reason) {
        // Kept so the pistols' loadout can be restored after each weapon swap.
        pistolEntry = loadout().orElse(null);
        // offhand gets an identical copy for dual wield; the pistols sometimes drop
        ItemStack main = getMainHandItem();
        if (main.getItem() instanceof IGun gun) {
            // The magazine is filled before copying, so the offhand copy also holds MAGAZINE
            // rounds.
            gun.setCurrentAmmoCount(main, MAGAZINE);
            setItemSlot(EquipmentSlot.OFFHAND, main.copy());
        }
        setDropChance(EquipmentSlot.MAINHAND, 0.35F);
        setDropChance(EquipmentSlot.OFFHAND, 0.15F);
        // rockets staged in the stash slots after the pistol ammo
        GunnerSupport.fillStash(stash(), rocketAmmoId(), 12, PISTOL_SLOTS);
        setPersistenceRequired();
        entrance =
                switch (reason) {
                    case TRIGGERED -> Entrance.RIFT;
                    case CONVERSION -> showStyle() == BossShow.Style.HEROBRINE ? Entrance.NUKE : Entrance.NONE;
                    default -> switch (showStyle()) {
                        case SIGMA -> Entrance.SMOKE;
                        case GIGA -> Entrance.SKY;
                        case HEROBRINE -> Entrance.HOLY;
                    };
                };
        startEntrance(entrance);
        if (entrance == Entrance.SKY) {
            BossShow.prepareDrop(this, level);
        }
    }

    // --- dual-wield operator drive ---

    private IGunOperator operator() {
        return IGunOperator.fromLivingEntity(this);
    }

    /** Draws the pistols if the operator holds no gun. */
    public void ensureDrawn() {
        IGunOperator op = operator();
        // No current gun item means nothing is drawn. Data is reset before drawing the main hand.
        if (op.getDataHolder().currentGunItem == null) {
            op.initialData();
            op.draw(this::getMainHandItem);
        }
    }

    /** One alternating shot; returns the TaCZ result. */
    public ShootResult firePistol(float pitch, float yaw) {
        IGunOperator op = operator();
        ShootResult result = op.shoot(() -> pitch, () -> yaw);
        if (result == ShootResult.SUCCESS) {
            // push the last-shot time into the past so the next shot isn't throttled
            op.getDataHolder().shootTimestamp = -100000L;
            // Toggled before the swing, so the first successful shot swings the off hand and
            // throws its casing from the left arm.
            akimboLeft = !akimboLeft;
            swing(akimboLeft ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, true);
            CasingEjector.ejectFromBoss(this, getMainHandItem(), akimboLeft ? HumanoidArm.LEFT : HumanoidArm.RIGHT, false);
        }
        return result;
    }

    private boolean akimboLeft;

    /** Stash-fed reload. */
    public void reloadFromStash() {
        if (stash().totalRounds() > 0) {
            operator().reload();
        }
    }

    public boolean isReloadingNow() {
        return operator().getSynReloadState().getStateType().isReloading();
    }

    public boolean hasPistolAmmo() {
        ItemStack gun = getMainHandItem();
        return gun.getItem() instanceof IGun
                && (GunChamber.roundsInGun(gun) > 0 || stash().totalRounds() > 0 || isReloadingNow());
    }

    /** After a reload: tops the magazine up to MAGAZINE from the pistol stash slots. */
    private void boostMagazine() {
        ItemStack gun = getMainHandItem();
        if (!(gun.getItem() instanceof IGun g)) {
            return;
        }
        // Tops up to MAGAZINE with no more than the pistol slots hold. With 10 rounds loaded and
        // 30 in the stash, 30 are added for a magazine of 40. A magazine already at or over
        // MAGAZINE gives add <= 0 and nothing changes.
        int add = Math.min(MAGAZINE - g.getCurrentAmmoCount(gun), takeable());
        if (add <= 0) {
            return;
        }
        g.setCurrentAmmoCount(gun, g.getCurrentAmmoCount(gun) + add);
        // Rounds come out of slots 0 to PISTOL_SLOTS - 1 in order. The rocket slots after them are
        // never touched.
        for (int i = 0, left = add; i < PISTOL_SLOTS && left > 0; i++) {
            left -= stash().extractItem(i, left, false).getCount();
        }
    }

    private int takeable() {
        // Counts only the pistol slots, so rockets in the stash never count as pistol ammo.
        int n = 0;
        for (int i = 0; i < PISTOL_SLOTS; i++) {
            n += stash().getStackInSlot(i).getCount();
        }
        return n;
    }

    // --- secondary salvo ---

    public boolean minigunActive() {
        return secondaryLeft > 0;
    }

    /** Shots left in the salvo. */
    public int minigunShotsLeft() {
        return secondaryLeft;
    }

    /** Whether a secondary salvo can start now. */
    public boolean minigunReady() {
        return secondaryEntry() != null
                && secondaryCooldown <= 0
                && !minigunActive()
                && !rocketsActive()
                && !abilityBusy()
                && !isReloadingNow();
    }

    /** The secondary weapon; none by default. */
    @Nullable
    protected Loadout.Entry secondaryEntry() {
        return null;
    }

    /** Rounds fired per salvo before the pistols come back. */
    protected int secondarySalvo() {
        return 40;
    }

    protected int secondaryCooldownTicks() {
        return 300;
    }

    /** Holsters the pistols and brings out the secondary; the windup is the telegraph. */
    public void startMinigunVolley() {
        Loadout.Entry entry = secondaryEntry();
        // A second swap while pistols are holstered would overwrite them. Both weapon swaps refuse
        // instead.
        if (entry == null || rocketsActive() || !holsteredMain.isEmpty()) {
            return;
        }
        // pistols holstered; the secondary comes out with one round seeded
        holsteredMain = getMainHandItem();
        holsteredOff = getOffhandItem();
        setItemSlot(
                EquipmentSlot.MAINHAND,
                GunItemBuilder.create()
                        .setId(entry.gun())
                        .setAmmoCount(1)
                        .setAmmoInBarrel(true)
                        .build());
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        setLoadout(entry);
        IGunOperator op = operator();
        op.initialData();
        op.draw(this::getMainHandItem);
        // 20-tick windup before the first round
        secondaryLeft = secondarySalvo();
        secondaryTimer = 20;
        secondaryVolley = true;
        secondaryStalled = 0;
        setAction(ACTION_ROCKETS);
        playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.5F, 0.5F);
    }

    /**
     * Ticks the salvo, one round every other tick. Returns true once it
     * ends - last round out, or stalled for too long.
     */
    public boolean tickMinigun(float pitch, float yaw) {
        minigunIdle = 0; // driven this tick: not idle
        if (secondaryTimer > 0) {
            secondaryTimer--;
            return false;
        }
        if (secondaryLeft > 0) {
            ItemStack gun = getMainHandItem();
            // keep one round chambered for every shot
            ShootResult r = ShootResult.NOT_GUN;
            if (gun.getItem() instanceof IGun g) {
                // Reseeding one chambered round each shot means the secondary never runs dry. The
                // salvo length comes only from secondaryLeft.
                g.setCurrentAmmoCount(gun, 1);
                g.setBulletInBarrel(gun, true);
                IGunOperator op = operator();
                r = op.shoot(() -> pitch, () -> yaw);
                if (r == ShootResult.SUCCESS) {
                    op.getDataHolder().shootTimestamp = -100000L;
                    akimboLeft = !akimboLeft;
                    swing(akimboLeft ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, true);
                    CasingEjector.ejectFromBoss(this, gun, HumanoidArm.RIGHT, true);
                } else if (r == ShootResult.NEED_BOLT) {
                    op.bolt();
                } else if (r == ShootResult.NOT_DRAW) {
                    ensureDrawn();
                }
            }
            if (r == ShootResult.SUCCESS) {
                secondaryLeft--;
                secondaryTimer = 1; // next round in two ticks
                secondaryStalled = 0;
                if (secondaryLeft <= 0) {
                    endMinigunVolley();
                    return true;
                }
            } else if (++secondaryStalled > STALL_LIMIT) {
                endMinigunVolley(); // can't fire: give the pistols back
                return true;
            }
            return false;
        }
        endMinigunVolley();
        return true;
    }

    /** Ends the salvo and restores the pistols if they are holstered. */
    public void endMinigunVolley() {
        // Read before anything is cleared. With no pistols holstered, the pose is reset only if a
        // salvo was actually live, so an unrelated pose is left alone.
        boolean wasRunning = secondaryVolley || secondaryLeft > 0;
        if (holsteredMain.isEmpty()) {
            if (wasRunning) {
                setAction(0);
            }
            return;
        }
        restorePistols();
        // Default next salvo after 300 to 419 ticks.
        secondaryCooldown = secondaryCooldownTicks() + random.nextInt(120);
        setAction(0);
    }

    // --- rocket volleys: 1-2 rockets, pistols back after ---

    /** Rockets fired so far. */
    private int rocketsFired;

    /** A launcher reload was started; re-aim or finish once it completes. */
    private boolean rocketReloadPending;

    public int rocketsFired() {
        return rocketsFired;
    }

    public int rocketCooldown() {
        return rocketCooldown;
    }

    /** Whether this volley's rockets go at the feet. */
    private boolean rocketAtFeet;

    public boolean rocketAtFeet() {
        return rocketAtFeet;
    }

    private PistolCadence cadence;

    /** Lazy: huntsPlayers() picks the style. */
    public PistolCadence cadence() {
        if (cadence == null) {
            cadence = new PistolCadence(
                    huntsPlayers() ? PistolCadence.Style.DOUBLE_TAP : PistolCadence.Style.STEADY, random);
        }
        return cadence;
    }

    public boolean rocketsActive() {
        // A rocket volley is still live after its last rocket while the pistols stay holstered,
        // through the final launcher reload. secondaryVolley keeps a salvo's holstered pistols
        // from reading as a rocket volley.
        return rocketsLeft > 0 || (!holsteredMain.isEmpty() && !secondaryVolley);
    }

    public boolean rocketsReady() {
        return rocketCooldown <= 0
                && !rocketsActive()
                && nukeTicks <= 0
                && !abilityBusy()
                && !isReloadingNow()
                && holsteredMain.isEmpty();
    }

    /** Pistols go back in the holsters, launcher goes to hand. */
    public void startRocketVolley() {
        // never overwrite holstered pistols
        if (!holsteredMain.isEmpty()) {
            return;
        }
        holsteredMain = getMainHandItem();
        holsteredOff = getOffhandItem();
        // launcher comes out with one round seeded
        setItemSlot(
                EquipmentSlot.MAINHAND,
                GunItemBuilder.create()
                        .setId(launcherId())
                        .setAmmoCount(1)
                        .setAmmoInBarrel(true)
                        .putAllVirtualAttachment(DefaultGunAttachments.defaults(launcherId()))
                        .build());
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        setLoadout(rocketEntry());
        IGunOperator op = operator();
        op.initialData();
        op.draw(this::getMainHandItem);
        setAction(ACTION_ROCKETS);
        // 30% chance of a second rocket
        rocketsLeft = random.nextFloat() < 0.3F ? 2 : 1;
        rocketTimer = ROCKET_AIM_TICKS;
        // 40% of volleys aim at the feet.
        rocketAtFeet = random.nextFloat() < 0.4F;
        rocketReloadPending = false;
        director.used(ACTION_ROCKETS);
        playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.5F, 0.6F);
        // charge-up tell
        playSound(SoundEvents.CROSSBOW_QUICK_CHARGE_3.value(), 1.6F, 0.6F);
    }

    /**
     * Drives the volley. Returns true once it is over; the pistols are
     * back in hand by then.
     */
    public boolean tickRockets(float pitch, float yaw) {
        if (rocketTimer > 0) {
            rocketTimer--;
            return false;
        }
        if (isReloadingNow()) {
            return false;
        }
        if (rocketReloadPending) {
            // reload done: re-aim for the next rocket, or finish
            rocketReloadPending = false;
            // After the last rocket the volley ends only once its reload completes.
            if (rocketsLeft <= 0) {
                endRocketVolley();
                return true;
            }
            rocketTimer = ROCKET_REAIM_TICKS;
            return false;
        }
        if (rocketsLeft > 0) {
            ItemStack gun = getMainHandItem();
            // never let the launcher run dry mid-volley
            if (gun.getItem() instanceof IGun g && g.getCurrentAmmoCount(gun) <= 0 && !g.hasBulletInBarrel(gun)) {
                g.setCurrentAmmoCount(gun, 1);
                g.setBulletInBarrel(gun, true);
            }
            IGunOperator op = operator();
            ShootResult r = op.shoot(() -> pitch, () -> yaw);
            if (r == ShootResult.SUCCESS) {
                op.getDataHolder().shootTimestamp = -100000L;
                rocketsLeft--;
                rocketsFired++;
                reloadLauncher();
            } else if (r == ShootResult.NEED_BOLT) {
                op.bolt();
            } else if (r == ShootResult.NOT_DRAW) {
                ensureDrawn();
            } else if (r == ShootResult.NO_AMMO) {
                // reload is the only way out
                reloadLauncher();
            }
            return false;
        }
        endRocketVolley();
        return true;
    }

    /** Reloads the launcher, adding a rocket to the stash if none fits. */
    private void reloadLauncher() {
        // add a rocket only when the stash holds none for this launcher
        ResourceLocation rocket = rocketAmmoId();
        boolean stocked = false;
        // Only the slots after the pistol ammo are searched, and only for ammo that fits the
        // launcher in hand. One rocket is added just when none does.
        for (int i = PISTOL_SLOTS; i < stash().getSlots(); i++) {
            ItemStack s = stash().getStackInSlot(i);
            if (!s.isEmpty() && s.getItem() instanceof IAmmo a && a.isAmmoOfGun(getMainHandItem(), s)) {
                stocked = true;
            }
        }
        if (!stocked) {
            GunnerSupport.fillStash(stash(), rocket, 1, PISTOL_SLOTS);
        }
        operator().reload();
        rocketReloadPending = true;
        // Sets the 4-tick timer, so the timer branch returns first for the next 4 ticks before the
        // pending reload is looked at.
        rocketTimer = 4;
    }

    /** Ends a live rocket volley. */
    public void putLauncherAway() {
        if (rocketsActive()) {
            endRocketVolley();
        }
    }

    private void endRocketVolley() {
        if (holsteredMain.isEmpty()) {
            return;
        }
        restorePistols();
        // Next volley after 300 to 459 ticks.
        rocketCooldown = ROCKET_COOLDOWN + random.nextInt(ROCKET_COOLDOWN_SPREAD);
        rocketReloadPending = false;
        setAction(0);
    }

    /** Puts the holstered pistols back in hand and clears volley state. */
    private void restorePistols() {
        setItemSlot(EquipmentSlot.MAINHAND, holsteredMain);
        setItemSlot(EquipmentSlot.OFFHAND, holsteredOff);
        holsteredMain = ItemStack.EMPTY;
        holsteredOff = ItemStack.EMPTY;
        rocketsLeft = 0;
        rocketTimer = 0;
        secondaryLeft = 0;
        secondaryTimer = 0;
        secondaryStalled = 0;
        secondaryVolley = false;
        // fall back to the type's first loadout if the entry is missing or is the launcher
        if (pistolEntry == null || pistolEntry.gun().equals(launcherId())) {
            pistolEntry = LoadoutManager.get(getType()).stream().findFirst().orElse(null);
        }
        setLoadout(pistolEntry);
        IGunOperator op = operator();
        op.initialData();
        op.draw(this::getMainHandItem);
    }

    /**
     * Back to a clean combat state: pistols in hand, volleys cancelled,
     * short cooldowns, no ability running.
     */
    public void resetCombatState() {
        // a live volley: pistols back in hand
        if (!holsteredMain.isEmpty()) {
            restorePistols();
        } else if (getMainHandItem().isEmpty()) {
            // empty hands: reload the default loadout
            pistolEntry = LoadoutManager.get(getType()).stream().findFirst().orElse(null);
            // Falls back to the type's first loadout. With none, pistolEntry becomes null.
            setLoadout(pistolEntry);
        }
        rocketsLeft = 0;
        rocketTimer = 0;
        secondaryLeft = 0;
        secondaryTimer = 0;
        secondaryStalled = 0;
        secondaryVolley = false;
        rocketCooldown = 60;
        secondaryCooldown = 60;
        // Keeps a longer grenade cooldown, but allows no grenade within 40 ticks.
        grenadeCooldown = Math.max(grenadeCooldown, 40);
        abilityTicks = 0;
        abilityCooldown = ABILITY_COOLDOWN;
        transitionTicks = 0;
        inCover = false;
        coverRequested = false;
        setAiming(false);
        setReloading(false);
        getNavigation().stop();
        setAction(0);
        ensureDrawn();
    }

    public boolean grenadeReady() {
        return grenadeCooldown <= 0 && !rocketsActive() && nukeTicks <= 0 && !abilityBusy();
    }

    /** Lobbed grenade arcing toward the target. */
    public void throwGrenade(LivingEntity target) {
        FragGrenade grenade = new FragGrenade(level(), this);
        // Aims at the target's mid-height and lifts the throw by 22% of the flat distance. At 10
        // blocks flat that is 2.2 extra rise, so the grenade arcs.
        Vec3 d = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(grenade.position());
        double flat = Math.sqrt(d.x * d.x + d.z * d.z);
        grenade.shoot(d.x, d.y + flat * 0.22, d.z, 1.1F, 2.0F);
        level().addFreshEntity(grenade);
        playSound(SoundEvents.SNOWBALL_THROW, 1.0F, 0.7F);
        swing(InteractionHand.OFF_HAND, true);
        // Next grenade after 90 to 169 ticks.
        grenadeCooldown = 90 + random.nextInt(80);
    }

    public boolean isNukeWindup() {
        return nukeTicks > 0;
    }

    public boolean nukeReady() {
        // Gated on health against PHASE3_AT directly, not on the stored phase. No new call-in
        // happens while a warning or cloud is running.
        return nukeTicks <= 0 && cloudTicks < 0 && nukeCooldown <= 0 && getHealth() <= getMaxHealth() * PHASE3_AT;
    }

    /** Calls in the strike at the given point. */
    public void startNuke(Vec3 target) {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        nukePos = NukeStrike.onGround(sl, target);
        // The cooldown starts at the call, so the next strike can come 880 ticks after the blast.
        nukeTicks = NukeStrike.WARN_TICKS;
        nukeCooldown = 1000;
        NukeStrike.warn(sl, nukePos);
    }

    // --- abilities: one at a time, AI picks opportunistically ---

    private int transitionTicks;
    private int abilityTicks;
    private int abilityCooldown;
    private int tauntCooldown;
    private int slamCooldown;
    private int dashCooldown;
    private int spinCooldown;
    private int strikeCooldown;
    private int rollCooldown;
    private int auraCooldown;

    public boolean abilityBusy() {
        // Only action ids from ACTION_TAUNT up count as busy. The rocket, nuke and cover poses (1
        // to 3) never block other systems through this check. Rolls, the transition pose and
        // signature moves do.
        return abilityTicks > 0 && action() >= ACTION_TAUNT;
    }

    private boolean idleForAbility() {
        return abilityTicks <= 0
                && !rocketsActive()
                && !minigunActive()
                && nukeTicks <= 0
                && cloudTicks < 0
                && !inCover
                && !isReloadingNow();
    }

    private void beginAbility(int action, int ticks, int cooldown) {
        setAction(action);
        abilityTicks = ticks;
        // Rolls leave the shared gap alone, so a dodge never delays his next real ability.
        if (!isRoll(action)) {
            abilityCooldown = ABILITY_COOLDOWN;
        }
        switch (action) {
            case ACTION_TAUNT -> tauntCooldown = cooldown;
            case ACTION_SLAM -> slamCooldown = cooldown;
            case ACTION_DASH -> dashCooldown = cooldown;
            case ACTION_SHADES, ACTION_PUFF, ACTION_CROSS -> auraCooldown = cooldown;
            case ACTION_SPIN -> spinCooldown = cooldown;
            case ACTION_STRIKE -> strikeCooldown = cooldown;
            case ACTION_ROLL_LEFT, ACTION_ROLL_RIGHT, ACTION_ROLL_BACK -> rollCooldown = cooldown;
            default -> {}
        }
        getNavigation().stop();
    }

    private void tickAbilities(@Nullable LivingEntity target) {
        if (transitionTicks > 0) {
            transitionTicks--;
        }
        tauntCooldown = Math.max(0, tauntCooldown - 1);
        slamCooldown = Math.max(0, slamCooldown - 1);
        dashCooldown = Math.max(0, dashCooldown - 1);
        spinCooldown = Math.max(0, spinCooldown - 1);
        strikeCooldown = Math.max(0, strikeCooldown - 1);
        rollCooldown = Math.max(0, rollCooldown - 1);
        auraCooldown = Math.max(0, auraCooldown - 1);
        moveCooldowns.replaceAll((k, v) -> Math.max(0, v - 1));

        // While any ability runs, nothing else starts and the shared abilityCooldown does not
        // drain. The gap only counts down in idle ticks that did not start a roll.
        if (abilityTicks > 0) {
            tickAbility(target);
            return;
        }
        // no new abilities during the entrance
        if (entranceTicks > 0) {
            return;
        }
        // roll away a few ticks after a slam
        if (rollAfterSlamIn > 0 && --rollAfterSlamIn == 0 && target != null) {
            rollCooldown = 0;
            if (startRollAway(target.position())) {
                return;
            }
        }
        // dodge a player who is aiming at him
        if (target != null && canRoll() && random.nextFloat() < AIMED_ROLL_CHANCE && aimedAt(target)) {
            startRoll(target.position(), random.nextBoolean());
            return;
        }
        if (target != null && canRoll() && getSensing().hasLineOfSight(target)) {
            double d = distanceTo(target);
            // With the default keepMin of 12: under 7.2 blocks he rolls away with 15% per tick,
            // under 12 with 5%, and beyond that not at all. A hunter's keepMin of 10 gives 6 and
            // 10.
            float chance = d < keepMin() * 0.6
                    ? TOO_CLOSE_ROLL_CHANCE
                    : (d < keepMin() ? CLOSE_ROLL_CHANCE : 0.0F);
            if (random.nextFloat() < chance) {
                startRollAway(target.position());
                return;
            }
        }
        if (abilityCooldown > 0) {
            abilityCooldown = Math.max(
                    0,
                    abilityCooldown - (huntsPlayers() && (tickCount & 1) == 0 ? 2 : 1));
            return;
        }
        if (target != null && idleForAbility()) {
            double distance = distanceTo(target);
            if (!getSensing().hasLineOfSight(target)) {
                return;
            }
            // spin: fire now with a full magazine, or reload toward one
            boolean spinDue = phase() >= 3 && spins() && spinCooldown <= 0 && distance <= 20.0;
            // A spin needs a full magazine. A pending spin fires as soon as one is loaded, or
            // keeps reloading toward it while pistol ammo remains in the stash slots.
            boolean spinNow = spinDue && spinReady();
            // With the pistol stash slots empty no reload can fill the magazine, so the spin is
            // not offered.
            boolean spinReload = spinDue && !spinNow && takeable() > 0;
            if (spinPending && (spinNow || spinReload)) {
                if (spinNow) {
                    startSpin();
                } else {
                    reloadFromStash();
                }
                return;
            }
            // Once idle, about one tick in twenty goes on to pick an ability.
            if (random.nextFloat() > 0.05F) {
                return;
            }
            List<Integer> options = new ArrayList<>();
            if (phase() >= 3
                    && strikeCooldown <= 0
                    && distance >= 6.0
                    && distance <= 40.0) {
                options.add(ACTION_STRIKE);
            }
            if (spinNow || spinReload) {
                options.add(ACTION_SPIN);
            }
            if (canRoll() && distance <= 24.0) {
                // ACTION_ROLL_LEFT stands for any roll in the pool. startRoll picks the real side
                // and pose.
                options.add(ACTION_ROLL_LEFT);
            }
            if (phase() >= 2 && dashCooldown <= 0 && distance >= 8.0) {
                options.add(ACTION_DASH);
            }
            if (phase() >= 2 && slamCooldown <= 0 && distance >= 3 && distance <= 20.0) {
                options.add(ACTION_SLAM);
            }
            if (auraCooldown <= 0 && distance >= 12.0) {
                options.add(ACTION_PUFF);
            }
            if (tauntCooldown <= 0 && distance <= 32.0) {
                options.add(ACTION_TAUNT);
            }
            // A signature move joins the pool only when its own cooldown is spent and the move
            // accepts the distance and target.
            for (SignatureMove m : unlockedMoves()) {
                if (moveCooldowns.getOrDefault(m.action(), 0) <= 0 && m.canStart(this, target, distance)) {
                    options.add(m.action());
                }
            }
            // A negative pick means the director chose nothing this time.
            int pick = director.pick(options, random);
            if (pick < 0) {
                return;
            }
            director.used(pick);
            switch (pick) {
                case ACTION_TAUNT -> startTaunt();
                case ACTION_SLAM -> startSlam(target.position());
                case ACTION_DASH -> startDash(target);
                case ACTION_STRIKE -> startStrike(target.position());
                case ACTION_SPIN -> {
                    if (spinNow) {
                        startSpin();
                    } else {
                        spinPending = true;
                        reloadFromStash(); // spin once the magazine is full
                    }
                }
                case ACTION_PUFF -> startAura(pickAura());
                case ACTION_ROLL_LEFT -> startRoll(target.position(), random.nextBoolean());
                default -> {
                    SignatureMove m = SteveMoves.byAction(showStyle(), pick);
                    if (m != null && level() instanceof ServerLevel sl) {
                        beginMove(m, sl, target);
                    }
                }
            }
        }
    }

    public void startTaunt() {
        beginAbility(ACTION_TAUNT, TAUNT_TICKS, TAUNT_COOLDOWN);
        playSound(SoundEvents.PILLAGER_CELEBRATE, 1.5F, 0.6F);
    }

    private void tickAbility(@Nullable LivingEntity target) {
        // Fraction of the current ability already run, from 0 up to just under 1. For a 40-tick
        // spin with 30 ticks left it is 1 - 30/40 = 0.25. The Math.max(1, ...) keeps an unknown
        // action from dividing by zero.
        float progress = 1.0F - (float) abilityTicks / Math.max(1, maxAbilityTicks());
        switch (action()) {
            case ACTION_TAUNT, ACTION_SHADES -> {
                if (level() instanceof ServerLevel sl && abilityTicks % 5 == 0) {
                    sl.sendParticles(
                            action() == ACTION_SHADES ? ParticleTypes.END_ROD : ParticleTypes.SMOKE,
                            getX(),
                            getEyeY() + 0.3,
                            getZ(),
                            3,
                            0.3,
                            0.1,
                            0.3,
                            0.02);
                }
            }
            case ACTION_SLAM -> {
                // The slam starts with SLAM_TICKS = 40, so it lands at 20 ticks left, 20 ticks
                // after the hop. The second half is recovery.
                if (abilityTicks == SLAM_WINDUP) {
                    landSlam();
                }
            }
            case ACTION_DASH -> {
                // sideways flit: body faces the dash direction while velocity pushes along it
                float dashYaw = FacingMath.yawTo(Math.cos(dashDirection), Math.sin(dashDirection));
                setYRot(dashYaw);
                yBodyRot = dashYaw;
                if (level() instanceof ServerLevel sl) {
                    Vec3 side = new Vec3(Math.cos(dashDirection), 0, Math.sin(dashDirection))
                            .scale(0.55);
                    // hurtMarked sends the changed velocity to clients this tick.
                    setDeltaMovement(getDeltaMovement().add(side));
                    hurtMarked = true;
                    if (abilityTicks % 2 == 0) {
                        sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.4, getZ(), 3, 0.2, 0.15, 0.2, 0.01);
                    }
                }
            }
            case ACTION_SPIN -> spinFire(progress);
            case ACTION_STRIKE -> {
                // impacts land one by one while he walks away from them
                int elapsed = STRIKE_TICKS - abilityTicks;
                // Impact n lands once elapsed reaches STRIKE_OFFSET + n * STRIKE_INTERVAL, so with
                // the defaults the five hits come at elapsed 10, 20, 30, 40 and 50. The while loop
                // lands every hit that is due, so none is skipped if a tick is missed.
                while (strikeNext < strikePoints.size() && elapsed >= STRIKE_OFFSET + strikeNext * STRIKE_INTERVAL) {
                    if (level() instanceof ServerLevel sl) {
                        BossEffects.impact(sl, this, strikePoints.get(strikeNext), 3.5F);
                    }
                    strikeNext++;
                }
                // strikeCenter() divides by the list size. It must only run while strikePoints is
                // non-empty, and this check guarantees that.
                if (elapsed >= STRIKE_OFFSET && !strikePoints.isEmpty()) {
                    walkAwayStep(strikeCenter());
                }
            }
            case ACTION_ROLL_LEFT, ACTION_ROLL_RIGHT, ACTION_ROLL_BACK -> {
                // abilityTicks starts at ROLL_TICKS and is decremented after this check, so the
                // push runs at 12, 11, 10, 9 and 8 ticks left. That is exactly ROLL_PUSH_TICKS
                // ticks. After that the roll coasts.
                if (abilityTicks > ROLL_TICKS - ROLL_PUSH_TICKS) { // push only in the first ticks
                    setDeltaMovement(getDeltaMovement()
                            .add(
                                    Math.cos(rollDirection) * ROLL_POWER,
                                    0,
                                    Math.sin(rollDirection) * ROLL_POWER));
                    hurtMarked = true;
                }
                if (level() instanceof ServerLevel sl && abilityTicks % 3 == 0) {
                    sl.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.1, getZ(), 2, 0.25, 0.05, 0.25, 0.01);
                }
            }
            case ACTION_PUFF -> {
                if (abilityTicks == AURA_TICKS - PUFF_EXHALE && level() instanceof ServerLevel sl) {
                    exhale(sl);
                }
            }
            case ACTION_WALK_AWAY -> walkAwayStep(walkAwayFrom);
            default -> {
                // signature moves tick through the move
                if (move != null && level() instanceof ServerLevel sl) {
                    move.tick(this, sl, moveState, moveTick++);
                }
            }
        }
        // The count drops only after the switch, so the final tick of every ability still runs its
        // effects before the pose is cleared.
        if (--abilityTicks <= 0) {
            abilityTicks = 0;
            if (move != null) {
                endMove();
            }
            // rolls don't reset the shared ability gap
            if (!isRoll(action())) {
                abilityCooldown = ABILITY_COOLDOWN;
            }
            // During a volley the pose stays on ACTION_ROCKETS rather than being wiped to idle
            // when an ability ends.
            if (!rocketsActive()) {
                setAction(0);
            }
            // roll off the slam once it ends
            if (rollAfterSlam) {
                rollAfterSlam = false;
                rollAfterSlamIn = SLAM_ROLL_DELAY;
            }
        }
    }

    private int maxAbilityTicks() {
        return switch (action()) {
            case ACTION_TAUNT -> TAUNT_TICKS;
            case ACTION_SLAM -> SLAM_TICKS;
            case ACTION_DASH -> DASH_TICKS;
            case ACTION_SHADES -> SHADES_TICKS;
            case ACTION_SPIN -> SPIN_TICKS;
            case ACTION_STRIKE -> STRIKE_TICKS;
            case ACTION_ROLL_LEFT, ACTION_ROLL_RIGHT, ACTION_ROLL_BACK -> ROLL_TICKS;
            case ACTION_PUFF, ACTION_CROSS -> AURA_TICKS;
            case ACTION_WALK_AWAY -> WALK_AWAY_TICKS;
            case ACTION_LASER,
                    ACTION_FLASHBANG,
                    ACTION_CLAYMORE,
                    ACTION_QUAKE,
                    ACTION_BOULDER,
                    ACTION_CHARGE,
                    ACTION_JUDGMENT,
                    ACTION_BLINK,
                    ACTION_BEAM,
                    ACTION_STUNNED
                    -> move != null ? move.duration() : 1; // the move's own duration
            case ACTION_POWER -> TRANSITION_TICKS;
            default -> 1;
        };
    }

    // --- slam: hop up, crash down, shockwave ---

    private Vec3 slamPos = Vec3.ZERO;
    private boolean rollAfterSlam;
    private int rollAfterSlamIn;
    static final int SLAM_ROLL_DELAY = 3;

    private void startSlam(Vec3 target) {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        slamPos = NukeStrike.onGround(sl, target);
        beginAbility(ACTION_SLAM, SLAM_TICKS, SLAM_COOLDOWN);
        setDeltaMovement(0, 1.0, 0);
        hurtMarked = true;
        playSound(SoundEvents.RAVAGER_STUNNED, 1.5F, 0.6F);
    }

    private void landSlam() {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        // land slightly off the marked point
        Vec3 land = slamPos.add(1.2, 0, 0.8);
        moveTo(land.x, slamPos.y, land.z, getYRot(), getXRot());
        // Cleared velocity and fall distance mean the crash from the hop does not hurt him.
        setDeltaMovement(Vec3.ZERO);
        resetFallDistance();
        BossEffects.slamWave(sl, this, position(), SLAM_RADIUS, SLAM_DAMAGE, 1.2);
        BossFx.spawn(sl, BossFx.Kind.QUAKE, position(), 0xFFB08850, 6.0F, 12);
        Shake.around(sl, position(), 0.5F, 24);
        // heavy landing: anvil thud and impact crunch
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 4.0F, 0.5F);
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 3.0F, 0.7F);
        // roll away once the slam ends
        rollAfterSlam = true;
    }

    // --- dash: sideways flit ---

    private double dashDirection;

    private void startDash(LivingEntity target) {
        Vec3 d = target.position().subtract(position());
        // perpendicular to the line to the target
        dashDirection = Math.atan2(d.z, d.x) + Math.PI / 2;
        beginAbility(ACTION_DASH, DASH_TICKS, DASH_COOLDOWN);
        playSound(SoundEvents.ENDERMAN_TELEPORT, 1.2F, 1.4F);
    }

    // --- spin: 360 pistols-out, every stage fires ---

    public boolean spinReady() {
        ItemStack gun = getMainHandItem();
        return !isReloadingNow()
                && gun.getItem() instanceof IGun g
                && GunChamber.roundsInGun(gun)
                        >= Math.max(
                                MAGAZINE,
                                TimelessAPI.getCommonGunIndex(g.getGunId(gun))
                                        .map(i -> AttachmentDataUtils
                                                .getAmmoCountWithAttachment(gun, i.getGunData()))
                                        .orElse(0));
    }

    private float spinYaw;

    /** Spin deferred until the magazine is full (the spinReady gate). */
    private boolean spinPending;

    private void startSpin() {
        spinPending = false;
        spinYaw = getYRot();
        beginAbility(ACTION_SPIN, SPIN_TICKS, SPIN_COOLDOWN);
        playSound(SoundEvents.RAVAGER_ROAR, 2.0F, 0.5F);
    }

    /** Fires flat while the aim turns through 360 degrees over the spin. */
    private void spinFire(float progress) {
        // wait out a reload
        if (isReloadingNow()) {
            return;
        }
        ItemStack gun = getMainHandItem();
        if (!(gun.getItem() instanceof IGun) || GunChamber.roundsInGun(gun) <= 0) {
            reloadFromStash();
            return;
        }
        // The aim sweeps a full turn from the yaw he held when the spin started. At progress 0.25
        // and a start yaw of 10 the shot goes out at 100 degrees.
        float yaw = spinYaw + progress * 360;
        if (firePistol(0, yaw) == ShootResult.NO_AMMO) {
            reloadFromStash();
        }
    }

    // --- tactical rolls ---

    private double rollDirection;

    public boolean canRoll() {
        return rollCooldown <= 0
                && abilityTicks <= 0
                && transitionTicks <= 0
                && (!rocketsActive() && !minigunActive() || volleyWindup())
                && nukeTicks <= 0
                && !inCover
                && onGround();
    }

    /** True while a volley is still winding up or aiming rather than firing. */
    private boolean volleyWindup() {
        // A rocket volley counts as winding up only during its aim timer, with no launcher reload
        // pending or running. A salvo counts only before its first round, while secondaryLeft
        // still equals the full salvo size.
        return (rocketsLeft > 0 && rocketTimer > 0 && !rocketReloadPending && !isReloadingNow())
                || (secondaryLeft > 0 && secondaryTimer > 0 && secondaryLeft == secondarySalvo());
    }

    /** Sideways roll relative to the threat; tries the other side if blocked. */
    public boolean startRoll(@Nullable Vec3 threat, boolean left) {
        if (!canRoll()) {
            return false;
        }
        // With no known threat, his own facing stands in as the threat direction, so the roll goes
        // to his side.
        Vec3 d = threat != null ? threat.subtract(position()) : Vec3.directionFromRotation(0, getYRot());
        double base = Math.atan2(d.z, d.x);
        double direction = base + (left ? -Math.PI / 2 : Math.PI / 2);
        if (!rollWayClear(direction)) {
            direction = base + (left ? Math.PI / 2 : -Math.PI / 2); // the other shoulder
            if (!rollWayClear(direction)) {
                return false; // cornered
            }
        }
        rollDirection = direction;
        // left/right pose from the roll direction against his body
        double yaw = Math.toRadians(yBodyRot);
        // Dot product of the roll direction with the side vector (cos yaw, sin yaw). In the game's
        // yaw convention that vector points to his left. At yaw 0 he faces +z, and a roll toward
        // +x gives 1, which is a left roll.
        boolean towardLeft = Math.cos(rollDirection) * Math.cos(yaw) + Math.sin(rollDirection) * Math.sin(yaw) > 0;
        beginAbility(
                towardLeft ? ACTION_ROLL_LEFT : ACTION_ROLL_RIGHT,
                ROLL_TICKS,
                huntsPlayers() ? 30 : ROLL_COOLDOWN);
        launchRoll();
        playSound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1.2F, 0.8F);
        return true;
    }

    /** Roll away from a threat, turning up to 90 degrees to find a clear path. */
    public boolean startRollAway(Vec3 threat) {
        if (!canRoll()) {
            return false;
        }
        Vec3 away = position().subtract(threat);
        double base =
                away.horizontalDistanceSqr() < 0.000001 ? Math.toRadians(getYRot() - 90) : Math.atan2(away.z, away.x);
        // jittered direction first, then wider turns
        double first = Math.toRadians((random.nextFloat() - 0.5F) * 50);
        double direction = Double.NaN;
        // Candidate turns are tried in this order and the first clear one wins. NaN marks that
        // every one was blocked.
        for (double turn : new double[] {first, 0, Math.toRadians(45), Math.toRadians(-45), Math.toRadians(90), Math.toRadians(-90)}) {
            if (rollWayClear(base + turn)) {
                direction = base + turn;
                break;
            }
        }
        if (Double.isNaN(direction)) {
            return false;
        }
        rollDirection = direction;
        beginAbility(
                ACTION_ROLL_BACK,
                ROLL_TICKS,
                huntsPlayers() ? 30 : ROLL_COOLDOWN);
        launchRoll();
        playSound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1.2F, 0.75F);
        return true;
    }

    /** The launch kick shared by both roll verbs. */
    private void launchRoll() {
        setDeltaMovement(
                Math.cos(rollDirection) * ROLL_START_SPEED, ROLL_HOP, Math.sin(rollDirection) * ROLL_START_SPEED);
        hurtMarked = true;
    }

    /**
     * Checks the roll path: no two-high wall in the first two blocks, no
     * lava, and no drop deeper than three blocks.
     */
    public boolean rollWayClear(double direction) {
        double dx = Math.cos(direction);
        double dz = Math.sin(direction);
        for (int i = 1; i <= ROLL_REACH; i++) {
            // Each of the ROLL_REACH steps is sampled half a block above his feet. Walls only
            // block in the first two steps, but lava and drops are checked along the whole path.
            BlockPos feet = BlockPos.containing(getX() + dx * i, getY() + 0.5, getZ() + dz * i);
            if (i <= 2 && solid(feet) && solid(feet.above())) {
                return false; // wall
            }
            if (lava(feet)) {
                return false;
            }
            BlockPos ground = feet.below();
            int drop = 0;
            // Up to three open blocks under a step are allowed. A fourth open block, or lava in
            // any of them, rejects the path. The drop cap also bounds this loop.
            while (!solid(ground)) {
                if (lava(ground) || ++drop > 3) {
                    return false;
                }
                ground = ground.below();
            }
        }
        return true;
    }

    private boolean solid(BlockPos pos) {
        return !level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty();
    }

    private boolean lava(BlockPos pos) {
        return level().getFluidState(pos).is(FluidTags.LAVA);
    }

    public void onShotAt(LivingEntity shooter) {
        if (canRoll() && random.nextFloat() < SHOT_AT_ROLL_CHANCE) {
            startRoll(shooter.position(), random.nextBoolean());
        }
    }

    /** True when a gun-holding player is aimed in and looking right at him. */
    private boolean aimedAt(LivingEntity target) {
        if (!(target instanceof Player p) || !(p.getMainHandItem().getItem() instanceof IGun)) {
            return false;
        }
        // Only a player at least 80% into aiming counts as aimed in.
        if (IGunOperator.fromLivingEntity(p).getSynAimingProgress() < 0.8F) {
            return false;
        }
        Vec3 toMe =
                getBoundingBox().getCenter().subtract(p.getEyePosition()).normalize();
        // A dot product above 0.99 means the player's view is within about 8 degrees of his body
        // centre.
        return p.getViewVector(1).dot(toMe) > 0.99;
    }

    public static final int COVER_THREAT_RANGE = 48;

    // --- aura poses ---

    private boolean canAura() {
        return abilityTicks <= 0
                && transitionTicks <= 0
                && !rocketsActive()
                && !minigunActive()
                && nukeTicks <= 0
                && cloudTicks < 0
                && !inCover;
    }

    /** The shades pose is only in the pool once the shades are on. */
    private int pickAura() {
        // Two options give puff or cross. The third, shades, only joins once shades() is true.
        int n = shades() ? 3 : 2;
        return switch (random.nextInt(n)) {
            case 0 -> ACTION_PUFF;
            case 1 -> ACTION_CROSS;
            default -> ACTION_SHADES;
        };
    }

    /** Starts an aura pose. */
    public void startAura(int action) {
        // The shades pose lasts 40 ticks, the other aura poses 50. All share AURA_COOLDOWN.
        beginAbility(action, action == ACTION_SHADES ? SHADES_TICKS : AURA_TICKS, AURA_COOLDOWN);
        if (action == ACTION_PUFF) {
            playSound(SoundEvents.CAMPFIRE_CRACKLE, 1.2F, 1.4F);
        }
    }

    private void exhale(ServerLevel sl) {
        Vec3 mouth =
                CigarTip.at(this, spec().scale(), 1.0F, CigarTip.MOUTH, 0.0);
        Vec3 look = getLookAngle();
        // count 0: the offsets are the particle's velocity, blown along the look direction
        for (int i = 0; i < 10; i++) {
            // Later puffs drift faster, from 0.02 to 0.074, to spread the exhale along the look
            // direction.
            double s = 0.02 + i * 0.006;
            sl.sendParticles(
                    ParticleTypes.WHITE_SMOKE, mouth.x, mouth.y, mouth.z,
                    0, look.x * s, 0.012 + look.y * s, look.z * s, 1.0);
        }
        sl.sendParticles(
                ParticleTypes.CAMPFIRE_COSY_SMOKE, mouth.x, mouth.y, mouth.z,
                0, look.x * 0.03, 0.02, look.z * 0.03, 1.0);
        sl.playSound(null, mouth.x, mouth.y, mouth.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 0.4F, 1.7F);
    }

    /** A kill earns an aura pose when one is free. */
    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity victim) {
        boolean result = super.killedEntity(level, victim);
        // Only a kill with the aura cooldown spent and nothing else running earns a pose.
        if (auraCooldown <= 0 && canAura()) {
            startAura(pickAura());
        }
        return result;
    }

    // --- walk-away ---

    /** Danger point he walks away from. */
    private Vec3 walkAwayFrom = Vec3.ZERO;

    public void walkAwayFrom(Vec3 danger) {
        // server side only
        if (level().isClientSide()) {
            return;
        }
        walkAwayFrom = danger;
        beginAbility(ACTION_WALK_AWAY, WALK_AWAY_TICKS, 0);
    }

    /** His back is to the fight right now. */
    public boolean backTurned() {
        if (abilityTicks <= 0) {
            return false;
        }
        return action() == ACTION_WALK_AWAY
                || (action() == ACTION_STRIKE && STRIKE_TICKS - abilityTicks >= STRIKE_OFFSET);
    }

    /** Mean of the strike points. */
    private Vec3 strikeCenter() {
        Vec3 c = Vec3.ZERO;
        for (Vec3 p : strikePoints) {
            c = c.add(p);
        }
        return c.scale(1.0 / strikePoints.size());
    }

    /** One step of walking away from the danger, facing away from it. */
    private void walkAwayStep(Vec3 danger) {
        Vec3 away = position().subtract(danger).multiply(1, 0, 1);
        if (away.lengthSqr() < 0.0001) {
            away = Vec3.directionFromRotation(0, getYRot());
        }
        away = away.normalize();
        float yaw = (float) Math.toDegrees(Math.atan2(away.z, away.x)) - 90;
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
        setXRot(0);
        getNavigation().stop();
        // move control straight to a point three blocks ahead
        Vec3 goal = position().add(away.scale(3.0));
        // Refreshed every tick while walking away, so the goal keeps sliding three blocks ahead.
        getMoveControl().setWantedPosition(goal.x, getY(), goal.z, WALK_AWAY_SPEED);
    }

    // --- strike: 5 impacts in a line through the target ---

    private final List<Vec3> strikePoints = new ArrayList<>();
    private int strikeNext;

    private void startStrike(Vec3 target) {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        strikePoints.clear();
        // line through the target along his line of approach
        Vec3 dir = target.subtract(position());
        // If the target is straight above or below him, the flat direction normalizes to zero and
        // all five points fall on the target.
        dir = new Vec3(dir.x, 0, dir.z).normalize();
        Vec3 start = target.add(dir.scale(-5));
        for (int i = 0; i < 5; i++) {
            // Five points 2.5 blocks apart, starting 5 blocks short of the target: offsets -5,
            // -2.5, 0, 2.5 and 5 along his approach. The middle point is the target itself. Each
            // point is snapped to the ground.
            strikePoints.add(NukeStrike.onGround(sl, start.add(dir.scale(i * 2.5))));
        }
        strikeNext = 0;
        beginAbility(ACTION_STRIKE, STRIKE_TICKS, STRIKE_COOLDOWN);
        playSound(SoundEvents.RAID_HORN.value(), 3.0F, 1.4F);
    }

    // --- tick ---

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (entranceTicks > 0 && level() instanceof ServerLevel sl) {
            getNavigation().stop();
            // Elapsed runs from 0 to entranceLength - 1. entranceDone fires once, on the tick the
            // countdown reaches 0.
            BossShow.entrance(this, sl, entranceLength - entranceTicks);
            if (--entranceTicks == 0) {
                BossShow.entranceDone(this, sl);
            }
        }
        bar.update();
        updatePhase();
        // Re-derived every tick from the same counters hurt() checks, so clients see the immunity
        // the server applies.
        entityData.set(DATA_UNTOUCHABLE, entranceTicks > 0 || transitionTicks > 0);

        // phase shows: the transition, otherwise the phase aura once the entrance is over
        if (level() instanceof ServerLevel sl) {
            // During a transition only the transition show plays, and the phase aura resumes once
            // it ends.
            if (transitionTicks > 0) {
                BossShow.transition(this, sl, TRANSITION_TICKS - transitionTicks);
            } else if (entranceTicks <= 0) {
                BossShow.phaseAura(this, sl, phase());
            }
        }

        // a finished pistol reload tops the magazine up
        boolean reloading = isReloadingNow();
        setReloading(reloading);
        // Only tops up when the pistols are in hand. A launcher or secondary reload never gets
        // filled to MAGAZINE.
        if (wasReloading && !reloading && holsteredMain.isEmpty()) {
            boostMagazine();
        }
        wasReloading = reloading;

        tickAbilities(getTarget());

        // The same pace for the weapon cooldowns when hunting players. A 300-tick rocket cooldown
        // drains in about 200 ticks.
        int extra = huntsPlayers() && (tickCount & 1) == 0 ? 1 : 0;
        if (rocketCooldown > 0 && !rocketsActive()) {
            rocketCooldown = Math.max(0, rocketCooldown - 1 - extra);
        }
        if (secondaryCooldown > 0 && !minigunActive()) {
            secondaryCooldown = Math.max(0, secondaryCooldown - 1 - extra);
        }
        // nobody driving the salvo for a while: give the pistols back
        if (minigunActive() && ++minigunIdle > STALL_LIMIT) {
            endMinigunVolley();
            minigunIdle = 0;
        } else if (!minigunActive()) {
            minigunIdle = 0;
        }
        if (grenadeCooldown > 0) {
            grenadeCooldown = Math.max(0, grenadeCooldown - 1 - extra);
        }
        if (nukeCooldown > 0) {
            nukeCooldown--;
        }
        if (coverCooldown > 0) {
            coverCooldown--;
        }
        recentDamage = Math.max(0, recentDamage - 1.2F);

        if (level() instanceof ServerLevel sl) {
            if (nukeTicks > 0) {
                // Marked before the decrement, so the marker sees elapsed 0 to 119.
                NukeStrike.mark(sl, nukePos, NukeStrike.WARN_TICKS - nukeTicks);
                if (--nukeTicks == 0) {
                    NukeStrike.detonate(sl, this, nukePos);
                    cloudTicks = 0;
                    // walk away from the blast unless busy
                    if (abilityTicks <= 0) {
                        walkAwayFrom(nukePos);
                    }
                }
            } else if (cloudTicks >= 0) {
                NukeStrike.cloud(sl, nukePos, cloudTicks);
                // The cloud runs for cloud ticks 0 to 100, then is cleared.
                if (++cloudTicks > 100) {
                    cloudTicks = -1;
                }
            }
        }
        if (abilityTicks <= 0) {
            // Base pose when no ability runs: a live volley or salvo first, then the nuke call
            // while out of cover, then cover, else idle.
            setAction(
                    rocketsActive() || minigunActive()
                            ? ACTION_ROCKETS
                            : nukeTicks > 0 && !inCover
                                    ? ACTION_NUKE
                                    : inCover
                                            ? ACTION_COVER
                                            : 0);
        }
    }

    /** Damage scale when the spec's health exceeds his max health. */
    public float healthScale() {
        double spec = spec().health();
        // With spec health 1000 and max health 500, each hit is halved.
        return spec > getMaxHealth() ? (float) (getMaxHealth() / spec) : 1.0F;
    }

    // --- death ---

    protected void tickDeath() {
        // The first death tick restores gravity and closes any move that was running.
        if (deathTime == 0) {
            setNoGravity(false);
            endMove(); // a death mid-move still runs its end hook
        }
        deathTime++;
        if (level() instanceof ServerLevel sl) {
            BossShow.death(this, sl, deathTime);
        }
        // Removal happens server side only, DEATH_TICKS ticks into the death animation.
        if (deathTime >= DEATH_TICKS && !level().isClientSide() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    // --- damage and cover ---

    /** Cover-request bookkeeping: recent damage tally (decays in tick). */
    private float recentDamage;

    private int coverCooldown;

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // record the attacker even while immune
        if (!level().isClientSide()) {
            // Runs before the immunity checks, so hits during the entrance or a transition still
            // build grudges.
            noteAttacker(source);
        }
        // immune through the entrance and every phase transition
        if (transitionTicks > 0 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        if (entranceTicks > 0 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        // Scaled before the stun bonus. A stunned hit then takes 1.5 times the scaled amount.
        amount *= healthScale();
        // stunned: takes extra damage
        if (stunned()) {
            amount *= GigaMoves.STUN_DAMAGE_TAKEN;
        }
        boolean hurt = super.hurt(source, amount);
        if (hurt && !level().isClientSide()) {
            // projectile hits may trigger a roll away from the shooter
            if (isProjectile(source) && canRoll() && random.nextFloat() < ROLL_CHANCE) {
                Vec3 from = source.getEntity() != null
                        ? source.getEntity().position()
                        : source.getDirectEntity() != null ? source.getDirectEntity().position() : null;
                startRoll(from, random.nextBoolean());
            }
            recentDamage += amount;
            // With 400 max health he asks for cover once more than 20 damage builds up. The tally
            // decays by 1.2 each tick.
            if (!huntsPlayers() && recentDamage > getMaxHealth() * 0.05F && coverCooldown <= 0) {
                coverRequested = true;
                recentDamage = 0;
            }
        }
        return hurt;
    }

    private static boolean isProjectile(DamageSource source) {
        return source.is(ArmorEffects.BULLETS)
                || source.is(DamageTypeTags.IS_PROJECTILE)
                || source.getDirectEntity() instanceof Projectile;
    }

    /** Records a grudge against the attacker and may switch to them. */
    private void noteAttacker(DamageSource source) {
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == this || attacker instanceof CommandoSteve) {
            return;
        }
        if (attacker instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return;
        }
        grudge(attacker);
        LivingEntity current = getTarget();
        boolean fightingPlayer = current instanceof Player && current.isAlive();
        // A player attacker takes over unless he is already fighting a live player. A mob attacker
        // is taken only when he has no live target.
        if (attacker instanceof Player ? !fightingPlayer : (current == null || !current.isAlive())) {
            super.setTarget(attacker); // bypass setTarget: the grudge is already recorded
        }
    }

    @Override
    public boolean wantsCover() {
        // Never takes cover mid-volley, mid-ability or during the entrance.
        if (rocketsActive() || minigunActive() || abilityBusy() || entranceTicks > 0) {
            return false;
        }
        if (huntsPlayers()) {
            return isReloadingNow() || nukeTicks > 0;
        }
        return isReloadingNow() || nukeTicks > 0 || (coverRequested && coverCooldown <= 0);
    }

    @Override
    public boolean mustStayInCover() {
        return isReloadingNow() || nukeTicks > 0;
    }

    @Override
    public void setInCover(boolean inCover) {
        this.inCover = inCover;
    }

    @Override
    public void coverStarted() {
        coverRequested = false;
        // At least 100 ticks between damage-triggered cover requests.
        coverCooldown = 100;
    }

    public boolean isInCover() {
        return inCover;
    }

    /** After a burst he sometimes asks for cover. */
    public void burstFinished() {
        if (!huntsPlayers() && random.nextFloat() < 0.25F && coverCooldown <= 0) {
            coverRequested = true;
        }
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // Pistols held back by a rocket volley or a salvo are put back first, so the pistols drop
        // rather than the launcher or secondary.
        endRocketVolley(); // undo any mid-volley arsenal swap first
        super.dropCustomDeathLoot(level, source, recentlyHit);
    }

    public float getVoicePitch() {
        // Pitch between 0.7 and 0.8.
        return 0.7F + random.nextFloat() * 0.1F;
    }

    // --- the bar ---

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        bar.add(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bar.remove(player);
    }

    @Override
    public void remove(RemovalReason reason) {
        // a destroyed boss ends its move first
        if (!level().isClientSide() && reason.shouldDestroy()) {
            endMove();
        }
        super.remove(reason);
        // The bar is emptied on every removal, including unloads.
        bar.clear();
    }

    public BossBar bossBar() {
        return bar;
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        bar.rename();
    }

    // --- persistence ---

    private static final String KEY_NUKE_CD = "selrino:nuke_cooldown";
    private static final String KEY_ROCKET_CD = "selrino:rocket_cooldown";
    private static final String KEY_PHASE = "selrino:phase";
    private static final String KEY_HOLSTERED_MAIN = "selrino:holstered_main";
    private static final String KEY_HOLSTERED_OFF = "selrino:holstered_off";

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt(KEY_NUKE_CD, nukeCooldown);
        tag.putInt(KEY_ROCKET_CD, rocketCooldown);
        // The synced phase is not kept on its own, so it is written here.
        tag.putInt(KEY_PHASE, phase());
        // holstered pistols are saved so a mid-volley save keeps them
        if (!holsteredMain.isEmpty()) {
            tag.put(KEY_HOLSTERED_MAIN, holsteredMain.save(registryAccess()));
        }
        if (!holsteredOff.isEmpty()) {
            tag.put(KEY_HOLSTERED_OFF, holsteredOff.save(registryAccess()));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // never load floating or invisible
        setNoGravity(false);
        setInvisible(false);
        nukeCooldown = tag.getInt(KEY_NUKE_CD);
        rocketCooldown = tag.getInt(KEY_ROCKET_CD);
        // old saves without the key recompute from the restored health
        setPhase(
                tag.contains(KEY_PHASE)
                        ? tag.getInt(KEY_PHASE)
                        : getHealth() <= getMaxHealth() * PHASE3_AT
                                ? 3
                                : getHealth() <= getMaxHealth() * PHASE2_AT ? 2 : 1);
        pistolEntry = loadout().orElse(null);
        holsteredMain = tag.contains(KEY_HOLSTERED_MAIN)
                ? ItemStack.parse(registryAccess(), tag.getCompound(KEY_HOLSTERED_MAIN)).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
        holsteredOff = tag.contains(KEY_HOLSTERED_OFF)
                ? ItemStack.parse(registryAccess(), tag.getCompound(KEY_HOLSTERED_OFF)).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
        // The holstered stacks must be loaded first so restorePistols has something to put back.
        // The loaded rocket cooldown is replaced by a fresh 300 to 459.
        if (!holsteredMain.isEmpty()) {
            // saved mid-volley: put the pistols back
            endRocketVolley();
        }
        // chunk round-trips must never despawn the boss
        setPersistenceRequired();
    }
}
