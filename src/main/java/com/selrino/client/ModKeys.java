package com.selrino.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/** The mod's client key mappings. */
public final class ModKeys {
    /** One translation key so the controls screen groups them together. */
    public static final String CATEGORY = "key.categories.selrino";

    /** Open the equipped pouch. */
    public static final KeyMapping OPEN_POUCH = new KeyMapping(
            "key.selrino.open_pouch", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, InputConstants.KEY_B, CATEGORY);

    /** Look up the item under the cursor in the field manual. */
    public static final KeyMapping LOOKUP = new KeyMapping(
            "key.selrino.lookup", KeyConflictContext.GUI,
            InputConstants.Type.KEYSYM, InputConstants.KEY_W, CATEGORY);

    /** Night vision. */
    public static final KeyMapping NIGHT_VISION = new KeyMapping(
            "key.selrino.night_vision", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, InputConstants.KEY_N, CATEGORY);

    /**
     * No instances; the mappings are shared static fields.
     */
    private ModKeys() {
    }
}
