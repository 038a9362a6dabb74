package com.selrino.boss.fight;

import com.selrino.boss.CommandoSteve;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A boss signature: a state machine played out tick by tick. Mid-move data
 * lives in the shared {@link State}.
 */
public interface SignatureMove {

    /** The action code the animator plays. */
    int action();

    /** Fight phase this unlocks at. */
    int minPhase();

    /**
     * Length of the move in ticks. Every exact tick a move acts on must be below it.
     */
    int duration();

    /**
     * Ticks before the move may be chosen again.
     */
    int cooldown();

    /** May the boss start this move right now? */
    boolean canStart(CommandoSteve steve, LivingEntity target, double distance);

    void start(CommandoSteve steve, ServerLevel level, LivingEntity target, State state);

    void tick(CommandoSteve steve, ServerLevel level, State state, int t);

    /** Cleanup when the move ends, finishes or is cut off. */
    default void end(CommandoSteve steve, ServerLevel level, State state) {}

    /** Everything a move might need. */
    final class State {
        @Nullable public LivingEntity target;
        /**
         * Meaning depends on the move: Laser stores its aim direction here, Claymores the fan
         * origin.
         */
        public Vec3 a = Vec3.ZERO;            // a direction or origin
        public Vec3 b = Vec3.ZERO;            // a second point (aim point...)
        public double dir;                    // an angle (fan moves, travel dir)
        public int n;                         // a counter
        public boolean flag;                  // a one-shot latch (line locked...)
        @Nullable public BossFx fx;           // the move's main line
        public final List<Vec3> points = new ArrayList<>();
        public final List<BossFx> effects = new ArrayList<>();   // markers to clean up
        public final List<Entity> entities = new ArrayList<>();  // entities the move spawned
        /**
         * UUIDs, so an entity is counted once even when hit through different references.
         */
        public final Set<UUID> hit = new HashSet<>();            // entities already hit

        /**
         * Discards only the visual effects. Spawned entities and points are left alone, and fx is
         * nulled so later fx calls are skipped.
         */
        public void clearEffects() {
            if (fx != null && !fx.isRemoved()) fx.discard();
            for (BossFx f : effects) if (!f.isRemoved()) f.discard();
            effects.clear();
            fx = null;
        }
    }
}
