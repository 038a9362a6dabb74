// Stand-in for Minecraft's KnownPack: names a data pack that both sides know (namespace, id, version).
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
}
