/*
 * Places a chip fab, sends its probe payload from two players on either side of the 12-block
 * limit, and reads the replies the server queued for each. Delivery succeeds for both players, so
 * the limit shows only in which player gets a Data reply. The player about 11 blocks east gets the
 * machine's position, idle status and capacity; the one about 13 blocks east gets nothing.
 */
package com.selrino.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrino.TestMod;
import com.selrino.machine.MachineStatus;
import com.selrino.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** The probe payload answers with a machine's state, for a player within 12 blocks only. */
class MachineProbePayloadTest {

    @Test
    void answersForAMachineWithinTwelveBlocksAndNotBeyond() {
        BlockPos pos = new BlockPos(600, 100, -500);
        TestMod.level().setBlock(pos, ModBlocks.CHIP_FAB.get().defaultBlockState(), 3);
        TestMod.level().tick(() -> true);
        ServerPlayer near = TestMod.player(611.5, 100, -500.5);
        ServerPlayer far = TestMod.player(613.5, 100, -500.5);

        assertTrue(PayloadRegistrar.deliver(new MachineProbePayload(pos), near));
        assertTrue(PayloadRegistrar.deliver(new MachineProbePayload(pos), far));
        List<MachineProbePayload.Data> nearReplies = replies(near);
        assertEquals(1, nearReplies.size());
        assertEquals(pos, nearReplies.get(0).pos());
        assertEquals(MachineStatus.IDLE.ordinal(), nearReplies.get(0).status());
        assertEquals(20_000, nearReplies.get(0).capacity());
        assertEquals(List.of(), replies(far), "13 blocks away: no answer");
    }

    /**
     * Collects, from everything the distributor recorded as sent, the Data payloads addressed to
     * this player.
     */
    private static List<MachineProbePayload.Data> replies(ServerPlayer player) {
        return PacketDistributor.SENT.stream().filter(s -> s.player() == player)
                .map(PacketDistributor.Sent::payload)
                .filter(MachineProbePayload.Data.class::isInstance).map(MachineProbePayload.Data.class::cast).toList();
    }
}
