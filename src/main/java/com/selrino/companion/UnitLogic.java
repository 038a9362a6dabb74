package com.selrino.companion;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import com.selrino.defense.DroneStationBlockEntity;
import com.selrino.magazine.MagazineItem;
import com.selrino.mob.GunnerMob;
import com.selrino.mob.Loadout;
import com.selrino.mob.ai.GunChamber;
import com.selrino.mob.tactical.Faction;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.mob.tactical.TacticalMob;
import com.selrino.registry.Companions;

import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Rules shared by player-owned units: who an owned unit fights, how a kit deploys, how a
 * gun is mounted, the ammo refill, packing up, taming, remote control and the PvP gate.
 */
public final class UnitLogic {
    private UnitLogic() {}

    /** Slots in a packed kit: the mounted gun plus the carried items. */
    private static final int KIT_SLOTS = 9;

    // ── Allegiance & targeting ─────────────────────────────────────────────

    /** The broad class an entity falls into. */
    public static @Nullable OwnedUnit.TargetGroup groupOf(LivingEntity e) {
        // Owned units are checked first, so they always count as `PLAYERS` even if they are also
        // faction members.
        if (e instanceof OwnedUnit) return OwnedUnit.TargetGroup.PLAYERS;
        if (e instanceof Faction.Member m) return switch (m.faction()) {
            case PLAYER -> null;
            case BANDITS -> OwnedUnit.TargetGroup.BANDITS;
            case IRON_COMPANY -> OwnedUnit.TargetGroup.IRON_COMPANY;
            case NETHER_LEGION -> OwnedUnit.TargetGroup.NETHER_LEGION;
            case COMMANDO -> OwnedUnit.TargetGroup.BOSSES;
        };
        if (e instanceof Player p) {
            // Creative and spectator players fall in no group, so `hostileTo` never picks them.
            return p.isCreative() || p.isSpectator() ? null : OwnedUnit.TargetGroup.PLAYERS;
        }
        // The first match wins. An entity that is both neutral and an animal is treated as
        // neutral.
        if (e instanceof NeutralMob) return OwnedUnit.TargetGroup.NEUTRALS;
        if (e instanceof Animal) return OwnedUnit.TargetGroup.ANIMALS;
        if (e instanceof Enemy) return OwnedUnit.TargetGroup.MONSTERS;
        return null;
    }

    /** Is {@code other} on the same side as this unit — its owner, a spectator, a named ally,
     *  a team mate of the owner, or a unit of an allied owner? */
    public static boolean allied(Mob unit, Entity other) {
        // A unit without an owner has no allies, which also makes `mine.owner` non-null below.
        if (!(unit instanceof OwnedUnit u) || u.unitState().owner == null) return false;
        if (other instanceof Player p) {
            OwnedUnit.State s = u.unitState();
            if (p.getUUID().equals(s.owner)) return true;
            if (p.isSpectator()) return true;
            // Ally names are compared in lower case, so they must be stored lower-cased.
            if (s.allies.contains(p.getGameProfile().getName().toLowerCase(java.util.Locale.ROOT))) return true;
            if (s.teamAllies) {
                Player owner = u.owner();
                PlayerTeam team = owner == null ? null : owner.getTeam();
                if (team != null && team.equals(p.getTeam())) return true;
            }
            return false;
        }
        // Another owned unit: same owner, or its owner is allied.
        if (other instanceof OwnedUnit o) {
            OwnedUnit.State mine = u.unitState();
            if (mine.owner.equals(o.unitState().owner)) return true;
            Player otherOwner = o.owner();
            // This recursion checks the other unit's owner as a player, so it never goes deeper
            // than one level.
            return otherOwner != null && allied(unit, otherOwner);
        }
        return false;
    }

    /** Should this owned unit fight {@code e}? Aggressive stance plus a ticked group. */
    public static boolean hostileTo(Mob unit, LivingEntity e) {
        if (!(unit instanceof OwnedUnit u) || e == unit || !e.isAlive()) return false;
        if (!pvpAllows(unit, e)) return false;
        OwnedUnit.State s = u.unitState();
        // Only the aggressive stance picks targets on its own. `canFight` governs what may be shot
        // once a target exists.
        if (s.stance != OwnedUnit.Stance.AGGRESSIVE) return false;
        if (allied(unit, e)) return false;
        OwnedUnit.TargetGroup group = groupOf(e);
        return group != null && s.targets.contains(group);
    }

    /** Is shooting {@code e} permitted at all? The hold-fire stance, creative or spectator
     *  players, the PvP setting and allies block it. */
    public static boolean canFight(Mob unit, LivingEntity e) {
        if (!(unit instanceof OwnedUnit u) || e == unit || !e.isAlive()) return false;
        if (u.unitState().stance == OwnedUnit.Stance.HOLD_FIRE) return false;
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        if (!pvpAllows(unit, e)) return false;
        return !allied(unit, e);
    }

    /** Players may only be targeted when the server allows PvP. */
    public static boolean pvpAllows(Mob unit, LivingEntity e) {
        // Without a server to ask, players are not excluded.
        return !(e instanceof Player) || unit.getServer() == null || unit.getServer().isPvpAllowed();
    }

    // ── Ammo stash ─────────────────────────────────────────────────────────

    /** The ammo id this unit's gun uses, if it holds a gun. */
    public static Optional<ResourceLocation> ammoId(Mob unit) {
        ItemStack gun = unit.getMainHandItem();
        if (!(gun.getItem() instanceof IGun iGun)) return Optional.empty();
        // Empty if the gun id has no common index entry.
        return TimelessAPI.getCommonGunIndex(iGun.getGunId(gun)).map(i -> i.getGunData().getAmmoId());
    }

    /** Rounds available: the spare stash plus the rounds in the gun. */
    public static int rounds(Mob unit) {
        int n = unit instanceof GunnerMob g ? g.stash().totalRounds() : 0;
        ItemStack gun = unit.getMainHandItem();
        if (gun.getItem() instanceof IGun) n += GunChamber.roundsInGun(gun);
        return n;
    }

    /** Loads matching boxes out of {@code held} into the stash. Returns rounds loaded. */
    public static int loadAmmo(Mob unit, ItemStack held) {
        if (!(unit instanceof GunnerMob g) || !(held.getItem() instanceof IAmmo ammo)) return 0;
        Optional<ResourceLocation> want = ammoId(unit);
        if (want.isEmpty() || !want.get().equals(ammo.getAmmoId(held))) return 0;
        // A copy is inserted so the simulated result can be measured. The held stack is shrunk by
        // the accepted count only, and the rest stays with the player.
        ItemStack rest = ItemHandlerHelper.insertItemStacked(g.stash(), held.copy(), false);
        int inserted = held.getCount() - rest.getCount();
        held.shrink(inserted);
        return inserted;
    }

    /** Pulls spare rounds for the unit's gun from the owner's ammo source, up to
     *  {@link #REFILL_TARGET}, while the owner stands within six blocks and isn't a
     *  spectator. Returns the rounds moved. */
    public static int refillFromOwner(Mob unit) {
        if (!(unit instanceof OwnedUnit u) || !(unit instanceof GunnerMob g)) return 0;
        Player owner = u.owner();
        Optional<ResourceLocation> want = ammoId(unit);
        if (owner == null || want.isEmpty()) return 0;
        if (owner.distanceTo(unit) > 6f || owner.isSpectator()) return 0;
        // With the stash at 45 rounds, need is 15. A stash already at or above 60 takes nothing.
        int need = REFILL_TARGET - g.stash().totalRounds();
        if (need <= 0) return 0;
        IItemHandler source = MagazineItem.ammoSource(owner);
        int moved = 0;
        // A null source skips the loop, and the loop stops as soon as `moved` reaches `need`.
        for (int i = 0; source != null && i < source.getSlots() && moved < need; i++) {
            ItemStack s = source.getStackInSlot(i);
            if (!(s.getItem() instanceof IAmmo a) || !a.getAmmoId(s).equals(want.get())) continue;
            // Simulate both sides before moving anything.
            ItemStack taken = source.extractItem(i, need - moved, true);
            ItemStack rest = ItemHandlerHelper.insertItemStacked(g.stash(), taken, true);
            int n = taken.getCount() - rest.getCount();
            if (n > 0) {
                ItemHandlerHelper.insertItemStacked(g.stash(), source.extractItem(i, n, false), false);
                moved += n;
            }
        }
        return moved;
    }

    /** The stash is topped up to this many rounds from the owner. */
    public static final int REFILL_TARGET = 60;

    // ── The kit: a unit ⇄ the item it packs into ───────────────────────────

    /**
     * Packs a unit into its kit: the mounted gun first, then the stash, then any stash
     * overflow; what doesn't fit goes to the owner or drops at the unit. A drone's battery
     * is stored on the kit.
     */
    public static ItemStack kitOf(Mob unit) {
        ItemStack kit = new ItemStack(unit instanceof PlayerTurret
                ? Companions.SENTRY_TURRET_KIT.get()
                : unit instanceof FpvDrone ? Companions.FPV_DRONE_ITEM.get() : Companions.COMBAT_DRONE.get());
        java.util.List<ItemStack> content = new java.util.ArrayList<>();
        // Slot 0 is always the gun, even when the hand is empty, because `deploy` mounts slot 0
        // and stores the rest.
        content.add(unit.getMainHandItem().copy());
        if (unit instanceof GunnerMob g) {
            for (int i = 0; i < g.stash().getSlots(); i++) {
                if (!g.stash().getStackInSlot(i).isEmpty())
                    content.add(g.stash().getStackInSlot(i).copy());
            }
        }
        if (unit instanceof TacticalMob t) {
            Player owner = unit instanceof OwnedUnit u ? u.owner() : null;
            for (ItemStack rest : t.takeStashOverflow()) {
                // Overflow is packed only while the kit has room. The rest goes to the owner, or
                // to the ground if there is none.
                if (content.size() < KIT_SLOTS) content.add(rest);
                else giveOrDrop(unit, rest, owner);
            }
        }
        kit.set(net.minecraft.core.component.DataComponents.CONTAINER,
                net.minecraft.world.item.component.ItemContainerContents.fromItems(content));
        if (unit instanceof PlayerDrone d) kit.set(com.selrino.defense.DefenseRegistry.DRONE_BATTERY.get(), d.battery());
        return kit;
    }

    /** Picks a unit back up into its kit. Turret heads break down into the whole turret. */
    public static void pickUp(Mob unit, Player player) {
        // A turret head attached to a block is picked up through the block as a whole turret,
        // instead of becoming a kit.
        if (unit instanceof com.selrino.defense.TurretHead head && head.block() != null) {
            head.block().pickUp(player);
            return;
        }
        ItemHandlerHelper.giveItemToPlayer(player, kitOf(unit));
        unit.playSound(SoundEvents.ITEM_PICKUP, 0.8f, 0.8f);
        unit.discard();
    }

    /** Unpacks a kit into a machine on the player's side: the first slot is mounted as the
     *  gun, the rest goes into the stash or back to the owner. Returns null if the entity
     *  can't be created. */
    public static <T extends Mob> T deploy(EntityType<T> type, ServerLevel level, Vec3 pos, float yaw, Player owner, ItemStack kit) {
        T unit = type.create(level);
        if (unit == null) return null;
        unit.moveTo(pos.x, pos.y, pos.z, yaw, 0f);
        unit.setYHeadRot(yaw);
        unit.yBodyRot = yaw;
        if (unit instanceof OwnedUnit u) {
            u.unitState().owner = owner.getUUID();
            u.unitState().guardPos = unit.blockPosition();
            u.unitState().mode = OwnedUnit.Mode.GUARD;
        }
        ItemContainerContents contents = kit.getOrDefault(
                net.minecraft.core.component.DataComponents.CONTAINER, ItemContainerContents.EMPTY);
        net.minecraft.core.NonNullList<ItemStack> items =
                net.minecraft.core.NonNullList.withSize(KIT_SLOTS, ItemStack.EMPTY);
        // Slots missing from the kit stay empty in this fixed list of `KIT_SLOTS` entries.
        contents.copyInto(items);
        // The gun is mounted before the unit is added to the level, so `mountGun` skips the
        // operator setup here.
        if (!items.get(0).isEmpty()) mountGun(unit, items.get(0));
        if (unit instanceof GunnerMob g) {
            for (int i = 1; i < items.size(); i++) {
                if (!items.get(i).isEmpty()) storeOrReturn(unit, g, items.get(i), owner);
            }
        }
        if (unit instanceof PlayerDrone d) {
            d.setBattery(DroneStationBlockEntity.kitBattery(kit));
            // A kit with no battery left deploys landed.
            if (d.battery() <= 0) d.setPower(PlayerDrone.Power.LANDED);
        }
        unit.setPersistenceRequired();
        level.addFreshEntity(unit);
        return unit;
    }

    /** Puts a single copy of {@code gun} in the unit's hand and returns what it held before. */
    public static ItemStack mountGun(Mob unit, ItemStack gun) {
        // The old stack is copied before `setItemSlot` replaces the hand, so the caller can hand
        // it back.
        ItemStack old = unit.getMainHandItem().copy();
        unit.setItemSlot(EquipmentSlot.MAINHAND, gun.copyWithCount(1));
        // A zero drop chance keeps the gun out of the regular equipment drops. `dropOwned` drops
        // it explicitly.
        unit.setDropChance(EquipmentSlot.MAINHAND, 0f);
        if (unit instanceof GunnerMob g && gun.getItem() instanceof IGun iGun) {
            g.setLoadout(new Loadout.Entry(iGun.getGunId(gun), 1, 0, 0, 3, 6, 8, 16, 28f));
        }
        // The gun operator is only set up once the unit is in the level.
        if (unit.level().getEntity(unit.getId()) == unit) {
            IGunOperator op = IGunOperator.fromLivingEntity(unit);
            op.initialData();
            op.draw(unit::getMainHandItem);
        }
        return old;
    }

    /** Empties the unit's hand and clears its gun state. */
    public static void unmountGun(Mob unit) {
        unit.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        if (unit instanceof GunnerMob g) {
            g.setLoadout(null);
            g.setAiming(false);
            g.setReloading(false);
        }
        if (unit.level().getEntity(unit.getId()) == unit) {
            IGunOperator.fromLivingEntity(unit).initialData();
        }
    }

    /** A full GunnerMob stash hands the surplus back instead of destroying it. */
    static void storeOrReturn(Mob unit, GunnerMob g, ItemStack stack, @Nullable Player owner) {
        ItemStack rest = ItemHandlerHelper.insertItemStacked(g.stash(), stack, false);
        if (!rest.isEmpty()) giveOrDrop(unit, rest, owner);
    }

    private static void giveOrDrop(Mob unit, ItemStack stack, @Nullable Player owner) {
        // With no owner, the stack spawns at the unit instead.
        if (owner != null) ItemHandlerHelper.giveItemToPlayer(owner, stack);
        else unit.spawnAtLocation(stack);
    }

    /** Drops the gun, the stash, any stash overflow and some iron nuggets. */
    public static void dropOwned(Mob unit) {
        if (!unit.getMainHandItem().isEmpty()) unit.spawnAtLocation(unit.getMainHandItem().copy());
        if (unit instanceof GunnerMob g) {
            for (int i = 0; i < g.stash().getSlots(); i++) {
                if (!g.stash().getStackInSlot(i).isEmpty()) unit.spawnAtLocation(g.stash().getStackInSlot(i).copy());
            }
        }
        if (unit instanceof TacticalMob t) {
            for (ItemStack rest : t.takeStashOverflow()) {
                unit.spawnAtLocation(rest);
            }
        }
        // Salvage from the machine's frame.
        unit.spawnAtLocation(new ItemStack(Items.IRON_NUGGET, 3 + unit.getRandom().nextInt(4)));
    }

    /**
     * The interaction switch body, shared by every companion. Returns SUCCESS when the
     * unit consumed the right-click, PASS otherwise.
     */
    public static InteractionResult interact(Mob unit, Player player, InteractionHand hand) {
        if (!(unit instanceof OwnedUnit u) || !u.isOwnedBy(player)) return InteractionResult.PASS;
        ItemStack held = player.getItemInHand(hand);
        // The client only reports the click as handled. Every action below runs on the server.
        if (unit.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // The drone controller links to this unit.
        if (held.getItem() instanceof DroneControllerItem) {
            DroneControllerItem.link(held, unit);
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.selrino.unit.linked", unit.getDisplayName()), true);
            return InteractionResult.SUCCESS;
        }
        if (held.getItem() instanceof com.tacz.guns.api.item.IAmmo) {
            int n = loadAmmo(unit, held);
            player.displayClientMessage(n > 0
                    ? net.minecraft.network.chat.Component.translatable("message.selrino.unit.loaded", n, rounds(unit))
                    : net.minecraft.network.chat.Component.translatable("message.selrino.unit.wrong_ammo",
                    ammoId(unit).map(com.selrino.magazine.MagazineItem::ammoName).orElse(
                            net.minecraft.network.chat.Component.literal("-"))), true);
            return InteractionResult.SUCCESS;
        }
        // An FPV drone never mounts a gun, so a gun held against one falls through to PASS.
        if (held.getItem() instanceof IGun && !(unit instanceof FpvDrone)) {
            ItemStack old = mountGun(unit, held);
            held.shrink(1);
            if (!old.isEmpty()) ItemHandlerHelper.giveItemToPlayer(player, old);
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.selrino.unit.gun_mounted", unit.getMainHandItem().getHoverName()), true);
            return InteractionResult.SUCCESS;
        }
        if (held.isEmpty() && player.isShiftKeyDown()) {
            pickUp(unit, player);
            return InteractionResult.SUCCESS;
        }
        if (held.isEmpty()) {
            if (UnitInventoryMenu.hasInventory(unit) && player instanceof ServerPlayer sp) UnitInventoryMenu.open(sp, unit);
            else CompanionNetwork.openSettings(player, unit);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    // ── Taming: a downed enemy machine ─────────────────────────────────────

    /** An enemy machine can be tamed at or below this fraction of its max health. */
    public static final float TAME_HEALTH = 0.4F;

    public static @Nullable Mob tame(Player player, TacticalMob enemy) {
        if (enemy instanceof OwnedUnit || !(enemy.level() instanceof ServerLevel level)) return null;
        // With a max health of 50, a machine can be tamed at 20 health or below.
        if (enemy.getHealth() > enemy.getMaxHealth() * TAME_HEALTH) return null;
        EntityType<? extends Mob> type = enemy instanceof MachineMobs.Turret ? Companions.PLAYER_TURRET.get()
                : enemy instanceof MachineMobs.Drone ? Companions.PLAYER_DRONE.get() : null;
        if (type == null) return null;
        Mob unit = type.create(level);
        if (!(unit instanceof OwnedUnit u)) return null;
        unit.moveTo(enemy.getX(), enemy.getY(), enemy.getZ(), enemy.getYRot(), enemy.getXRot());
        u.unitState().owner = player.getUUID();
        u.unitState().guardPos = enemy.blockPosition();
        // Its weapon comes with it.
        if (!enemy.getMainHandItem().isEmpty()) mountGun(unit, enemy.getMainHandItem());
        if (unit instanceof GunnerMob g) {
            for (int i = 0; i < enemy.stash().getSlots(); i++) {
                ItemStack s = enemy.stash().getStackInSlot(i);
                // Stash items are copied from the enemy before it is discarded. Whatever the new
                // stash refuses goes to the player.
                if (!s.isEmpty()) storeOrReturn(unit, g, s.copy(), player);
            }
        }
        // The tamed unit keeps the enemy's health fraction, but never less than 20% of its own max
        // health.
        unit.setHealth(unit.getMaxHealth() * Math.max(0.2F, enemy.getHealth() / enemy.getMaxHealth()));
        unit.setPersistenceRequired();
        // The enemy is removed before the tamed unit is added, so both never exist in the level
        // together.
        enemy.discard();
        level.addFreshEntity(unit);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, unit.getX(), unit.getY() + 0.6,
                unit.getZ(), 20, 0.4, 0.4, 0.4, 0.1);
        level.playSound(null, unit.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.NEUTRAL, 0.8f, 1.6f);
        return unit;
    }

    // ── Remote control ─────────────────────────────────────────────────────

    public static final double REMOTE_ACCEL = 0.16;
    /** Hands off the stick = hover: brake, don't coast. */
    public static final double REMOTE_BRAKE = 0.12;
    public static final double REMOTE_BOOST = 1.6;

    /** How far the pilot can fly a unit from themselves; also the marking range. */
    public static final double CONTROL_RANGE = 96.0;

    /** Turns stick input relative to the unit's heading into a world-space target velocity. */
    public static Vec3 remoteVelocity(float yaw, float forward, float strafe, float vertical, double speed) {
        float yawRad = yaw * Mth.DEG_TO_RAD;
        // Yaw 0 faces +Z and yaw 90 faces -X, matching the entity rotation convention.
        Vec3 ahead = new Vec3(-Math.sin(yawRad), 0, Math.cos(yawRad));
        Vec3 left = new Vec3(Math.cos(yawRad), 0, Math.sin(yawRad));
        Vec3 flat = ahead.scale(forward).add(left.scale(strafe));
        // Stick input on both axes would have length √2. Normalizing keeps diagonal flight as fast
        // as straight flight, while a smaller input still gives a slower speed.
        if (flat.lengthSqr() > 1) flat = flat.normalize();
        // The vertical input is added after the flat clamp and is scaled by 0.7, so climbing is
        // never limited by the flat clamp.
        return flat.add(0, vertical * 0.7, 0).scale(speed);
    }

    /** One flight tick under remote control: momentum + input, then seal off the autopilot. */
    public static void applyRemote(Mob unit, double speed) {
        OwnedUnit.State s = ((OwnedUnit) unit).unitState();
        Vec3 wanted = remoteVelocity(s.yaw, s.forward, s.strafe, s.vertical,
                speed * (s.boost ? REMOTE_BOOST : 1));
        Vec3 now = unit.getDeltaMovement();
        boolean input = s.forward != 0 || s.strafe != 0 || s.vertical != 0;
        // Each tick closes a fraction of the gap to the wanted velocity. With no input the wanted
        // velocity is zero, so a speed of 1.0 brakes to 0.88, then 0.7744.
        Vec3 next = now.add(wanted.subtract(now).scale(input ? REMOTE_ACCEL : REMOTE_BRAKE));
        // Keep the unit within range of its pilot.
        Player pilot = s.remoteBy == null ? null : unit.level().getPlayerByUUID(s.remoteBy);
        unit.setDeltaMovement(pilot == null ? next : keepInRange(unit.position(), pilot.position(), next));
        unit.setYRot(s.yaw);
        unit.setXRot(s.pitch);
        unit.setYHeadRot(s.yaw);
        unit.yBodyRot = s.yaw;
        unit.setTarget(null); // no autonomous target while piloted
    }

    /**
     * The leash as a pure function of (unit, pilot, velocity). Inside range the velocity
     * passes untouched. On the boundary the outward component is cancelled outright, so
     * you can sit on the edge and orbit, but never across it. Past it there is nothing
     * left to pass through, and the unit is pulled home instead.
     */
    public static Vec3 keepInRange(Vec3 unitPos, Vec3 pilotPos, Vec3 velocity) {
        // With unit and pilot at the same point there is no outward direction, and normalizing
        // would divide by zero, so the velocity passes unchanged.
        Vec3 away = unitPos.subtract(pilotPos);
        double dist = away.length();
        if (dist < 1.0e-6) return velocity;
        Vec3 dir = away.scale(1 / dist);
        // The test uses the position after this tick's move, so a step that would still land
        // inside the range is never clipped.
        if (unitPos.add(velocity).distanceTo(pilotPos) <= CONTROL_RANGE) return velocity;
        double outward = velocity.dot(dir);
        // Only a positive outward part is removed. Sideways and inward motion survive, which is
        // what lets the unit orbit on the edge.
        Vec3 v = outward > 0 ? velocity.subtract(dir.scale(outward)) : velocity;
        // The pull grows by 0.1 per block past the range and caps at 0.25. At 98 blocks it is 0.2;
        // at 100 or more it stays at 0.25.
        if (dist > CONTROL_RANGE) v = v.subtract(dir.scale(Math.min(0.25, (dist - CONTROL_RANGE) * 0.1)));
        return v;
    }

    /** Pulls the trigger through TaCZ's gun operator. */
    public static void remoteFire(Mob unit) {
        OwnedUnit.State s = ((OwnedUnit) unit).unitState();
        ItemStack gun = unit.getMainHandItem();
        if (!(gun.getItem() instanceof IGun iGun)) return;
        IGunOperator op = IGunOperator.fromLivingEntity(unit);
        // The operator is set up lazily when piloting starts on a unit whose gun was never drawn.
        if (op.getDataHolder().currentGunItem == null) { op.initialData(); op.draw(unit::getMainHandItem); }
        if (op.getSynReloadState().getStateType().isReloading()) return;
        boolean loaded = GunChamber.roundsInGun(gun) > 0;
        // An empty gun starts a reload if the stash has rounds. No shot is fired on that tick
        // either way.
        if (!loaded) {
            if (unit instanceof GunnerMob g && g.stash().totalRounds() > 0) op.reload();
            return;
        }
        ShootResult r = op.shoot(() -> s.pitch, () -> s.yaw);
        // A bolt-action gun that needs cycling is bolted instead of fired on this call.
        if (r == ShootResult.NEED_BOLT) op.bolt();
        else if (r == ShootResult.NOT_DRAW) op.draw(unit::getMainHandItem);
    }

    /** The designator: casts the eye ray and makes whatever it hits glow. Returns the mark,
     *  if anything. */
    public static @Nullable LivingEntity mark(Mob unit) {
        OwnedUnit.State s = ((OwnedUnit) unit).unitState();
        Vec3 eye = unit.getEyePosition();
        // The mark ray reaches `CONTROL_RANGE`, the same distance as the pilot leash.
        Vec3 end = eye.add(Vec3.directionFromRotation(s.pitch, s.yaw).scale(CONTROL_RANGE));
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(unit.level(), unit, eye, end,
                new AABB(eye, end).inflate(1), e -> e instanceof LivingEntity && e != unit && !e.isSpectator());
        if (hit != null && hit.getEntity() instanceof LivingEntity target) {
            // 300 ticks is 15 seconds of glowing, with no ambient flag and no particles.
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 300, 0, false, false));
            return target;
        }
        return null;
    }
}
