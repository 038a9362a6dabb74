// Stand-in for Minecraft's ServerLevel: the server's world. Holds the entities, ticks time, weather, entities and
// block entities (posting NeoForge's level, entity, join and leave events) and posts sound events.
package net.minecraft.server.level;

import com.mojang.serialization.Lifecycle;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager;
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final LongSet forcedChunks = new LongOpenHashSet();
    private final long seed;

    /**
     * The loader's constructor (stand-in only): an empty world of the given dimension on the server,
     * with default settings and game rules, no terrain, weather clear and time 0.
     */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, new PrimaryLevelData(
                new LevelSettings("world", GameType.SURVIVAL, false, Difficulty.NORMAL, true, new GameRules(),
                        WorldDataConfiguration.DEFAULT),
                new WorldOptions(0L, false, false), PrimaryLevelData.SpecialWorldProperty.NONE, Lifecycle.stable()));
    }

    private ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, PrimaryLevelData levelData) {
        super(levelData, dimension, server.registryAccess(), false);
        this.server = server;
        this.serverLevelData = levelData;
        this.seed = levelData.worldGenOptions().seed();
        this.chunkSource = new ServerChunkCache(this, emptyGenerator());
        this.structureManager = new StructureManager(this);
    }

    /** A generator of an empty world: every column is air and its height is the world's bottom. */
    private static ChunkGenerator emptyGenerator() {
        return new ChunkGenerator(new BiomeSource() {
        }) {
            @Override
            public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
                return level.getMinBuildHeight();
            }

            @Override
            public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
                return new NoiseColumn(height.getMinBuildHeight(), new BlockState[0]);
            }
        };
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public StructureTemplateManager getStructureManager() {
        return structureTemplateManager;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }

    @Override
    public Scoreboard getScoreboard() {
        return server.getScoreboard();
    }

    // ---- time and weather ----

    public void setDayTime(long time) {
        serverLevelData.setDayTime(time);
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        serverLevelData.setClearWeatherTime(clearTime);
        serverLevelData.setRainTime(weatherTime);
        serverLevelData.setThunderTime(weatherTime);
        serverLevelData.setRaining(raining);
        serverLevelData.setThundering(thundering);
    }

    /**
     * One server tick: posts LevelTickEvent.Pre, advances weather and time, ticks every entity that is not
     * riding (EntityTickEvent.Pre/Post around each), drops removed entities, runs the block entity tickers
     * and posts LevelTickEvent.Post.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, this));
        advanceWeatherCycle();
        updateSkyBrightness();
        // Unlike the game, this stub ticks no chunks, scheduled block ticks, raids or world border
        // in its level tick.
        tickTime();
        for (Entity entity : List.copyOf(entities.values())) {
            if (!entity.isRemoved() && !entity.isPassenger()) {
                tickNonPassenger(entity);
            }
        }
        removeRemovedEntities();
        tickBlockEntities();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, this));
    }

    protected void tickTime() {
        // Unlike the game, scheduled events (timer callbacks) are not run when game time advances
        // in this stub.
        serverLevelData.setGameTime(serverLevelData.getGameTime() + 1L);
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
            setDayTime(serverLevelData.getDayTime() + 1L);
        }
    }

    private void advanceWeatherCycle() {
        // Weather advances here in every dimension and no weather packets go to players, unlike
        // the game, which does this only in dimensions with skylight and tells clients of changes.
        if (getGameRules().getBoolean(GameRules.RULE_WEATHER_CYCLE)) {
            int clear = serverLevelData.getClearWeatherTime();
            int thunderTime = serverLevelData.getThunderTime();
            int rainTime = serverLevelData.getRainTime();
            boolean thundering = serverLevelData.isThundering();
            boolean raining = serverLevelData.isRaining();
            if (clear > 0) {
                clear--;
                thunderTime = thundering ? 0 : 1;
                rainTime = raining ? 0 : 1;
                thundering = false;
                raining = false;
            } else {
                if (thunderTime > 0) {
                    if (--thunderTime == 0) {
                        thundering = !thundering;
                    }
                } else {
                    thunderTime = thundering ? 3600 + random.nextInt(12000) : 12000 + random.nextInt(168000);
                }
                if (rainTime > 0) {
                    if (--rainTime == 0) {
                        raining = !raining;
                    }
                } else {
                    rainTime = raining ? 12000 + random.nextInt(12000) : 12000 + random.nextInt(168000);
                }
            }
            serverLevelData.setThunderTime(thunderTime);
            serverLevelData.setRainTime(rainTime);
            serverLevelData.setClearWeatherTime(clear);
            serverLevelData.setThundering(thundering);
            serverLevelData.setRaining(raining);
        }
        oThunderLevel = thunderLevel;
        thunderLevel = Math.max(0.0F, Math.min(1.0F, thunderLevel + (serverLevelData.isThundering() ? 0.01F : -0.01F)));
        oRainLevel = rainLevel;
        rainLevel = Math.max(0.0F, Math.min(1.0F, rainLevel + (serverLevelData.isRaining() ? 0.01F : -0.01F)));
    }

    // ---- entities ----

    /** As the game: remembers the old position, counts the tick, and ticks the entity unless a listener cancels it. */
    public void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        entity.tickCount++;
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        for (Entity passenger : entity.getPassengers()) {
            tickPassenger(entity, passenger);
        }
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.setOldPosAndRot();
        passenger.tickCount++;
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(passenger)).isCanceled()) {
            passenger.rideTick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(passenger));
        }
        for (Entity next : passenger.getPassengers()) {
            tickPassenger(passenger, next);
        }
    }

    private void removeRemovedEntities() {
        for (Entity entity : List.copyOf(entities.values())) {
            if (entity.isRemoved()) {
                entities.remove(entity.getUUID());
                NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
            }
        }
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity);
    }

    public void addNewPlayer(ServerPlayer player) {
        addEntity(player);
    }

    /** As the game: refuses a removed entity or a UUID already present, and a join cancelled by a listener. */
    private boolean addEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        entities.put(entity.getUUID(), entity);
        return true;
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        if (entities.remove(player.getUUID()) != null) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(player, this));
        }
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        Entity entity = entities.get(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities.values())) {
            T cast = test.tryCast(entity);
            if (cast != null && !entity.isRemoved() && predicate.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof ServerPlayer player && !player.isRemoved()) {
                players.add(player);
            }
        }
        return players;
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        // Entities count as loaded in every chunk here, unlike the game, which asks its entity
        // manager.
        return true;
    }

    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        // Only the set of keys changes here, unlike the game, which also adds or removes a chunk
        // ticket and saves the forced chunks.
        return add ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    // ---- sounds and particles: sounds post PlayLevelSoundEvent and go to the players in range as packets ----

    @Override
    public void playSeededSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
                                float volume, float pitch, long seed) {
        PlayLevelSoundEvent.AtPosition event = NeoForge.EVENT_BUS.post(
                new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), sound, source, volume, pitch));
        if (event.isCanceled() || event.getSound() == null) {
            return;
        }
        Holder<SoundEvent> heard = event.getSound();
        server.getPlayerList().broadcast(player, x, y, z, heard.value().getRange(event.getNewVolume()), dimension(),
                new ClientboundSoundPacket(heard, event.getSource(), x, y, z, event.getNewVolume(), event.getNewPitch(), seed));
    }

    @Override
    public void playSeededSound(@Nullable Player player, Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume,
                                float pitch, long seed) {
        PlayLevelSoundEvent.AtEntity event = NeoForge.EVENT_BUS.post(
                new PlayLevelSoundEvent.AtEntity(entity, sound, source, volume, pitch));
        if (event.isCanceled() || event.getSound() == null) {
            return;
        }
        Holder<SoundEvent> heard = event.getSound();
        server.getPlayerList().broadcast(player, entity.getX(), entity.getY(), entity.getZ(),
                heard.value().getRange(event.getNewVolume()), dimension(),
                new ClientboundSoundPacket(heard, event.getSource(), entity.getX(), entity.getY(), entity.getZ(),
                        event.getNewVolume(), event.getNewPitch(), seed));
    }

    /** Answers how many players are near enough (32 blocks) to be sent the particles. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double xOffset,
                                                         double yOffset, double zOffset, double speed) {
        int sent = 0;
        for (ServerPlayer player : players()) {
            if (sendParticles(player, type, false, x, y, z, count, xOffset, yOffset, zOffset, speed)) {
                sent++;
            }
        }
        return sent;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance, double x, double y,
                                                             double z, int count, double xOffset, double yOffset, double zOffset,
                                                             double speed) {
        if (player.level() != this) {
            return false;
        }
        double range = longDistance ? 512.0 : 32.0;
        // Only the distance is measured in this stub, unlike the game, which also sends a particle
        // packet to each player in range.
        return player.position().distanceToSqr(x, y, z) < range * range;
    }
}
