package com.selrino.drop;

import com.tacz.guns.api.item.IAmmo;
import com.selrino.ammo.CasingItem;
import com.selrino.ammo.CasingType;
import com.selrino.casing.CasingFlight;
import com.selrino.casing.CasingSounds;
import com.selrino.casing.CasingSurface;
import com.selrino.config.TmConfig;
import com.selrino.registry.ModEntities;
import com.selrino.registry.ModItems;
import com.selrino.registry.ModSounds;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * An {@link ItemEntity} for this mod's items and ammo that tumbles while airborne,
 * bounces on landing and off walls, and plays surface-dependent impact sounds.
 * Plain item entities carrying such stacks are swapped for this one when they join
 * the level.
 */
@EventBusSubscriber(modid = "selrino")
public class PhysicsItemEntity extends ItemEntity {

    /** Render rotation in degrees; purely cosmetic, the bounding box never rotates. */
    public float rotX, rotZ, prevRotX, prevRotZ;
    private float spinX, spinZ;

    /** Consecutive ticks spent on the ground; resets whenever airborne. */
    private int groundTicks;

    /** When set, the entity joins the nearest matching pile once it has rested {@link #LANDING_MERGE_TICKS}. */
    private boolean mergeOnLanding;

    public static final int LANDING_MERGE_TICKS = 50;

    /** Cosmetic twin: posed by its own spin values instead of the motion-driven client pose. */
    private boolean twin;
    private CasingType twinType;
    /** Spin in degrees per tick for the twin. */
    private float twinSpinY, twinSpinX, twinSpinZ;

    /** Whether {@link #rotY} drives the rendered yaw. */
    public boolean ownYaw;
    public float rotY, prevRotY;

    private Vec3 renderOffset = Vec3.ZERO, prevRenderOffset = Vec3.ZERO;
    private static final EntityDataAccessor<Boolean> DATA_EJECTED =
            SynchedEntityData.defineId(PhysicsItemEntity.class, EntityDataSerializers.BOOLEAN);

    /** Set once {@link #takeOver} has adopted another entity's pose. */
    private boolean takenOver;
    /** Player excluded from this entity's server-side impact sounds. */
    private UUID aheadFor;
    /** Ground ticks after which the sound exclusion is lifted. */
    static final int AHEAD_REST_TICKS = 10;
    /** Age after which the sound exclusion is lifted regardless of ground contact. */
    static final int AHEAD_MAX_TICKS = 200;
    /** Age after which the server clears the ejected flag. */
    public static final int EJECTED_TICKS = 40;

    public PhysicsItemEntity(EntityType<? extends PhysicsItemEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_EJECTED, false);
    }

    public void markEjected() {
        this.entityData.set(DATA_EJECTED, true);
    }

    public boolean ejected() {
        return this.entityData.get(DATA_EJECTED);
    }

    private CasingType casingType() {
        // This returns null for items without a casing type, which makes impactSound play nothing.
        return CasingType.ofItem(this.getItem().getItem()).orElse(null);
    }

    // ---- creation ----

    /** True when the stack is from this mod or an ammo item. */
    public static boolean wants(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        var key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return "selrino".equals(key.getNamespace()) || stack.getItem() instanceof IAmmo;
    }

    /** Creates a physics item when enabled and wanted, otherwise a plain item entity. */
    public static ItemEntity create(Level level, double x, double y, double z, ItemStack stack,
                                    double vx, double vy, double vz) {
        // The config is read on every call, so toggling it affects later drops only.
        if (TmConfig.ITEM_PHYSICS.get() && wants(stack)) {
            PhysicsItemEntity e = new PhysicsItemEntity(ModEntities.PHYSICS_ITEM.get(), level);
            e.setItem(stack);
            e.setPos(x, y, z);
            e.setDeltaMovement(vx, vy, vz);
            e.setDefaultPickUpDelay();
            return e;
        }
        return new ItemEntity(level, x, y, z, stack, vx, vy, vz);
    }

    /** Copies saved data, stack, position and motion of a plain item entity. */
    public static PhysicsItemEntity copyOf(ItemEntity src) {
        PhysicsItemEntity e = new PhysicsItemEntity(ModEntities.PHYSICS_ITEM.get(), src.level());
        CompoundTag tag = new CompoundTag();
        src.addAdditionalSaveData(tag);
        e.readAdditionalSaveData(tag);
        // The stack is copied so the two entities never share one ItemStack.
        e.setItem(src.getItem().copy());
        e.moveTo(src.getX(), src.getY(), src.getZ(), src.getYRot(), src.getXRot());
        e.setDeltaMovement(src.getDeltaMovement());
        return e;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void replace(EntityJoinLevelEvent event) {
        // Only freshly spawned, exact ItemEntity instances are replaced.
        if (event.getLevel().isClientSide() || event.loadedFromDisk()) {
            return;
        }
        // The exact-class check lets the replacement added below pass through its own join event
        // unchanged. Without it, each copy would be replaced again.
        if (event.getEntity().getClass() != ItemEntity.class) {
            return;
        }
        ItemEntity item = (ItemEntity) event.getEntity();
        if (!TmConfig.ITEM_PHYSICS.get() || !wants(item.getItem())) {
            return;
        }
        // Cancelling keeps the original from joining, so only the physics copy enters the level.
        event.setCanceled(true);
        event.getLevel().addFreshEntity(copyOf(item));
    }

    // ---- copy ----

    @Override
    public ItemEntity copy() {
        // Only the stack, position, motion and pose carry over. Twin state, spin, ground ticks,
        // merge arming, sound exclusion and the ejected flag start fresh.
        PhysicsItemEntity e = new PhysicsItemEntity(ModEntities.PHYSICS_ITEM.get(), level());
        e.setItem(getItem().copy());
        e.copyPosition(this);
        e.setDeltaMovement(getDeltaMovement());
        e.rotX = this.rotX;
        e.rotZ = this.rotZ;
        e.prevRotX = this.prevRotX;
        e.prevRotZ = this.prevRotZ;
        e.ownYaw = this.ownYaw;
        e.rotY = this.rotY;
        e.prevRotY = this.prevRotY;
        return e;
    }

    // ---- physics ----

    @Override
    protected double getDefaultGravity() {
        // Casings fall with reduced gravity; everything else keeps the default.
        return isCasing() ? CasingFlight.GRAVITY : super.getDefaultGravity();
    }

    private boolean isCasing() {
        return getItem().getItem() instanceof CasingItem;
    }

    @Override
    public void tick() {
        // Motion and ground state are read before super.tick() because collision there zeroes
        // blocked axes and updates onGround.
        Vec3 before = getDeltaMovement();
        boolean wasAirborne = !onGround();
        super.tick();
        // super.tick() may have removed the entity, for example through pickup or merging, so
        // nothing below may run on a removed entity.
        if (isRemoved()) {
            return;
        }
        // Airborne casings offset the item air drag so they carry further.
        if (isCasing() && !onGround() && !isInWater() && !isInLava()) {
            // Multiplying by 0.99/0.98 (about 1.0102) turns a per-tick drag of 0.98 into an
            // effective 0.99. The vertical component is scaled too, so casings also fall slightly
            // faster.
            setDeltaMovement(getDeltaMovement().scale(1.0102040816326530612244897959184));
        }
        boolean justLanded = wasAirborne && onGround();
        groundTicks = onGround() ? groundTicks + 1 : 0;
        // The exclusion ends after 11 consecutive ground ticks or past age 200, whichever comes
        // first.
        if (aheadFor != null && (groundTicks > AHEAD_REST_TICKS || this.tickCount > AHEAD_MAX_TICKS)) {
            aheadFor = null;
        }
        // The equality fires once per resting stretch. If no pile is found, the entity only tries
        // again after it leaves the ground and rests another 50 ticks.
        if (mergeOnLanding && groundTicks == LANDING_MERGE_TICKS && !level().isClientSide() && joinNearestPile()) {
            return; // absorbed into a pile
        }
        boolean casing = isCasing();
        // On a landing tick the wall bounce is skipped, so landing and wall reflections never
        // stack in one tick.
        if (casing && horizontalCollision && !justLanded) {
            bounceOffWall(before);
        }
        if (justLanded) {
            // With before.y = -0.3 and casing gravity 0.0245, impact is 0.3245.
            double impact = -(before.y - getGravity()); // fall speed with this tick's gravity removed
            var groundState = getBlockStateOn();
            CasingSurface ground = CasingSurface.of(groundState,
                    groundState.getSoundType(level(), getOnPos(), this));
            // The server bounces real entities; the client only bounces its twins.
            if (impact > CasingSounds.BOUNCE_IMPACT && (!level().isClientSide() || twin)) {
                // Non-casings always bounce with stone's factor, whatever surface they land on.
                double bounce = casing ? ground.bounce : CasingSurface.STONE.bounce;
                setDeltaMovement(getDeltaMovement().x * 0.55, impact * bounce,
                        getDeltaMovement().z * 0.55);
                // Clearing ground contact makes next tick's wasAirborne true, so the following
                // touchdown counts as a new landing with its own bounce and sound.
                setOnGround(false);
            }
            if (casing && impact > CasingSounds.MIN_IMPACT) {
                impactSound(ground, CasingSounds.volume(impact) * ground.gain);
            } else if (!casing && !level().isClientSide() && impact > CasingSounds.BOUNCE_IMPACT) {
                level().playSound(null, getX(), getY(), getZ(), landingSound(getItem()),
                        SoundSource.NEUTRAL, (float) Math.min(0.6, 0.15 + impact * 0.5),
                        0.85f + this.random.nextFloat() * 0.3f);
            }
        }
        if (level().isClientSide()) {
            // Decay the render offset left by takeOver.
            prevRenderOffset = renderOffset;
            // This is an identity check against the shared constant. It only works because a tiny
            // offset is replaced by Vec3.ZERO itself, never by an equal-valued copy.
            if (renderOffset != Vec3.ZERO) {
                // Each tick keeps 75% of the offset. A 1-block offset drops below 0.001 blocks
                // (squared 1e-6) after 25 ticks and then snaps to ZERO.
                renderOffset = renderOffset.lengthSqr() < 1.0e-6 ? Vec3.ZERO : renderOffset.scale(0.75);
            }
            if (twin) {
                twinPose();
            } else {
                clientPose(before);
            }
        } else if (this.tickCount > EJECTED_TICKS && ejected()) {
            // Only the server clears the flag. Clients just read the synced value.
            entityData.set(DATA_EJECTED, false);
        }
    }

    // ---- cosmetic twin ----

    /**
     * Marks this entity as a twin and seeds its pose and spin (degrees).
     *
     * @param spinDegPerTick {@code {spinY, spinX, spinZ}} in degrees per tick
     */
    public void makeTwin(CasingType type, float yaw, float pitch, float[] spinDegPerTick) {
        this.twin = true;
        this.twinType = type;
        this.ownYaw = true;
        this.prevRotY = this.rotY = yaw;
        // Offsetting pitch by 90 matches the flat-pose targets, which rest at 90 + k·180.
        this.rotX = this.prevRotX = 90.0f + pitch;
        this.rotZ = this.prevRotZ = 0.0f;
        twinSpinY = spinDegPerTick[0];
        twinSpinX = spinDegPerTick[1];
        twinSpinZ = spinDegPerTick[2];
    }

    public boolean isTwin() {
        return twin;
    }

    /** Consecutive ticks this entity has been on the ground. */
    public int groundTicks() {
        return this.groundTicks;
    }

    /**
     * Adopts the pose of {@code from} and renders from its position, easing the
     * offset away over the following client ticks.
     *
     * @return the distance between the two entities
     */
    public double takeOver(PhysicsItemEntity from) {
        Vec3 gap = from.position().subtract(position());
        // A gap under 0.001 blocks stores the shared ZERO constant, so the identity checks in tick
        // and renderOffset skip interpolating.
        this.renderOffset = this.prevRenderOffset = gap.lengthSqr() < 1.0e-6 ? Vec3.ZERO : gap;
        this.ownYaw = true;
        this.rotY = this.prevRotY = from.rotY;
        this.rotX = this.prevRotX = from.rotX;
        this.rotZ = this.prevRotZ = from.rotZ;
        this.takenOver = true;
        // Spin is re-rolled on the next airborne client pose.
        this.spinZ = this.spinX = 0.0f;
        return gap.length();
    }

    /** Interpolated render offset for the given partial tick. */
    public Vec3 renderOffset(float partialTick) {
        if (prevRenderOffset == Vec3.ZERO && renderOffset == Vec3.ZERO) {
            return Vec3.ZERO;
        }
        return prevRenderOffset.lerp(renderOffset, partialTick);
    }

    /** Twin pose: spins freely in the air, damps and eases flat on the ground. */
    private void twinPose() {
        prevRotX = rotX;
        prevRotY = rotY;
        prevRotZ = rotZ;
        if (!onGround()) {
            rotY += twinSpinY;
            rotX += twinSpinX;
            rotZ += twinSpinZ;
        } else {
            twinSpinY *= 0.5f;
            twinSpinX *= 0.5f;
            twinSpinZ *= 0.5f;
            // This uses the same flat targets as clientPose. Spin halves every ground tick, so a
            // later bounce tumbles more slowly.
            float targetX = Math.round((rotX - 90.0f) / 180.0f) * 180.0f + 90.0f;
            float targetZ = Math.round(rotZ / 180.0f) * 180.0f;
            rotX += (targetX - rotX) * 0.35f;
            rotZ += (targetZ - rotZ) * 0.35f;
        }
    }

    /**
     * Client-side tumble for real entities: spin scaled by speed while airborne,
     * easing to the nearest flat pose on the ground.
     *
     * @param motion the motion at the start of this tick
     */
    private void clientPose(Vec3 motion) {
        prevRotX = rotX;
        prevRotZ = rotZ;
        if (!onGround()) {
            double speed = motion.length();
            // Spin is rolled only when both axes are zero, which happens after landing or
            // takeOver. spinX falls in [18, 48) and spinZ in [-15, 15).
            if (spinX == 0.0f && spinZ == 0.0f) {
                spinX = 18.0f + this.random.nextFloat() * 30.0f;
                spinZ = (this.random.nextFloat() - 0.5f) * 30.0f;
            }
            // The spin factor is speed × 3, capped at 1.5 from speed 0.5 upward. For example,
            // speed 0.2 with spinX 30 gives 18° per tick.
            rotX += spinX * (float) Math.min(1.5, speed * 3.0);
            rotZ += spinZ * (float) Math.min(1.5, speed * 3.0);
        } else {
            spinZ = 0.0f;
            spinX = 0.0f;
            // These targets are the nearest flat poses: rotX rests at 90 + k·180 and rotZ at
            // k·180. For example, rotX 200 targets 270. Each tick closes 35% of the remaining gap.
            float targetX = Math.round((rotX - 90.0f) / 180.0f) * 180.0f + 90.0f;
            float targetZ = Math.round(rotZ / 180.0f) * 180.0f;
            rotX += (targetX - rotX) * 0.35f;
            rotZ += (targetZ - rotZ) * 0.35f;
        }
    }

    /** Arms joining the nearest pile once this entity has rested long enough. */
    public void mergeOnLanding() {
        this.mergeOnLanding = true;
    }

    /** Merges this stack into the nearest resting, matching item entity within reach. */
    private boolean joinNearestPile() {
        // The radius falls back to 2.5 when the server config is not loaded.
        double radius = TmConfig.SERVER_SPEC.isLoaded()
                ? TmConfig.CASING_MERGE_RADIUS.get() : 2.5;
        ItemStack mine = getItem();
        ItemEntity target = level()
                .getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(radius),
                        e -> e != this
                                && e.isAlive()
                                && e.onGround()
                                && ItemStack.isSameItemSameComponents(e.getItem(), mine)
                                && e.getItem().getCount() + mine.getCount() <= e.getItem().getMaxStackSize())
                .stream()
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(this)))
                .orElse(null);
        if (target == null) {
            return false;
        }
        // The stack is grown on a copy and stored through setItem rather than changed in place.
        ItemStack grown = target.getItem().copy();
        grown.grow(mine.getCount());
        target.setItem(grown);
        // Extend the pile's lifespan so it lasts at least the configured casing lifetime from now.
        if (TmConfig.SERVER_SPEC.isLoaded()) {
            // Math.max only ever lengthens the lifespan, never shortens it.
            target.lifespan = Math.max(target.lifespan,
                    target.getAge() + TmConfig.CASING_LIFETIME_TICKS.get());
        }
        // The entity is discarded only after the target holds the combined count, so no items are
        // lost or duplicated.
        discard();
        return true;
    }

    /** Non-casings are always settled; casings must rest for the configured time. */
    public boolean settledLongEnough() {
        if (!(getItem().getItem() instanceof CasingItem)) {
            return true;
        }
        int seconds = TmConfig.SERVER_SPEC.isLoaded()
                ? TmConfig.CASING_GROUND_MERGE_SECONDS.get() : 30;
        // 20 ticks per second, so the fallback of 30 seconds means 600 consecutive ground ticks.
        // Any airborne tick restarts the count.
        return this.groundTicks >= seconds * 20;
    }

    /** Reflects horizontal motion stopped by a wall and plays the wall's impact sound. */
    private void bounceOffWall(Vec3 before) {
        Vec3 now = getDeltaMovement();
        // An axis counts as blocked when collision left under 1e-4 of a pre-tick speed above 0.02.
        // For example, 0.2 along x reflects to -0.06.
        boolean alongX = Math.abs(now.x) < 1.0e-4 && Math.abs(before.x) > 0.02;
        boolean alongZ = Math.abs(now.z) < 1.0e-4 && Math.abs(before.z) > 0.02;
        if (!alongX && !alongZ) {
            return;
        }
        setDeltaMovement(alongX ? -before.x * CasingSounds.WALL_BOUNCE : now.x, now.y,
                alongZ ? -before.z * CasingSounds.WALL_BOUNCE : now.z);
        double impact = Math.hypot(alongX ? before.x : 0, alongZ ? before.z : 0);
        if (impact <= CasingSounds.MIN_IMPACT) {
            return;
        }
        // The probe sits just past the face, half the width plus 0.05 out, at mid-height. If that
        // block is air, the motion is still reflected but no sound plays.
        double reach = getBbWidth() / 2.0f + 0.05;
        BlockPos wall = BlockPos.containing(
                getX() + (alongX ? Math.signum(before.x) * reach : 0),
                getY() + getBbHeight() / 2.0f,
                getZ() + (alongZ ? Math.signum(before.z) * reach : 0));
        BlockState state = level().getBlockState(wall);
        if (state.isAir()) {
            return;
        }
        CasingSurface surface = CasingSurface.of(state, state.getSoundType(level(), wall, this));
        impactSound(surface, CasingSounds.volume(impact) * surface.gain * CasingSounds.WALL_GAIN);
    }

    @Override
    protected void doWaterSplashEffect() {
        if (!isCasing()) {
            super.doWaterSplashEffect();
            return;
        }
        // Casings get a water impact sound and a few splash particles instead of the vanilla splash.
        double impact = getDeltaMovement().length();
        CasingSurface water = CasingSurface.WATER;
        if (impact > CasingSounds.MIN_IMPACT) {
            impactSound(water, CasingSounds.volume(impact) * water.gain);
        }
        // The client check sits in the loop condition, so the server runs zero iterations.
        for (int i = 0; i < 3 && level().isClientSide(); i++) {
            level().addParticle(ParticleTypes.SPLASH, getX() + (this.random.nextDouble() - 0.5) * 0.2,
                    getY(), getZ() + (this.random.nextDouble() - 0.5) * 0.2, 0.0, 0.05, 0.0);
        }
    }

    /**
     * Plays a casing impact sound: broadcast by the server for real entities,
     * played locally by the client for twins.
     */
    private void impactSound(CasingSurface surface, float volume) {
        CasingType type = casingType();
        if (type == null) {
            return;
        }
        var sound = CasingSounds.sound(type, surface);
        float pitch = CasingSounds.pitch(type, surface, this.random.nextFloat());
        if (!level().isClientSide()) {
            // The player in aheadFor, if any, is excluded from the broadcast.
            Player shooter = aheadFor == null ? null : level().getPlayerByUUID(aheadFor);
            // Without aheadFor, shooter is null and every nearby player hears the sound.
            level().playSound(shooter, getX(), getY(), getZ(), sound, SoundSource.NEUTRAL, volume, pitch);
        } else if (twin) {
            level().playLocalSound(getX(), getY(), getZ(), sound, SoundSource.NEUTRAL,
                    volume, pitch, false);
        }
    }

    /** Excludes the given player from this entity's impact sounds until it has rested or aged out. */
    public void flewAheadFor(Player shooter) {
        this.aheadFor = shooter.getUUID();
    }

    /** Landing sound for a non-casing stack. */
    public static SoundEvent landingSound(ItemStack stack) {
        if (stack.is(ModItems.FIELD_MANUAL.get())) {
            return SoundEvents.BOOK_PUT;
        }
        if (stack.getItem() instanceof BlockItem) {
            return SoundEvents.METAL_PLACE;
        }
        return CasingType.ofItem(stack.getItem())
                .map(CasingType::landSound).orElse(ModSounds.CASING_DROP.get());
    }

}
