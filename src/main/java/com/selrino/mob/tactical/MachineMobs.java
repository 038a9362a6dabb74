package com.selrino.mob.tactical;

import com.tacz.guns.api.entity.IGunOperator;
import com.selrino.ammo.AmmoClass;
import com.selrino.boss.FragGrenade;
import com.selrino.mob.GunnerSupport;
import com.selrino.mob.Loadout;
import com.selrino.mob.ai.GunChamber;
import com.selrino.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Non-human opposition: immobile turrets, hovering drones, armoured walkers. */
public final class MachineMobs {

    /** Fixed emplacement. Never walks and cannot be pushed; the body stays put while the head traverses. */
    public static class Turret extends TacticalMob {
        public Turret(EntityType<? extends TacticalMob> type, Level level) { super(type, level); }

        @Override protected void addIdleGoals() {
            goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16f));
            goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        }

        @Override public boolean moveForGun(LivingEntity target, double distance, boolean canSee, float range, boolean reloading) {
            // Navigation is stopped on every call, so no path is ever followed while the turret
            // has a target.
            getNavigation().stop();
            return true; // bolted down: it turns, it does not walk
        }

        @Override public boolean isPushable() { return false; }
        @Override public void push(double x, double y, double z) { /* immovable */ }
        @Override public int getMaxHeadYRot() { return 180; } // full traverse
        /**
         * Copying last tick's body yaw back every tick keeps the body from ever turning, so only
         * the head (up to 180 degrees) follows targets.
         */
        @Override public void tick() { super.tick(); yBodyRot = yBodyRotO; } // body rotation stays fixed
    }

    /** Hovering gunship. Orbits its target at range; ignores ground pathing. */
    public static class Drone extends TacticalMob {
        /** True for drones controlled from this client; their position updates are applied without interpolation. */
        public static java.util.function.Predicate<Drone> LOCAL_CONTROL = m -> false;

        private float orbit;

        public Drone(EntityType<? extends TacticalMob> type, Level level) {
            super(type, level);
            // The move control turns at most 20 degrees per step and holds its height instead of
            // falling.
            this.moveControl = new FlyingMoveControl(this, 20, true);
            // A random starting angle spreads several drones around the ring instead of stacking
            // them at one point.
            this.orbit = this.random.nextFloat() * Mth.TWO_PI;
            setNoGravity(true);
        }

        @Override protected net.minecraft.world.entity.ai.navigation.PathNavigation createNavigation(Level level) {
            var nav = new net.minecraft.world.entity.ai.navigation.FlyingPathNavigation(this, level);
            nav.setCanOpenDoors(false);
            nav.setCanFloat(true);
            nav.setCanPassDoors(true);
            return nav;
        }

        @Override protected void addIdleGoals() {
            goalSelector.addGoal(6, new WaterAvoidingRandomFlyingGoal(this, 0.9));
            goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16f));
        }

        @Override public boolean moveForGun(LivingEntity target, double distance, boolean canSee, float range, boolean reloading) {
            // Circle the target above its head, steering through the flying move control.
            orbit += 0.025f;
            // The radius is 60% of the gun's range, never less than 4. For example, range 20 gives
            // 12, and range 5 gives 4 rather than 3.
            double radius = Math.max(4, range * 0.6);
            Vec3 ring = target.position().add(Math.cos(orbit) * radius,
                    3.5 + Math.sin(tickCount * 0.05) * 0.8, // bobbing, never level
                    Math.sin(orbit) * radius);
            getMoveControl().setWantedPosition(ring.x, ring.y, ring.z, 1.0);
            return true; // the flying moveControl actually flies it; ground pathing would be wrong
        }

        @Override public boolean causeFallDamage(float distance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
            return false; // drones take no fall damage
        }

        /** Subclasses return false to skip the hover-height correction. */
        protected boolean keepsHoverHeight() { return true; }

        /** With solid ground one or two blocks below, the drone slows its vertical motion and climbs.
         *  Skipped for owned units that are remotely controlled. */
        @Override protected void customServerAiStep() {
            super.customServerAiStep();
            // Remote-controlled owned units skip the hover correction, so their vertical motion is
            // left untouched.
            if (this instanceof com.selrino.companion.OwnedUnit u && u.unitState().remote(this)) return;
            if (!keepsHoverHeight()) return;
            var pos = blockPosition();
            // Only the blocks one and two below the drone's block position count as ground, and
            // only if they have a collision shape.
            boolean ground = !level().getBlockState(pos.below()).getCollisionShape(level(), pos.below()).isEmpty()
                    || !level().getBlockState(pos.below(2)).getCollisionShape(level(), pos.below(2)).isEmpty();
            // Vertical speed is halved and then 0.06 is added. For example, falling at -0.2
            // becomes -0.04, and hovering at 0 becomes +0.06.
            if (ground) setDeltaMovement(getDeltaMovement().multiply(1, 0.5, 1).add(0, 0.06, 0));
        }

        /** Flying control moves without the airborne flag; never pay fall damage for it. */
        @Override protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {}

        /** Locally controlled drones snap to the new position in one step instead of interpolating. */
        @Override public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
            // One interpolation step puts the drone at the new position at once.
            super.lerpTo(x, y, z, yRot, xRot, LOCAL_CONTROL.test(this) ? 1 : steps);
        }

        @Override protected void playStepSound(BlockPos pos, BlockState state) {} // drones hover, they do not step

        @Override public void tick() {
            super.tick();
            // Client-side hum every 40 ticks.
            if (level().isClientSide() && tickCount % 40 == 0) {
                level().playLocalSound(getX(), getY(), getZ(), ModSounds.DRONE_HUM.get(),
                        getSoundSource(), 0.35f, 1f, false);
            }
        }
    }

    /** Bipedal walker. Slow, hard to stop, deliberate. */
    public static class Walker extends TacticalMob {
        public static final float POD_MIN = 6f, POD_MAX = 20f; // distance band in which the grenade pod fires
        /**
         * Starting at 100 delays the first grenade by at least 100 AI steps after spawn.
         */
        private int podCooldown = 100;
        private int podShots;

        public Walker(EntityType<? extends TacticalMob> type, Level level) { super(type, level); }

        /** Whether this walker fires its frag-grenade pod. */
        protected boolean hasGrenadePod() { return true; }

        public int podShots() { return podShots; }

        /** Lobs a frag grenade at a visible target inside the pod band once the cooldown runs out. */
        @Override protected void customServerAiStep() {
            super.customServerAiStep();
            if (!hasGrenadePod()) return;
            LivingEntity target = getTarget();
            // The cooldown counts down even with no target, so the pod can fire as soon as a
            // target appears in the band.
            if (podCooldown > 0) podCooldown--;
            if (target == null || podCooldown > 0) return;
            if (!getSensing().hasLineOfSight(target)) return;
            float dist = distanceTo(target);
            // Fires only between 6 and 20 blocks. Both ends of the band are inclusive.
            if (dist < POD_MIN || dist > POD_MAX) return;

            var grenade = new FragGrenade(level(), this);
            // Launched from 85% of the walker's height.
            grenade.setPos(getX(), getY() + getBbHeight() * 0.85, getZ());
            // Aims at the target's mid-height.
            Vec3 aim = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(grenade.position());
            double flat = Math.sqrt(aim.x * aim.x + aim.z * aim.z);
            // Raises the aim by 0.28 per horizontal block to lob the grenade. A target 10 blocks
            // away is aimed 2.8 blocks higher.
            grenade.shoot(aim.x, aim.y + flat * 0.28, aim.z, 1.15f, 3f); // lob it onto them
            level().addFreshEntity(grenade);
            playSound(net.minecraft.sounds.SoundEvents.DISPENSER_LAUNCH, 1.2f, 0.6f);
            podShots++;
            // The next shot waits 200 to 259 AI steps.
            podCooldown = 200 + random.nextInt(60);
        }

        @Override protected void playStepSound(BlockPos pos, BlockState state) {
            playSound(ModSounds.MECH_STEP.get(), 0.9f, 0.6f + random.nextFloat() * 0.1f);
        }

        @Override public boolean causeFallDamage(float distance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
            // Armoured frame: takes only 30% of normal fall damage.
            return super.causeFallDamage(distance, multiplier * 0.3f, source);
        }
    }

    /** Walker boss with a primary gun and a holstered RPG launcher it swaps to against distant targets.
     *  Stomps enemies that get close and shows a boss bar to players tracking it. */
    public static class Colossus extends Walker {
        public static final int ACTION_ROCKETS = 1;
        public static final int VOLLEY = 3;
        public static final float ROCKET_MIN_RANGE = 8f; // inside this it stays on the primary weapon
        public static final float STOMP_RANGE = 4.5f, STOMP_DAMAGE = 6f;
        public static final int STOMP_COOLDOWN = 60;
        private int stompCooldown = 20;

        private static final ResourceLocation RPG = ResourceLocation.fromNamespaceAndPath("tacz", "rpg7");
        private static final ResourceLocation ROCKET = AmmoClass.ROCKET.ammoId();
        private static final Loadout.Entry ROCKET_ENTRY = new Loadout.Entry(RPG, 1, 0, 0, 1, 1, 30, 50, 32f);
        private final BossBar bar = new BossBar(this, BossBar.Style.COLOSSUS);
        private net.minecraft.world.item.ItemStack holstered = net.minecraft.world.item.ItemStack.EMPTY;
        private Loadout.Entry primaryEntry;
        private int weaponTimer;

        public Colossus(EntityType<? extends TacticalMob> type, Level level) { super(type, level); }

        /**
         * Turns off the Walker pod, so the Colossus never lobs grenades.
         */
        @Override protected boolean hasGrenadePod() { return false; }
        @Override protected int stashSlots() { return 4; }

        @Override protected void onSpawned(net.minecraft.world.level.ServerLevelAccessor level, MobSpawnType reason) {
            // The spawn loadout is kept as the primary entry and restored when switching back from
            // rockets. It may be null.
            primaryEntry = loadout().orElse(null);
            // The holstered launcher starts with a single chambered round.
            holstered = com.tacz.guns.api.item.builder.GunItemBuilder.create()
                    .setId(RPG).setAmmoCount(1).setAmmoInBarrel(true).build();
            // spare rockets for the launcher
            GunnerSupport.fillStash(stash(), ROCKET, 8, 2);
        }

        private boolean rockets() { return action() == ACTION_ROCKETS; }

        private void swapWeapon() {
            var current = getMainHandItem();
            setItemSlot(EquipmentSlot.MAINHAND, holstered);
            holstered = current;
            // rockets() still reports the old action here, so toRockets is the opposite of the
            // current state. setAction must stay below this line.
            boolean toRockets = !rockets();
            // The launcher has to be in the main hand before it is topped up.
            if (toRockets) loadVolley(getMainHandItem()); // top the launcher up from the stash
            setAction(toRockets ? ACTION_ROCKETS : 0);
            setLoadout(toRockets ? ROCKET_ENTRY : primaryEntry);
            // The operator is re-initialised and the held item drawn after the swap, so both refer
            // to the newly held weapon.
            var op = IGunOperator.fromLivingEntity(this);
            op.initialData();
            op.draw(this::getMainHandItem); // bring out what's in hand
            // Resetting the timer starts the counts in customServerAiStep over for the new weapon.
            weaponTimer = 0;
            playSound(ModSounds.MECH_HURT.get(), 1f, 0.6f);
        }

        /** Fills the launcher up to VOLLEY rounds from stashed rockets: one chambered, the rest in the magazine. */
        private void loadVolley(net.minecraft.world.item.ItemStack launcher) {
            if (!(launcher.getItem() instanceof com.tacz.guns.api.item.IGun iGun)) return;
            int have = GunChamber.roundsInGun(launcher);
            int got = 0;
            // Stops once the gun holds VOLLEY rounds. Each extraction asks only for what is still
            // missing. For example, with 1 loaded, 2 are taken even from a slot holding 5.
            for (int i = 0; i < stash().getSlots() && have + got < VOLLEY; i++) {
                var s = stash().getStackInSlot(i);
                if (s.getItem() instanceof com.tacz.guns.api.item.IAmmo a && a.getAmmoId(s).equals(ROCKET))
                    got += stash().extractItem(i, VOLLEY - have - got, false).getCount();
            }
            int total = have + got;
            // With no rounds in the gun and none in the stash, the launcher is left as it is.
            if (total <= 0) return;
            iGun.setBulletInBarrel(launcher, true);
            // Example: 3 rounds gives 1 in the barrel and 2 in the magazine.
            iGun.setCurrentAmmoCount(launcher, total - 1); // chambered + magazine
        }

        /** True when the held item is not a gun or has no rounds left. */
        public boolean launcherEmpty() {
            var gun = getMainHandItem();
            return !(gun.getItem() instanceof com.tacz.guns.api.item.IGun)
                    || GunChamber.roundsInGun(gun) <= 0;
        }

        /** Ground stomp: damages and knocks back nearby non-allied entities, with a ring of block particles. */
        public void stomp() {
            // Particles are sent through ServerLevel, so stomps happen only on the server.
            if (!(level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
            for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(STOMP_RANGE, 1.5, STOMP_RANGE),
                    e -> e != this && e.isAlive() && !Faction.allied(this, e)
                            && !(e instanceof Player p && (p.isCreative() || p.isSpectator())))) {
                double dx = e.getX() - getX(), dz = e.getZ() - getZ();
                // The distance floor of 0.3 avoids dividing by zero for an entity standing at the
                // centre. Such an entity is pushed straight up by 0.45.
                double len = Math.max(0.3, Math.sqrt(dx * dx + dz * dz));
                e.hurt(damageSources().mobAttack(this), STOMP_DAMAGE);
                e.push(dx / len * 1.1, 0.45, dz / len * 1.1);
                // Marks the entity so its changed velocity is sent to clients.
                e.hurtMarked = true;
            }
            // Dust ring from the block underfoot.
            net.minecraft.world.level.block.state.BlockState below = level().getBlockState(blockPosition().below());
            var particle = new net.minecraft.core.particles.BlockParticleOption(
                    net.minecraft.core.particles.ParticleTypes.BLOCK, below);
            // 24 bursts, 15 degrees apart, on a ring of radius 2.2.
            for (int i = 0; i < 24; i++) {
                double a = i / 24.0 * Math.PI * 2;
                sl.sendParticles(particle, getX() + Math.cos(a) * 2.2, getY() + 0.1,
                        getZ() + Math.sin(a) * 2.2, 4, 0.2, 0.05, 0.2, 0.15);
            }
            playSound(net.minecraft.sounds.SoundEvents.ANVIL_LAND, 1.4f, 0.5f);
            playSound(net.minecraft.sounds.SoundEvents.IRON_GOLEM_ATTACK, 1.2f, 0.6f);
        }

        @Override protected void customServerAiStep() {
            super.customServerAiStep();
            bar.update();
            LivingEntity target = getTarget();
            if (stompCooldown > 0) stompCooldown--;
            // A stomp needs the walker on the ground and a target closer than 4.5 blocks. The
            // cooldown then restarts at 60.
            if (target != null && stompCooldown <= 0 && onGround() && distanceTo(target) < STOMP_RANGE) {
                stomp();
                stompCooldown = STOMP_COOLDOWN;
            }
            // With nothing holstered there is no second weapon, so the weapon timer never runs and
            // swapping never happens.
            if (target == null || holstered.isEmpty()) return;
            weaponTimer++;
            boolean far = distanceTo(target) >= ROCKET_MIN_RANGE;
            if (!rockets()) {
                // On the primary: switch to rockets once the target is far enough away.
                if (weaponTimer >= 240) { if (far) swapWeapon(); else weaponTimer = 200; }
            } else {
                // Rockets up: back to the primary when the target closes in, the launcher runs dry,
                // or after too long on the launcher.
                if (far && !(launcherEmpty() && weaponTimer >= 30) && weaponTimer < 160) return;
                swapWeapon();
            }
        }

        // Boss bar shown to the players tracking this entity.
        @Override public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
            super.startSeenByPlayer(player);
            bar.add(player);
        }

        @Override public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
            super.stopSeenByPlayer(player);
            bar.remove(player);
        }

        /** Clears the boss bar when the entity is removed. */
        @Override public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
            super.remove(reason);
            // Removes all players from the bar once the entity is gone.
            bar.clear();
        }

        public BossBar bossBar() { return bar; }

        @Override public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            // An empty holster is not written. A missing key reads back as EMPTY.
            if (!holstered.isEmpty()) tag.put("selrino:holstered", holstered.save(registryAccess()));
            tag.putInt("selrino:weapon_timer", weaponTimer);
            tag.putInt("selrino:action", action());
        }

        @Override public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            holstered = tag.contains("selrino:holstered")
                    ? net.minecraft.world.item.ItemStack.parse(registryAccess(),
                            tag.getCompound("selrino:holstered")).orElse(net.minecraft.world.item.ItemStack.EMPTY)
                    : net.minecraft.world.item.ItemStack.EMPTY;
            weaponTimer = tag.getInt("selrino:weapon_timer");
            setAction(tag.getInt("selrino:action"));
            // Re-apply the rocket loadout if saved while on the launcher; the primary is then the
            // holstered gun, whose entry is looked up as a loaded gunner's is.
            primaryEntry = rockets() && holstered.getItem() instanceof com.tacz.guns.api.item.IGun gun
                    ? GunnerSupport.entryFor(this, gun.getGunId(holstered))
                    : loadout().orElse(null);
            if (rockets()) setLoadout(ROCKET_ENTRY);
        }

        @Override public void setCustomName(Component name) {
            super.setCustomName(name);
            // Keeps the boss bar title in step with the new name.
            bar.rename();
        }
    }

    private MachineMobs() {}
}
