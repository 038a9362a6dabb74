// Stand-in for Minecraft's BodyRotationControl: keeps a mob's body turned after its head (here: follows it).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class BodyRotationControl implements Control {
    private final Mob mob;

    public BodyRotationControl(Mob mob) {
        this.mob = mob;
    }

    /**
     * Empty, so body yaw never follows the head, unlike the game.
     */
    public void clientTick() {
    }
}
