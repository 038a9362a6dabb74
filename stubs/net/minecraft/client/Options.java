// Stand-in for Minecraft's Options: the client settings and key mappings, holding the values set.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public boolean hideGui;
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", 70, "key.categories.inventory");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 81, "key.categories.inventory");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    /** Every key mapping of the controls screen; NeoForge's RegisterKeyMappingsEvent appends the mods' ones. */
    public KeyMapping[] keyMappings;
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>("options.vsync", true);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>("options.framerateLimit", 120);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>("options.screenEffectScale", 1.0);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /**
     * Both arguments are ignored, so nothing is loaded from options.txt as in Minecraft's
     * constructor; every option keeps its default.
     */
    public Options(Minecraft minecraft, File gameDirectory) {
        for (int i = 0; i < keyHotbarSlots.length; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
        }
        // Only these thirteen mappings and the nine hotbar slots are listed; Minecraft's array
        // also holds chat, screenshot, fullscreen and other keys.
        keyMappings = java.util.stream.Stream.concat(java.util.stream.Stream.of(keyUp, keyLeft, keyDown, keyRight,
                keyJump, keyShift, keySprint, keyInventory, keySwapOffhand, keyDrop, keyUse, keyAttack, keyPickItem),
                java.util.Arrays.stream(keyHotbarSlots)).toArray(KeyMapping[]::new);
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType pointOfView) {
        cameraType = pointOfView;
    }
}
