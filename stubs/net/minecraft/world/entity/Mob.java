// Stand-in for Minecraft's Mob: goal and target selectors that really run, target, controls, equipment,
// persistence and spawn finalization.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    private static final double DEFAULT_ATTACK_REACH = Math.sqrt(2.04F) - 0.6F;

    public final GoalSelector goalSelector;
    public final GoalSelector targetSelector;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    private final BodyRotationControl bodyRotationControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    @Nullable
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean aggressive;
    private boolean leftHanded;
    @Nullable
    private MobSpawnType spawnType;
    private boolean spawnCancelled;
    protected int xpReward;

    protected Mob(EntityType<? extends Mob> entityType, Level level) {
        super(entityType, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.bodyRotationControl = createBodyControl();
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            dropChances.put(slot, 0.085F);
        }
        if (level != null && !level.isClientSide) {
            registerGoals();
        }
    }

    protected void registerGoals() {
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    protected BodyRotationControl createBodyControl() {
        return new BodyRotationControl(this);
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public Sensing getSensing() {
        return sensing;
    }

    // ---------------------------------------------------------------- target

    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    /** Posts NeoForge's LivingChangeTargetEvent; handlers may cancel the change or pick another target. */
    public void setTarget(@Nullable LivingEntity target) {
        LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target,
                LivingChangeTargetEvent.LivingTargetType.MOB_TARGET));
        if (!event.isCanceled()) {
            this.target = event.getNewAboutToBeSetTarget();
        }
    }

    public boolean isAggressive() {
        return aggressive;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    /**
     * Unlike the game's Mob, damage and knockback come only from attributes here: no enchantment
     * bonus, fire aspect or held-weapon effect is applied.
     */
    public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = damageSources().mobAttack(this);
        boolean hurt = target.hurt(source, damage);
        if (hurt) {
            float knockback = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK);
            if (knockback > 0.0F && target instanceof LivingEntity living) {
                living.knockback(knockback * 0.5F, Mth.sin(getYRot() * (float) (Math.PI / 180.0)),
                        -Mth.cos(getYRot() * (float) (Math.PI / 180.0)));
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
            }
            setLastHurtMob(target);
        }
        return hurt;
    }

    public boolean isWithinMeleeAttackRange(LivingEntity entity) {
        return getAttackBoundingBox().intersects(entity.getBoundingBox());
    }

    /**
     * A riding mob's reach here comes from its own box only, while the game's Mob first widens the
     * box to cover its vehicle.
     */
    protected AABB getAttackBoundingBox() {
        return getBoundingBox().inflate(DEFAULT_ATTACK_REACH, 0.0, DEFAULT_ATTACK_REACH);
    }

    public boolean canFireProjectileWeapon(ProjectileWeaponItem weapon) {
        return false;
    }

    public void lookAt(Entity entity, float maxYRotIncrease, float maxXRotIncrease) {
        double dx = entity.getX() - getX();
        double dz = entity.getZ() - getZ();
        double dy = entity instanceof LivingEntity living ? living.getEyeY() - getEyeY()
                : (entity.getBoundingBox().minY + entity.getBoundingBox().maxY) / 2.0 - getEyeY();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Mth.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F;
        float pitch = (float) (-(Mth.atan2(dy, horizontal) * 180.0F / (float) Math.PI));
        setXRot(rotlerp(getXRot(), pitch, maxXRotIncrease));
        setYRot(rotlerp(getYRot(), yaw, maxYRotIncrease));
    }

    private static float rotlerp(float angle, float target, float maxIncrease) {
        float delta = Mth.wrapDegrees(target - angle);
        return angle + Mth.clamp(delta, -maxIncrease, maxIncrease);
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    // ---------------------------------------------------------------- ticking

    @Override
    public void tick() {
        super.tick();
        bodyRotationControl.clientTick();
    }

    @Override
    public void aiStep() {
        super.aiStep();
    }

    @Override
    boolean isNoAiStep() {
        return super.isNoAiStep() || isNoAi() || level().isClientSide;
    }

    /** Runs the goal selectors as the game does: full selection every other tick, running goals in between. */
    @Override
    protected final void serverAiStep() {
        sensing.tick();
        int phase = tickCount + getId();
        if (phase % 2 != 0 && tickCount > 1) {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        } else {
            targetSelector.tick();
            goalSelector.tick();
        }
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep() {
    }

    public int getMaxHeadYRot() {
        return 40;
    }

    /** As the game's, without leads: a living mob answers a player's right-click with mobInteract. */
    public final InteractionResult interact(Player player, InteractionHand hand) {
        return isAlive() ? mobInteract(player, hand) : InteractionResult.PASS;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    /** Only the peaceful rule here: no despawning by distance from players. */
    @Override
    public void checkDespawn() {
        if (level().getDifficulty() == Difficulty.PEACEFUL && shouldDespawnInPeaceful()) {
            discard();
        }
    }

    /**
     * This is always true here, while the game's Mob answers false outside its restriction centre
     * and radius.
     */
    public boolean isWithinRestriction(BlockPos pos) {
        return true;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    @Nullable
    protected SoundEvent getAmbientSound() {
        return null;
    }

    public int getAmbientSoundInterval() {
        return 80;
    }

    // ---------------------------------------------------------------- persistence and spawning

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    public boolean requiresCustomPersistence() {
        return isPassenger();
    }

    /** Called once when the mob is spawned; NeoForge callers go through EventHooks.finalizeMobSpawn. */
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
            @Nullable SpawnGroupData spawnGroupData) {
        setLeftHanded(level.getRandom().nextFloat() < 0.05F);
        this.spawnType = spawnType;
        return spawnGroupData;
    }

    /** NeoForge: the reason this mob was spawned, or null when unknown. */
    @Nullable
    public MobSpawnType getSpawnType() {
        return spawnType;
    }

    /** NeoForge: whether a FinalizeSpawnEvent handler cancelled this mob's spawn. */
    public boolean isSpawnCancelled() {
        return spawnCancelled;
    }

    /** NeoForge: marks the spawn as cancelled; the spawner then does not add the mob. */
    public void setSpawnCancelled(boolean cancel) {
        this.spawnCancelled = cancel;
    }

    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, LevelAccessor level, MobSpawnType spawnType,
            BlockPos pos, RandomSource random) {
        // The game asks whether the block below is a valid spawn for the type, but this stub only
        // asks that it is not air.
        BlockPos below = pos.below();
        return spawnType == MobSpawnType.SPAWNER || !level.getBlockState(below).isAir();
    }

    public boolean checkSpawnRules(LevelAccessor level, MobSpawnType spawnType) {
        return true;
    }

    public boolean checkSpawnObstruction(LevelReader level) {
        return level.isUnobstructed(this);
    }

    public void setLeftHanded(boolean leftHanded) {
        this.leftHanded = leftHanded;
    }

    @Override
    public HumanoidArm getMainArm() {
        return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    // ---------------------------------------------------------------- equipment

    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
    }

    protected boolean canReplaceCurrentItem(ItemStack candidate, ItemStack existing) {
        // The game's Mob compares armour and weapons to pick the better item, but here an occupied
        // slot is never replaced.
        return existing.isEmpty();
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    protected float getEquipmentDropChance(EquipmentSlot slot) {
        return dropChances.get(slot);
    }

    /** Drops equipment whose drop chance comes up (guaranteed drops always; others only after a player's hit). */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = getEquipmentDropChance(slot);
            // Unlike the game's Mob, a chance drop of a damageable item is not given random wear,
            // and no enchantment prevents the drop.
            if (!stack.isEmpty() && (recentlyHit || chance > 1.0F) && random.nextFloat() < chance) {
                spawnAtLocation(stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    // ---------------------------------------------------------------- saving

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Unlike the game's Mob, equipment, drop chances and loot settings are not saved, so they
        // are lost on reload.
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) {
            tag.putBoolean("NoAI", true);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        leftHanded = tag.getBoolean("LeftHanded");
        setNoAi(tag.getBoolean("NoAI"));
    }
}
