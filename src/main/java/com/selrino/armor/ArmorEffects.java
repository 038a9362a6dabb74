package com.selrino.armor;

import com.selrino.SelriNo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * All set behaviour for the tactical kit:
 *  - EOD: movement slow, knockback and explosion knockback resistance as attribute modifiers;
 *  - Ghillie: sneaking shrinks the range at which mobs pick the player as target.
 *    NightRaider: the same in darkness;
 *  - NightRaider: night vision for 400 ticks on a per-player 1800-tick cooldown;
 *  - worn pieces block part of bullet damage; EOD pieces reduce explosion damage.
 */
@EventBusSubscriber(modid = "selrino")
public final class ArmorEffects {
    /**
     * Damage sources in this tag take the ballistic reduction; the namespace is the gun library's,
     * not this mod's.
     */
    public static final TagKey<DamageType> BULLETS = TagKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("tacz", "bullets"));

    public static final float AP_FACTOR = 0.25F;        // armor-bypassing rounds meet only a quarter of the block
    public static final float GHILLIE_SIGHT = 0.5F;     // the 0.5 sight modifier, on mobs
    public static final float NIGHT_RAIDER_SIGHT = 0.75F;
    public static final float EOD_SPEED = -0.15F;

    public static final ResourceLocation EOD_SPEED_ID = SelriNo.id("set_eod_speed");
    public static final ResourceLocation EOD_KNOCKBACK_ID = SelriNo.id("set_eod_knockback");
    public static final ResourceLocation EOD_BLAST_ID = SelriNo.id("set_eod_blast_knockback");

    /**
     * Player UUID to the level game time at which night vision may next be used.
     */
    private static final Map<UUID, Long> NIGHT_VISION_READY = new ConcurrentHashMap<>();

    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** Worn tactical pieces only; a piece counts only in its own armor slot. */
    public static List<TacticalArmorItem> worn(LivingEntity entity) {
        // A tactical piece forced into the wrong armor slot is skipped, so it adds no ballistic or
        // explosion value.
        List<TacticalArmorItem> out = new ArrayList<>();
        for (EquipmentSlot slot : ARMOR) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (stack.getItem() instanceof TacticalArmorItem armor && armor.getEquipmentSlot() == slot) {
                out.add(armor);
            }
        }
        return out;
    }

    /** True when every armor slot holds a tactical piece in the set's item tag. */
    public static boolean fullSet(LivingEntity entity, ArmorSet set) {
        for (EquipmentSlot slot : ARMOR) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (!(stack.getItem() instanceof TacticalArmorItem armor)
                    || armor.getEquipmentSlot() != slot || !stack.is(set.tag())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Blocks combine multiplicatively. A vest at 0.12 plus legs at 0.06 give 1 - 0.88 * 0.94 =
     * 0.1728, not 0.18.
     */
    public static float ballistic(LivingEntity entity) {
        List<Float> values = new ArrayList<>();
        for (TacticalArmorItem a : worn(entity)) {
            values.add(a.piece().ballistic());
        }
        return ArmorSet.combinedBallistic(values);
    }

    /**
     * Each worn piece adds its own set's share, so mixed sets count per piece. Four EOD pieces
     * give 4 * 0.15 = 0.6, exactly the cap; the other sets add 0.
     */
    public static float explosionReduction(LivingEntity entity) {
        float sum = 0;
        for (TacticalArmorItem a : worn(entity)) {
            sum += a.set().explosionPerPiece();
        }
        return Math.min(MAX_EXPLOSION, sum);
    }

    /**
     * Declared below its use; the static method only reads it at call time.
     */
    public static final float MAX_EXPLOSION = 0.6F;

    /** The factor of a bullet's damage that the worn armor lets through. */
    public static float bulletFactor(LivingEntity entity, DamageSource source) {
        float b = ballistic(entity);
        // A full KEVLAR_TM12 set blocks about 0.253, so bullets keep about 0.747. Armor-bypassing
        // rounds meet 0.063 of it and keep about 0.937. The factor stays in 0..1 because the
        // combined block is clamped.
        return 1F - (source.is(DamageTypeTags.BYPASSES_ARMOR) ? b * AP_FACTOR : b);
    }

    /** Scales incoming bullet and explosion damage by the worn armor, never cancels. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        var source = event.getSource();
        // Bullets are checked first, so a source tagged both bullet and explosion gets only the
        // bullet reduction.
        if (source.is(BULLETS)) {
            float factor = bulletFactor(entity, source);
            // At 1 (no pieces worn) the amount is left untouched.
            if (factor < 1F) {
                event.setAmount(event.getAmount() * factor);
            }
        } else if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            float r = explosionReduction(entity);
            if (r > 0) {
                event.setAmount(event.getAmount() * (1F - r));
            }
        }
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // Modifiers are applied on the server only.
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        refreshSetModifiers(event.getEntity());
    }

    /** Re-applies the set modifiers once a second on the server. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Every 20 ticks. Re-applying is idempotent because each modifier has a fixed id.
        if (player.level().isClientSide() || player.tickCount % 20 != 0) {
            return;
        }
        refreshSetModifiers(player);
    }

    /** Attribute-delivered EOD set effects: slower movement plus full knockback and explosion knockback
     *  resistance. Removed outside the set so they never linger. */
    public static void refreshSetModifiers(LivingEntity entity) {
        boolean eod = fullSet(entity, ArmorSet.EOD);
        set(entity.getAttribute(Attributes.MOVEMENT_SPEED), EOD_SPEED_ID, eod,
                EOD_SPEED, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(entity.getAttribute(Attributes.KNOCKBACK_RESISTANCE), EOD_KNOCKBACK_ID, eod,
                1.0D, AttributeModifier.Operation.ADD_VALUE);
        set(entity.getAttribute(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE), EOD_BLAST_ID, eod,
                1.0D, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void set(AttributeInstance attribute,
            ResourceLocation id, boolean on, double amount,
            AttributeModifier.Operation op) {
        // Entities without the attribute are skipped.
        if (attribute == null) {
            return;
        }
        if (on) {
            // The fixed id makes repeated calls replace the modifier rather than stack it.
            // Transient modifiers are not saved, so the tick and equipment refresh restore them.
            attribute.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
        } else {
            attribute.removeModifier(id);
        }
    }

    /** 0..1 multiplier mobs must apply to their follow-range for this player. */
    public static float sightFactor(Player player) {
        float factor = 1F;
        if (player.isCrouching() && fullSet(player, ArmorSet.GHILLIE)) {
            factor *= GHILLIE_SIGHT;
        }
        // Dark means night in the level, or a raw light level below 7 at the player's block.
        boolean dark = player.level().isNight()
                || player.level().getMaxLocalRawBrightness(player.blockPosition()) < 7;
        // Factors multiply. Ghillie alone halves sight; Night Raider alone cuts it to three
        // quarters.
        if (dark && fullSet(player, ArmorSet.NIGHT_RAIDER)) {
            factor *= NIGHT_RAIDER_SIGHT;
        }
        return factor;
    }

    /** Vetoes a mob targeting the player when he is beyond the mob's reduced follow range. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getNewAboutToBeSetTarget() instanceof Player player)
                || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // A mob the player hurt may always retarget him.
        if (mob.getLastHurtByMob() == player) {
            return; // a mob hurt by the player always sees him
        }
        float factor = sightFactor(player);
        if (factor >= 1F) {
            return;
        }
        // A follow range of 16 against a crouching full Ghillie set gives 8; a player farther than
        // 8 blocks is not taken as target.
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE) * factor;
        if (mob.distanceTo(player) > range) {
            // Cancelling vetoes only this target change.
            event.setCanceled(true);
        }
    }

    public static final int NIGHT_VISION_TICKS = 400;
    public static final int NIGHT_VISION_COOLDOWN = 1800;

    /** NightRaider's "emergency vision": night vision for 400 ticks, per-player cooldown. */
    public static boolean activateNightVision(ServerPlayer player) {
        // Without the full set nothing is applied and no cooldown starts.
        if (!fullSet(player, ArmorSet.NIGHT_RAIDER)) {
            player.displayClientMessage(
                    Component.translatable("message.selrino.armor.night_vision_needs_set"), true);
            return false;
        }
        long now = player.level().getGameTime();
        Long ready = NIGHT_VISION_READY.get(player.getUUID());
        if (ready != null && now < ready) {
            player.displayClientMessage(Component.translatable(
                    "message.selrino.armor.night_vision_cooldown", (ready - now + 19) / 20), true);
            return false;
        }
        // Amplifier 0, not ambient, no particles, icon shown.
        player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, NIGHT_VISION_TICKS, 0, false, false, true));
        // The cooldown counts from activation, so the 1800 ticks include the 400 of the effect.
        NIGHT_VISION_READY.put(player.getUUID(), now + NIGHT_VISION_COOLDOWN);
        return true;
    }

    private ArmorEffects() {
    }
}
