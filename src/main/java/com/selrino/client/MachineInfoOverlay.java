/*
 * Produces goggle tooltip lines for a machine from the latest probe reply the server has sent.
 * Each goggleLines call asks for fresh data through request, which throttles repeats for the same
 * position to one per 500 ms. It sends only when the connection has the probe channel, and receive
 * stores each reply with its arrival time. The status, energy, progress and burning lines appear
 * only when the stored reply matches the block's position and is at most 2000 ms old. Otherwise
 * only the name line is added.
 */
package com.selrino.client;

import com.selrino.machine.MachineBlockEntity;
import com.selrino.machine.MachineStatus;
import com.selrino.network.MachineProbePayload;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Goggle tooltip lines for a machine: the block's name plus its live status,
 * energy and progress, fetched from the server.
 */
public final class MachineInfoOverlay {
    /**
     * A single reply is shared by all machines, so looking at another machine replaces it.
     */
    private static MachineProbePayload.Data data;
    private static long dataTime;
    private static long lastRequest;
    private static BlockPos lastRequestPos;

    public static void receive(MachineProbePayload.Data d) {
        data = d;
        dataTime = Util.getMillis();
    }

    private static void request(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        long now = Util.getMillis();
        // lastRequestPos starts null, and equals(null) is false, so the first call always sends. A
        // different position also sends immediately.
        if (pos.equals(lastRequestPos) && now - lastRequest < 500L) return;
        // Without the channel, nothing is sent and the timestamps stay unchanged, so the next call
        // tries again.
        if (mc.getConnection() != null
                && mc.getConnection().hasChannel(MachineProbePayload.TYPE)) {
            lastRequest = now;
            // Stores an immutable copy, because the position passed in may be a mutable one that
            // changes later.
            lastRequestPos = pos.immutable();
            PacketDistributor.sendToServer(new MachineProbePayload(pos));
        }
    }

    public static boolean goggleLines(MachineBlockEntity be, java.util.List<Component> tooltip, boolean sneaking) {
        BlockPos pos = be.getBlockPos();
        request(pos);
        tooltip.add(Component.literal("    ").append(be.getBlockState().getBlock().getName()));
        MachineProbePayload.Data d = data;
        // A reply received at 1000 ms is hidden at 3100 ms, since 2100 is greater than 2000. Only
        // the name line shows until a fresh reply arrives.
        if (d == null || !d.pos().equals(pos) || Util.getMillis() - dataTime > 2000) return true;
        MachineStatus status = MachineStatus.byId(d.status());
        tooltip.add(Component.literal("     ").append(Component.translatable(status.translationKey()).withStyle(status.color())));
        // The shown capacity is clamped to at least 1.
        int cap = Math.max(1, d.capacity());
        MutableComponent energy = Component.translatable("gui.selrino.machine.energy",
                String.format(Locale.ROOT, "%,d", d.energy()),
                String.format(Locale.ROOT, "%,d", cap));
        tooltip.add(Component.literal("     ").append(energy.withStyle(ChatFormatting.GRAY)));
        // For example, progress 30 of 200 gives round(15.0), shown as 15.
        if (d.maxProgress() > 0 && d.progress() > 0) {
            tooltip.add(Component.literal("     ").append(Component.translatable("goggles.selrino.progress",
                    Math.round(100f * d.progress() / d.maxProgress())).withStyle(ChatFormatting.GRAY)));
        }
        if (d.burning()) {
            tooltip.add(Component.literal("     ").append(
                    Component.translatable("hud.selrino.burning").withStyle(ChatFormatting.GOLD)));
        }
        return true;
    }

    private MachineInfoOverlay() {}
}
