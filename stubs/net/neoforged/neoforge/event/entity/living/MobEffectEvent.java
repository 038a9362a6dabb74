// Stand-in for NeoForge's MobEffectEvent: events about an effect on a living entity (may it apply, it was added).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public abstract class MobEffectEvent extends LivingEvent {
    @Nullable
    protected final MobEffectInstance effectInstance;

    public MobEffectEvent(LivingEntity living, @Nullable MobEffectInstance effectInstance) {
        super(living);
        this.effectInstance = effectInstance;
    }

    @Nullable
    public MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    /** Posted before an effect is added; DO_NOT_APPLY keeps it off, APPLY forces it on. */
    public static class Applicable extends MobEffectEvent {
        /**
         * The source has no getter in this stub, unlike NeoForge, which exposes it as
         * getEffectSource.
         */
        @Nullable
        protected final Entity source;
        protected Result result = Result.DEFAULT;

        public Applicable(LivingEntity living, MobEffectInstance effectInstance, @Nullable Entity source) {
            super(living, effectInstance);
            this.source = source;
        }

        @Override
        public MobEffectInstance getEffectInstance() {
            return super.getEffectInstance();
        }

        public void setResult(Result result) {
            this.result = result;
        }

        public Result getResult() {
            return result;
        }

        /** Whether the effect applies: APPLY yes, DO_NOT_APPLY no, DEFAULT as the entity's canBeAffected says. */
        public boolean getApplicationResult() {
            if (result == Result.APPLY) {
                return true;
            }
            return result == Result.DEFAULT && getEntity().canBeAffected(getEffectInstance());
        }

        public enum Result {
            APPLY,
            DO_NOT_APPLY,
            DEFAULT
        }
    }

    /** Posted when an effect was added (or replaced one). */
    public static class Added extends MobEffectEvent {
        /**
         * oldEffectInstance and source have no getters in this stub, unlike NeoForge's
         * getOldEffectInstance and getEffectSource.
         */
        @Nullable
        private final MobEffectInstance oldEffectInstance;
        @Nullable
        private final Entity source;

        public Added(LivingEntity living, @Nullable MobEffectInstance oldEffectInstance, MobEffectInstance newEffectInstance, @Nullable Entity source) {
            super(living, newEffectInstance);
            this.oldEffectInstance = oldEffectInstance;
            this.source = source;
        }

        @Override
        public MobEffectInstance getEffectInstance() {
            return super.getEffectInstance();
        }
    }
}
