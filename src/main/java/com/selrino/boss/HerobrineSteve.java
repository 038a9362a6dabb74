package com.selrino.boss;

import com.selrino.mob.GunnerSupport;
import com.selrino.mob.Loadout;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * The true form: a TACZ minigun as secondary weapon, fired in 40-round salvos with a 300-tick
 * cooldown, and a 12-slot stash to feed it.
 *
 * <p>Extra durability on top of the CommandoSteve baseline: explosion damage is reduced and
 * explosion knockback is ignored.
 */
public class HerobrineSteve extends CommandoSteve {

    public static final ResourceLocation MINIGUN =
            ResourceLocation.fromNamespaceAndPath("tacz", "minigun");

    public static final int SALVO = 40;
    public static final int COOLDOWN = 300;

    /** Multiplier applied to incoming explosion damage. */
    public static final float EXPLOSION_DAMAGE_TAKEN = 0.35F;

    private static final Loadout.Entry MINIGUN_ENTRY = new Loadout.Entry(MINIGUN, 30, 400, 400, 20, 30, 20, 30, 26.0F);

    public HerobrineSteve(
            EntityType<? extends HerobrineSteve> type,
            Level level
    ) {
        super(type, level);
        // The attribute may be missing from this entity's attribute map. A base value of 1.0
        // cancels explosion knockback entirely.
        if (getAttribute(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE) != null) {
            getAttribute(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE).setBaseValue(1.0D);
        }
    }

    @Override
    public boolean hurt(
            DamageSource source,
            float amount
    ) {
        // Scaled before super.hurt, so all later handling sees the reduced amount. For example, 20
        // explosion damage becomes 7.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            amount *= EXPLOSION_DAMAGE_TAKEN;
        }
        return super.hurt(source, amount);
    }

    @Override
    protected int stashSlots() {
        return 12;
    }

    @Override
    public boolean huntsPlayers() {
        return true;
    }

    @Override
    protected boolean alwaysShades() {
        return true;
    }

    @Override
    public BossShow.Style showStyle() {
        return BossShow.Style.HEROBRINE;
    }

    @Override
    protected boolean spins() {
        return true;
    }

    @Override
    protected Loadout.Entry secondaryEntry() {
        return MINIGUN_ENTRY;
    }

    @Override
    protected int secondarySalvo() {
        return SALVO;
    }

    @Override
    protected int secondaryCooldownTicks() {
        return COOLDOWN;
    }

    @Override
    protected void onSpawned(
            net.minecraft.world.level.ServerLevelAccessor level, MobSpawnType reason
    ) {
        // Base spawn setup runs first, then the stash gets 240 minigun rounds (SALVO 40 × 6).
        super.onSpawned(level, reason);
        // Six salvos' worth of minigun ammo.
        GunnerSupport.fillStash(stash(), minigunAmmoId(), SALVO * 6, 8);
    }

    /** Minigun ammo id, falling back to rifle ammo when the gun index is unavailable. */
    public static net.minecraft.resources.ResourceLocation minigunAmmoId() {
        // Uses rifle ammo when TACZ's common gun index has no entry for MINIGUN.
        return com.tacz.guns.api.TimelessAPI.getCommonGunIndex(MINIGUN)
                .map(i -> i.getGunData().getAmmoId())
                .orElse(com.selrino.ammo.AmmoClass.RIFLE.ammoId());
    }
}
