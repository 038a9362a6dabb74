/*
 * Registers six clientbound payload types under protocol version "1"; each handler runs its work
 * through enqueueWork rather than on the network thread. Five handlers pass the decoded payload to
 * a static sink that the client side can replace, and the EMP handler instead stores an absolute
 * expiry tick.
 */
package com.selrino.boss.henry;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Payload registration for Henry's clientbound effects. */
@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD)
public final class HenryNetwork {

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Optional channels let players without them stay connected, which is why the HenryFx and
        // HenryVoice senders check hasChannel before sending.
        var registrar = event.registrar("1").optional();
        registrar.playToClient(ArcEffects.Payload.TYPE, ArcEffects.Payload.STREAM_CODEC,
                (payload, context) ->
                        context.enqueueWork(() -> ArcEffects.clientSink.accept(payload)));
        // Converts the relative duration to a client game-time deadline, e.g. game time 1000 plus
        // 60 ticks gives 1060.
        registrar.playToClient(EmpJam.Payload.TYPE, EmpJam.Payload.STREAM_CODEC,
                (payload, context) ->
                        context.enqueueWork(() -> EmpJam.clientUntil =
                                context.player().level().getGameTime() + payload.ticks()));
        // The HenryFx sinks default to no-ops, so a payload arriving before a real sink is
        // installed is dropped.
        registrar.playToClient(HenryFx.Wave.TYPE, HenryFx.Wave.STREAM_CODEC,
                (payload, context) ->
                        context.enqueueWork(() -> HenryFx.waveSink.accept(payload)));
        registrar.playToClient(HenryFx.Shake.TYPE, HenryFx.Shake.STREAM_CODEC,
                (payload, context) ->
                        context.enqueueWork(() -> HenryFx.shakeSink.accept(payload)));
        registrar.playToClient(HenryVoice.Payload.TYPE, HenryVoice.Payload.STREAM_CODEC,
                (payload, context) ->
                        context.enqueueWork(() -> HenryVoice.clientSink.accept(payload)));
        registrar.playToClient(HenryFx.Cinematic.TYPE, HenryFx.Cinematic.STREAM_CODEC,
                (payload, context) ->
                        context.enqueueWork(() -> HenryFx.cinematicSink.accept(payload)));
    }

    private HenryNetwork() {}
}
