// Stand-in for Minecraft's LivingEntity: health, attributes, equipment, effects, hurt/heal/die and drops.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float zza;
    protected boolean dead;
    protected float lastHurt;
    @Nullable
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    @Nullable
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable
    private InteractionHand usedItemHand;
    private float speed;

    protected LivingEntity(EntityType<? extends LivingEntity> entityType, Level level) {
        super(entityType, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(entityType));
        this.health = getMaxHealth();
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * Unlike the game's list, this one leaves out attributes such as max absorption, gravity, jump
     * strength and safe fall distance.
     */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE);
    }

    // ---------------------------------------------------------------- attributes

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public int getArmorValue() {
        return Mth.floor(getAttributeValue(Attributes.ARMOR));
    }

    /**
     * The game also keeps the scale inside its allowed range; here the raw attribute value is
     * used.
     */
    public float getScale() {
        return (float) attributes.getValue(Attributes.SCALE);
    }

    public boolean isBaby() {
        return false;
    }

    @Override
    public final EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose).scale(getScale());
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions().scale(isBaby() ? 0.5F : 1.0F);
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    // ---------------------------------------------------------------- health

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0F, getMaxHealth());
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    /**
     * NeoForge's heal first posts LivingHealEvent, which may change or cancel the amount; this
     * stub posts nothing.
     */
    public void heal(float amount) {
        float current = getHealth();
        if (current > 0.0F) {
            setHealth(current + amount);
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    /**
     * Posts NeoForge's LivingIncomingDamageEvent (handlers may cancel or change the amount), applies the damage to
     * health without armour, keeps the attacker, knocks back from the source (not for explosions, which push by
     * themselves, as the NO_KNOCKBACK damage type tag says) and dies at zero health.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike the game, fire damage is not refused while Fire Resistance is active, and shields
        // do not block.
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) {
            return false;
        }
        DamageContainer container = new DamageContainer(source, amount);
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container));
        if (event.isCanceled()) {
            return false;
        }
        amount = container.getNewDamage();
        boolean fresh = true;
        if (invulnerableTime > 10 && !bypassesInvulnerability(source)) {
            if (amount <= lastHurt) {
                return false;
            }
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker != null) {
            if (attacker instanceof LivingEntity living) {
                setLastHurtByMob(living);
            }
            if (attacker instanceof Player player) {
                lastHurtByPlayerTime = 100;
                lastHurtByPlayer = player;
            }
        }
        if (fresh) {
            markHurt();
            Vec3 from = source.getSourcePosition();
            if (from != null && !source.is(DamageTypes.EXPLOSION) && !source.is(DamageTypes.PLAYER_EXPLOSION)) {
                knockback(0.4, from.x - getX(), from.z - getZ());
            }
        }
        // The game first tries a totem of undying and plays the death sound; this stub goes
        // straight to die.
        if (isDeadOrDying()) {
            die(source);
        }
        lastDamageSource = source;
        lastDamageStamp = level().getGameTime();
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (!isInvulnerableTo(source) && amount != 0.0F) {
            setHealth(getHealth() - amount);
        }
    }

    public void knockback(double strength, double x, double z) {
        // NeoForge posts LivingKnockBackEvent before pushing; this stub does not.
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength > 0.0) {
            hasImpulse = true;
            Vec3 old = getDeltaMovement();
            Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
            setDeltaMovement(old.x / 2.0 - push.x, onGround() ? Math.min(0.4, old.y / 2.0 + strength) : old.y,
                    old.z / 2.0 - push.z);
        }
    }

    @Nullable
    public DamageSource getLastDamageSource() {
        if (level().getGameTime() - lastDamageStamp > 40L) {
            lastDamageSource = null;
        }
        return lastDamageSource;
    }

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    @Nullable
    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) {
            this.lastHurtMob = living;
        } else {
            this.lastHurtMob = null;
        }
        this.lastHurtMobTimestamp = tickCount;
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player player && level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL)
                && target.canBeSeenAsEnemy();
    }

    public boolean canBeSeenByAnyone() {
        return !isSpectator() && isAlive();
    }

    /**
     * The game also excludes spectators here; this stub checks only invulnerability and life.
     */
    public boolean canBeSeenAsEnemy() {
        return !isInvulnerable() && isAlive();
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) {
            return false;
        }
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (to.distanceTo(from) > 128.0) {
            return false;
        }
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    // ---------------------------------------------------------------- death and drops

    /** Posts LivingDeathEvent; unless cancelled, marks the entity dead and drops its loot. */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        // Unlike the game, no kill score is awarded, no wither rose is placed and no death entity
        // event is broadcast.
        if (!isRemoved() && !dead) {
            dead = true;
            Entity killer = source.getEntity();
            if (level() instanceof ServerLevel serverLevel && (killer == null || killer.killedEntity(serverLevel, this))) {
                dropAllDeathLoot(serverLevel, source);
            }
            setPose(Pose.DYING);
        }
    }

    /** Collects the drops, posts LivingDropsEvent with them, and adds them to the level unless cancelled. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        captureDrops(new ArrayList<>());
        boolean recentlyHit = lastHurtByPlayerTime > 0;
        if (shouldDropLoot() && level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) {
            dropFromLootTable(source, recentlyHit);
            dropCustomDeathLoot(level, source, recentlyHit);
        }
        // The game also drops experience after the equipment; this stub drops none.
        dropEquipment();
        Collection<ItemEntity> drops = captureDrops(null);
        LivingDropsEvent event = NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit));
        if (!event.isCanceled()) {
            drops.forEach(level::addFreshEntity);
        }
    }

    protected ResourceKey<LootTable> getDefaultLootTable() {
        return getType().getDefaultLootTable();
    }

    public ResourceKey<LootTable> getLootTable() {
        return getDefaultLootTable();
    }

    /** Rolls the entity's loot table, as the game does on death, and drops what comes out. */
    protected void dropFromLootTable(DamageSource damageSource, boolean hitByPlayer) {
        // Unlike the game, no attacker or last-hurting player goes into the loot parameters and
        // hitByPlayer is ignored, so player-kill conditions cannot pass.
        if (level() instanceof ServerLevel serverLevel && getLootTable() != null) {
            LootTable table = serverLevel.getServer().reloadableRegistries().getLootTable(getLootTable());
            table.getRandomItems(new LootParams.Builder(serverLevel)
                    .withParameter(LootContextParams.THIS_ENTITY, this)
                    .withParameter(LootContextParams.ORIGIN, position())
                    .withParameter(LootContextParams.DAMAGE_SOURCE, damageSource)
                    .create(LootContextParamSets.ENTITY)).forEach(this::spawnAtLocation);
        }
    }

    protected boolean shouldDropLoot() {
        return true;
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    protected void dropEquipment() {
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    /**
     * The game's default is the generic hurt sound; this stub returns null.
     */
    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    /**
     * The game's default is the generic death sound; this stub returns null.
     */
    @Nullable
    protected SoundEvent getDeathSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    /**
     * The game adds a small random spread to the pitch; here it is fixed.
     */
    public float getVoicePitch() {
        return isBaby() ? 1.5F : 1.0F;
    }

    // ---------------------------------------------------------------- ticking

    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        if (!level().isClientSide) {
            detectEquipmentUpdates();
        }
        aiStep();
    }

    /** A held use goes on while the same item stays in the hand: one use tick, then the finish when it runs out. */
    protected void updatingUsingItem() {
        // Unlike the game, no use-tick or finish event is posted, and items that act on release
        // are finished here too.
        if (!isUsingItem()) {
            return;
        }
        ItemStack inHand = getItemInHand(getUsedItemHand());
        if (!ItemStack.isSameItem(inHand, useItem)) {
            stopUsingItem();
            return;
        }
        useItem = inHand;
        if (useItemRemaining > 0) {
            useItem.onUseTick(level(), this, useItemRemaining);
        }
        if (isUsingItem() && --useItemRemaining == 0 && !level().isClientSide) {
            ItemStack result = useItem.finishUsingItem(level(), this);
            if (result != useItem) {
                setItemInHand(getUsedItemHand(), result);
            }
            stopUsingItem();
        }
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (lastHurtByPlayerTime > 0) {
            lastHurtByPlayerTime--;
        } else {
            lastHurtByPlayer = null;
        }
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) {
            setLastHurtByMob(null);
        }
        if (isDeadOrDying()) {
            tickDeath();
        }
        tickEffects();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
    }

    public void aiStep() {
        if (!isNoAiStep()) {
            serverAiStep();
        }
    }

    boolean isNoAiStep() {
        return isDeadOrDying();
    }

    protected void serverAiStep() {
    }

    /** Posts LivingEquipmentChangeEvent for each changed slot and moves the items' attribute modifiers. */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (!ItemStack.matches(before, now)) {
                NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, before, now));
                if (!before.isEmpty()) {
                    before.forEachModifier(slot, (attribute, modifier) -> {
                        AttributeInstance instance = attributes.getInstance(attribute);
                        if (instance != null) {
                            instance.removeModifier(modifier);
                        }
                    });
                }
                if (!now.isEmpty()) {
                    now.forEachModifier(slot, (attribute, modifier) -> {
                        AttributeInstance instance = attributes.getInstance(attribute);
                        if (instance != null) {
                            instance.removeModifier(modifier.id());
                            instance.addTransientModifier(modifier);
                        }
                    });
                }
                lastEquipment.put(slot, now.copy());
            }
        }
    }

    // ---------------------------------------------------------------- effects

    private void tickEffects() {
        // Expired effects are dropped without MobEffectEvent.Expired and without removing their
        // attribute modifiers, unlike the game.
        activeEffects.values().removeIf(effect -> !effect.tick(this, () -> { }));
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public final boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    /** Posts MobEffectEvent.Applicable (which may refuse it), then MobEffectEvent.Added, and keeps the effect. */
    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (!NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect, source)).getApplicationResult()) {
            return false;
        }
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, effect, source));
        // The game also applies a new effect's attribute modifiers; this stub only stores the
        // instance.
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return old.update(effect);
    }

    /**
     * The game refuses some effects for some entities here; this stub accepts all.
     */
    public boolean canBeAffected(MobEffectInstance effect) {
        return true;
    }

    // ---------------------------------------------------------------- equipment

    public abstract Iterable<ItemStack> getArmorSlots();

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    public abstract HumanoidArm getMainArm();

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return switch (hand) {
            case MAIN_HAND -> getItemBySlot(EquipmentSlot.MAINHAND);
            case OFF_HAND -> getItemBySlot(EquipmentSlot.OFFHAND);
        };
    }

    public boolean isHolding(Item item) {
        return isHolding(stack -> stack.is(item));
    }

    public boolean isHolding(Predicate<ItemStack> predicate) {
        return predicate.test(getMainHandItem()) || predicate.test(getOffhandItem());
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    // ---------------------------------------------------------------- using items

    public boolean isUsingItem() {
        return usedItemHand != null;
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand == null ? InteractionHand.MAIN_HAND : usedItemHand;
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    /**
     * No LivingEntityUseItemEvent.Start is posted here, unlike NeoForge.
     */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            useItemRemaining = stack.getUseDuration(this);
            usedItemHand = hand;
        }
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) {
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        usedItemHand = null;
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    /**
     * Empty here; the game starts the arm swing and tells tracking clients.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {
    }

    /**
     * The game reports sleeping when a sleeping position is set; here it is always false.
     */
    public boolean isSleeping() {
        return false;
    }

    /**
     * The game also refuses freezing when freeze-immune armour is worn; this stub checks only
     * spectator mode.
     */
    public boolean canFreeze() {
        return !isSpectator();
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    // ---------------------------------------------------------------- saving

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Unlike the game, attributes, effects and absorption are not saved, so they reset on
        // load.
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health", 99)) {
            setHealth(tag.getFloat("Health"));
        }
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
