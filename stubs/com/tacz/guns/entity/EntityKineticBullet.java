// Stand-in for TACZ's EntityKineticBullet: the bullet a gun fires; holds its gun, ammo and ballistic values and flies straight
// (velocity plus gravity) until its life runs out. No hit detection here.
package com.tacz.guns.entity;

import com.selrino.mixin.EntityKineticBulletAccessor;
import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.resource.pojo.data.gun.BulletData;
import com.tacz.guns.resource.pojo.data.gun.ExplosionData;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.util.ExplodeUtil;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

// the mod's mixin adds EntityKineticBulletAccessor in the game; the stand-in implements it over its own fields
public class EntityKineticBullet extends Projectile implements EntityKineticBulletAccessor {
    // TACZ registers this type as tacz:bullet through its ModEntities; the stand-in registers it here
    public static final EntityType<EntityKineticBullet> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("tacz", "bullet"),
            EntityType.Builder.<EntityKineticBullet>of(EntityKineticBullet::new, MobCategory.MISC)
                    .sized(0.0625F, 0.0625F).build("bullet"));

    private ResourceLocation ammoId = DefaultAssets.EMPTY_AMMO_ID;
    private int life = 200;
    private float speed = 1;
    private float gravity = 0;
    private boolean explosion = false;
    private float explosionDamage = 3;
    private float explosionRadius = 3;
    private boolean explosionKnockback = false;
    private boolean explosionDestroyBlock = false;
    private int pierce = 1;
    private boolean isTracerAmmo;
    private ResourceLocation gunId;
    private float armorIgnore;
    private float shotDamageMultiplier = 1f;
    private boolean igniteEntity;
    private int igniteEntityTime;
    private boolean igniteBlock;

    public EntityKineticBullet(EntityType<? extends Projectile> type, Level worldIn) {
        super(type, worldIn);
    }

    public EntityKineticBullet(Level worldIn, LivingEntity throwerIn, ItemStack gunItem, ResourceLocation ammoId,
                               ResourceLocation gunId, boolean isTracerAmmo, GunData gunData, BulletData bulletData) {
        this(TYPE, worldIn);
        this.setPos(throwerIn.getX(), throwerIn.getEyeY() - 0.1F, throwerIn.getZ());
        this.setOwner(throwerIn);
        this.gunId = gunId;
        this.ammoId = ammoId;
        this.life = Math.max((int) (bulletData.getLifeSecond() * 20), 1);
        this.speed = bulletData.getSpeed();
        this.gravity = Math.max(bulletData.getGravity(), 0f);
        ExplosionData explosionData = bulletData.getExplosionData();
        if (explosionData != null && explosionData.isExplode()) {
            this.explosion = true;
            this.explosionDamage = Math.max(explosionData.getDamage(), 0f);
            this.explosionRadius = Math.max(explosionData.getRadius(), 0f);
            this.explosionKnockback = explosionData.isKnockback();
            this.explosionDestroyBlock = explosionData.isDestroyBlock();
        }
        // Only life, speed, gravity, explosion and tracer are read from bulletData here. The stub
        // keeps no damage amount, and pierce and ignition stay at their defaults (pierce 1, no
        // fire) until the selrino$ setters change them, whereas TACZ's bullet also takes its
        // damage from its data.
        this.isTracerAmmo = isTracerAmmo;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * The stub moves the bullet by its velocity and then pulls it down by gravity, with no drag
     * and no ray trace, so it passes through blocks and entities. Here onHitBlock is reached only
     * through selrino$onHitBlock, whereas TACZ's bullet traces its path each tick to find what it
     * hits.
     */
    @Override
    public void tick() {
        super.tick();
        Vec3 motion = this.getDeltaMovement();
        this.setPos(this.getX() + motion.x, this.getY() + motion.y, this.getZ() + motion.z);
        this.setDeltaMovement(motion.add(0, -this.gravity, 0));
        if (this.tickCount >= this.life - 1) {
            this.discard();
        }
    }

    /** An explosive bullet explodes where it hits; every bullet ends on a block. */
    protected void onHitBlock(BlockHitResult result, Vec3 startVec, Vec3 endVec) {
        if (this.explosion && !this.level().isClientSide()) {
            ExplodeUtil.createExplosion(this.getOwner(), this, this.explosionDamage, this.explosionRadius,
                    this.explosionKnockback, this.explosionDestroyBlock, result.getLocation());
        }
        this.discard();
    }

    public ResourceLocation getAmmoId() {
        return ammoId;
    }

    public ResourceLocation getGunId() {
        return gunId;
    }

    public boolean isTracerAmmo() {
        return isTracerAmmo;
    }

    @Override
    public float selrino$getSpeed() {
        return speed;
    }

    @Override
    public void selrino$setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public float selrino$getArmorIgnore() {
        return armorIgnore;
    }

    @Override
    public void selrino$setArmorIgnore(float armorIgnore) {
        this.armorIgnore = armorIgnore;
    }

    @Override
    public int selrino$getPierce() {
        return pierce;
    }

    @Override
    public void selrino$setPierce(int pierce) {
        this.pierce = pierce;
    }

    @Override
    public void selrino$setIgniteEntity(boolean igniteEntity) {
        this.igniteEntity = igniteEntity;
    }

    @Override
    public boolean selrino$getIgniteEntity() {
        return igniteEntity;
    }

    @Override
    public void selrino$setIgniteEntityTime(int igniteEntityTime) {
        this.igniteEntityTime = igniteEntityTime;
    }

    @Override
    public void selrino$setTracer(boolean isTracerAmmo) {
        this.isTracerAmmo = isTracerAmmo;
    }

    @Override
    public void selrino$setGravity(float gravity) {
        this.gravity = gravity;
    }

    @Override
    public float selrino$getShotDamageMultiplier() {
        return shotDamageMultiplier;
    }

    @Override
    public void selrino$setShotDamageMultiplier(float multiplier) {
        this.shotDamageMultiplier = multiplier;
    }

    @Override
    public int selrino$getLife() {
        return life;
    }

    @Override
    public void selrino$setLife(int life) {
        this.life = life;
    }

    @Override
    public void selrino$setIgniteBlock(boolean igniteBlock) {
        this.igniteBlock = igniteBlock;
    }

    @Override
    public void selrino$onHitBlock(BlockHitResult blockHitResult, Vec3 startVec, Vec3 endVec) {
        onHitBlock(blockHitResult, startVec, endVec);
    }
}
