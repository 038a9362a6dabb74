package com.selrino.magazine;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.AmmoVariant;
import com.selrino.ammo.CasingType;
import com.selrino.combat.RoundList;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * The contents of one magazine, whether it lives as an item or inside a gun: a caliber, a
 * capacity, the loaded rounds (one variant code per round, bottom first) and its form.
 * {@link #base} records the size it was born with (0 = unextended); each extension level adds
 * half of that base size, and the level is derived as round((capacity / base - 1) * 2).
 */
public record MagazineContents(ResourceLocation ammoId, int capacity, String loaded,
                               int base, String form) {

    /**
     * Saved data must have a capacity in 1..10000 and a base in 0..10000. Loaded and form may be
     * absent.
     */
    public static final Codec<MagazineContents> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("ammo").forGetter(MagazineContents::ammoId),
            Codec.intRange(1, 10_000).fieldOf("capacity").forGetter(MagazineContents::capacity),
            Codec.STRING.optionalFieldOf("loaded", "").forGetter(MagazineContents::loaded),
            Codec.intRange(0, 10_000).optionalFieldOf("base", 0).forGetter(MagazineContents::base),
            Codec.STRING.optionalFieldOf("form", "").forGetter(MagazineContents::form)
    ).apply(instance, MagazineContents::new));

    /**
     * The network codec checks no ranges; only the constructor's normalising applies to received
     * values.
     */
    public static final StreamCodec<ByteBuf, MagazineContents> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, MagazineContents::ammoId,
            ByteBufCodecs.VAR_INT, MagazineContents::capacity,
            ByteBufCodecs.STRING_UTF8, MagazineContents::loaded,
            ByteBufCodecs.VAR_INT, MagazineContents::base,
            ByteBufCodecs.STRING_UTF8, MagazineContents::form,
            MagazineContents::new);

    /** Highest extension level; each level adds half of the base capacity. */
    public static final int MAX_EXTENSION = 2;

    public MagazineContents {
        // Rounds are stored bottom first, so cutting the end drops the topmost rounds, the ones
        // that would fire next.
        if (loaded.length() > capacity) {
            loaded = loaded.substring(0, capacity);
        }
        // A base at or above the capacity carries no extension; treat the magazine as unextended.
        if (base >= capacity) {
            base = 0;
        }
        // A null form is normalised to "", so the other methods can call form.isEmpty() safely.
        if (form == null) {
            form = "";
        }
    }

    /** Same contents with a different form; a null form clears it. */
    public MagazineContents withForm(MagazineForm newForm) {
        return new MagazineContents(ammoId, capacity, loaded, base,
                newForm == null ? "" : newForm.id());
    }

    /** Stamps a form only where none is set yet. */
    public MagazineContents withFormIfMissing(MagazineForm newForm) {
        return form.isEmpty() ? withForm(newForm) : this;
    }

    /** Contents without a form. */
    public MagazineContents(ResourceLocation ammoId, int capacity, String loaded, int base) {
        this(ammoId, capacity, loaded, base, "");
    }

    /** Unextended contents without a form. */
    public MagazineContents(ResourceLocation ammoId, int capacity, String loaded) {
        this(ammoId, capacity, loaded, 0);
    }

    /** Count variant: {@code rounds} standard rounds, clamped to the capacity. */
    public MagazineContents(ResourceLocation ammoId, int capacity, int rounds) {
        // Capacity 30 with 45 rounds gives 30 'S'; a negative count gives "".
        this(ammoId, capacity, "S".repeat(Math.max(0, Math.min(capacity, rounds))));
    }

    /** The empty neutral twin of this magazine for the given casing family, keeping size and form. */
    public MagazineContents neutral(CasingType family) {
        return new MagazineContents(neutralId(family), capacity, "", base, form);
    }

    public static ResourceLocation neutralId(CasingType family) {
        return ResourceLocation.fromNamespaceAndPath("selrino", "empty_" + family.serializedName());
    }

    /** The family behind a neutral ammo id, or empty. */
    public static Optional<CasingType> neutralFamily(ResourceLocation id) {
        // This reverses neutralId: "empty_" plus a name that CasingType does not know yields
        // empty.
        if ("selrino".equals(id.getNamespace()) && id.getPath().startsWith("empty_")) {
            return CasingType.byName(id.getPath().substring("empty_".length()));
        }
        return Optional.empty();
    }

    /**
     * New contents from a list in firing order (next shot first); it is reversed into load order
     * for storage.
     */
    public static MagazineContents ofFiringOrder(ResourceLocation ammoId, int capacity,
                                                 List<AmmoVariant> firingOrder) {
        List<AmmoVariant> loadOrder = new ArrayList<>(firingOrder);
        // Storage keeps the next shot at the end of the string, where top() reads it.
        Collections.reverse(loadOrder);
        return new MagazineContents(ammoId, capacity, RoundList.encode(loadOrder));
    }

    /** Replaces the loaded rounds with a firing-order list (see {@link #ofFiringOrder}). */
    public MagazineContents withFiringOrder(List<AmmoVariant> firingOrder) {
        List<AmmoVariant> loadOrder = new ArrayList<>(firingOrder);
        Collections.reverse(loadOrder);
        return with(RoundList.encode(loadOrder));
    }

    private MagazineContents with(String newLoaded) {
        return new MagazineContents(ammoId, capacity, newLoaded, base, form);
    }

    /** The same magazine re-targeted to another caliber; loaded rounds are kept. */
    public MagazineContents withAmmo(ResourceLocation newAmmo) {
        return new MagazineContents(newAmmo, capacity, loaded, base, form);
    }

    /** The magazine's size as it was born, before any extension. */
    public int baseCapacity() {
        return base > 0 ? base : capacity;
    }

    public int extensionLevel() {
        // With base 20, capacity 30 gives round(0.5*2)=1 and capacity 40 gives 2. The max(1,…)
        // keeps slight extensions at level 1: 21/20 rounds to 0.
        return base > 0 ? Math.max(1, Math.round((capacity / (float) base - 1) * 2)) : 0;
    }

    /**
     * The size one step up: each level adds half of the base size, up to {@link #MAX_EXTENSION}.
     */
    public MagazineContents extended() {
        int b = baseCapacity();
        int level = Math.min(MAX_EXTENSION, extensionLevel() + 1);
        // With base 20, level 1 gives 20+10=30, level 2 gives 40, and further calls stay at 40.
        // The division truncates: base 25 gives 37. With base 1, level 1 gives capacity 1, which
        // the constructor turns back into unextended.
        return new MagazineContents(ammoId, b + b * level / 2, loaded, b, form);
    }

    public int rounds() {
        return loaded.length();
    }

    public int free() {
        return Math.max(0, capacity - rounds());
    }

    /** How many of {@code offered} actually fit. */
    public int accepted(int offered) {
        return Math.max(0, Math.min(offered, free()));
    }

    /** Sets the round count: removes rounds from the top or pads with standard rounds. */
    public MagazineContents withRounds(int newRounds) {
        int n = Math.max(0, Math.min(capacity, newRounds));
        if (n <= rounds()) {
            // Removing rounds trims from the top, so the bottom n rounds remain.
            return with(loaded.substring(0, n));
        }
        return with(loaded + "S".repeat(n - rounds()));
    }

    public MagazineContents load(AmmoVariant variant, int count) {
        int n = accepted(count);
        // New rounds go on top and fire first; any beyond free() are dropped.
        return n <= 0 ? this : with(loaded + String.valueOf(variant.code()).repeat(n));
    }

    /** The round fired next, or null when empty. */
    public AmmoVariant top() {
        return loaded.isEmpty() ? null : AmmoVariant.byCode(loaded.charAt(loaded.length() - 1));
    }

    public MagazineContents withoutTop() {
        return loaded.isEmpty() ? this : with(loaded.substring(0, loaded.length() - 1));
    }

    /** The loaded rounds in firing order, next shot first. */
    public List<AmmoVariant> firingOrder() {
        List<AmmoVariant> list = RoundList.decode(loaded);
        Collections.reverse(list);
        return list;
    }

    /** Count how many rounds of one specific variant are loaded. */
    public int count(AmmoVariant variant) {
        int n = 0;
        for (int i = 0; i < loaded.length(); i++) {
            if (loaded.charAt(i) == variant.code()) {
                n++;
            }
        }
        return n;
    }

    public MagazineContents emptied() {
        return with("");
    }

    /** Whether this magazine matches the gun's caliber and its base size fits the gun's capacity. */
    public boolean fits(ResourceLocation gunAmmoId, int gunCapacity) {
        // The base size is checked, not the extended capacity, so an extended magazine still fits
        // a gun sized for its base.
        return ammoId.equals(gunAmmoId) && baseCapacity() <= gunCapacity;
    }

    /**
     * Form-aware fit: past the numeric check, when the gun and the casing family are known, the
     * gun must accept exactly this magazine's form.
     */
    public boolean fits(ResourceLocation gunAmmoId, int gunCapacity, ResourceLocation gunId) {
        if (!fits(gunAmmoId, gunCapacity)) {
            return false;
        }
        Optional<CasingType> family = AmmoClass.ofAmmoId(ammoId).flatMap(AmmoClass::casing);
        // Without a gun id or a known casing family, the numeric check decides alone.
        if (gunId != null && !family.isEmpty()) {
            MagazineForm magazineForm = effectiveForm(family.get());
            // When the gun accepts no form for this size, the magazine does not fit.
            return MagazineForm.accepts(gunId, family.get(), gunCapacity, baseCapacity())
                    .map(f -> f == magazineForm)
                    .orElse(false);
        }
        return true;
    }

    /** The stamped form, else the default form for the family and base size. */
    public MagazineForm effectiveForm(CasingType fallbackFamily) {
        return MagazineForm.byId(form).orElseGet(() -> MagazineForm.of(fallbackFamily, baseCapacity()));
    }

    public boolean isEmpty() {
        return loaded.isEmpty();
    }

    public boolean isFull() {
        return rounds() >= capacity;
    }
}
