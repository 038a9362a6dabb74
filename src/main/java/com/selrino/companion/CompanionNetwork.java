/*
 * Defines the packets exchanged between a unit controller item and the server, and the server
 * logic behind them. Client requests and inputs (status, commands, flight input, settings,
 * inventory) are queued onto the game thread. The server resolves the unit UUID through ownedUnit,
 * changes the unit's OwnedUnit.State, and replies with Status, CameraEnd or OpenUnitSettings,
 * which the client passes to replaceable static clientHandler consumers. Remote flight depends on
 * call order: CMD_CAMERA must set remoteBy before control() accepts Control packets, and
 * CMD_CAMERA_STOP or any mismatch ends it. The two event classes handle override-chip taming and
 * stop non-Enemy mobs from targeting owned units.
 */
package com.selrino.companion;

import com.selrino.SelriNo;
import com.selrino.defense.DroneBattery;
import com.selrino.defense.PlayerTurretHead;
import com.selrino.defense.TurretHead;
import com.selrino.mob.tactical.MachineMobs;
import com.selrino.mob.tactical.TacticalMob;
import com.selrino.radiation.RobotJam;
import com.selrino.registry.Companions;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * 伴随系统的网络协议：状态同步、单位指令、设置和飞行操控输入。
 */
public final class CompanionNetwork {

    /**
     * Wire values for Command.command, dispatched by the switch in command(); any value not listed
     * makes command() return false, so client and server must agree on this numbering.
     */
    public static final int CMD_FOLLOW = 0;
    public static final int CMD_GUARD = 1;
    public static final int CMD_CAMERA = 2;
    public static final int CMD_UNLINK = 3;
    public static final int CMD_CAMERA_STOP = 4;
    public static final int CMD_HOME = 5;  // 返航（仅 PlayerDrone）
    public static final int CMD_EXTEND = 6;  // 切换炮塔头部伸出/收回（仅 TurretHead）

    /**
     * Version string passed to the payload registrar below; the codecs in this class fix the byte
     * layout of every packet, so a layout change needs both sides rebuilt together.
     */
    public static final String PROTOCOL = "2";

    /** 从服务端请求给定手中控制器的单位状态快照。 */
    public record StatusRequest(boolean mainHand) implements CustomPacketPayload {
        public static final Type<StatusRequest> TYPE = new Type<>(SelriNo.id("unit_status_request"));
        /**
         * Encodes only the hand flag as one boolean; the server uses it in controllerIn to decide
         * which hand's controller to report on.
         */
        public static final StreamCodec<ByteBuf, StatusRequest> STREAM_CODEC =
                ByteBufCodecs.BOOL.map(StatusRequest::new, StatusRequest::mainHand);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** 已连接单位摘要；当实体不再可用时 {@code found=false}。
     *  {@code battery} / {@code power} 仅对玩家无人机有意义（其他单位为 -1）。 */
    public record Entry(UUID id, String kind, float health, float maxHealth, int rounds, int mode, int distance, boolean found, int battery, int power, int turret, boolean extended, boolean jammed) {
        /**
         * Writer and reader must list the 13 fields in exactly the same order and with the same
         * encodings, because the reader consumes the buffer positionally; inserting a field on one
         * side only shifts every later value.
         */
        public static final StreamCodec<FriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.of(
                (buf, e) -> {
                    UUIDUtil.STREAM_CODEC.encode(buf, e.id);
                    buf.writeUtf(e.kind);
                    buf.writeFloat(e.health);
                    buf.writeFloat(e.maxHealth);
                    buf.writeVarInt(e.rounds);
                    buf.writeVarInt(e.mode);
                    buf.writeVarInt(e.distance);
                    buf.writeBoolean(e.found);
                    buf.writeVarInt(e.battery);
                    buf.writeVarInt(e.power);
                    buf.writeVarInt(e.turret);
                    buf.writeBoolean(e.extended);
                    buf.writeBoolean(e.jammed);
                },
                buf -> new Entry(UUIDUtil.STREAM_CODEC.decode(buf), buf.readUtf(),
                        buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readBoolean(), buf.readBoolean()));

        /**
         * Used by status() for links whose unit cannot be resolved; battery, power and turret use
         * -1, the same "not applicable" value status() leaves for units that are not drones or
         * turret heads.
         */
        public static Entry lost(UUID id) {
            // 单位已死或不再载入。
            return new Entry(id, "", 0, 0, 0, 0, 0, false, -1, -1, -1, false, false);
        }
    }

    /** 控制器的完整单位列表。 */
    public record Status(List<Entry> entries) implements CustomPacketPayload {
        public static final Type<Status> TYPE = new Type<>(SelriNo.id("unit_status"));
        /**
         * ByteBufCodecs.list(16) limits the list to 16 entries, and status() adds one entry per
         * controller link, so the number of links reported in one Status must stay within that
         * limit.
         */
        public static final StreamCodec<FriendlyByteBuf, Status> STREAM_CODEC =
                Entry.STREAM_CODEC.apply(ByteBufCodecs.list(16)).map(Status::new, Status::entries);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Does nothing until something assigns it; the Status handler in Registration calls it on
         * the client's main thread for each packet received.
         */
        public static Consumer<Status> clientHandler = s -> {};
    }

    /** Per-unit command from the controller. */
    public record Command(UUID id, int command, boolean mainHand) implements CustomPacketPayload {
        public static final Type<Command> TYPE = new Type<>(SelriNo.id("unit_command"));
        /**
         * Composite codec order is id, command, mainHand; mainHand picks the controller the server
         * checks before command() runs, and the reply is built from that same controller.
         */
        public static final StreamCodec<ByteBuf, Command> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Command::id,
                ByteBufCodecs.VAR_INT, Command::command,
                ByteBufCodecs.BOOL, Command::mainHand,
                Command::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Flight/fire input for a remotely controlled unit. */
    public record Control(UUID id, float forward, float strafe, float vertical, float yaw, float pitch, boolean fire, boolean mark, boolean boost) implements CustomPacketPayload {
        public static final Type<Control> TYPE = new Type<>(SelriNo.id("unit_control"));
        /**
         * Axis values and angles travel unclamped; control() clamps forward, strafe and vertical
         * to [-1, 1] and pitch to [-90, 90], while yaw is stored exactly as received.
         */
        public static final StreamCodec<FriendlyByteBuf, Control> STREAM_CODEC = StreamCodec.of(
                (buf, c) -> {
                    UUIDUtil.STREAM_CODEC.encode(buf, c.id);
                    buf.writeFloat(c.forward);
                    buf.writeFloat(c.strafe);
                    buf.writeFloat(c.vertical);
                    buf.writeFloat(c.yaw);
                    buf.writeFloat(c.pitch);
                    buf.writeBoolean(c.fire);
                    buf.writeBoolean(c.mark);
                    buf.writeBoolean(c.boost);
                },
                buf -> new Control(UUIDUtil.STREAM_CODEC.decode(buf), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** 远程操控结束；{@code id} 标识结束的是哪只单位。 */
    public record CameraEnd(UUID id) implements CustomPacketPayload {
        public static final Type<CameraEnd> TYPE = new Type<>(SelriNo.id("unit_camera_end"));
        /**
         * The whole payload is the UUID, so the client can tell which unit's camera session ended.
         */
        public static final StreamCodec<ByteBuf, CameraEnd> STREAM_CODEC =
                UUIDUtil.STREAM_CODEC.map(CameraEnd::new, CameraEnd::id);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * No-op by default; invoked on the client main thread both when a CMD_CAMERA command fails
         * and when a Control packet is rejected.
         */
        public static Consumer<CameraEnd> clientHandler = e -> {};
    }

    /** Settings change for an owned unit (targets / stance / mode / team+allies).
     *  {@code mode}: 0 follow, 1 guard. Units that don't fly always guard. */
    public record UnitSettings(UUID id, int targetMask, int stance, int mode, boolean teamAllies, List<String> allies) implements CustomPacketPayload {
        public static final Type<UnitSettings> TYPE = new Type<>(SelriNo.id("unit_settings"));
        /**
         * The allies list codec is bounded by OwnedUnit.MAX_ALLIES, and applySettings limits the
         * stored list to the same count again while copying.
         */
        public static final StreamCodec<FriendlyByteBuf, UnitSettings> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, UnitSettings::id,
                ByteBufCodecs.VAR_INT, UnitSettings::targetMask,
                ByteBufCodecs.VAR_INT, UnitSettings::stance,
                ByteBufCodecs.VAR_INT, UnitSettings::mode,
                ByteBufCodecs.BOOL, UnitSettings::teamAllies,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(OwnedUnit.MAX_ALLIES)), UnitSettings::allies,
                UnitSettings::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server -> client: current settings of a unit so the settings screen
     *  can pre-fill. */
    public record OpenUnitSettings(UUID id, String name, int targetMask, int stance, int mode, boolean teamAllies, List<String> allies) implements CustomPacketPayload {
        public static final Type<OpenUnitSettings> TYPE = new Type<>(SelriNo.id("unit_settings_open"));
        /**
         * mode is written as 1 for guard and 0 otherwise by openSettings, the same meaning
         * UnitSettings uses, so the screen can send the value straight back.
         */
        public static final StreamCodec<FriendlyByteBuf, OpenUnitSettings> STREAM_CODEC = StreamCodec.of(
                (buf, s) -> {
                    UUIDUtil.STREAM_CODEC.encode(buf, s.id);
                    buf.writeUtf(s.name);
                    buf.writeVarInt(s.targetMask);
                    buf.writeVarInt(s.stance);
                    buf.writeVarInt(s.mode);
                    buf.writeBoolean(s.teamAllies);
                    buf.writeCollection(s.allies, FriendlyByteBuf::writeUtf);
                },
                buf -> new OpenUnitSettings(UUIDUtil.STREAM_CODEC.decode(buf), buf.readUtf(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readList(FriendlyByteBuf::readUtf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * No-op by default; called on the client main thread with the settings the server sent
         * from openSettings.
         */
        public static Consumer<OpenUnitSettings> clientHandler = s -> {};
    }

    /** Client -> server: requests a unit's inventory screen. */
    public record UnitInventoryRequest(UUID id) implements CustomPacketPayload {
        public static final Type<UnitInventoryRequest> TYPE = new Type<>(SelriNo.id("unit_inventory_request"));
        /**
         * Only the UUID is sent; the server checks ownership and reach itself before opening
         * anything.
         */
        public static final StreamCodec<ByteBuf, UnitInventoryRequest> STREAM_CODEC =
                UUIDUtil.STREAM_CODEC.map(UnitInventoryRequest::new, UnitInventoryRequest::id);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client -> server: requests a unit's settings screen. */
    public record UnitSettingsRequest(UUID id) implements CustomPacketPayload {
        public static final Type<UnitSettingsRequest> TYPE = new Type<>(SelriNo.id("unit_settings_request"));
        /**
         * Only the UUID is sent; the handler checks ownership before calling openSettings.
         */
        public static final StreamCodec<ByteBuf, UnitSettingsRequest> STREAM_CODEC =
                UUIDUtil.STREAM_CODEC.map(UnitSettingsRequest::new, UnitSettingsRequest::id);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** 将 UUID 解析为存活且由该玩家拥有的单位；否则返回 null。 */
    @Nullable
    static Mob ownedUnit(ServerPlayer player, UUID id) {
        // ServerLevel.getEntity looks up only entities loaded in the player's current level, so a
        // unit that is unloaded or in another dimension resolves to null and is reported as lost.
        Entity e = ((ServerLevel) player.level()).getEntity(id);
        // A result needs all four checks to pass: a Mob, an OwnedUnit, owned by this player, and
        // alive; every other server entry point depends on this gate.
        if (!(e instanceof Mob mob) || !(e instanceof OwnedUnit unit)
                || !unit.isOwnedBy(player) || !mob.isAlive()) {
            return null;
        }
        return mob;
    }

    /** 构建给定控制器中所有已连接单位的状态摘要。 */
    public static List<Entry> status(ServerPlayer player, ItemStack controller) {
        // Builds one entry per controller link, in link order, and uses Entry.lost for any link
        // ownedUnit cannot resolve.
        List<Entry> out = new ArrayList<>();
        for (UUID id : DroneControllerItem.links(controller)) {
            Mob mob = ownedUnit(player, id);
            if (mob == null) {
                out.add(Entry.lost(id));
                continue;
            }
            // Only the path of the entity type's registry key is sent, with no namespace, for
            // example "drone" from "selrino:drone".
            String kind = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath();
            int battery = -1;
            int power = -1;
            int turret = -1;
            boolean extended = false;
            if (mob instanceof PlayerDrone d) {
                // Battery is sent in per-mille of capacity: a charge of 250 with capacity 1000
                // gives round(1000 * 250 / 1000) = 250. The 1000f keeps the division in floating
                // point, and max(1, ...) avoids dividing by zero when capacity is 0.
                battery = Math.round(1000f * d.battery() / Math.max(1, DroneBattery.capacity()));
                power = d.power().ordinal();
            }
            // A turret head without a block keeps turret = -1 and extended = false, the same
            // values other unit kinds get.
            if (mob instanceof TurretHead th && th.block() != null) {
                turret = th.block().status().ordinal();
                extended = th.block().wantExtended();
            }
            // Distance to the player is truncated toward zero by the int cast, so 7.9 blocks is
            // reported as 7.
            out.add(new Entry(id, kind, mob.getHealth(), mob.getMaxHealth(),
                    UnitLogic.rounds(mob),
                    ((OwnedUnit) mob).unitState().mode.ordinal(),
                    (int) mob.distanceTo(player), true, battery, power, turret,
                    extended, RobotJam.isJammed(mob)));
        }
        return out;
    }

    /** 在给定控制器的单位上执行指令；未能执行时返回 false。 */
    public static boolean command(ServerPlayer player, UUID id, int command, ItemStack controller) {
        // Unlinking is handled before the ownership lookup, so links to dead, unloaded or foreign
        // units can still be removed from the controller.
        if (command == CMD_UNLINK) {  // 总能从控制器取消绑定
            DroneControllerItem.unlink(controller, id);
            return true;
        }
        Mob mob = ownedUnit(player, id);
        if (mob == null) {
            return false;
        }
        // Every case below writes to this shared state object, which control() and applySettings
        // also change.
        OwnedUnit.State s = ((OwnedUnit) mob).unitState();
        switch (command) {
            case CMD_FOLLOW -> {
                s.mode = OwnedUnit.Mode.FOLLOW;
                if (mob instanceof PlayerDrone d) {
                    DroneBattery.resume(d);
                }
            }
            case CMD_GUARD -> {
                s.mode = OwnedUnit.Mode.GUARD;
                // Guard uses the unit's block position at the moment of the command as its guard
                // point.
                s.guardPos = mob.blockPosition();
                if (mob instanceof PlayerDrone d) {
                    DroneBattery.resume(d);
                }
            }
            case CMD_CAMERA -> {
                // Only flying units within UnitLogic.CONTROL_RANGE can be taken over; a false
                // result makes the handler send CameraEnd to the client.
                if (!((OwnedUnit) mob).flies() || mob.distanceTo(player) > UnitLogic.CONTROL_RANGE) {
                    return false;
                }
                // 无人机需要有电；停靠或返航中的无人机重新起飞。
                if (mob instanceof PlayerDrone d) {
                    if (d.battery() <= 0) {
                        player.displayClientMessage(
                                Component.translatable("message.selrino.battery.empty"), true);
                        return false;
                    }
                    if (d.power() == PlayerDrone.Power.DOCKED
                            || d.power() == PlayerDrone.Power.RETURNING) {
                        // A docked or returning drone is switched to FLYING before remoteBy is
                        // set, so remote control starts with the drone airborne.
                        d.setPower(PlayerDrone.Power.FLYING);
                    }
                }
                // Records the controlling player, which control() checks against every Control
                // packet. The input tick and view angles are seeded from the current game time and
                // the unit's rotation, so the session starts facing where the unit faces.
                s.remoteBy = player.getUUID();
                s.lastInputTick = mob.level().getGameTime();
                s.yaw = mob.getYRot();
                s.pitch = mob.getXRot();
            }
            // Clearing remoteBy makes the next Control packet for this unit fail in control(),
            // which then sends CameraEnd.
            case CMD_CAMERA_STOP -> s.remoteBy = null;
            // Returns from the method directly: false for units that are not PlayerDrones,
            // otherwise whatever sendHome reports.
            case CMD_HOME -> { return (mob instanceof PlayerDrone d)
                    && DroneBattery.sendHome(d, player); }
            // Fails for non-turret heads and for turret heads whose block is null; otherwise it
            // toggles the block's extended flag, which status() reports as extended.
            case CMD_EXTEND -> {
                if (mob instanceof TurretHead th && th.block() != null) {
                    th.block().toggleExtended();
                } else {
                    return false;
                }
            }
            default -> {
                return false;
            }
        }
        // Reached only by the cases that did not return early, which count as success.
        return true;
    }

    /** 应用远程操控者的实时飞行输入；若该玩家不再操控此单位则返回 false。 */
    public static boolean control(ServerPlayer player, Control c) {
        // Input is accepted only for a live unit owned by this player; otherwise the Control
        // handler sends CameraEnd.
        Mob mob = ownedUnit(player, c.id());
        if (mob == null) {
            return false;
        }
        OwnedUnit.State s = ((OwnedUnit) mob).unitState();
        // A mismatch, including remoteBy being null after CMD_CAMERA_STOP, clears remoteBy and
        // returns false, so this player's camera session is ended even if another player held
        // control.
        if (!player.getUUID().equals(s.remoteBy)) {
            s.remoteBy = null;
            return false;
        }
        // Each accepted packet updates lastInputTick with the current game time.
        s.lastInputTick = mob.level().getGameTime();
        s.forward = clamp(c.forward());
        s.strafe = clamp(c.strafe());
        s.vertical = clamp(c.vertical());
        s.yaw = c.yaw();
        // Pitch is limited to straight down or straight up, for example 120 becomes 90; yaw is not
        // limited.
        s.pitch = Math.max(-90f, Math.min(90f, c.pitch()));
        s.fire = c.fire();
        s.boost = c.boost();
        // Marking happens only on packets with the mark flag set; a player message appears only
        // when UnitLogic.mark returns an entity.
        if (c.mark()) {
            LivingEntity marked = UnitLogic.mark(mob);
            if (marked != null) {
                player.displayClientMessage(Component.translatable(
                        "message.selrino.unit.marked", marked.getDisplayName()), true);
            }
        }
        return true;
    }

    /** 应用持有者的设置变更；若单位不可用则返回 false。 */
    public static boolean applySettings(ServerPlayer player, UnitSettings change) {
        // The same ownership gate as the other handlers; a false result makes the handler skip the
        // status refresh.
        Mob mob = ownedUnit(player, change.id());
        if (mob == null) {
            return false;
        }
        OwnedUnit unit = (OwnedUnit) mob;
        OwnedUnit.State s = unit.unitState();
        // The target set and stance are rebuilt entirely from the packet, so a settings change
        // replaces the previous values.
        s.targets = OwnedUnit.fromMask(change.targetMask());
        s.stance = OwnedUnit.Stance.byId(change.stance());
        // 只有飞行单位可以跟随，其余一律警戒。
        s.mode = (unit.flies() && change.mode() == 0)
                ? OwnedUnit.Mode.FOLLOW : OwnedUnit.Mode.GUARD;
        // The guard point is moved to the unit's current position every time settings are applied
        // in guard mode, even when the mode did not change.
        if (s.mode == OwnedUnit.Mode.GUARD) {
            s.guardPos = mob.blockPosition();
        }
        s.teamAllies = change.teamAllies();
        // The allies list is cleared and refilled, so an empty or null list from the client
        // removes all allies.
        s.allies.clear();
        if (change.allies() != null) {
            for (String ally : change.allies()) {
                // The size check runs before each addAlly, so no more entries are added once the
                // stored list holds MAX_ALLIES entries.
                if (s.allies.size() >= OwnedUnit.MAX_ALLIES) {
                    break;
                }
                s.addAlly(ally);
            }
        }
        // 非主动姿态时清除当前目标。
        if (s.stance != OwnedUnit.Stance.AGGRESSIVE) {
            // Dropping the current target applies to every stance except AGGRESSIVE.
            mob.setTarget(null);
        }
        // Only PlayerTurretHead units are told that their state changed.
        if (mob instanceof PlayerTurretHead turret) {
            turret.stateChanged();
        }
        return true;
    }

    /** 将单位的当前设置发送给客户端；若玩家不是持有者则忽略。 */
    public static void openSettings(Player player, Mob unit) {
        // Does nothing on the client side, for units that are not OwnedUnits, or when the player
        // is not the owner.
        if (!(player instanceof ServerPlayer sp) || !(unit instanceof OwnedUnit owned)
                || !owned.isOwnedBy(sp)) {
            return;
        }
        OwnedUnit.State s = owned.unitState();
        // Sends the unit's current state. List.copyOf sends an immutable copy, so later changes to
        // s.allies do not affect the outgoing packet.
        PacketDistributor.sendToPlayer(sp, new OpenUnitSettings(unit.getUUID(),
                unit.getDisplayName().getString(), OwnedUnit.mask(s.targets),
                s.stance.ordinal(),
                s.mode == OwnedUnit.Mode.GUARD ? 1 : 0, s.teamAllies,
                List.copyOf(s.allies)));
    }

    /** 主手优先，返回手中的第一个控制器；都没有则返回 null。 */
    @Nullable
    private static ItemStack heldController(ServerPlayer player) {
        // Checks the main hand first, then the off hand, and returns the first controller found.
        for (boolean main : new boolean[] {true, false}) {
            ItemStack s = controllerIn(player, main);
            if (!s.isEmpty()) {
                return s;
            }
        }
        // Returns null here, unlike controllerIn, which returns ItemStack.EMPTY; callers must
        // check for null.
        return null;
    }

    private static float clamp(float v) {
        // Limits an input axis to [-1, 1]: 1.5 becomes 1 and -3 becomes -1.
        return Math.max(-1f, Math.min(1f, v));
    }

    /** The controller in the given hand, or empty if that hand isn't one. */
    private static ItemStack controllerIn(ServerPlayer player, boolean mainHand) {
        ItemStack s = player.getItemInHand(mainHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
        // Returns ItemStack.EMPTY instead of null, so callers test with isEmpty().
        return s.getItem() instanceof DroneControllerItem ? s : ItemStack.EMPTY;
    }

    /**
     * Listens on the mod event bus, where RegisterPayloadHandlersEvent is posted.
     */
    @EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Every payload below is registered under the same protocol version.
            PayloadRegistrar r = event.registrar(PROTOCOL);

            // Each server handler uses ctx.enqueueWork so that entity, level and inventory access
            // run on the main game thread, not the network thread.
            r.playToServer(StatusRequest.TYPE, StatusRequest.STREAM_CODEC,
                    (p, ctx) -> ctx.enqueueWork(() -> {
                        if (!(ctx.player() instanceof ServerPlayer sp)) {
                            return;
                        }
                        // Nothing is sent back if the requested hand holds no controller.
                        ItemStack controller = controllerIn(sp, p.mainHand());
                        if (!controller.isEmpty()) {
                            PacketDistributor.sendToPlayer(sp, new Status(status(sp, controller)));
                        }
                    }));
            // The client handler only forwards to Status.clientHandler on the main thread.
            r.playToClient(Status.TYPE, Status.STREAM_CODEC,
                    (p, ctx) -> ctx.enqueueWork(() -> Status.clientHandler.accept(p)));

            r.playToServer(Command.TYPE, Command.STREAM_CODEC,
                    (p, ctx) -> ctx.enqueueWork(() -> {
                        if (!(ctx.player() instanceof ServerPlayer sp)) {
                            return;
                        }
                        // A command is ignored when the hand named in the packet holds no
                        // controller, including CMD_UNLINK.
                        ItemStack controller = controllerIn(sp, p.mainHand());
                        if (controller.isEmpty()) {
                            return;
                        }
                        boolean ok = command(sp, p.id(), p.command(), controller);
                        // Only a failed camera request gets CameraEnd, so the client can leave
                        // camera mode it may already have entered; other failures are shown only
                        // through the status refresh.
                        if (!ok && p.command() == CMD_CAMERA) {
                            PacketDistributor.sendToPlayer(sp, new CameraEnd(p.id()));
                        }
                        // 每条指令后都回传状态刷新。
                        PacketDistributor.sendToPlayer(sp, new Status(status(sp, controller)));
                    }));

            // 飞行输入：操控失效时结束客户端摄像机。
            r.playToServer(Control.TYPE, Control.STREAM_CODEC,
                    (p, ctx) -> ctx.enqueueWork(() -> {
                        // Sends no reply when input is accepted; a rejected packet gets CameraEnd
                        // with the same unit id.
                        if (ctx.player() instanceof ServerPlayer sp && !control(sp, p)) {
                            PacketDistributor.sendToPlayer(sp, new CameraEnd(p.id()));
                        }
                    }));
            // Forwards to CameraEnd.clientHandler on the client main thread.
            r.playToClient(CameraEnd.TYPE, CameraEnd.STREAM_CODEC,
                    (p, ctx) -> ctx.enqueueWork(() -> CameraEnd.clientHandler.accept(p)));

            r.playToServer(UnitSettings.TYPE, UnitSettings.STREAM_CODEC,
                    (p, ctx) -> ctx.enqueueWork(() -> {
                        if (!(ctx.player() instanceof ServerPlayer sp)) {
                            return;
                        }
                        if (!applySettings(sp, p)) {
                            return;
                        }
                        // 回传状态刷新。
                        ItemStack controller = heldController(sp);
                        if (controller != null) {
                            PacketDistributor.sendToPlayer(sp, new Status(status(sp, controller)));
                        }
                    }));
            r.playToClient(OpenUnitSettings.TYPE, OpenUnitSettings.STREAM_CODEC,
                    (p, ctx) -> ctx.enqueueWork(() -> OpenUnitSettings.clientHandler.accept(p)));
            r.playToServer(UnitSettingsRequest.TYPE, UnitSettingsRequest.STREAM_CODEC,
                    (p, ctx) -> ctx.enqueueWork(() -> {
                        // ownedUnit is checked here before openSettings, which then checks
                        // ownership again on its own.
                        if (ctx.player() instanceof ServerPlayer sp) {
                            Mob unit = ownedUnit(sp, p.id());
                            if (unit != null) {
                                openSettings(sp, unit);
                            }
                        }
                    }));
            r.playToServer(UnitInventoryRequest.TYPE, UnitInventoryRequest.STREAM_CODEC,
                    (p, ctx) -> ctx.enqueueWork(() -> {
                        if (!(ctx.player() instanceof ServerPlayer sp)) {
                            return;
                        }
                        Mob unit = ownedUnit(sp, p.id());
                        // 炮塔头部打开其所属方块的界面。
                        if (unit instanceof TurretHead th && th.block() != null && sp.distanceToSqr(unit) <= UnitInventoryMenu.REACH_SQR) {
                            sp.openMenu(th.block(), th.block().getBlockPos());
                            return;
                        }
                        // Other units open only when they are owned, have an inventory, and are
                        // within UnitInventoryMenu.REACH_SQR squared distance.
                        if (unit != null && UnitInventoryMenu.hasInventory(unit) && sp.distanceToSqr(unit) <= UnitInventoryMenu.REACH_SQR) {
                            UnitInventoryMenu.open(sp, unit);
                        }
                    }));
        }

        /**
         * Holds only static handlers and is not meant to be instantiated.
         */
        private Registration() {
        }
    }

    /** Override-chip taming, and target protection for companions:
     *  mobs that aren't {@link Enemy} won't target an {@link OwnedUnit}. */
    @EventBusSubscriber(modid = "selrino")
    public static final class ChipEvents {

        /** Tame by hand: use an {@link Companions#OVERRIDE_CHIP
         *  override chip} on a plain Drone or Turret and it becomes yours. */
        @SubscribeEvent
        public static void onInteract(PlayerInteractEvent.EntityInteract event) {
            ItemStack held = event.getItemStack();
            if (!held.is(Companions.OVERRIDE_CHIP.get())) {
                return;
            }
            // The target must be a TacticalMob that is not already an OwnedUnit; other
            // interactions are left to continue normally.
            if (!(event.getTarget() instanceof TacticalMob enemy) || enemy instanceof OwnedUnit) {
                return;
            }
            // Only plain drones and turrets can be tamed; turret heads and
            // kamikaze drones can't.
            if (enemy instanceof TurretHead) {
                return;
            }
            // Only the two listed MachineMobs kinds pass, and KamikazeDrone is excluded even if it
            // is one of them.
            if (!(enemy instanceof MachineMobs.Drone || enemy instanceof MachineMobs.Turret)
                    || enemy instanceof KamikazeDrone) {
                return;
            }
            // The event is cancelled before the client-side return, so both sides report SUCCESS
            // and the normal entity interaction does not run.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (event.getLevel().isClientSide()) {
                return;
            }
            // Taming runs only on the server; a null result means UnitLogic.tame refused.
            Mob tamed = UnitLogic.tame(event.getEntity(), enemy);
            if (tamed == null) {
                // Taming refused: show the hint instead of using the chip.
                event.getEntity().displayClientMessage(Component
                        .translatable("message.selrino.unit.tame_hint", Math.round(40f)), true);
                return;
            }
            // Players with instabuild keep their chip; everyone else loses one per successful
            // tame.
            if (!event.getEntity().getAbilities().instabuild) {
                held.shrink(1);  // one chip per transplant
            }
            event.getEntity().displayClientMessage(Component
                    .translatable("message.selrino.unit.tamed", tamed.getDisplayName()), true);
        }

        @SubscribeEvent
        public static void onTarget(LivingChangeTargetEvent event) {
            // 非敌对生物不会以伴随单位为目标。
            if (event.getNewAboutToBeSetTarget() instanceof OwnedUnit
                    && !(event.getEntity() instanceof Enemy)) {
                event.setCanceled(true);
            }
        }

        /**
         * Static event holder; not meant to be instantiated.
         */
        private ChipEvents() {
        }
    }

    /**
     * Static holder for the packets and handlers above; not meant to be instantiated.
     */
    private CompanionNetwork() {
    }
}
