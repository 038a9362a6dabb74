// Stand-in for Minecraft's Biome: a biome's mob spawn settings (climate and effects are not part of this stand-in).
package net.minecraft.world.level.biome;

public final class Biome {
    private final MobSpawnSettings mobSettings;

    Biome(MobSpawnSettings mobSettings) {
        this.mobSettings = mobSettings;
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    public static class BiomeBuilder {
        public Biome build() {
            // This always gives empty spawn lists, whereas Minecraft's builder uses its settings
            // and throws when required ones are missing.
            return new Biome(MobSpawnSettings.empty());
        }
    }
}
