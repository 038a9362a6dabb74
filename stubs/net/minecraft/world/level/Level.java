// Stand-in for Minecraft's Level: a world holding block states per position (default air) in chunks, block entities
// with their tickers, entities, time, weather, game rules and a random source; explosions post NeoForge's events.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.ILevelExtension;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor, AutoCloseable, ILevelExtension {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    protected final List<TickingBlockEntity> blockEntityTickers = new ArrayList<>();
    private final List<TickingBlockEntity> pendingBlockEntityTickers = new ArrayList<>();
    private boolean tickingBlockEntities;
    protected float oRainLevel;
    protected float rainLevel;
    protected float oThunderLevel;
    protected float thunderLevel;
    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    protected final WritableLevelData levelData;
    private final WorldBorder worldBorder = new WorldBorder();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    @Nullable
    private DamageSources damageSources;
    private int skyDarken;
    /** Chunks by ChunkPos.asLong; every chunk counts as loaded and is made on first use. */
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    /** Entities in the level, by UUID, in the order they were added. */
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();

    /** Stand-in constructor: the level's data, its dimension key, registries and side. */
    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Nullable
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -30000000 && pos.getZ() >= -30000000
                && pos.getX() < 30000000 && pos.getZ() < 30000000;
    }

    @Override
    public int getMinBuildHeight() {
        // Fixed at -64 for every dimension, as getHeight is fixed at 384; the game reads both from
        // the dimension type.
        return -64;
    }

    @Override
    public int getHeight() {
        return 384;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        // Always true, so every chunk counts as present; the game asks the chunk source and
        // answers false for chunks not loaded.
        return true;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Unlike the game, recursionLeft is never read and no neighbour or shape updates run;
        // UPDATE_CLIENTS only reaches sendBlockUpdated, which is empty here.
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) {
            return false;
        }
        BlockState now = getBlockState(pos);
        if (now == state && (flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, old, state, flags);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always writes air; the game writes the block of the fluid standing there, so a
        // waterlogged block leaves its water behind.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock) {
            BlockEntity blockEntity = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, blockEntity, entity, ItemStack.EMPTY);
        }
        // Air again where the game leaves the fluid behind; the break level event and
        // block-destroy game event the game sends are not raised.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Fluids.EMPTY.defaultFluidState();
        }
        return getChunkAt(pos).getFluidState(pos);
    }

    @Override
    public int getHeight(Heightmap.Types heightmapType, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(heightmapType, x & 15, z & 15) + 1;
    }

    /**
     * Empty here, so no change is sent anywhere; in the game this method is abstract and each
     * side's level implements it.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    /** Marks the chunk of a changed block entity for saving. */
    public void blockEntityChanged(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) {
            getChunkAt(pos).setUnsaved(true);
        }
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return null;
        }
        return getChunkAt(pos).getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) {
            getChunkAt(pos).removeBlockEntity(pos);
        }
    }

    public boolean isLoaded(BlockPos pos) {
        // Every position within build height counts as loaded; the game also requires the chunk
        // source to hold the chunk.
        return !isOutsideBuildHeight(pos);
    }

    public void addBlockEntityTicker(TickingBlockEntity ticker) {
        (tickingBlockEntities ? pendingBlockEntityTickers : blockEntityTickers).add(ticker);
    }

    /** Runs every block entity's ticker once, dropping those whose block entity is gone. */
    protected void tickBlockEntities() {
        tickingBlockEntities = true;
        if (!pendingBlockEntityTickers.isEmpty()) {
            blockEntityTickers.addAll(pendingBlockEntityTickers);
            pendingBlockEntityTickers.clear();
        }
        // Unlike the game, every ticker that is not removed runs on each call, whatever the tick
        // rate or whether its chunk may tick blocks.
        blockEntityTickers.removeIf(ticker -> {
            if (ticker.isRemoved()) {
                return true;
            }
            ticker.tick();
            return false;
        });
        tickingBlockEntities = false;
    }

    // ---- entities ----

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB area, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        // Part entities, such as the ender dragon's parts, are never returned here, where NeoForge
        // adds those that match.
        for (Entity entity : List.copyOf(entities.values())) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(area) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB area, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities.values())) {
            T cast = test.tryCast(entity);
            if (cast != null && !entity.isRemoved() && entity.getBoundingBox().intersects(area) && predicate.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity entity : entities.values()) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public void broadcastEntityEvent(Entity entity, byte state) {
    }

    // ---- explosions ----

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, Level.ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire,
                             Level.ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }

    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator,
                             Vec3 pos, float radius, boolean fire, Level.ExplosionInteraction interaction) {
        return explode(source, damageSource, calculator, pos.x, pos.y, pos.z, radius, fire, interaction);
    }

    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator,
                             double x, double y, double z, float radius, boolean fire, Level.ExplosionInteraction interaction) {
        return explode(source, damageSource, calculator, x, y, z, radius, fire, interaction, ParticleTypes.EXPLOSION,
                ParticleTypes.EXPLOSION_EMITTER, SoundEvents.GENERIC_EXPLODE);
    }

    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator,
                             double x, double y, double z, float radius, boolean fire, Level.ExplosionInteraction interaction,
                             ParticleOptions smallExplosionParticles, ParticleOptions largeExplosionParticles,
                             Holder<SoundEvent> explosionSound) {
        return explode(source, damageSource, calculator, x, y, z, radius, fire, interaction, true, smallExplosionParticles,
                largeExplosionParticles, explosionSound);
    }

    /**
     * As in the game: builds the explosion, posts ExplosionEvent.Start (cancelling stops it), then lets it
     * collect its blocks and entities (posting ExplosionEvent.Detonate), hurt the entities and break the blocks.
     */
    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator,
                             double x, double y, double z, float radius, boolean fire, Level.ExplosionInteraction interaction,
                             boolean spawnParticles, ParticleOptions smallExplosionParticles, ParticleOptions largeExplosionParticles,
                             Holder<SoundEvent> explosionSound) {
        Explosion.BlockInteraction blockInteraction = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK -> getDestroyType(GameRules.RULE_BLOCK_EXPLOSION_DROP_DECAY);
            // Reads the mob griefing rule directly; NeoForge decides through its mob griefing
            // event, which listeners can override, and that event is never posted here.
            case MOB -> getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                    ? getDestroyType(GameRules.RULE_MOB_EXPLOSION_DROP_DECAY) : Explosion.BlockInteraction.KEEP;
            case TNT -> getDestroyType(GameRules.RULE_TNT_EXPLOSION_DROP_DECAY);
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
        };
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire, blockInteraction,
                smallExplosionParticles, largeExplosionParticles, explosionSound);
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion)).isCanceled()) {
            return explosion;
        }
        explosion.explode();
        explosion.finalizeExplosion(spawnParticles);
        if (!explosion.interactsWithBlocks()) {
            explosion.clearToBlow();
        }
        return explosion;
    }

    private Explosion.BlockInteraction getDestroyType(GameRules.Key<GameRules.BooleanValue> decayRule) {
        return getGameRules().getBoolean(decayRule) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.DESTROY;
    }

    // ---- sounds and particles (nothing is heard or seen here) ----

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source) {
        playSound(player, pos, sound, source, 1.0F, 1.0F);
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        playSeededSound(player, x, y, z, Holder.direct(sound), source, volume, pitch, random.nextLong());
    }

    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
                          float volume, float pitch) {
        playSeededSound(player, x, y, z, sound, source, volume, pitch, random.nextLong());
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source) {
        playSound(player, x, y, z, sound, source, 1.0F, 1.0F);
    }

    public void playSound(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSeededSound(player, entity, Holder.direct(sound), source, volume, pitch, random.nextLong());
    }

    public abstract void playSeededSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound,
                                         SoundSource source, float volume, float pitch, long seed);

    public abstract void playSeededSound(@Nullable Player player, Entity entity, Holder<SoundEvent> sound, SoundSource source,
                                         float volume, float pitch, long seed);

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    public void playLocalSound(Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double xSpeed, double ySpeed,
                            double zSpeed) {
    }

    // ---- time, weather, data ----

    public long getGameTime() {
        return levelData.getGameTime();
    }

    public long getDayTime() {
        return levelData.getDayTime();
    }

    @Override
    public LevelData getLevelData() {
        return levelData;
    }

    public GameRules getGameRules() {
        return levelData.getGameRules();
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public int getSkyDarken() {
        return skyDarken;
    }

    /** As the game: the sky darkens with the time of day, rain and thunder (0 at noon, 11 at night). */
    public void updateSkyBrightness() {
        double rain = 1.0 - getRainLevel(1.0F) * 5.0F / 16.0;
        double thunder = 1.0 - getThunderLevel(1.0F) * 5.0F / 16.0;
        double sun = 0.5 + 2.0 * Math.max(-0.25, Math.min(0.25, Math.cos(getTimeOfDay(1.0F) * (Math.PI * 2))));
        this.skyDarken = (int) ((1.0 - sun * rain * thunder) * 11.0);
    }

    public float getTimeOfDay(float partialTick) {
        // Every dimension follows the overworld's day curve and partialTick is ignored; the game
        // takes this from the dimension type, where a fixed time wins.
        double d = getDayTime() / 24000.0 - 0.25;
        d -= Math.floor(d);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }

    public boolean isDay() {
        // The game also reports no day in a dimension with fixed time; here only skyDarken counts.
        return skyDarken < 4;
    }

    public boolean isNight() {
        return !isDay();
    }

    public float getThunderLevel(float partialTick) {
        return (oThunderLevel + (thunderLevel - oThunderLevel) * partialTick) * getRainLevel(partialTick);
    }

    public float getRainLevel(float partialTick) {
        return oRainLevel + (rainLevel - oRainLevel) * partialTick;
    }

    public boolean isThundering() {
        // The game answers false for thundering and raining in a dimension without sky light or
        // with a ceiling; here only the levels count.
        return getThunderLevel(1.0F) > 0.9;
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2;
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Inhabited time is always 0 and moon brightness always 1 here; the game's server level
        // reads both from the chunk and the moon phase.
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, 1.0F);
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        // Always the default flag set; the game reads the enabled features from the world's data
        // configuration.
        return FeatureFlags.DEFAULT_FLAGS;
    }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess);
        }
        return damageSources;
    }

    public abstract RecipeManager getRecipeManager();

    public abstract Scoreboard getScoreboard();

    /** No biomes are generated: every position answers plains from the biome registry, or an empty biome without one. */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return registryAccess.<Biome>registry(Registries.BIOME)
                .flatMap(registry -> registry.getHolder(Biomes.PLAINS))
                .<Holder<Biome>>map(holder -> holder)
                .orElseGet(() -> Holder.direct(new Biome.BiomeBuilder().build()));
    }

    /**
     * Empty here; the game closes the level's chunk source.
     */
    @Override
    public void close() {
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
