// Stand-in for Minecraft's Control: marker for a mob's move/look/jump controls.
package net.minecraft.world.entity.ai.control;

public interface Control {
}
