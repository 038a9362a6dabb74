package com.selrino.defense;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.IGun;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.AmmoVariants;
import com.selrino.mob.Loadout;
import com.selrino.mob.MobAmmoStash;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.mob.tactical.TacticalMob;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The entity head of a turret block. It takes its position, health, gun and ammo from
 * its {@link TurretBlockEntity} and is discarded as soon as that block is gone.
 */
public abstract class TurretHead extends MachineMobs.Turret {

    /** The block's extension, copied every server tick and synced to the client. */
    private static final EntityDataAccessor<Float> DATA_EXTENSION =
            SynchedEntityData.defineId(TurretHead.class, EntityDataSerializers.FLOAT);

    /**
     * Position of the owning block. It stays ZERO until bind sets it and is read through block()
     * only once bound is true.
     */
    private BlockPos home = BlockPos.ZERO;

    /** True once {@link #bind} ran; until then the head has no block. */
    private boolean bound;

    /** The stack last put into the main hand, compared by identity. */
    private ItemStack syncedGun = ItemStack.EMPTY;

    /**
     * The block places and moves the head, so gravity and physics are off, and it must never
     * despawn away from its block.
     */
    protected TurretHead(EntityType<? extends TacticalMob> type, Level level) {
        super(type, level);
        setNoGravity(true);
        this.noPhysics = true;
        setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_EXTENSION, 0.0F);
    }

    public float extension() {
        return entityData.get(DATA_EXTENSION);
    }

    public BlockPos home() {
        return home;
    }

    /** Places the head on its block and copies the block's health, extension and gun. */
    void bind(TurretBlockEntity be) {
        this.home = be.getBlockPos();
        this.bound = true;
        moveTo(home.getX() + 0.5D, be.headY(), home.getZ() + 0.5D, 0.0F, 0.0F);
        this.yBodyRot = 0.0F;
        setYHeadRot(0.0F);
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.setBaseValue(be.maxHealth());
        }
        // Health is at least 0.5, so a block stored with zero health does not bind a head that is
        // already dead.
        setHealth(Math.max(0.5F, be.health()));
        entityData.set(DATA_EXTENSION, be.extension());
        holdGun(be.gun());
    }

    /** Resolves the owning block, or null when there is none to own this head. */
    @Nullable
    public TurretBlockEntity block() {
        if (!bound) {
            return null;
        }
        // The block must still carry this head's UUID as its turret id. A block with a new id
        // disowns this head, and tick then discards it.
        return level().getBlockEntity(home) instanceof TurretBlockEntity be
                && be.turretId().equals(getUUID()) ? be : null;
    }

    @Override
    public MobAmmoStash stash() {
        TurretBlockEntity be = block();
        return be != null ? be.ammo() : super.stash();
    }

    @Override
    public AmmoVariant ammoVariant() {
        TurretBlockEntity be = block();
        if (be == null) {
            return super.ammoVariant();
        }
        // The first non-empty ammo slot decides the variant. An empty stash falls back to the
        // default.
        for (int i = 0; i < be.ammo().getSlots(); i++) {
            ItemStack stack = be.ammo().getStackInSlot(i);
            if (!stack.isEmpty()) {
                return AmmoVariants.of(stack);
            }
        }
        return super.ammoVariant();
    }

    @Override
    public void tick() {
        if (!level().isClientSide()) {
            TurretBlockEntity be = block();
            // An orphaned head is removed before super.tick, so it never acts without a block.
            if (be == null) {
                discard();
                return;
            }
            entityData.set(DATA_EXTENSION, be.extension());
            // Pinned to the block every tick.
            setPos(home.getX() + 0.5D, be.headY(), home.getZ() + 0.5D);
            setDeltaMovement(Vec3.ZERO);
            syncGun(be);

            // A turret that may not fire drops its target and stops aiming.
            if (!be.fireAllowed()) {
                if (getTarget() != null) {
                    setTarget(null);
                }
                setAiming(false);
            }
        }
        super.tick();
        if (!level().isClientSide()) {
            // Velocity is zeroed again after super.tick, so motion set during the tick does not
            // carry over.
            setDeltaMovement(Vec3.ZERO);
        }
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Server-side, new targets are refused while the block forbids firing.
        // Null always passes, so clearing is never blocked.
        TurretBlockEntity be = level().isClientSide() ? null : block();
        if (target != null && be != null && !be.fireAllowed()) {
            return;
        }
        super.setTarget(target);
    }

    /**
     * Keeps the held gun and the block's weapon slot in step. Stacks are compared by
     * identity only.
     */
    private void syncGun(TurretBlockEntity be) {
        ItemStack inBlock = be.gun();
        ItemStack held = getMainHandItem();
        // If the block's slot changed, the block wins. Only when it is unchanged is a swap in the
        // hand written back or undone.
        if (inBlock != syncedGun) {
            holdGun(inBlock);
        } else if (held != syncedGun) {
            if (held.getItem() instanceof IGun) {
                // The held gun was replaced by another gun: write it back into the block.
                be.weapon().setStackInSlot(0, held);
                syncedGun = held;
            } else {
                holdGun(inBlock); // not a gun: restore the block's gun
            }
        }
    }

    void holdGun(ItemStack gun) {
        setItemSlot(EquipmentSlot.MAINHAND, gun);
        // The gun belongs to the block and is never dropped by the head.
        setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        syncedGun = gun;
        // A non-gun stack clears the loadout.
        setLoadout(gun.getItem() instanceof IGun iGun
                ? new Loadout.Entry(iGun.getGunId(gun), 1, 0, 0, 3, 6, 8, 16, 28.0F)
                : null);
        // Operator state is only reset for a head already registered in the level under its id. A
        // head not yet added skips it.
        if (!level().isClientSide() && level().getEntity(getId()) == this) {
            IGunOperator operator = IGunOperator.fromLivingEntity(this);
            operator.initialData();
            if (gun.getItem() instanceof IGun) {
                operator.draw(this::getMainHandItem);
            }
        }
        setAiming(false);
        setReloading(false);
    }

    // ---------------------------------------------------------------- damage & safety

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide()) {
            return false;
        }
        // A kill command removes only the head. die() is not called, so the block is not destroyed
        // this way.
        if (source.is(DamageTypes.GENERIC_KILL)) {
            discard();
            return false;
        }
        // A head without its block takes no damage.
        if (block() == null) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    protected void actuallyHurt(DamageSource source, float amount) {
        // The head's remaining health is written back, so the block tracks the damage taken.
        super.actuallyHurt(source, amount);
        TurretBlockEntity be = block();
        if (be != null) {
            be.setHealthFromHead(getHealth());
        }
    }

    @Override
    public void die(DamageSource source) {
        // Dying destroys the block along with the head.
        TurretBlockEntity be = block();
        // super.die is never called, so no vanilla death handling runs. Block destruction happens
        // only on the server.
        if (be != null && !level().isClientSide()) {
            be.setHealthFromHead(0.0F);
            be.destroy();
        }
        discard();
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // These are environmental damage types that a fixed head with no physics would otherwise
        // keep taking from where it sits.
        return source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL)
                || source.is(DamageTypes.CRAMMING) || source.is(DamageTypes.DROWN)
                || source.is(DamageTypes.FREEZE) || source.is(DamageTypes.FLY_INTO_WALL)
                || super.isInvulnerableTo(source);
    }

    @Override
    public boolean isInWall() {
        // The head sits inside its block's space, so the suffocation check is disabled.
        return false;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        TurretBlockEntity be = block();
        if (be == null) {
            // Without a block, the client reports success while the server passes.
            return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        // Interaction is handled by the block.
        return be.interact(player, hand);
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    /**
     * Together with removeWhenFarAway, this keeps the head from ever despawning.
     */
    @Override
    public void checkDespawn() {
    }

    /**
     * No random equipment is given; the gun comes only from the block.
     */
    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
    }

    // The head drops no loot, equipment or experience.

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    protected void dropEquipment() {
    }

    public boolean shouldDropExperience() {
        return false;
    }

    public boolean isPreventingPlayerRest(Player player) {
        return false;
    }
}
