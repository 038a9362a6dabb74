// Stand-in for Minecraft's GameTestInfo: one running game test (only named by GameTestHelper's constructor here).
package net.minecraft.gametest.framework;

/**
 * Has no members in this stub, unlike Minecraft's class, which tracks the running test.
 */
public class GameTestInfo {
}
