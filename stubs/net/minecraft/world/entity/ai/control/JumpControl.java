// Stand-in for Minecraft's JumpControl: remembers a requested jump.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl implements Control {
    private final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() {
        jump = true;
    }

    /**
     * Only clears the flag, while the game also passes it to setJumping.
     */
    public void tick() {
        jump = false;
    }
}
