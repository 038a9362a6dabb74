package com.selrino.casing;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.Bolt;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.selrino.SelriNo;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.CaliberIndex;
import com.selrino.ammo.CasingType;
import com.selrino.config.TmConfig;
import com.selrino.drop.PhysicsItemEntity;
import com.selrino.mob.tactical.TacticalMob;
import com.selrino.registry.ModDataComponents;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "selrino")
public final class CasingEjector {

    /**
     * Server-side shots: guns that keep their casings count them on the item, all others queue
     * the shot and pair it with any client report already waiting.
     */
    @SubscribeEvent
    public static void onFire(GunFireEvent event) {
        if (event.getLogicalSide() != LogicalSide.SERVER || !(event.getShooter() instanceof ServerPlayer player)) {
            return;
        }
        if (!TmConfig.EJECT_CASINGS.get()) {
            return;
        }
        ItemStack gun = event.getGunItemStack();
        if (keepsCasings(gun)) {
            onShot(player, gun);
            return;
        }
        // The shot is queued before matching, so a client report that reached the server before
        // this event pairs with it right away.
        queue(player, gun);
        match(player);
    }

    /**
     * One fired shot waiting for its casing. A client report claims it and places the casing where
     * the client saw it; a shot still unclaimed at its deadline ejects from the server's own port.
     */
    record Pending(CasingType type, ResourceLocation gun, boolean aim, long deadline) {
    }

    /** A client's report, with the tick after which it is answered empty. */
    record Report(CasingFlight.EjectAt flight, long expiry) {
    }

    /**
     * Both maps hold per-player FIFO queues in fire order. An entry is removed once its queue is
     * empty.
     */
    private static final Map<ServerPlayer, ArrayDeque<Pending>> PENDING = new ConcurrentHashMap<>();
    private static final Map<ServerPlayer, ArrayDeque<Report>> REPORTS = new ConcurrentHashMap<>();

    /** Ticks a shot waits for a client report before the server ejects it on its own. */
    public static final int REPORT_WAIT = 6;
    /** Ticks a report waits for a matching shot. */
    static final int REPORT_TTL = REPORT_WAIT + 4;

    /** Ticks between a reload starting and its spent casings being dropped. */
    static final int DUMP_DELAY = 8;

    /** True when the gun's bolt is a manual action. */
    static boolean manualAction(ItemStack gun) {
        if (gun.getItem() instanceof IGun g) {
            // A gun with no known index counts as not manual.
            return TimelessAPI.getCommonGunIndex(g.getGunId(gun))
                    .map(i -> i.getGunData().getBolt() == Bolt.MANUAL_ACTION)
                    .orElse(false);
        }
        return false;
    }

    static void queue(ServerPlayer player, ItemStack gun) {
        Optional<CasingType> type = casingOf(player.level(), gun);
        // This returns without queuing when the ammo has no casing or the item is not a gun.
        if (type.isEmpty() || !(gun.getItem() instanceof IGun iGun)) {
            // No casing for this ammo, or the item isn't a gun.
            return;
        }
        ResourceLocation id = iGun.getGunId(gun);
        long wait = REPORT_WAIT;
        // A manual action ejects only once the bolt has been worked.
        if (manualAction(gun)) {
            float bolt = TimelessAPI.getCommonGunIndex(id)
                    .map(i -> i.getGunData().getBoltActionTime()).orElse(1.0f);
            // Bolt time is in seconds and the wait is in ticks. For a bolt time of 1.0 s the wait
            // is 20 + 10 = 30 ticks; for 0.3 s it is 6 + 10 = 16, raised to the 20-tick floor.
            wait = Math.max(20, java.lang.Math.round(bolt * 20) + REPORT_TTL);
        }
        float byHand = CasingFlight.byHandSeconds(id, iGun.getFireMode(gun) == FireMode.SEMI);
        if (byHand > 0) {
            // This replaces any manual-action wait rather than adding to it. For 0.5 s by hand the
            // wait is 10 + 6 = 16 ticks.
            wait = java.lang.Math.round(byHand * 20) + REPORT_WAIT;
        }
        // The aim state is captured at fire time. A port chosen later at the deadline uses it even
        // if the player has stopped aiming.
        boolean aim = IGunOperator.fromLivingEntity(player).getSynAimingProgress() > 0.5f;
        PENDING.computeIfAbsent(player, p -> new ArrayDeque<>())
                .add(new Pending(type.get(), id, aim, player.level().getGameTime() + wait));
    }

    /**
     * Record a client's report of where it saw a casing leave the gun and pair it with waiting
     * shots. Returns the answers for every report handled.
     */
    public static List<CasingFlight.Spawned> ejectAt(ServerPlayer player, CasingFlight.EjectAt flight) {
        REPORTS.computeIfAbsent(player, p -> new ArrayDeque<>())
                .add(new Report(flight, player.level().getGameTime() + REPORT_TTL));
        return match(player);
    }

    /**
     * Pair shots with reports, both in the order they happened. Every report handled gets an
     * answer; one whose gun doesn't match the oldest shot is answered without a casing.
     */
    static List<CasingFlight.Spawned> match(ServerPlayer player) {
        List<CasingFlight.Spawned> answers = new ArrayList<>();
        ArrayDeque<Pending> shots = PENDING.get(player);
        ArrayDeque<Report> reports = REPORTS.get(player);
        while (shots != null && reports != null && !shots.isEmpty() && !reports.isEmpty()) {
            Report r = reports.pollFirst();
            // A report for a different gun than the oldest shot is dropped with an empty answer,
            // and the shot stays queued for a later report. Without this, one stray report would
            // shift every later pairing by one.
            if (!r.flight().gun().equals(shots.peekFirst().gun())) {
                answer(player, r.flight().token(), null, answers);
                continue;
            }
            Pending p = shots.pollFirst();
            answer(player, r.flight().token(), launch(player, p, r.flight()).orElse(null), answers);
        }
        // The two-argument remove drops the entry only while it still maps to this same deque, so
        // a deque added for the player meanwhile is kept.
        if (shots != null && shots.isEmpty()) {
            PENDING.remove(player, shots);
        }
        if (reports != null && reports.isEmpty()) {
            REPORTS.remove(player, reports);
        }
        return answers;
    }

    /**
     * Launch a waiting shot. A reported flight that is plausible from the shooter's eyes spawns
     * where and how the client saw it; otherwise the casing leaves the gun's third-person port, or
     * the per-shot port beside the player.
     */
    static Optional<ItemEntity> launch(ServerPlayer player, Pending p, CasingFlight.EjectAt flight) {
        // A reported position is used only when it is plausible from the shooter's eyes. Otherwise
        // the port is computed here, and the client's view is ignored.
        boolean flownAhead = flight != null && flight.hasFlight()
                && CasingFlight.plausible(player.getEyePosition(), flight.pos(), flight.velocity());
        Optional<ItemEntity> item = flownAhead
                ? spawn(player, p.type(), new ItemStack(p.type().firedItem()), flight.pos(), flight.velocity())
                : CasingPorts.thirdPerson(player, p.gun())
                        .map(port -> spawnFromPort(player, p.type(), port, false))
                        .orElseGet(() -> spawnFromPort(player, p.type(),
                                CasingPorts.forShot(player, p.gun(), p.aim()), true));
        if (flownAhead) {
            item.ifPresent(e -> {
                if (e instanceof PhysicsItemEntity physics) {
                    physics.flewAheadFor(player);
                }
            });
        }
        // This line is logged only when the JVM system property is set to true.
        if (Boolean.getBoolean("selrino.mptestserver")) {
            SelriNo.LOGGER.info("MPTEST eject for {} -> {}",
                    player.getGameProfile().getName(), item.map(e -> e.getItem()).orElse(null));
        }
        return item;
    }

    /** Answer a report with the spawned item's id, or -1 when none; token 0 asks for no answer. */
    private static void answer(ServerPlayer player, int token, net.minecraft.world.entity.item.ItemEntity item,
            List<CasingFlight.Spawned> answers) {
        // Token 0 is neither collected nor sent.
        if (token == 0) {
            return;
        }
        CasingFlight.Spawned spawned = new CasingFlight.Spawned(token, item == null ? -1 : item.getId());
        // A collected answer is returned to the caller and is also sent as a packet when the
        // client has the channel. From the tick, answers is null, so the packet is the only
        // delivery.
        if (answers != null) {
            answers.add(spawned);
        }
        if (player.connection == null || !player.connection.hasChannel(CasingFlight.Spawned.TYPE)) {
            return;
        }
        PacketDistributor.sendToPlayer(player, spawned);
    }

    /**
     * Runs due reload dumps, ejects shots whose report never came from the server's own port, and
     * answers expired reports empty.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        dumpDue();
        Iterator<Map.Entry<ServerPlayer, ArrayDeque<Pending>>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ServerPlayer, ArrayDeque<Pending>> e = it.next();
            ServerPlayer player = e.getKey();
            ArrayDeque<Pending> queue = e.getValue();
            // Entries for players no longer in the world are dropped here. Logout itself clears
            // only the ports.
            if (player.isRemoved()) {
                it.remove();
                continue;
            }
            long now = player.level().getGameTime();
            // Shots are launched oldest first and only up to the first one whose deadline lies in
            // the future. A due shot with no report launches with no flight, from the server's own
            // port.
            while (!queue.isEmpty() && queue.peekFirst().deadline() <= now) {
                launch(player, queue.pollFirst(), null);
            }
            if (queue.isEmpty()) {
                it.remove();
            }
        }
        Iterator<Map.Entry<ServerPlayer, ArrayDeque<Report>>> reportIt = REPORTS.entrySet().iterator();
        while (reportIt.hasNext()) {
            Map.Entry<ServerPlayer, ArrayDeque<Report>> e = reportIt.next();
            ServerPlayer player = e.getKey();
            ArrayDeque<Report> queue = e.getValue();
            if (player.isRemoved()) {
                reportIt.remove();
                continue;
            }
            long now = player.level().getGameTime();
            while (!queue.isEmpty() && queue.peekFirst().expiry() <= now) {
                // Reports that waited past their expiry (REPORT_TTL = 10 ticks) with no shot to
                // claim them get an empty answer.
                answer(player, queue.pollFirst().flight().token(), null, null);
            }
            if (queue.isEmpty()) {
                reportIt.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        CasingPorts.forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onReload(GunReloadEvent event) {
        if (event.getLogicalSide() != LogicalSide.SERVER || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Nothing counted on the gun, nothing to drop.
        if (spent(event.getGunItemStack()) <= 0) {
            return;
        }
        // The counted casings drop a few ticks into the reload.
        DUMPS.put(player, player.level().getGameTime() + DUMP_DELAY);
    }

    private static final Map<ServerPlayer, Long> DUMPS = new ConcurrentHashMap<>();

    static void dumpDue() {
        if (DUMPS.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<ServerPlayer, Long>> it = DUMPS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ServerPlayer, Long> e = it.next();
            ServerPlayer player = e.getKey();
            if (player.isRemoved()) {
                it.remove();
                continue;
            }
            if (player.level().getGameTime() >= e.getValue()) {
                it.remove();
                // This uses whatever is in the main hand when the delay runs out, not the stack
                // that started the reload.
                ejectSpent(player, player.getMainHandItem());
            }
        }
    }

    /**
     * True for grenade guns and guns listed in the casings-on-reload config: their casings are
     * counted on the gun per shot and dropped at reload.
     */
    public static boolean keepsCasings(ItemStack gun) {
        if (!(gun.getItem() instanceof IGun iGun)) {
            return false;
        }
        // Grenade guns always keep their casings, whatever the config lists.
        if (AmmoClass.forGun(iGun.getGunId(gun), null)
                .filter(c -> c == AmmoClass.GRENADE).isPresent()) {
            return true;
        }
        ResourceLocation id = iGun.getGunId(gun);
        // Before the server config is loaded, the default list is used so the check still answers.
        List<? extends String> guns = TmConfig.SERVER_SPEC.isLoaded()
                ? TmConfig.CASINGS_ON_RELOAD_GUNS.get()
                : TmConfig.CASINGS_ON_RELOAD_GUNS.getDefault();
        return guns.contains(id.toString());
    }

    /** Casings counted on this gun since its last dump, stored on the item. */
    public static int spent(ItemStack gun) {
        // Absent means zero.
        return gun.getOrDefault(ModDataComponents.SPENT_CASINGS.get(), 0);
    }

    /**
     * Handle a shot's casing: guns that keep their casings count it on the item, all others
     * eject it right away.
     */
    public static Optional<ItemEntity> onShot(ServerPlayer player, ItemStack gun) {
        if (keepsCasings(gun)) {
            // Only ammo with a casing is counted.
            if (casingOf(player.level(), gun).isPresent()) {
                gun.set(ModDataComponents.SPENT_CASINGS.get(), spent(gun) + 1);
            }
            return Optional.empty();
        }
        return eject(player, gun);
    }

    /** Fallback port for the reload dump when the gun has no third-person port. */
    static final CasingPorts.Port DUMP = new CasingPorts.Port(0.16f, -0.13f, 0.5f, 0.0f, 1.0f, 0.0f);

    /** Most item entities a single dump spawns; the rest go into the last one's count. */
    static final int DUMP_SINGLE = 12;

    /**
     * Drop the casings counted on the gun, clearing the count. Each item gets its own small
     * jitter in position and velocity.
     */
    public static List<ItemEntity> ejectSpent(ServerPlayer player, ItemStack gun) {
        int n = spent(gun);
        if (n <= 0) {
            return List.of();
        }
        // The count is cleared before the casing lookup, so the gun is emptied even when nothing
        // drops.
        gun.remove(ModDataComponents.SPENT_CASINGS.get());
        Optional<CasingType> type = casingOf(player.level(), gun);
        if (type.isEmpty()) {
            // The count is cleared even when the ammo has no casing.
            return List.of();
        }
        Vec3[] basis = CasingPorts.basis(player.getYRot(), player.getXRot());
        ResourceLocation id = gun.getItem() instanceof IGun g ? g.getGunId(gun) : null;
        CasingPorts.Port from = id == null ? DUMP
                : CasingPorts.thirdPerson(player, id).orElse(DUMP);
        Vec3 at = CasingPorts.position(player.getEyePosition(), player.getYRot(), player.getXRot(), from);
        RandomSource random = player.getRandom();
        List<ItemEntity> out = new ArrayList<>();
        int items = java.lang.Math.min(n, DUMP_SINGLE);
        for (int i = 0; i < items; i++) {
            // The last item takes whatever the cap left over. For 30 casings this gives 12 items:
            // 11 holding one casing each and the last holding 19. For 5 casings it gives 5 items
            // of one each.
            int count = i == items - 1 ? n - items + 1 : 1;
            // The position jitter is ±0.04 along the first and third basis axes.
            Vec3 pos = at.add(basis[0].scale((random.nextDouble() - 0.5) * 0.08))
                    .add(basis[2].scale((random.nextDouble() - 0.5) * 0.08));
            // The random value minus 0.3 skews the first axis toward positive: from -0.015 to
            // 0.035. The upward part runs from 0.05 to 0.09.
            Vec3 velocity = basis[0].scale((random.nextDouble() - 0.3) * 0.05)
                    .add(basis[2].scale((random.nextDouble() - 0.5) * 0.03))
                    .add(0.0, 0.05 + random.nextDouble() * 0.04, 0.0)
                    .add(player.getDeltaMovement().multiply(1, 0, 1));
            spawn(player, type.get(), new ItemStack(type.get().firedItem(), count), pos, velocity)
                    .ifPresent(out::add);
        }
        return out;
    }

    public static Optional<CasingType> casingOf(Level level, ItemStack gun) {
        if (!(gun.getItem() instanceof IGun iGun)) {
            return Optional.empty();
        }
        Optional<ResourceLocation> ammo = TimelessAPI.getCommonGunIndex(iGun.getGunId(gun))
                .map(CommonGunIndex::getGunData)
                .map(GunData::getAmmoId);
        // The result is empty when the item is not a gun, the gun has no index, or the ammo's
        // caliber has no casing.
        return ammo.flatMap(id -> CaliberIndex.casingFor(level, id));
    }

    public static Optional<ItemEntity> eject(ServerPlayer player, ItemStack gun) {
        Optional<CasingType> type = casingOf(player.level(), gun);
        if (type.isEmpty() || !(gun.getItem() instanceof IGun iGun)) {
            return Optional.empty();
        }
        boolean aiming = IGunOperator.fromLivingEntity(player).getSynAimingProgress() > 0.5f;
        return CasingPorts.thirdPerson(player, iGun.getGunId(gun))
                .map(port -> spawnFromPort(player, type.get(), port, false))
                .orElseGet(() -> spawnFromPort(
                        player, type.get(), CasingPorts.forShot(player, iGun.getGunId(gun), aiming), true));
    }

    static Optional<ItemEntity> spawnFromPort(ServerPlayer player, CasingType type, CasingPorts.Port port,
            boolean beside) {
        if (beside) {
            port = CasingFlight.onTheSide(port, type);
        }
        Vec3 pos = CasingPorts.position(player.getEyePosition(), player.getYRot(), player.getXRot(), port);
        RandomSource random = player.getRandom();
        // Scatter the port's direction randomly.
        float[] ejectDir = CasingFlight.scatter(
                CasingFlight.energetic(port.dirRight(), port.dirUp(), port.dirForward()),
                random.nextDouble(), random.nextDouble());
        Vec3 dir = CasingPorts.direction(player.getYRot(), player.getXRot(),
                new CasingPorts.Port(port.right(), port.up(), port.forward(), ejectDir[0], ejectDir[1], ejectDir[2]));
        // Launch speed with random jitter, plus the shooter's horizontal motion.
        Vec3 velocity = dir.scale(CasingFlight.launchSpeed(type, ejectDir[1], random.nextDouble())
                        * CasingFlight.speedScatter(random.nextDouble()))
                .add(player.getDeltaMovement().multiply(1, 0, 1));
        return spawn(player, type, new ItemStack(type.firedItem()), pos, velocity);
    }

    /**
     * Eject a casing from a mob's weapon, placed in the mob's body frame and scaled with a
     * tactical mob's size. Hip fire ejects low and slightly downward; otherwise the casing flies
     * right, up and a little backward. A gun with a known real ejection direction uses it.
     */
    public static Optional<ItemEntity> ejectFromBoss(LivingEntity mob, ItemStack gun, HumanoidArm arm,
            boolean hip) {
        if (mob.level().isClientSide() || !TmConfig.EJECT_CASINGS.get()) {
            return Optional.empty();
        }
        Optional<CasingType> type = casingOf(mob.level(), gun);
        if (type.isEmpty()) {
            return Optional.empty();
        }
        // Offsets are in blocks for a mob of scale 1.0 and grow with a tactical mob's size.
        float scale = mob instanceof TacticalMob tactical ? tactical.spec().scale() : 1.0f;
        // Body frame: the body yaw, not the head's look yaw.
        double yaw = java.lang.Math.toRadians(mob.yBodyRot);
        // This follows the usual yaw convention: yaw 0 faces +Z, so forward is (0, 0, 1) and right
        // is (-1, 0, 0).
        Vec3 forward = new Vec3(-java.lang.Math.sin(yaw), 0, java.lang.Math.cos(yaw));
        Vec3 right = new Vec3(-java.lang.Math.cos(yaw), 0, -java.lang.Math.sin(yaw));
        boolean aiming = mob instanceof TacticalMob aimingTactical && aimingTactical.isAiming();
        double side = arm == HumanoidArm.RIGHT ? 1 : -1;
        // x: arm side, y: height, z: forward.
        Vec3 local = hip ? new Vec3(0.3, 0.95, 0.55)
                : aiming ? new Vec3(0.3 * side, 1.38, 0.55)
                : new Vec3(0.33 * side, 1.05, 0.35);
        Vec3 pos = mob.position()
                .add(right.scale(local.x * scale))
                .add(0, local.y * scale, 0)
                .add(forward.scale(local.z * scale));
        RandomSource random = mob.getRandom();
        Vec3 velocity = hip
                ? right.scale(0.08 + random.nextDouble() * 0.05).add(0, -0.02, 0).add(forward.scale(-0.02))
                : right.scale(0.12 + random.nextDouble() * 0.06)
                        .add(0, 0.18 + random.nextDouble() * 0.06, 0).add(forward.scale(-0.03));
        Optional<Vector3f> real = gun.getItem() instanceof IGun g
                ? CasingPorts.realVelocity(g.getGunId(gun)) : Optional.empty();
        if (real.isPresent()) {
            Vector3f v = real.get();
            // A positive z in the real velocity points backward, so it is negated along forward.
            Vec3 dir = right.scale(v.x).add(0, v.y, 0).add(forward.scale(-v.z)).normalize();
            // Keep the speed, take the real direction, add a little jitter.
            velocity = dir.scale(velocity.length()).add(
                    (random.nextDouble() - 0.5) * 0.03,
                    (random.nextDouble() - 0.5) * 0.03,
                    (random.nextDouble() - 0.5) * 0.03);
        }
        return spawn(mob, type.get(), new ItemStack(type.get().firedItem()), pos, velocity);
    }

    static Optional<ItemEntity> spawn(Entity shooter, CasingType type, ItemStack stack, Vec3 pos, Vec3 velocity) {
        Level level = shooter.level();
        // This is checked before the new casing exists, so it counts only casings already in the
        // world.
        boolean crowded = tooManyLoose(shooter, stack);
        ItemEntity item = PhysicsItemEntity.create(level, pos.x, pos.y, pos.z, stack, velocity.x, velocity.y, velocity.z);
        // The pickup delay of 15 ticks keeps the shooter from picking up the casing the moment it
        // spawns.
        item.setPickUpDelay(15);
        item.lifespan = TmConfig.CASING_LIFETIME_TICKS.get();
        if (item instanceof PhysicsItemEntity physics) {
            physics.markEjected();
            // Past the loose-casing cap, the new casing merges with others once it lands.
            if (crowded) {
                physics.mergeOnLanding();
            }
        }
        level.addFreshEntity(item);
        return Optional.of(item);
    }

    /** True when at least the configured maximum of matching casings lie within 8 blocks. */
    static boolean tooManyLoose(Entity shooter, ItemStack stack) {
        int max = TmConfig.CASING_MAX_LOOSE.get();
        List<ItemEntity> loose = shooter.level().getEntitiesOfClass(ItemEntity.class,
                shooter.getBoundingBox().inflate(8.0),
                e -> e.isAlive() && ItemStack.isSameItemSameComponents(e.getItem(), stack));
        // A max of 0 or less always counts as crowded.
        return loose.size() >= max;
    }

    private CasingEjector() {
    }
}
