// Stand-in for Minecraft's PathNavigation: a mob's path following; no pathfinding here, so no path is ever found.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    @Nullable
    public Path createPath(BlockPos pos, int accuracy) {
        // Always null in this stub, where Minecraft searches for a path to the position.
        return null;
    }

    @Nullable
    public Path createPath(Entity entity, int accuracy) {
        return null;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return false;
    }

    public boolean moveTo(Entity entity, double speed) {
        return false;
    }

    public boolean moveTo(@Nullable Path path, double speed) {
        return false;
    }

    public void setCanFloat(boolean canFloat) {
    }

    public void tick() {
    }

    public boolean isDone() {
        // Always true here, because no path is ever followed.
        return true;
    }

    public boolean isStuck() {
        return false;
    }

    public void stop() {
    }
}
