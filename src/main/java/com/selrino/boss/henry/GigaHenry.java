/*
 * Runs the Giga Henry boss: a server-side intro countdown, health phases that only ever rise, a
 * one-time quench blast followed by a powerless window, and a staged death that drops loot partway
 * through. Most of this state lives in synched counters (phase, action, quench, powerless, intro,
 * dying), so the methods that take a partial tick can interpolate them between ticks. Each server
 * AI step runs, in order, the surge countdown, the shield countdown, the action timer,
 * updatePhase, tickPylons, tickQuench, the powerless countdown and then attacks. Incoming damage
 * passes through hurt, which rejects or dampens it, caps it with lenz from phase 2, and then
 * scales it by healthScale so that a spec health above the attribute cap still maps onto the
 * health bar. die only starts the death sequence; tickDeath calls dropLoot, and dropLoot performs
 * the real vanilla death at DEATH_LOOT.
 */
package com.selrino.boss.henry;

import com.selrino.SelriNo;
import com.selrino.boss.BossEffects;
import com.selrino.config.TmConfig;
import com.selrino.induction.InductionRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Giga Henry boss: intro, four health phases, the quench blast and a staged death.
 */
public class GigaHenry extends Monster {

    /**
     * Base value of the SCALE attribute; the phase-4 modifier adds ENRAGED_SCALE - SCALE, which is
     * 0.3, on top of it.
     */
    public static final float SCALE = 2.6f;
    /** Scale once enraged in phase 4. */
    public static final float ENRAGED_SCALE = 2.9f;

    // Phase boundaries in health fraction.
    public static final float PHASE2_AT = 0.70f;
    public static final float PHASE3_AT = 0.40f;
    public static final float PHASE4_AT = 0.15f;
    /**
     * Checked only once phase is 4 or higher, so the quench starts on the first AI step at or
     * below 10% health after the boss has entered phase 4.
     */
    public static final float QUENCH_AT = 0.10f;

    // Transitions and punishments.
    public static final int TRANSITION_TICKS = 40;
    /**
     * Length of the quench countdown; the blast fires on the step where the counter drops from 1
     * to 0.
     */
    public static final int QUENCH_TICKS = 200;
    /**
     * While this counts down, incoming damage is doubled, the Lenz cap is skipped and movement
     * speed is reduced by 40% of base.
     */
    public static final int POWERLESS_TICKS = 300; // 15 s

    /** Length of the intro hover-and-roar. */
    public static final int INTRO_TICKS = 200;
    /** Death: crackle → rise → implosion → detonation → loot drop. */
    public static final int DEATH_TICKS = 170;
    /**
     * Intro marks are measured in elapsed ticks, INTRO_TICKS - introTicks(), so 0 is the first
     * intro tick.
     */
    public static final int INTRO_FORM = 40;   // rises off the ground
    public static final int INTRO_HOVER_END = 100;  // end of the hover
    public static final int INTRO_SLAM = 106;  // → the ring. the "intro attack" is the arrival itself.
    public static final int INTRO_ROAR = 130;  // roar and sonic booms
    public static final int INTRO_SPEAK = 150;  // second intro line
    /** Degrees/tick while it turns to face whoever's watching. */
    static final float INTRO_TURN = 8.0f;
    /**
     * Death marks are measured in dyingTicks(), which die sets to 1 and tickDeath raises by one
     * each tick.
     */
    public static final int DEATH_RISE = 30;   // starts to rise
    public static final int DEATH_IMPLODE = 70; // shrink + implosion zap
    public static final int DEATH_BLAST = 100;  // detonation
    public static final int DEATH_LOOT = 102;  // core drops, blast lands first
    public static final float DEATH_LIFT = 4.0f;  // rises this many blocks before the implosion

    /** Share of spec health that may be dealt per 20-tick window before Lenz reflection kicks in. */
    public static final float LENZ_SHARE = 0.020f;
    /** Fraction of excess reflected. */
    public static final float LENZ_REFLECT = 0.5f;
    /**
     * Cap on reflected damage. For example, an excess of 40 would reflect 20, which is capped to
     * 12.
     */
    public static final float LENZ_REFLECT_MAX = 12.0f;

    /**
     * Default spec health, used while the server config isn't loaded.
     */
    public static final double DEFAULT_HEALTH = 6000;

    // DATA_ACTION values.
    public static final int ACTION_IDLE = 0;
    /**
     * Values written to DATA_ACTION; actionLength and standsStill decode them, and any value they
     * don't list takes the default branch.
     */
    public static final int ACTION_CAST = 1;
    public static final int ACTION_COILGUN = 2;
    public static final int ACTION_EMP = 3;
    public static final int ACTION_PULL = 4;
    public static final int ACTION_QUENCH = 5;
    public static final int ACTION_SURGE = 6;
    public static final int ACTION_CROUCH = 7;
    public static final int ACTION_LAND = 8;
    public static final int ACTION_RECOIL = 9;
    public static final int ACTION_SLAM = 10;
    public static final int ACTION_RAISE = 11;
    public static final int ACTION_THROW = 12;
    public static final int ACTION_ORBS = 13;
    public static final int ACTION_SWEEP = 14;

    /**
     * Fixed modifier ids; setSpeedModifier removes by id before adding, so repeated calls replace
     * the modifier rather than stack it.
     */
    private static final ResourceLocation RAGE_SPEED = SelriNo.id("giga_henry_rage_speed");
    private static final ResourceLocation RAGE_SCALE = SelriNo.id("giga_henry_rage_scale");
    private static final ResourceLocation POWERLESS_SPEED = SelriNo.id("giga_henry_powerless");

    /**
     * Synced so clients can read them. QUENCH, POWERLESS and INTRO count down to 0, and DYING
     * counts up from 1 while the death sequence runs.
     */
    static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData.defineId(GigaHenry.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Integer> DATA_ACTION = SynchedEntityData.defineId(GigaHenry.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Integer> DATA_QUENCH = SynchedEntityData.defineId(GigaHenry.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Integer> DATA_POWERLESS = SynchedEntityData.defineId(GigaHenry.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Integer> DATA_INTRO = SynchedEntityData.defineId(GigaHenry.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Integer> DATA_DYING = SynchedEntityData.defineId(GigaHenry.class, EntityDataSerializers.INT);

    /**
     * Its name and colour are rewritten by updateBar every 10 AI steps, while its progress is set
     * on every step.
     */
    private final ServerBossEvent bar = new ServerBossEvent(Component.literal("Giga Henry"), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);
    final HenryAttacks attacks = new HenryAttacks(this);

    /** Health this arrival is meant to have (see {@link #healthFor}); {@link #getMaxHealth} may be lower. */
    private double specHealth = DEFAULT_HEALTH;
    /**
     * Surge countdown. While it is above 0, hurt rejects all filtered damage and
     * customServerAiStep skips attacks.tick.
     */
    private int transitionTicks;
    /**
     * Set to 10 after each Lenz reflection; until it counts back to 0, hurt rejects filtered hits,
     * so a burst beyond the cap is followed by a short immune window.
     */
    private int shieldTicks;

    /**
     * Server-side countdown that resets DATA_ACTION to idle when it reaches 0; a value of 0 means
     * the action is never reset automatically.
     */
    private int actionTicks;
    /**
     * Allows only one quench per boss; it is saved, so the quench does not repeat after a reload.
     */
    private boolean quenchDone;
    /**
     * Makes dropLoot run only once, even though tickDeath keeps running until DEATH_TICKS.
     */
    private boolean looted;

    /** Damage let through per tick over the last 20 ticks. */
    private final float[] recent = new float[20];
    private final HenryVoice.Gate voice = new HenryVoice.Gate();
    /** Recently spoken lines, newest last, at most 32. */
    final List<HenryVoice.Line> spoken = new ArrayList<>();
    /**
     * The sentinel means the buffer has never been advanced, so the first call to lenz clears all
     * 20 slots.
     */
    private long recentTick = Long.MIN_VALUE;

    /**
     * Pylon ids; tickPylons prunes dead or unloaded entries every 20 ticks, and the list is saved
     * as int-array UUID tags.
     */
    final List<UUID> pylons = new ArrayList<>();

    /**
     * A non-null value marks that the death sequence has started. It is not saved, so a boss
     * loaded while dying is removed at once by tickDeath.
     */
    @Nullable private DamageSource dyingSource;
    /** Last player to hurt it, kept for the loot drop at the end of the death sequence. */
    @Nullable private Player dyingKiller;
    /**
     * Tick on which the current action began; it is the zero point for actionProgress.
     */
    private int actionStart;

    public static final float SLAM_HIT = 0.5f;
    public static final float ORB_RELEASE = 0.6666667f;
    public static final float SWEEP_CHARGE_PART = 0.3478261f;

    /**
     * Persistence is required and removeWhenFarAway returns false, so distance alone does not
     * despawn the boss.
     */
    public GigaHenry(EntityType<? extends GigaHenry> type, Level level) {
        super(type, level);
        this.xpReward = 8000;
        this.setPersistenceRequired();
        this.bar.setDarkenScreen(true);
    }

    /**
     * MAX_HEALTH is only 1024, and a larger spec health is reached by scaling damage down in
     * healthScale rather than by raising this value.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1024.0)
                .add(Attributes.ARMOR, 30.0)
                .add(Attributes.ARMOR_TOUGHNESS, 12.0)
                .add(Attributes.MOVEMENT_SPEED, 0.26)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.STEP_HEIGHT, 1.6)
                .add(Attributes.SCALE, SCALE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every boss starts in phase 1; updatePhase raises the phase and never lowers it.
        builder.define(DATA_PHASE, 1);
        builder.define(DATA_ACTION, ACTION_IDLE);
        builder.define(DATA_QUENCH, 0);
        builder.define(DATA_POWERLESS, 0);
        builder.define(DATA_INTRO, 0);
        builder.define(DATA_DYING, 0);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_ACTION.equals(key)) {
            // Restarts the progress clock whenever the action value is updated, for example when a
            // client receives the sync, so actionProgress starts again from 0.
            actionStart = this.tickCount;
        }
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Runs at priority 2, above looking around; FloatGoal at priority 0 keeps the boss afloat
        // in water.
        this.goalSelector.addGoal(2, new HenryAttacks.KeepDistanceGoal(this));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 48));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        // Excludes minions and pylons from retaliation, matching their damage immunity in
        // isInvulnerableTo.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, MilliHenry.class, CoilPylon.class));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ---- state ----

    public int phase() {
        return this.entityData.get(DATA_PHASE);
    }

    public int action() {
        return this.entityData.get(DATA_ACTION);
    }

    /**
     * Sets the synced action, the server countdown and the local clock together; passing 0 ticks
     * leaves the action in place until it is set again.
     */
    public void setAction(int action, int ticks) {
        this.entityData.set(DATA_ACTION, action);
        this.actionTicks = ticks;
        this.actionStart = this.tickCount;
    }

    /**
     * How long an action runs, in ticks. {@link #actionProgress} maps onto this.
     */
    public static int actionLength(int action) {
        // The default of 1 covers ACTION_IDLE and unknown values, so actionProgress never divides
        // by zero.
        return switch (action) {
            case ACTION_CAST -> 12;
            case ACTION_COILGUN -> 46;
            case ACTION_EMP -> 26;
            case ACTION_PULL -> 60;
            case ACTION_QUENCH -> QUENCH_TICKS;
            case ACTION_SURGE -> TRANSITION_TICKS;
            case ACTION_CROUCH -> 8;
            case ACTION_LAND -> 12;
            case ACTION_RECOIL -> 8;
            case ACTION_SLAM -> 20;
            case ACTION_RAISE -> 30;
            case ACTION_THROW -> 8;
            case ACTION_ORBS -> 24;
            case ACTION_SWEEP -> 46;
            default -> 1;
        };
    }

    /**
     * Actions during which the boss stands still.
     */
    public static boolean standsStill(int action) {
        return switch (action) {
            case ACTION_EMP, ACTION_SURGE, ACTION_CROUCH, ACTION_SLAM, ACTION_RAISE,
                    ACTION_ORBS, ACTION_SWEEP -> true;
            default -> false;
        };
    }

    /** Fraction through the current action, clamped to 0..1 and interpolated for rendering. */
    public float actionProgress(float partialTick) {
        // For example, a coilgun lasts 46 ticks, so 23 ticks in with a partial tick of 0 gives
        // 0.5; once the action overruns, progress stays at 1.
        return Mth.clamp((this.tickCount - actionStart + partialTick) / actionLength(action()), 0f, 1f);
    }

    public int quenchTicks() {
        return this.entityData.get(DATA_QUENCH);
    }

    public int powerlessTicks() {
        return this.entityData.get(DATA_POWERLESS);
    }

    public boolean powerless() {
        return powerlessTicks() > 0;
    }

    public boolean quenchDone() {
        return quenchDone;
    }

    public int introTicks() {
        return this.entityData.get(DATA_INTRO);
    }

    public boolean inIntro() {
        return introTicks() > 0;
    }

    /** Ticks the intro has run, interpolation-aware. {@code INTRO_TICKS} once it's over. */
    public float introElapsed(float partialTick) {
        // For example, with introTicks at 150 the intro has run 50 ticks plus the partial tick.
        return inIntro() ? INTRO_TICKS - introTicks() + partialTick : INTRO_TICKS;
    }

    public int dyingTicks() {
        return this.entityData.get(DATA_DYING);
    }

    public boolean dying() {
        return dyingTicks() > 0;
    }

    public double specHealth() {
        return specHealth;
    }

    public float ratio() {
        // Fraction of the attribute maximum; phases, the quench trigger and the bar all use this,
        // not spec health.
        return this.getHealth() / this.getMaxHealth();
    }

    /**
     * Spec health for an arrival: the configured health plus 50% per player beyond the first,
     * capped at three times the base.
     */
    public static double healthFor(int players) {
        // Falls back to DEFAULT_HEALTH when the server config spec is not loaded.
        double base = TmConfig.SERVER_SPEC.isLoaded()
                ? TmConfig.GIGA_HENRY_HEALTH.get()
                : DEFAULT_HEALTH;
        // With a base of 6000: 0 or 1 players give 6000, 2 players give 9000, and 5 or more hit
        // the 3x cap at 18000.
        return base * Math.min(3.0, 1.0 + 0.5 * Math.max(0, players - 1));
    }

    /** Apply this arrival's spec health. Clamped to at least 1. */
    public void setSpecHealth(double health) {
        // The floor of 1 keeps the division in healthScale positive.
        this.specHealth = Math.max(1.0, health);
    }

    /** Scale applied to every point of incoming damage when spec health exceeds max health. */
    public float healthScale() {
        // For example, spec health 6000 against max 1024 gives about 0.1707, so a 100-point hit
        // removes about 17 bar health, which is the same share as 100 of 6000.
        return this.specHealth > this.getMaxHealth()
                ? (float) (this.getMaxHealth() / this.specHealth) : 1f;
    }

    /** Alive pylons, counted live. */
    public int alivePylons() {
        // Pylon entities are only looked up on the server; on a client this returns 0.
        if (!(this.level() instanceof ServerLevel sl)) {
            return 0;
        }
        int n = 0;
        for (UUID id : pylons) {
            // An id counts only if its entity is loaded and alive; unlike tickPylons, this method
            // does not prune the list.
            if (sl.getEntity(id) instanceof CoilPylon p && p.isAlive()) {
                n++;
            }
        }
        return n;
    }

    public void startIntro() {
        // The bar stays hidden until the final intro tick shows it.
        this.entityData.set(DATA_INTRO, INTRO_TICKS);
        this.bar.setVisible(false);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Fire, lightning, fall, drowning, freezing, suffocation and the boss's own arc and quench
        // damage types are all rejected outright.
        if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_LIGHTNING)
                || source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypeTags.IS_DROWNING)
                || source.is(DamageTypeTags.IS_FREEZING) || source.is(DamageTypes.IN_WALL)
                || source.is(HenryDamage.TESLA_ARC) || source.is(HenryDamage.QUENCH)) {
            return true;
        }
        // Immune to its own minions, its pylons and itself.
        Entity src = source.getEntity();
        if (src instanceof MilliHenry || src instanceof CoilPylon || src == this) {
            return true;
        }
        return super.isInvulnerableTo(source);
    }

    /**
     * Beneficial effects only.
     */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Harmful effects are refused before the vanilla check runs.
        return effect.getEffect().value().isBeneficial() && super.canBeAffected(effect);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Clients get no dampening; the server logic below decides what actually applies.
        if (this.level().isClientSide()) {
            return super.hurt(source, amount);
        }
        // Sources that bypass invulnerability skip every reduction below, including healthScale,
        // so the full unscaled amount reaches vanilla hurt.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurt(source, amount);
        }
        if (isInvulnerableTo(source)) {
            return false;
        }
        // The intro, the phase surge and the post-reflection shield all block filtered damage
        // entirely and only show sparks.
        if (inIntro() || transitionTicks > 0 || shieldTicks > 0) {
            sparks(6);
            return false;
        }
        // The multipliers compound. For example, a 100-point explosion with a pylon standing
        // becomes 30 and then 15 before the Lenz cap is applied.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            amount *= 0.3f; // dampened, not immune
        }
        if (alivePylons() > 0) {
            amount *= 0.5f; // dampened, not off
        }
        // Being powerless doubles damage and skips lenz, so the quench aftermath is the window for
        // big hits.
        if (powerless()) {
            amount *= 2.0f;
        } else if (phase() >= 2) {
            amount = lenz(source, amount);
        }
        // The hit is dropped when lenz returns 0 because the window is already full.
        if (amount <= 0) {
            return false;
        }
        // Lenz works in spec-health units because healthScale is applied only here, after it.
        return super.hurt(source, amount * healthScale());
    }

    /**
     * Lets through at most {@link #LENZ_SHARE} of spec health per 20 ticks; the excess arcs back
     * at the attacker. Returns the damage let through.
     */
    float lenz(DamageSource source, float amount) {
        // Clears the slots for every tick since the last update, at most 20. For example, going
        // from tick 100 to 103 zeroes the slots for ticks 101, 102 and 103 before summing, so old
        // damage leaves the window.
        long now = this.level().getGameTime();
        if (now != recentTick) {
            long steps = recentTick == Long.MIN_VALUE ? recent.length
                    : Math.min(recent.length, now - recentTick);
            for (long i = 1; i <= steps; i++) {
                recent[Math.floorMod(recentTick + i, recent.length)] = 0f;
            }
            recentTick = now;
        }
        float sum = 0f;
        for (float r : recent) {
            sum += r;
        }
        // With spec health 6000, the limit is 120 per 20-tick window.
        float limit = (float) (specHealth * LENZ_SHARE);
        // For example, with 100 already in the window and a 50-point hit, 20 is let through; the
        // excess of 30 would reflect 15, which is capped to 12.
        float allowed = Math.max(0f, Math.min(amount, limit - sum));
        float excess = amount - allowed;
        recent[Math.floorMod(now, recent.length)] += allowed;
        // The small threshold ignores float rounding left over when a hit only just fits.
        if (excess > 0.01f) {
            Entity attacker = source.getEntity();
            // Only a living attacker other than the boss itself takes the arc; the shield, sparks
            // and sound below happen for any excess.
            if (attacker instanceof LivingEntity living && living != this && living.isAlive()
                    && this.level() instanceof ServerLevel sl) {
                ArcEffects.arc(sl, this.position().add(0, this.getBbHeight() * 0.6, 0),
                        living.position().add(0, living.getBbHeight() * 0.6, 0), ArcEffects.TESLA);
                living.hurt(HenryDamage.source(this.level(), HenryDamage.TESLA_ARC, this),
                        Math.min(LENZ_REFLECT_MAX, excess * LENZ_REFLECT));
                if (living instanceof ServerPlayer p) {
                    p.displayClientMessage(Component.translatable("message.selrino.henry.lenz")
                            .withStyle(ChatFormatting.AQUA), true);
                }
            }
            // Starts the 10-tick immune window that hurt checks.
            shieldTicks = 10;
            sparks(12);
            this.playSound(SoundEvents.BEACON_DEACTIVATE, 2.0f, 1.8f);
        }
        return allowed;
    }

    /**
     * Spread scales with the bounding box, so the sparks grow with the scale attribute.
     */
    void sparks(int count) {
        if (this.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + this.getBbHeight() * 0.55, this.getZ(),
                    count, this.getBbWidth() * 0.6, this.getBbHeight() * 0.3, this.getBbWidth() * 0.6, 0.2);
        }
    }

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.WITCH_CELEBRATE;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 220;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.IRON_GOLEM_HURT;
    }

    @Nullable
    @Override
    protected SoundEvent getDeathSound() {
        return null; // the death sequence plays its own sounds
    }

    @Override
    public float getVoicePitch() {
        return 0.45f + this.random.nextFloat() * 0.1f;
    }

    @Override
    protected float getSoundVolume() {
        return 3.0f;
    }

    // ---- tick ----

    @Override
    public void tick() {
        // Clients only run the visual tick. The server skips intro and attack effects while the
        // boss is dying, though vanilla ticking still drives tickDeath.
        super.tick();
        if (this.level().isClientSide()) {
            HenryClientFx.tick(this);
            return;
        }
        if (!(this.level() instanceof ServerLevel sl) || dying()) {
            return;
        }
        if (inIntro()) {
            tickIntro(sl);
        } else {
            attacks.tickEffects(sl);
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!(this.level() instanceof ServerLevel sl)) {
            return;
        }
        // During the intro, nothing else in this method runs: no phases, no pylons, no quench and
        // no attacks. The intro itself advances from tick.
        if (inIntro()) {
            this.getNavigation().stop();
            return;
        }

        if (transitionTicks > 0) {
            tickSurge(sl);
        }
        if (shieldTicks > 0) {
            shieldTicks--;
        }
        // Only a positive countdown that reaches exactly 0 resets the action, so an action set
        // with 0 ticks is left alone.
        if (actionTicks > 0 && --actionTicks == 0) {
            this.entityData.set(DATA_ACTION, ACTION_IDLE);
        }

        // updatePhase runs before tickQuench, so on a step that drops health past both lines, the
        // quench check already sees phase 4.
        updatePhase(sl);
        tickPylons(sl);
        tickQuench(sl);

        // When the counter reaches 0, the slow is removed in the same step.
        if (powerlessTicks() > 0) {
            this.entityData.set(DATA_POWERLESS, powerlessTicks() - 1);
            if (powerlessTicks() == 0) {
                setSpeedModifier(POWERLESS_SPEED, 0);
            }
            if (this.tickCount % 5 == 0) {
                sl.sendParticles(ParticleTypes.SMOKE, this.getX(), this.getY() + this.getBbHeight() * 0.8, this.getZ(),
                        4, 0.6, 0.4, 0.6, 0.02);
            }
        }

        // No attacks during the quench or a phase transition.
        if (quenchTicks() == 0 && transitionTicks == 0) {
            // Attacks pause during the quench and the surge.
            attacks.tick(sl);
        }
        footsteps(sl);

        // The name and colour are refreshed every 10 steps, while progress is set on every step.
        if (this.tickCount % 10 == 0) {
            updateBar();
        }
        bar.setProgress(ratio());
    }

    /** Turns {@link #INTRO_TURN} degrees a tick toward the nearest player. */
    private void faceWatcher(ServerLevel sl) {
        // Players beyond 64 blocks are ignored, and the boss keeps its heading if none is in
        // range.
        Player p = sl.getNearestPlayer(this, 64);
        if (p == null) {
            return;
        }
        // Yaw from the horizontal offset. A player due +Z gives 0 degrees, and a player due +X
        // gives -90 degrees.
        float want = (float) Math.toDegrees(Math.atan2(-(p.getX() - this.getX()), p.getZ() - this.getZ()));
        // The turn is capped at 8 degrees per tick, so a 180-degree turn takes 23 ticks.
        float yaw = Mth.approachDegrees(this.getYRot(), want, INTRO_TURN);
        this.setYRot(yaw);
        this.setYHeadRot(yaw);
        this.yBodyRot = yaw;
    }

    /** Dust and heavy steps while walking. */
    private void footsteps(ServerLevel sl) {
        // 0.0004 is 0.02 blocks per tick squared, so an almost stationary boss makes no steps.
        if (!this.onGround() || this.getDeltaMovement().horizontalDistanceSqr() < 0.0004) {
            return;
        }
        // At most one step every 13 ticks.
        if (this.tickCount % 13 != 0) {
            return;
        }

        BlockState ground = sl.getBlockState(this.blockPosition().below());
        if (ground.isAir()) {
            return;
        }
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                this.getX(), this.getY() + 0.1, this.getZ(), 14, this.getBbWidth() * 0.5, 0.05, this.getBbWidth() * 0.5, 0.15);
        sl.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WARDEN_STEP,
                SoundSource.HOSTILE, 2.5f, 0.55f);
    }

    private void tickIntro(ServerLevel sl) {
        faceWatcher(sl);

        // Elapsed intro ticks; 0 on the first intro tick because the counter still equals
        // INTRO_TICKS.
        int e = INTRO_TICKS - introTicks();
        Vec3 c = position().add(0, getBbHeight() * 0.5, 0);
        if (e == 0) {
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 5.0f, 0.6f);
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 5.0f, 0.5f);
        }
        // Crackles while it rises, pitch climbing.
        if (e > 0 && e < INTRO_FORM && e % 8 == 0) {
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 3.0f,
                    0.6f + e / 80.0f);
        }
        // The hover: a slow heartbeat.
        if (e >= INTRO_FORM && e < INTRO_HOVER_END && e % 20 == 0) {
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 5.0f, 0.6f);
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE,
                    4.0f, 0.6f + (e - INTRO_FORM) / (float) (INTRO_HOVER_END - INTRO_FORM));
        }
        // The landing slam: push wave, debris ring and arcs.
        if (e == INTRO_SLAM) {
            BossEffects.pushWave(sl, this, this.position(), 14.0, 1.0);
            BlockState ground = sl.getBlockState(blockPosition().below());
            if (!ground.isAir()) {
                for (int k = 0; k < 24; k++) {
                    double a = Math.PI * 2 * k / 24;
                    sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            this.getX() + Math.cos(a) * 3, this.getY() + 0.2, this.getZ() + Math.sin(a) * 3,
                            8, 0.6, 0.2, 0.6, 0.3);
                }
            }
            sl.sendParticles(ParticleTypes.EXPLOSION, this.getX(), this.getY() + 0.5, this.getZ(),
                    6, 2.0, 0.3, 2.0, 0.0);

            for (int k = 0; k < 16; k++) {
                double a = Math.PI * 2 * k / 16;
                ArcEffects.arc(sl, this.position().add(0, 0.3, 0),
                        this.position().add(Math.cos(a) * 14, 0.2, Math.sin(a) * 14), ArcEffects.TESLA);
            }
            sl.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 5.0f, 0.6f);
            sl.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.HOSTILE, 6.0f, 0.7f);
            HenryFx.shake(sl, this.position(), 1.0f, 20, 40);
        }
        if (e == INTRO_ROAR) {
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 6.0f, 0.7f);
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 5.0f, 0.6f);
            HenryFx.shake(sl, c, 0.5f, 26, 40);
        }
        // Three booms at e = 130, 134 and 138, placed 1.5, 3.5 and 5.5 blocks out from the mouth.
        if (e >= INTRO_ROAR && e < INTRO_ROAR + 12 && (e - INTRO_ROAR) % 4 == 0) {
            // Sonic booms from the mouth, angled upward along its facing.
            Vec3 mouth = this.position().add(0, getBbHeight() * 0.88, 0);
            // A pitch of -30 aims the line upward along the body's facing.
            Vec3 dir = Vec3.directionFromRotation(-30, this.yBodyRot);
            double d = 1.5 + (e - INTRO_ROAR) * 0.5;
            sl.sendParticles(ParticleTypes.SONIC_BOOM, mouth.x + dir.x * d, mouth.y + dir.y * d, mouth.z + dir.z * d,
                    1, 0, 0, 0, 0);
        }
        // The first line plays at e = 44, just after the rise finishes.
        if (e == INTRO_FORM + 4) {
            say(HenryVoice.Line.INTRO_1);
        }
        if (e == INTRO_SPEAK) {
            say(HenryVoice.Line.INTRO_2);
        }
        // On the last tick, e = 199, the bar appears and the boss targets the nearest player
        // within 64 blocks who is neither in creative nor a spectator.
        int left = introTicks() - 1;
        this.entityData.set(DATA_INTRO, left);
        if (left == 0) {
            this.bar.setVisible(true);
            updateBar();
            Player nearest = sl.getNearestPlayer(this.getX(), this.getY(), this.getZ(), 64,
                    p -> p instanceof Player pl && !pl.isCreative() && !pl.isSpectator());
            if (nearest != null) {
                this.setTarget(nearest);
            }
        }
    }

    void updatePhase(ServerLevel sl) {
        float r = ratio();
        // For example, r = 0.5 gives phase 2. A single hit from above 0.70 to 0.12 jumps straight
        // to 4, so the phase 2 and 3 lines and effects never play.
        int want = r <= PHASE4_AT ? 4 : r <= PHASE3_AT ? 3 : r <= PHASE2_AT ? 2 : 1;
        // Phases never go down, so pylon healing back above a line keeps the current phase.
        if (want <= phase()) {
            return;
        }
        this.entityData.set(DATA_PHASE, want);
        attacks.interrupt(sl);

        say(want >= 4 ? HenryVoice.Line.PHASE4 : want == 3 ? HenryVoice.Line.PHASE3 : HenryVoice.Line.PHASE2);

        // Transition surge: 2s during which it takes no damage and doesn't attack.
        transitionTicks = TRANSITION_TICKS;
        // The surge action makes the body rise and fall in hoverHeight for the same 40 ticks that
        // transitionTicks blocks damage.
        setAction(ACTION_SURGE, TRANSITION_TICKS);
        this.getNavigation().stop();
        sl.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.HOSTILE, 4.0f, 0.5f);
        sl.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WARDEN_SONIC_CHARGE,
                SoundSource.HOSTILE, 4.0f, 0.7f);
        sparks(40);

        // Runs when entering phase 3, and again when entering phase 4.
        if (want >= 3) {
            attacks.enterSaturation(sl);
        }
        if (want >= 4) {
            // +30% of base speed; the powerless slow has its own id and is added alongside it.
            setSpeedModifier(RAGE_SPEED, 0.3);
            AttributeInstance scale = this.getAttribute(Attributes.SCALE);
            // The hasModifier check keeps a second phase-4 entry from adding the scale modifier
            // twice. Being permanent, the modifier is stored with the attributes.
            if (scale != null && !scale.hasModifier(RAGE_SCALE)) {
                scale.addPermanentModifier(new AttributeModifier(RAGE_SCALE,
                        ENRAGED_SCALE - SCALE, AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    private void tickSurge(ServerLevel sl) {
        // An arc every 3 ticks, then a push wave, a flash and a roar on the last tick.
        transitionTicks--;
        Vec3 c = this.position().add(0, this.getBbHeight() * 0.6, 0);
        if (transitionTicks % 3 == 0) {
            double a = this.random.nextDouble() * Math.PI * 2;
            double r = 4 + this.random.nextDouble() * 5;
            ArcEffects.arc(sl, c, c.add(Math.cos(a) * r, (this.random.nextDouble() - 0.3) * 4, Math.sin(a) * r), ArcEffects.TESLA);
        }
        if (transitionTicks == 0) {
            BossEffects.pushWave(sl, this, this.position(), 10.0, 0.9);

            sl.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
            // The pitch rises with the phase: 0.8 in phase 2 and 1.0 in phase 4.
            sl.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.HOSTILE, 5.0f, 0.6f + 0.1f * phase());
            sl.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WARDEN_ROAR,
                    SoundSource.HOSTILE, 4.0f, 0.8f);
            HenryFx.shake(sl, this.position(), 0.6f, 14, 30);

            if (phase() >= 4) {
                HenryChat.tellNearby(sl, this, "message.selrino.henry.rage", ChatFormatting.RED);
            }
        }
    }

    private void tickPylons(ServerLevel sl) {
        // Checked once a second, and only while pylons are listed.
        if (pylons.isEmpty() || this.tickCount % 20 != 0) {
            return;
        }
        int alive = 0;
        // Iterates a copy because entries are removed inside the loop.
        for (UUID id : List.copyOf(pylons)) {
            if (sl.getEntity(id) instanceof CoilPylon p && p.isAlive()) {
                alive++;
                // Power line to the boss.
                ArcEffects.arc(sl, p.position().add(0, p.getBbHeight(), 0),
                        this.position().add(0, this.getBbHeight() * 0.7, 0), ArcEffects.PYLON);
            } else {
                pylons.remove(id);
            }
        }
        // Standing pylons heal the boss.
        if (alive > 0 && this.getHealth() < this.getMaxHealth()) {
            // 0.5% of max health per second while any pylon stands; with a max of 1024, that is
            // about 5.1 health a second.
            this.heal(this.getMaxHealth() * 0.005f);
        }
    }

    void tickQuench(ServerLevel sl) {
        int q = quenchTicks();
        // The first qualifying step starts the countdown and returns; the countdown ticks from the
        // next step.
        if (q == 0 && !quenchDone && phase() >= 4 && ratio() <= QUENCH_AT) {
            attacks.interrupt(sl);
            this.entityData.set(DATA_QUENCH, QUENCH_TICKS);
            setAction(ACTION_QUENCH, QUENCH_TICKS);
            this.getNavigation().stop();
            HenryChat.tellNearby(sl, this, "message.selrino.henry.quench_start",
                    ChatFormatting.DARK_RED);
            say(HenryVoice.Line.QUENCH);
            return;
        }
        if (q <= 0) {
            return;
        }

        this.getNavigation().stop();
        this.entityData.set(DATA_QUENCH, q - 1);
        if (q % 10 == 0) {
            // The radius is 24 at q = 200, 13 at q = 100 and 3.1 at q = 10. The point count is at
            // least 16, and 96 at full radius.
            double r = 2 + 22.0 * q / QUENCH_TICKS; // ring shrinks in from 24
            int points = (int) Math.max(16, r * 4);
            for (int k = 0; k < points; k++) {
                double a = Math.PI * 2 * k / points;
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX() + Math.cos(a) * r,
                        this.getY() + 0.3, this.getZ() + Math.sin(a) * r, 1, 0, 0.1, 0, 0);
            }
        }
        if (q % 20 == 0) {
            // The pitch climbs from 0.5 at q = 200 to 1.4 at q = 20.
            sl.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.NOTE_BLOCK_PLING.value(),
                    SoundSource.HOSTILE, 4.0f, 0.5f + (QUENCH_TICKS - q) / (float) QUENCH_TICKS);
        }
        // Final step: the blast fires, quenchDone prevents a repeat, and the powerless window and
        // slow begin.
        if (q - 1 == 0) {
            QuenchBlast.blast(sl, this);
            quenchDone = true;
            this.entityData.set(DATA_POWERLESS, POWERLESS_TICKS);
            setSpeedModifier(POWERLESS_SPEED, -0.4);
            setAction(ACTION_IDLE, 0);
        }
    }

    /**
     * An amount of 0 only removes the modifier. The modifier is added as transient, so it is not
     * part of saved attribute data.
     */
    private void setSpeedModifier(ResourceLocation id, double amount) {
        AttributeInstance speed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) {
            return;
        }
        speed.removeModifier(id);
        if (amount != 0) {
            speed.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * The ratio is in 0..1, so whole is 1 only at full health. Rounding can carry: 0.996 gives a
     * frac of 100, which becomes whole 1 and "00", while 0.457 gives 0 and "46".
     */
    private void updateBar() {
        double ratio = ratio();
        int whole = (int) ratio;
        int frac = (int) Math.round((ratio - whole) * 100.0);
        if (frac >= 100) {
            whole++;
            frac -= 100;
        }
        bar.setName(Component.translatable("boss.selrino.giga_henry",
                whole, String.format(Locale.ROOT, "%02d", frac)));
        // White while powerless, purple from phase 4, blue otherwise.
        bar.setColor(powerless() ? BossEvent.BossBarColor.WHITE
                : phase() >= 4 ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.BLUE);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The bar goes to exactly the players currently tracking the entity.
        bar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bar.removePlayer(player);
    }

    /**
     * Starts the death sequence on the server; the actual death and loot come later in
     * {@link #tickDeath}.
     */
    @Override
    public void die(DamageSource source) {
        // On a client, vanilla death runs immediately.
        if (!(this.level() instanceof ServerLevel sl)) {
            super.die(source);
            return;
        }
        // Calls after the first are ignored, so the sequence starts only once.
        if (dyingSource != null) {
            return;
        }

        dyingSource = source;
        // Kept because the real death happens about 100 ticks later, when the player credit would
        // otherwise have lapsed.
        dyingKiller = this.lastHurtByPlayer;
        this.entityData.set(DATA_DYING, 1);
        // Clears any quench in progress, so hoverHeight and tickQuench no longer act on it.
        this.entityData.set(DATA_QUENCH, 0);
        setAction(ACTION_IDLE, 0);
        this.getNavigation().stop();
        bar.setProgress(0);
        bar.setColor(BossEvent.BossBarColor.WHITE);

        // Pylons burst and arc to the boss.
        for (UUID id : List.copyOf(pylons)) {
            // Only loaded pylons burst; this method leaves the list itself unchanged.
            if (sl.getEntity(id) instanceof CoilPylon p) {
                sl.sendParticles(ParticleTypes.EXPLOSION, p.getX(), p.getY() + 1.5, p.getZ(),
                        3, 0.4, 0.8, 0.4, 0);
                ArcEffects.arc(sl, p.position().add(0, p.getBbHeight(), 0),
                        this.position().add(0, this.getBbHeight() * 0.6, 0), ArcEffects.PYLON);
            }
        }
        attacks.cleanup(sl);

        Vec3 c = this.position().add(0, this.getBbHeight() * 0.6, 0);
        sl.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 5.0f, 0.5f);
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 5.0f, 0.45f);
        say(HenryVoice.Line.DEATH);
    }

    /**
     * The gate decides from importance, game time and a random 0 or 1; only allowed lines are sent
     * and recorded, and the oldest entry is dropped past 32.
     */
    void say(HenryVoice.Line line) {
        if (!(this.level() instanceof ServerLevel sl)) {
            return;
        }
        if (voice.allow(line.important(), sl.getGameTime(), this.random.nextInt(2))) {
            spoken.add(line);
            if (spoken.size() > 32) {
                spoken.remove(0);
            }
            HenryVoice.send(sl, this, line);
        }
    }

    // ---- entity hooks ----

    /**
     * How far the body floats above its position right now: during the death rise, the intro,
     * the surge, arm raising and the quench.
     */
    public float hoverHeight(float partialTick) {
        if (dying()) {
            // For example, t = 50 gives (50 - 30) / 40 = 0.5, which smooths to 0.5 and so 2 blocks
            // up. The full 4 blocks is reached at t = 70 and held there.
            float t = dyingTicks() + partialTick;
            if (t < DEATH_RISE) {
                return 0f;
            }
            return DEATH_LIFT * smooth(Math.min(1f, (t - DEATH_RISE) / (DEATH_IMPLODE - DEATH_RISE)));
        }
        if (inIntro()) {
            float e = introElapsed(partialTick);
            if (e < INTRO_FORM) {
                // For example, e = 20 gives smooth(0.5) = 0.5, so 1 block; the rise reaches 2 at e
                // = 40.
                return 2f * smooth(e / INTRO_FORM);
            }
            if (e < INTRO_HOVER_END) {
                // A slow bob of plus or minus 0.25 around 2 blocks.
                return 2f + 0.25f * Mth.sin((e - INTRO_FORM) * 0.15f);
            }
            // Drops back down for the slam.
            if (e < INTRO_SLAM) {
                // A linear drop from 2 to 0 over the 6 ticks before the slam.
                return 2f * (1f - (e - INTRO_HOVER_END) / (float) (INTRO_SLAM - INTRO_HOVER_END));
            }
            return 0f;
        }
        if (action() == ACTION_SURGE) {
            // A sine arch peaking at 1.2 blocks halfway through the surge.
            return 1.2f * Mth.sin(actionProgress(partialTick) * Mth.PI);
        }
        // Lifts a little while raising its arms, settling back at the end.
        if (action() == ACTION_RAISE) {
            float p = actionProgress(partialTick);
            // Full height is reached at p = 0.4, then falls linearly from p = 0.85 to 0 at p = 1.
            return 0.7f * smooth(Math.min(1f, p * 2.5f)) * (p > 0.85f ? (1f - p) / 0.15f : 1f);
        }
        if (quenchTicks() > 0) {
            // Rises toward 1.5 blocks as the quench counter empties.
            return 1.5f * smooth(1f - quenchTicks() / (float) QUENCH_TICKS);
        }
        return 0f;
    }

    static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        // Smoothstep. For example, smooth(0.25) = 0.0625 * 2.5 = 0.15625.
        return x * x * (3 - 2 * x);
    }

    /**
     * Effects for each tick of the death sequence: crackle, rise, implosion, detonation and the
     * beam over the dropped core.
     */
    private void deathEffects(ServerLevel sl, int t) {
        // The center follows the current death lift, so effects rise with the body.
        Vec3 c = this.position().add(0, this.getBbHeight() * 0.55 + hoverHeight(0), 0);
        if (t < DEATH_RISE) {
            if (t % 6 == 0) {
                sl.playSound(null, c.x, c.y, c.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                        SoundSource.HOSTILE, 2.0f, 0.5f + this.random.nextFloat() * 0.5f);
            }
            if (t % 2 == 0) {
                double a = this.random.nextDouble() * Math.PI * 2;
                double r = 3 + this.random.nextDouble() * 6;
                ArcEffects.arc(sl, c, this.position().add(Math.cos(a) * r, 0.1, Math.sin(a) * r), ArcEffects.TESLA);
            }
        } else if (t == DEATH_RISE) {
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 5.0f, 0.6f);
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 5.0f, 0.5f);
        } else if (t < DEATH_IMPLODE) {
            if (t % 5 == 0) {
                // The ring shrinks from radius 6 at t = 30 to 2 at t = 70; at t = 50 it is 4.
                double r = 6 - 4.0 * (t - DEATH_RISE) / (DEATH_IMPLODE - DEATH_RISE);
                for (int k = 0; k < 24; k++) {
                    double a = Math.PI * 2 * k / 24;
                    sl.sendParticles(ParticleTypes.END_ROD, c.x + Math.cos(a) * r, c.y, c.z + Math.sin(a) * r,
                            1, 0, 0, 0, 0);
                }
            }
            if (t % 20 == 0) {
                sl.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 5.0f,
                        0.6f + (t - DEATH_RISE) / (float) (DEATH_IMPLODE - DEATH_RISE));
            }
        } else if (t == DEATH_IMPLODE) {
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.PORTAL_TRIGGER, SoundSource.HOSTILE, 5.0f, 0.5f);
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 5.0f, 0.5f);
            HenryFx.shake(sl, c, 0.3f, 30, 32);
        } else if (t < DEATH_BLAST) {
            if (t % 3 == 0) {
                double a = this.random.nextDouble() * Math.PI * 2;
                double b = (this.random.nextDouble() - 0.5) * Math.PI;
                // A random point on an ellipsoid 10 blocks wide and 6 tall; the arcs run inward to
                // the center.
                Vec3 from = c.add(Math.cos(a) * Math.cos(b) * 10, Math.sin(b) * 6, Math.sin(a) * Math.cos(b) * 10);
                ArcEffects.arc(sl, from, c, ArcEffects.PYLON);
            }
            sl.sendParticles(ParticleTypes.REVERSE_PORTAL, c.x, c.y, c.z, 10, 3, 3, 3, 0.4);
        } else if (t == DEATH_BLAST) {
            sl.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 3, 1, 1, 1, 0);
            sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z, 1, 0, 0, 0, 0);
            sl.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 120, 0.5, 0.5, 0.5, 0.6);
            for (int k = 0; k < 24; k++) {
                double a = Math.PI * 2 * k / 24;
                ArcEffects.arc(sl, c, c.add(Math.cos(a) * 16, (k % 3 - 1) * 2.5, Math.sin(a) * 16), ArcEffects.COILGUN);
            }
            BossEffects.pushWave(sl, this, this.position(), 12.0, 1.2);
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 6.0f, 0.5f);
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 8.0f, 0.6f);
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 4.0f, 0.7f);
            HenryFx.shake(sl, c, 1.2f, 30, 48);
        } else if (t < 162 && t % 4 == 0) {
            // Beam over the dropped core, or over the body if there is none.
            Vec3 at = this.position();
            // If several cores are in range, the last one found wins.
            for (ItemEntity drop : sl.getEntitiesOfClass(ItemEntity.class, this.getBoundingBox().inflate(6, 10, 6))) {
                if (drop.getItem().is(InductionRegistry.HENRY_CORE.get())) {
                    at = drop.position();
                }
            }
            ArcEffects.arc(sl, at, at.add(0, 48, 0), ArcEffects.BEAM);
            sl.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.5, at.z, 4, 0.4, 0.6, 0.4, 0.05);
            if (t % 20 == 0) {
                sl.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 3.0f, 1.2f);
            }
        }
    }

    /**
     * Runs the death sequence; drops loot at {@link #DEATH_LOOT} and removes the body at
     * {@link #DEATH_TICKS}.
     */
    @Override
    protected void tickDeath() {
        if (!(this.level() instanceof ServerLevel sl)) {
            return;
        }
        if (dyingSource == null) { // e.g. after a reload
            this.remove(RemovalReason.KILLED);
            return;
        }

        // t starts at 1, because die sets it. deathEffects runs for t = 1 through DEATH_TICKS, and
        // the removal check comes after the increment.
        int t = dyingTicks();
        deathEffects(sl, t);
        this.entityData.set(DATA_DYING, t + 1);

        // Loot drops at t = 102, two ticks after the detonation at 100.
        if (t >= DEATH_LOOT && !looted) {
            dropLoot(sl);
        }
        if (t >= DEATH_TICKS) {
            this.remove(RemovalReason.KILLED);
        }
    }

    private void dropLoot(ServerLevel sl) {
        looted = true;
        if (dyingKiller != null) {
            // Restores the stored killer with a fresh 100-tick credit, so vanilla death handling
            // treats this as a player kill.
            this.lastHurtByPlayer = dyingKiller;
            this.lastHurtByPlayerTime = 100;
        }
        // Taken before super.die, at the lifted body center, as the point to move the core to.
        Vec3 c = this.position().add(0, this.getBbHeight() * 0.55 + hoverHeight(0), 0);
        super.die(dyingSource);

        GigaHenryArrival.defeated(sl, this);

        // Any core dropped near the body is made glowing, moved to the lifted center and popped
        // upward with a small random sideways drift.
        for (ItemEntity drop : sl.getEntitiesOfClass(ItemEntity.class, this.getBoundingBox().inflate(4))) {
            if (drop.getItem().is(InductionRegistry.HENRY_CORE.get())) {
                drop.setGlowingTag(true);
                drop.setPos(c.x, c.y, c.z);
                drop.setDeltaMovement((this.random.nextDouble() - 0.5) * 0.15, 0.3, (this.random.nextDouble() - 0.5) * 0.15);
            }
        }
        bar.removeAllPlayers();
    }

    /** Not pickable while dying. */
    @Override
    public boolean isPickable() {
        // Dying bodies cannot be targeted or clicked.
        return !dying() && super.isPickable();
    }

    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        // Removal for any reason also clears the bar from every player.
        bar.removeAllPlayers();
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return true;
    }

    // ---- save data ----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Saved: spec health, phase, quench flag, powerless and intro counters, and pylon ids. The
        // action, surge, shield, Lenz window, quench countdown and dying state are not saved.
        super.addAdditionalSaveData(tag);
        tag.putDouble("specHealth", specHealth);
        tag.putInt("phase", phase());
        tag.putBoolean("quenchDone", quenchDone);
        tag.putInt("powerless", powerlessTicks());
        tag.putInt("intro", introTicks());
        ListTag list = new ListTag();
        for (UUID id : pylons) {
            list.add(NbtUtils.createUUID(id));
        }
        tag.put("pylons", list);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("specHealth")) {
            specHealth = tag.getDouble("specHealth");
        }
        // Clamped to 1..4; a missing key reads as 0, which becomes phase 1.
        this.entityData.set(DATA_PHASE, Math.max(1, Math.min(4, tag.getInt("phase"))));
        quenchDone = tag.getBoolean("quenchDone");
        this.entityData.set(DATA_POWERLESS, tag.getInt("powerless"));
        this.entityData.set(DATA_INTRO, Math.max(0, tag.getInt("intro")));
        // Keeps the bar hidden for a boss saved mid-intro.
        bar.setVisible(!inIntro());
        // Clears the list first, so ids do not accumulate across repeated loads.
        pylons.clear();
        // NbtUtils.createUUID writes int-array tags.
        for (Tag t : tag.getList("pylons", Tag.TAG_INT_ARRAY)) {
            pylons.add(NbtUtils.loadUUID(t));
        }
    }
}
