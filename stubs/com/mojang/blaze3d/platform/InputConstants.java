// Stand-in for Blaze3D's InputConstants: GLFW key codes and the keys built from them.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_B = 66;
    public static final int KEY_N = 78;
    public static final int KEY_W = 87;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_PAGEUP = 266;
    public static final int KEY_PAGEDOWN = 267;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public static boolean isKeyDown(long window, int key) {
        // no window here, so no key is ever held
        return false;
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String defaultPrefix;
        private final Map<Integer, Key> map = new HashMap<>();

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        public Key getOrCreate(int keyCode) {
            // Names every key prefix plus code, so KEY_B is key.keyboard.66 and mouse button 0 is
            // key.mouse.0. Minecraft registers readable names such as key.keyboard.b and numbers
            // mouse names from 1.
            return map.computeIfAbsent(keyCode, code -> new Key(defaultPrefix + "." + code, this, code));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public Component getDisplayName() {
            return Component.translatable(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
