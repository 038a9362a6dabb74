// Stand-in for Minecraft's Minecraft: the one client instance with its options, window, managers and the current level, player and screen.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.WindowEventHandler;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.thread.ReentrantBlockableEventLoop;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft extends ReentrantBlockableEventLoop<Runnable> implements WindowEventHandler {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;
    private static int fps;

    public final File gameDirectory;
    public final Options options;
    public final Font font;
    public final MouseHandler mouseHandler;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final ParticleEngine particleEngine;
    public MultiPlayerGameMode gameMode;
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private Entity cameraEntity;
    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer(20.0F, 0L, f -> f);
    private final TextureManager textureManager;
    private final SoundManager soundManager;
    private final MusicManager musicManager = new MusicManager(this);
    private final ModelManager modelManager = new ModelManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(new BlockModelShaper(modelManager));
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final RenderBuffers renderBuffers = new RenderBuffers(1);
    private final ToastComponent toasts = new ToastComponent(this);
    private ResourceManager resourceManager = ResourceManager.Empty.INSTANCE;
    private LevelStorageSource levelSource;
    private IntegratedServer singleplayerServer;
    private boolean pause;
    private boolean windowActive = true;
    private volatile boolean running = true;

    /** The stand-in's constructor: one client with default options, an 854x480 window and no level. */
    private Minecraft() {
        super("Client");
        instance = this;
        this.gameDirectory = new File(".");
        this.options = new Options(this, gameDirectory);
        this.soundManager = new SoundManager(options);
        this.window = new Window(854, 480);
        this.mainRenderTarget = new MainTarget(window.getWidth(), window.getHeight());
        this.font = new Font();
        this.mouseHandler = new MouseHandler(this);
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
        this.textureManager = new TextureManager(resourceManager);
        this.particleEngine = new ParticleEngine(null, textureManager);
        this.entityRenderDispatcher = new EntityRenderDispatcher(this, textureManager, itemRenderer,
                blockRenderer, font, options, () -> entityModels);
        entityRenderDispatcher.prepare(null, gameRenderer.getMainCamera(), null);
        resizeDisplay();
    }

    /**
     * Creates the client on the first call here; in Minecraft the instance is set once at startup
     * and this only returns it.
     */
    public static Minecraft getInstance() {
        if (instance == null) {
            new Minecraft();
        }
        return instance;
    }

    @Override
    protected Runnable wrapRunnable(Runnable runnable) {
        return runnable;
    }

    @Override
    protected boolean shouldRun(Runnable task) {
        return true;
    }

    /**
     * Every calling thread counts as the running thread here; Minecraft returns its one game
     * thread.
     */
    @Override
    protected Thread getRunningThread() {
        return Thread.currentThread();
    }

    /** One client tick: posts ClientTickEvent.Pre and Post around the screen's tick, as the game does. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) {
            screen.tick();
        }
        if (!pause && level != null) {
            particleEngine.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * A null screen stays null here; Minecraft shows the title screen when there is no level, or
     * the death screen when the player is dead.
     */
    public void setScreen(Screen guiScreen) {
        Screen old = screen;
        if (guiScreen != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(old, guiScreen);
            if (NeoForge.EVENT_BUS.post(opening).isCanceled()) {
                return;
            }
            guiScreen = opening.getNewScreen();
        }
        if (old != null && guiScreen != old) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.removed();
        }
        screen = guiScreen;
        if (guiScreen != null) {
            guiScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    @Override
    public void resizeDisplay() {
        // Passes false for the force-unicode flag; Minecraft passes its force-unicode setting.
        int scale = window.calculateScale(options.guiScale().get(), false);
        window.setGuiScale(scale);
        if (screen != null) {
            screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    private int getFramerateLimit() {
        return window.getFramerateLimit();
    }

    public void stop() {
        running = false;
    }

    /**
     * Always false, since nothing here sets pause; Minecraft pauses a local single-player game
     * while a pausing screen is open.
     */
    public boolean isPaused() {
        return pause;
    }

    @Override
    public void setWindowActive(boolean focused) {
        windowActive = focused;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public DeltaTracker getTimer() {
        return deltaTracker;
    }

    /**
     * Always 0, since nothing here sets fps; Minecraft recounts it every second.
     */
    public int getFps() {
        return fps;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public Entity getCameraEntity() {
        // the game sets the camera to the player on login; here a player set directly is the camera too
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity viewingEntity) {
        cameraEntity = viewingEntity;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /**
     * Nothing here sets the server, so this is always false and getSingleplayerServer always null.
     */
    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public LevelStorageSource getLevelSource() {
        if (levelSource == null) {
            levelSource = LevelStorageSource.createDefault(gameDirectory.toPath().resolve("saves"));
        }
        return levelSource;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this, getLevelSource());
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ToastComponent getToasts() {
        return toasts;
    }
}
