package com.selrino.boss;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The cigar itself: hold Use to smoke, release early to take a shorter drag.
 * <p>
 * A drag ends in an exhale with smoke, visible to players near you — a long drag is a bigger plume, a short one a
 * little puff. Holding it also softens bullets (see {@link CigarSmoking}).
 */
public class CommandoCigarItem extends Item {

    // Fraction of bullet damage removed while held.
    public static final float BULLET_REDUCTION = 0.25F;
    // Ticks for a full drag; releases before MIN_DRAG ticks give no exhale.
    public static final int DRAG_TICKS = 30;
    /**
     * Releasing with fewer ticks drawn than this gives no smoke or sound.
     */
    public static final int MIN_DRAG = 8;

    public CommandoCigarItem(Item.Properties properties) {
        super(properties);
    }

    // Hold Use to draw on it; release early for a shorter exhale, or finish and breathe it all out.
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Starts the hold on both sides; the drag then ends in finishUsingItem or releaseUsing.
        player.startUsingItem(hand);
        if (!level.isClientSide()) {
            // A crackle as it lights.
            level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                SoundEvents.CAMPFIRE_CRACKLE, SoundSource.PLAYERS, 0.9F, 1.5F);
        }
        // Consume keeps the same stack in hand; smoking never uses the cigar up.
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        // Horn pose: raises it to the mouth.
        return UseAnim.TOOT_HORN;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return DRAG_TICKS;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // A full drag of DRAG_TICKS ticks gives full strength, and the same stack is returned, so
        // nothing is used up.
        exhale(level, entity, 1.0F);
        return stack;
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // timeLeft counts down from DRAG_TICKS. Released at 18 left: 12 ticks drawn, strength 0.4.
        int drawn = DRAG_TICKS - timeLeft;
        // A shortened drag here gives a strength from 8/30 up to just under 1.
        if (drawn >= MIN_DRAG) exhale(level, entity, (float) drawn / DRAG_TICKS);
        // released too soon: no puff
    }

    // Set on the client to draw the smoker's own exhale; a no-op by default, so this class
    // does not reference client code.
    public static java.util.function.BiConsumer<LivingEntity, Float> ownExhale = (entity, strength) -> {};

    // A breath out from the mouth, stronger for a longer drag.
    static void exhale(Level level, LivingEntity entity, float strength) {
        if (level.isClientSide()) {
            // The client draws only through this hook; with the default no-op nothing shows.
            ownExhale.accept(entity, strength);
            return;
        }
        // A server level that is not a ServerLevel gets no smoke or sound.
        if (!(level instanceof ServerLevel sl)) return;
        Vec3 look = entity.getLookAngle();
        // A little in front of and below the eyes.
        Vec3 mouth = entity.getEyePosition().add(look.scale(0.3)).add(0, -0.12, 0);
        // More puffs for a longer drag.
        int puffs = 4 + Math.round(8 * strength);
        // Send the smoke to each player within 64 blocks directly.
        for (ServerPlayer viewer : sl.players()) {
            if (viewer == entity) continue; // the smoker's own client draws it
            // Squared distance compared with 64 squared.
            if (viewer.distanceToSqr(entity) > 64 * 64) continue;
            for (int i = 0; i < puffs; i++) {
                // Slow, drifting along the look direction and slightly upward.
                double s = 0.02 + i * 0.005;
                // Count 0 makes the three offsets the particle's motion, so puffs drift. s grows
                // from 0.02 by 0.005 per puff, spreading them along the look line.
                sl.sendParticles(viewer, ParticleTypes.WHITE_SMOKE, false,
                    mouth.x, mouth.y, mouth.z, 0,
                    look.x * s, 0.01 + look.y * s, look.z * s, 1.0);
            }
        }
        // Audible to everyone nearby, the smoker included; volume runs from about 0.29 for the
        // shortest drag to 0.4 for a full one.
        sl.playSound(null, mouth.x, mouth.y, mouth.z, SoundEvents.FIRE_EXTINGUISH,
            SoundSource.PLAYERS, 0.25F + 0.15F * strength, 1.8F);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Both keys need entries in the language files or the raw key is shown.
        tooltip.add(Component.translatable("item.selrino.commando_cigar.tooltip"));
        tooltip.add(Component.translatable("item.selrino.commando_cigar.tooltip2"));
    }
}
