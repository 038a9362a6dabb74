// Stand-in for Minecraft's ClientLevel: the client's copy of the world; sounds go to the sound manager and particles to the particle engine.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final Minecraft minecraft = Minecraft.getInstance();
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final ClientChunkCache chunkSource;
    private final Scoreboard scoreboard = new Scoreboard();
    private int skyFlashTime;

    /** The stand-in's constructor: the game's also takes the dimension type, view distances and level renderer. */
    public ClientLevel(ClientPacketListener connection, ClientLevelData levelData, ResourceKey<Level> dimension,
            RegistryAccess registryAccess) {
        super(levelData, dimension, registryAccess, true);
        this.connection = connection;
        this.chunkSource = new ClientChunkCache(this);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void addEntity(Entity entity) {
        entities.put(entity.getUUID(), entity);
        if (entity instanceof AbstractClientPlayer player) {
            players.add(player);
        }
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities.values();
    }

    public int getEntityCount() {
        return entities.size();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return players;
    }

    /**
     * Nothing in this stub sets skyFlashTime, so it is always 0; in the game a lightning flash
     * sets it.
     */
    public int getSkyFlashTime() {
        return skyFlashTime;
    }

    @Override
    public RecipeManager getRecipeManager() {
        return connection.getRecipeManager();
    }

    @Override
    public void playSeededSound(Player player, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource source, float volume, float pitch, long seed) {
        if (player == minecraft.player) {
            playSound(x, y, z, sound.value(), source, volume, pitch, seed);
        }
    }

    @Override
    public void playSeededSound(Player player, Entity entity, Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch, long seed) {
        if (player == minecraft.player) {
            playSound(entity.getX(), entity.getY(), entity.getZ(), sound.value(), source, volume, pitch, seed);
        }
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
        // distanceDelay is ignored: the game delays a far sound by its distance, but here every
        // sound plays at once.
        playSound(x, y, z, sound, source, volume, pitch, random.nextLong());
    }

    private void playSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, long seed) {
        minecraft.getSoundManager().play(new SimpleSoundInstance(sound.getLocation(), source, volume, pitch,
                RandomSource.create(seed), false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }

    @Override
    public void addParticle(ParticleOptions particleData, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
        // The game routes this through the level renderer, which drops particles far from the
        // camera or cut by the particle setting; here every particle goes straight to the engine.
        minecraft.particleEngine.createParticle(particleData, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public static class ClientLevelData implements WritableLevelData {
        private final boolean hardcore;
        private final GameRules gameRules = new GameRules();
        private final boolean isFlat;
        private long gameTime;
        private long dayTime;
        private boolean raining;
        private Difficulty difficulty;

        public ClientLevelData(Difficulty difficulty, boolean hardcore, boolean isFlat) {
            this.difficulty = difficulty;
            this.hardcore = hardcore;
            this.isFlat = isFlat;
        }

        @Override
        public long getGameTime() {
            return gameTime;
        }

        @Override
        public long getDayTime() {
            return dayTime;
        }

        public void setGameTime(long gameTime) {
            this.gameTime = gameTime;
        }

        public void setDayTime(long dayTime) {
            this.dayTime = dayTime;
        }

        @Override
        public boolean isThundering() {
            return false;
        }

        @Override
        public boolean isRaining() {
            return raining;
        }

        @Override
        public void setRaining(boolean raining) {
            this.raining = raining;
        }

        @Override
        public GameRules getGameRules() {
            return gameRules;
        }

        @Override
        public Difficulty getDifficulty() {
            return difficulty;
        }

        public void setDifficulty(Difficulty difficulty) {
            this.difficulty = difficulty;
        }
    }
}
