/*
 * Checks the mod's networking three ways. Payload types from each network must be present in the
 * registrar. Stream codecs must give back an equal value and consume every byte they wrote.
 * Delivering the open-pouch payload to an unlocked player must open the pouch menu. The codec
 * helper encodes into a fresh buffer bound to the server's registries, as registry-aware stream
 * codecs expect.
 */
package com.selrino.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.boss.fight.FightNet;
import com.selrino.boss.henry.HenryVoice;
import com.selrino.companion.CompanionNetwork;
import com.selrino.pouch.PouchAccess;
import com.selrino.pouch.PouchMenu;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** The four networks' payloads are registered, their codecs round-trip, server handlers act. */
class ModNetworkTest {

    @Test
    void everyNetworkRegistersItsPayloads() {
        TestMod.load();
        for (CustomPacketPayload.Type<?> type : List.of(MachineProbePayload.TYPE, OpenPouchPayload.TYPE,
                PouchSyncPayload.TYPE, CompanionNetwork.Command.TYPE, CompanionNetwork.UnitSettings.TYPE,
                FightNet.BarLink.TYPE, HenryVoice.Payload.TYPE)) {
            // The type's id is the failure message, so a missing registration names itself.
            assertTrue(PayloadRegistrar.REGISTERED.containsKey(type.id()), type.id().toString());
        }
        // The exact total catches a payload added or dropped anywhere, not only among the seven
        // named above.
        assertEquals(28, PayloadRegistrar.REGISTERED.size());
    }

    @Test
    void codecsRoundTrip() {
        TestMod.load();
        assertEquals(new MachineProbePayload(new BlockPos(-3, 70, 12)),
                roundTrip(MachineProbePayload.STREAM_CODEC, new MachineProbePayload(new BlockPos(-3, 70, 12))));
        assertEquals(new PickupModePayload(true), roundTrip(PickupModePayload.STREAM_CODEC, new PickupModePayload(true)));
        // A random UUID and a two-name list exercise the variable-length parts of the settings
        // codec.
        CompanionNetwork.UnitSettings settings = new CompanionNetwork.UnitSettings(UUID.randomUUID(), 5, 1, 2,
                true, List.of("alice", "bob"));
        assertEquals(settings, roundTrip(CompanionNetwork.UnitSettings.STREAM_CODEC, settings));
    }

    @Test
    void openPouchHandlerOpensTheUnlockedPouch() {
        ServerPlayer player = TestMod.player(0.5, 70, 0.5);
        // The pouch is unlocked first, because the handler is expected to open the menu only for
        // an unlocked player.
        PouchAccess.unlock(player);
        assertTrue(PayloadRegistrar.deliver(new OpenPouchPayload(), player));
        assertInstanceOf(PouchMenu.class, player.containerMenu);
    }

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), TestMod.server().registryAccess());
        codec.encode(buf, value);
        T back = codec.decode(buf);
        // Leftover bytes would mean decode stopped short of what encode wrote, even when the
        // decoded value happens to compare equal.
        assertEquals(0, buf.readableBytes(), "the codec reads what it wrote");
        return back;
    }
}
