// Stand-in for Minecraft's MinecraftServer: holds the levels, players, commands, recipes, advancements and
// registries, and ticks its levels. Built by the stand-in loader through its stand-in-only constructor.
package net.minecraft.server;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.ReentrantBlockableEventLoop;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.annotation.Nullable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public abstract class MinecraftServer extends ReentrantBlockableEventLoop<TickTask> implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    private final Thread serverThread;
    private final RegistryAccess.Frozen registryAccess;
    private final ReloadableServerRegistries.Holder reloadableRegistries;
    private final RecipeManager recipeManager;
    private final ServerAdvancementManager advancements;
    private final Commands commands;
    private final PlayerList playerList;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private boolean pvp = true;
    private int tickCount;

    /**
     * Stand-in only (the game builds its server from a world save): a dedicated server over the given
     * registries, with an empty player list, a command dispatcher, a recipe manager, an advancement manager
     * and one level, the overworld. The calling thread is the server thread.
     */
    public MinecraftServer(RegistryAccess.Frozen registryAccess) {
        super("Server");
        this.serverThread = Thread.currentThread();
        this.registryAccess = registryAccess;
        this.reloadableRegistries = new ReloadableServerRegistries.Holder(registryAccess);
        this.recipeManager = new RecipeManager(registryAccess);
        this.advancements = new ServerAdvancementManager(registryAccess);
        this.commands = new Commands(Commands.CommandSelection.DEDICATED);
        this.playerList = new PlayerList(this) {
        };
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    @Override
    public TickTask wrapRunnable(Runnable runnable) {
        return new TickTask(tickCount, runnable);
    }

    @Override
    protected boolean shouldRun(TickTask task) {
        // The game runs a queued task only once it is more than three ticks old or while time is
        // left. Here every queued task runs at the next runAllTasks, in the same tick it was
        // queued.
        return true;
    }

    @Override
    protected Thread getRunningThread() {
        return serverThread;
    }

    /**
     * One server tick: ServerTickEvent.Pre, queued tasks, every level's tick, then each online player's
     * connection (which runs the player's own tick), then ServerTickEvent.Post.
     */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        runAllTasks();
        for (ServerLevel level : getAllLevels()) {
            level.tick(hasTimeLeft);
        }
        // The game ticks every network connection and then the player list. Here only players that
        // have a connection are ticked, one at a time, from a copy of the list so it may change
        // while they tick.
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            if (player.connection != null) {
                player.connection.tick();
            }
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    public int getTickCount() {
        return tickCount;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    @Nullable
    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public GameRules getGameRules() {
        return overworld().getGameRules();
    }

    public boolean isPvpAllowed() {
        return pvp;
    }

    public void setPvpAllowed(boolean pvp) {
        this.pvp = pvp;
    }

    /** An operator-level (4) source at the world origin in the overworld, as the server console. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        // The game places the console source at the overworld's shared spawn position. This stub
        // always uses the origin.
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, level, 4, "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component component) {
        LOGGER.info(component.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }
}
