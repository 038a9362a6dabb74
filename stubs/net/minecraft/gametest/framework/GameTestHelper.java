// Stand-in for Minecraft's GameTestHelper: the game test API the mod's in-game tests call. Compiled only, never run here:
// assertions throw GameTestAssertException, everything else is neutral.
package net.minecraft.gametest.framework;

import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private final GameTestInfo testInfo;

    public GameTestHelper(GameTestInfo testInfo) {
        this.testInfo = testInfo;
    }

    /**
     * Returns null in this stub, unlike Minecraft, which gives the level the test runs in.
     */
    public ServerLevel getLevel() {
        return null;
    }

    public BlockState getBlockState(BlockPos pos) {
        return null;
    }

    public <T extends BlockEntity> T getBlockEntity(BlockPos pos) {
        return null;
    }

    public Player makeMockPlayer(GameType gameType) {
        return null;
    }

    public <E extends Entity> E spawn(EntityType<E> type, BlockPos pos) {
        return null;
    }

    public <E extends Entity> E spawn(EntityType<E> type, Vec3 pos) {
        return null;
    }

    public void destroyBlock(BlockPos pos) {
    }

    public void setBlock(BlockPos pos, Block block) {
    }

    public void setBlock(BlockPos pos, BlockState state) {
    }

    /**
     * Never fails in this stub, unlike Minecraft, which throws GameTestAssertException when
     * another block stands at pos.
     */
    public void assertBlockPresent(Block block, BlockPos pos) {
    }

    public void assertTrue(boolean condition, String failureMessage) {
        if (!condition) {
            throw new GameTestAssertException(failureMessage);
        }
    }

    public void assertFalse(boolean condition, String failureMessage) {
        if (condition) {
            throw new GameTestAssertException(failureMessage);
        }
    }

    public <N> void assertValueEqual(N actual, N expected, String valueName) {
        if (!Objects.equals(actual, expected)) {
            throw new GameTestAssertException("Expected " + valueName + " to be " + expected + ", but was " + actual);
        }
    }

    public void succeedWhen(Runnable criterion) {
    }

    public void succeed() {
    }

    public void fail(String exceptionMessage) {
        throw new GameTestAssertException(exceptionMessage);
    }

    public void onEachTick(Runnable task) {
    }

    public void runAfterDelay(long delay, Runnable task) {
    }

    /**
     * Hands the position back unchanged here, while Minecraft shifts it by the origin of the
     * test's structure.
     */
    public BlockPos absolutePos(BlockPos relativePos) {
        return relativePos;
    }

    public BlockPos relativePos(BlockPos absolutePos) {
        return absolutePos;
    }

    public Vec3 absoluteVec(Vec3 relativeVec) {
        return relativeVec;
    }

    public long getTick() {
        return 0;
    }

    public AABB getBounds() {
        return null;
    }
}
