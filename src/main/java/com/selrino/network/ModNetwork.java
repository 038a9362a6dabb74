/*
 * Registers every custom payload with NeoForge on the mod bus, pairing each type with its codec
 * and a handler. Each handler defers its work through enqueueWork so that game state is changed on
 * the main thread, not the network thread. Server-bound handlers act only when the sender is a
 * ServerPlayer. Client-bound handlers either write the pouch state or pass the payload to a
 * replaceable clientHandler. syncPouch is the sending side of the pouch sync.
 */
package com.selrino.network;

import com.selrino.armor.ArmorEffects;
import com.selrino.casing.CasingEjector;
import com.selrino.casing.CasingFlight;
import com.selrino.casing.CasingPorts;
import com.selrino.machine.MachineBlockEntity;
import com.selrino.pouch.AmmoPouch;
import com.selrino.pouch.PouchEvents;
import com.selrino.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** All custom payloads and their handlers. */
@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
public final class ModNetwork {

    private ModNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Payload versions are negotiated between client and server, so this string must match on
        // both sides.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(PouchSyncPayload.TYPE, PouchSyncPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // On the client, the pouch contents are replaced wholesale from the server's
                    // list, and then both pouch flags are overwritten.
                    AmmoPouch.of(context.player()).replaceFrom(payload.stacks());
                    context.player().setData(ModAttachments.POUCH_UNLOCKED, payload.unlocked());
                    context.player().setData(ModAttachments.POUCH_AUTO_PICKUP, payload.autoPickup());
                }));
        // distSqr compares squared distance, so 12 * 12 = 144: a block 13 away gives 169 and gets
        // no reply. isLoaded is checked before getBlockEntity, so an unloaded position is rejected
        // before it is read.
        registrar.playToServer(MachineProbePayload.TYPE, MachineProbePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Only answer for loaded machines within 12 blocks of the player.
                    if (context.player() instanceof ServerPlayer sp
                            && sp.blockPosition().distSqr(payload.pos()) <= 12 * 12
                            && sp.level().isLoaded(payload.pos())
                            && sp.level().getBlockEntity(payload.pos()) instanceof MachineBlockEntity be) {
                        // probe() builds the Data reply, which goes only to the player who asked.
                        PacketDistributor.sendToPlayer(sp, be.probe());
                    }
                }));
        // The client hands the reply to whatever handler client code installed; the default
        // handler ignores it.
        registrar.playToClient(MachineProbePayload.Data.TYPE, MachineProbePayload.Data.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> MachineProbePayload.Data.clientHandler.accept(payload)));
        registrar.playToServer(PickupModePayload.TYPE, PickupModePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The flag is set before syncPouch so that the sync sends the new value back
                    // to the client.
                    context.player().setData(ModAttachments.POUCH_AUTO_PICKUP, payload.intoPouch());
                    if (context.player() instanceof ServerPlayer sp) {
                        syncPouch(sp);
                    }
                }));
        registrar.playToServer(NightVisionPayload.TYPE, NightVisionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer sp) {
                        ArmorEffects.activateNightVision(sp);
                    }
                }));
        registrar.playToServer(CasingPorts.Report.TYPE, CasingPorts.Report.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer sp) {
                        CasingPorts.report(sp, payload.gun(), payload.aim(), payload.port());
                    }
                }));
        registrar.playToServer(CasingPorts.View.TYPE, CasingPorts.View.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer sp) {
                        CasingPorts.view(sp, payload);
                    }
                }));
        registrar.playToServer(CasingFlight.EjectAt.TYPE, CasingFlight.EjectAt.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer sp) {
                        CasingEjector.ejectAt(sp, payload);
                    }
                }));
        // Like the probe reply, spawned casings go to a handler that the client installs on
        // CasingFlight.Spawned.
        registrar.playToClient(CasingFlight.Spawned.TYPE, CasingFlight.Spawned.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> CasingFlight.Spawned.clientHandler.accept(payload)));
        registrar.playToServer(OpenPouchPayload.TYPE, OpenPouchPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer sp) {
                        PouchEvents.openPouch(sp);
                    }
                }));
    }

    public static void syncPouch(ServerPlayer player) {
        // markSynced runs before the channel check, so it happens even when no packet is sent.
        AmmoPouch.of(player).markSynced();
        // Only send to clients that registered the pouch sync channel.
        if (player.connection != null && player.connection.hasChannel(PouchSyncPayload.TYPE)) {
            // The payload gathers the current pouch stacks and both attachment flags, which the
            // client handler above writes back into the same slots.
            PacketDistributor.sendToPlayer(player, new PouchSyncPayload(
                    AmmoPouch.of(player).copyStacks(),
                    player.getData(ModAttachments.POUCH_UNLOCKED),
                    player.getData(ModAttachments.POUCH_AUTO_PICKUP)));
        }
    }
}
