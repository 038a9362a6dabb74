/*
 * Gives the tests their shared setup: the loaded mod for the chosen side, its server and
 * overworld, server players, and a client level joined to that server. It also puts TACZ gun and
 * ammo indexes in directly, either from JSON written in the test or from the mod's bundled pack
 * files, so gun and round stacks can be built without TACZ reading a gun pack. Helpers that build
 * stacks always index first, then build.
 */
package com.selrino;

import com.mojang.authlib.GameProfile;
import com.selrino.ammo.AmmoClass;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.resource.CommonAssetsManager;
import com.tacz.guns.resource.index.CommonAmmoIndex;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.AmmoIndexPOJO;
import com.tacz.guns.resource.pojo.GunIndexPOJO;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLauncher;

/**
 * The tests' one fixture: the mod loaded once through the stand-in loader, as the start loads it
 * (dedicated server unless -Dselrino.dist=client), with its server and overworld.
 */
public final class TestMod {

    private TestMod() {}

    /**
     * Any value of selrino.dist other than client, including no value at all, gives the dedicated
     * server. Calling equals on the literal avoids a null check.
     */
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

    /** Ticks the overworld the given number of times, as the server does once a tick. */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The supplier answers true every time, so the level never considers itself out of
            // time during a tick.
            level().tick(() -> true);
        }
    }

    /** A survival player standing in the overworld at the given position. */
    public static ServerPlayer player(double x, double y, double z) {
        ServerLevel level = level();
        // A fresh random UUID per call lets several test players join the same level without
        // sharing an identity.
        ServerPlayer player = new ServerPlayer(server(), level,
                new GameProfile(UUID.randomUUID(), "tester"), ClientInformation.createDefault());
        // The position is set before addNewPlayer, so the player enters the level at the requested
        // spot.
        player.moveTo(x, y, z);
        level.addNewPlayer(player);
        return player;
    }

    /**
     * A TACZ gun {@code tacz:<name>} with {@code loaded} rounds, firing the class's rounds. No gun
     * pack is read here, so its index (and the rounds') is put in first, as TACZ does on loading.
     */
    public static ItemStack gun(String name, AmmoClass ammo, int loaded) {
        // For example, gun("ak47", AmmoClass.RIFLE, 30) indexes tacz:ak47 as a rifle whose data
        // names the rifle ammo id, then builds a stack with 30 rounds loaded.
        gun("tacz:" + name, "rifle", "{\"ammo\":\"" + ammo.ammoId() + "\"}");
        // Called only to index the ammo; the one-round stack it returns is discarded.
        rounds(ammo, 1);
        return GunItemBuilder.create().setId(ResourceLocation.fromNamespaceAndPath("tacz", name))
                .setAmmoCount(loaded).build();
    }

    /** {@code count} rounds of the class, its ammo index put in first. */
    public static ItemStack rounds(AmmoClass ammo, int count) {
        // The index is parsed from empty JSON, so each of its fields holds whatever Gson leaves
        // when a field is absent.
        CommonAssetsManager.get().putAmmoIndex(ammo.ammoId(),
                CommonAmmoIndex.of(CommonAssetsManager.GSON.fromJson("{}", AmmoIndexPOJO.class)));
        return AmmoItemBuilder.create().setId(ammo.ammoId()).setCount(count).build();
    }

    /**
     * Puts a TACZ gun into TACZ's index from its pack files' JSON (in the game the gun packs
     * provide it), e.g. {@code gun("tacz:m870", "shotgun", "{\"ammo\":\"tacz:12g\"}")}.
     */
    public static void gun(String id, String type, String dataJson) {
        // The type is spliced into the index JSON as a string value, and dataJson is parsed as
        // given into GunData.
        CommonAssetsManager.get().putGunIndex(ResourceLocation.parse(id), CommonGunIndex.of(
                CommonAssetsManager.GSON.fromJson("{\"type\":\"" + type + "\"}", GunIndexPOJO.class),
                CommonAssetsManager.GSON.fromJson(dataJson, GunData.class)));
    }

    /**
     * The client's overworld and local player, joined to the test server as a login joins them:
     * the server's registries and its recipes (the recipe sync), set as Minecraft's level and player.
     */
    public static ClientLevel clientLevel() {
        Minecraft mc = Minecraft.getInstance();
        // Built only while Minecraft has no level. Later calls return the same level and player.
        if (mc.level == null) {
            MinecraftServer server = server();
            ClientPacketListener connection = new ClientPacketListener(mc, new Connection(PacketFlow.CLIENTBOUND),
                    new GameProfile(UUID.randomUUID(), "tester"), server.registryAccess());
            connection.getRecipeManager().replaceRecipes(server.getRecipeManager().getRecipes());
            // Normal difficulty, not hardcore and not flat, sharing the server's registry access.
            mc.level = new ClientLevel(connection, new ClientLevel.ClientLevelData(Difficulty.NORMAL, false, false),
                    Level.OVERWORLD, server.registryAccess());
            mc.player = new LocalPlayer(mc, mc.level, connection);
            // The local player is added as an entity so that lookups in the client level find it.
            mc.level.addEntity(mc.player);
        }
        return mc.level;
    }

    /**
     * Puts the gun {@code selrino:<name>} of one of the mod's bundled gun packs
     * ({@code assets/selrino/custom/<pack>}) into TACZ's index, read from the pack's own index and
     * data files as TACZ reads them on loading the exported pack.
     */
    public static void packGun(String pack, String name) {
        String root = "/assets/selrino/custom/" + pack + "/data/selrino/";
        gun("selrino:" + name, CommonAssetsManager.GSON.fromJson(read(root + "index/guns/" + name + ".json"),
                GunIndexPOJO.class).getType(), read(root + "data/guns/" + name + "_data.json"));
    }

    private static String read(String resource) {
        // The leading slash resolves the path from the classpath root. try-with-resources closes
        // the stream on every exit.
        try (java.io.InputStream in = TestMod.class.getResourceAsStream(resource)) {
            // A missing resource is reported with its path here, rather than surfacing later as a
            // null stream.
            if (in == null) {
                throw new IllegalArgumentException("no " + resource + " on the classpath");
            }
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // Rethrown unchecked so that callers need no throws clause.
            throw new java.io.UncheckedIOException(e);
        }
    }
}
