package com.selrino;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLauncher;

/**
 * The tests' one fixture: the mod loaded once through the stand-in loader, as the start loads it
 * (dedicated server unless -Dselrino.dist=client), with its server and overworld.
 */
public final class TestMod {

    private TestMod() {}

    public static StandInLauncher.Loaded load() {
        return StandInLauncher.load("client".equals(System.getProperty("selrino.dist"))
                ? Dist.CLIENT : Dist.DEDICATED_SERVER);
    }

    public static MinecraftServer server() {
        return load().server();
    }

    public static ServerLevel level() {
        return server().overworld();
    }

    /** A survival player standing in the overworld at the given position. */
    public static ServerPlayer player(double x, double y, double z) {
        ServerLevel level = level();
        ServerPlayer player = new ServerPlayer(server(), level,
                new GameProfile(UUID.randomUUID(), "tester"), ClientInformation.createDefault());
        player.moveTo(x, y, z);
        level.addNewPlayer(player);
        return player;
    }
}
