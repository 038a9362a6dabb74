/*
 * Checks the M3e1 rocket launcher as TacZ actually loaded it: the exported pack on disk, its gun
 * and ammo index entries, its data values against fixed bounds and against the RPG-7's explosion,
 * item stacks built through TacZ's builders, which recipes are registered or removed, the retired
 * RPG-29 pack, and the default sight. Each test reads only global state (the game directory,
 * TacZ's common indexes, the server recipe manager) and stops at its first failing assertion. The
 * tests share only the GUN and AMMO ids and the gunIndex lookup, so no run order is needed between
 * them.
 */
package com.selrino.gametest;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.BulletData;
import com.tacz.guns.resource.pojo.data.gun.ExplosionData;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.util.DefaultGunAttachments;
import com.selrino.SelriNo;
import com.selrino.ammo.AmmoClass;
import com.selrino.compat.tacz.AmmoUnification;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * <h2>M3e1 guided-rocket launcher.</h2>
 *
 * <p>Verified against the gun and ammo index that TacZ actually loaded from
 * the exported {@code selrino_m3e1} pack.</p>
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class M3e1GameTests {

    /**
     * Keys for TacZ's common gun and ammo indexes, also used as ids for the item builders below.
     */
    static final ResourceLocation GUN = SelriNo.id("m3e1");
    static final ResourceLocation AMMO = SelriNo.id("guided_rocket");

    /**
     * Fails the test when the gun id is not indexed; helper.fail throws, so the null after it only
     * satisfies the lambda's return type, and callers may use the result without a null check.
     */
    private static CommonGunIndex gunIndex(GameTestHelper helper) {
        return TimelessAPI.getCommonGunIndex(GUN).orElseGet(() -> {
            helper.fail("selrino:m3e1 is not in TacZ's common gun index (pack not found/loaded?)");
            return null;
        });
    }

    /** Gun + ammo index exist, are reachable by id, ammo is a 4-stack; the gun fires rockets. */
    @GameTest(template = "platform")
    public static void gunAndAmmoIndexPresent(GameTestHelper helper) {
        // Checks for the pack's meta file rather than just the folder, so an empty or half-written
        // export directory still fails.
        Path pack = FMLPaths.GAMEDIR.get().resolve("tacz").resolve("selrino_m3e1");
        helper.assertTrue(Files.isRegularFile(pack.resolve("gunpack.meta.json")),
                "pack exported to <gamedir>/tacz/selrino_m3e1");

        // Gun type "rpg" is the TacZ category that the index reports for the loaded gun data.
        CommonGunIndex gun = gunIndex(helper);
        helper.assertValueEqual(gun.getType(), "rpg", "gun type");

        // orElse(null) is paired with the assertion on the next line, which throws on a missing
        // entry before getStackSize could hit a null.
        var ammo = TimelessAPI.getCommonAmmoIndex(AMMO).orElse(null);
        helper.assertTrue(ammo != null, "selrino:guided_rocket is in TacZ's common ammo index");
        helper.assertValueEqual(ammo.getStackSize(), 4, "ammo stack size");

        // The gun must feed from the shared rocket ammo class, while AmmoUnification.originalAmmo
        // must still map its data back to the guided rocket id.
        helper.assertValueEqual(gun.getGunData().getAmmoId(), AmmoClass.ROCKET.ammoId(), "gun uses rockets");
        helper.assertValueEqual(AmmoUnification.originalAmmo(gun.getGunData()), AMMO, "looks of the guided rocket");

        SelriNo.LOGGER.info("M3e1GameTests: gun + ammo index present in TacZ (pack {})", pack);
        helper.succeed();
    }

    /** The data values in the index are within bounds and no stronger than the RPG-7. */
    @GameTest(template = "platform")
    public static void dataValuesAreNoStrongerThanTheRpg7(GameTestHelper helper) {
        GunData data = gunIndex(helper).getGunData();
        BulletData bullet = data.getBulletData();

        // Magazine of exactly one round, which gunItemHoldsOneRocket also relies on.
        helper.assertValueEqual(data.getAmmoAmount(), 1, "one round");
        // List equality: passes only for a fire mode list holding SEMI alone; an extra mode or a
        // duplicate SEMI fails.
        helper.assertTrue(data.getFireModeSet().equals(List.of(FireMode.SEMI)), "semi only");
        helper.assertTrue(data.getWeight() >= 10f, "heavy weapon, weight " + data.getWeight());
        helper.assertTrue(data.getAimTime() >= 0.5f, "slow aim, " + data.getAimTime());
        helper.assertTrue(data.getReloadData().getCooldown().getEmptyTime() >= 3.2f, "long reload");

        // Exact float comparison, so any nonzero gravity, however small, fails.
        helper.assertTrue(bullet.getGravity() == 0f, "no gravity (guided), was " + bullet.getGravity());
        // Both ends inclusive: 60 and 70 pass, 59.9 and 70.1 fail.
        helper.assertTrue(bullet.getSpeed() >= 60f && bullet.getSpeed() <= 70f, "speed ~65, was " + bullet.getSpeed());
        helper.assertTrue(bullet.getLifeSecond() >= 8f, "rocket lives 8 s, was " + bullet.getLifeSecond());
        helper.assertTrue(bullet.getDamageAmount() <= 30f, "direct damage <= 30, was " + bullet.getDamageAmount());

        ExplosionData ex = bullet.getExplosionData();
        // When the explosion data is null this assertion throws first, so the dereferences of ex
        // below never run on null.
        helper.assertTrue(ex != null && ex.isExplode(), "explodes");
        helper.assertTrue(ex.getRadius() <= 4f && ex.getRadius() >= 3f, "explosion radius 3..4, was " + ex.getRadius());
        helper.assertTrue(ex.isKnockback(), "explosion knockback");
        helper.assertTrue(ex.isDestroyBlock(), "explosion destroys blocks");

        // The M3e1's explosion must not hit harder than the RPG-7's.
        CommonGunIndex rpg7 = TimelessAPI.getCommonGunIndex(
                ResourceLocation.fromNamespaceAndPath("tacz", "rpg7")).orElseThrow();
        // Equal damage passes; the RPG-7 lookup above uses orElseThrow, so a missing tacz:rpg7
        // ends the test with an error instead of an assertion message.
        helper.assertTrue(ex.getDamage() <= rpg7.getBulletData().getExplosionData().getDamage(),
                "explosion no stronger than the RPG-7 (" + ex.getDamage() + " vs "
                        + rpg7.getBulletData().getExplosionData().getDamage() + ")");

        SelriNo.LOGGER.info("M3e1GameTests: data ok (speed {}, explosion {} / r {}, weight {})",
                bullet.getSpeed(), ex.getDamage(), ex.getRadius(), data.getWeight());
        helper.succeed();
    }

    /** A fresh, loaded item builds and round-trips through TacZ's IGun/IAmmo. */
    @GameTest(template = "platform")
    public static void gunItemHoldsOneRocket(GameTestHelper helper) {
        // getIGunOrNull returns null for a non-TacZ stack, which the next assertion catches before
        // iGun is used.
        ItemStack gun = GunItemBuilder.create().setId(GUN).setAmmoCount(1).build();
        IGun iGun = IGun.getIGunOrNull(gun);
        helper.assertTrue(iGun != null, "stack is a TacZ gun");
        helper.assertValueEqual(iGun.getGunId(gun), GUN, "gun id");
        helper.assertValueEqual(iGun.getCurrentAmmoCount(gun), 1, "holds one round");

        // Three rockets, below the index's stack size of 4, so the count should survive unchanged.
        ItemStack rocket = AmmoItemBuilder.create().setId(AMMO).setCount(3).build();
        IAmmo iAmmo = IAmmo.getIAmmoOrNull(rocket);
        helper.assertTrue(iAmmo != null, "rocket stack is TacZ ammo");
        helper.assertValueEqual(iAmmo.getAmmoId(rocket), AMMO, "ammo id");
        helper.assertValueEqual(rocket.getCount(), 3, "ammo count");

        SelriNo.LOGGER.info("M3e1GameTests: gun item holds {} round(s), ammo item ok", iGun.getCurrentAmmoCount(gun));
        helper.succeed();
    }

    /** The gun smith recipe and the shared rocket recipe are registered. */
    @GameTest(template = "platform")
    public static void recipesExist(GameTestHelper helper) throws IOException {
        // byKey returns an Optional; presence means the recipe loaded from data after any
        // filtering.
        var recipes = helper.getLevel().getServer().getRecipeManager();
        helper.assertTrue(recipes.byKey(ResourceLocation.fromNamespaceAndPath(
                "selrino", "gunsmith/m3e1")).isPresent(),
                "gun smith table recipe selrino:gunsmith/m3e1 is registered");
        // One shared rocket recipe serves every launcher, in line with the gun using the unified
        // rocket ammo.
        helper.assertTrue(recipes.byKey(SelriNo.id("processing/rocket")).isPresent(),
                "rocket recipe for every launcher");
        helper.succeed();
    }

    /** The guided rocket's own ammo recipe is removed by the ammo recipe filter. */
    @GameTest(template = "platform")
    public static void guidedRocketRecipeIsGone(GameTestHelper helper) {
        // Absence is the expected result here: the filter must have dropped this recipe during
        // loading.
        var manager = helper.getLevel().getServer().getRecipeManager();
        var id = ResourceLocation
                .fromNamespaceAndPath("selrino", "ammo/guided_rocket");
        helper.assertTrue(manager.byKey(id).isEmpty(), "recipe " + id + " removed by the ammo recipe filter");
        helper.succeed();
    }

    /** The retired RPG-29 pack is gone from disk and from TacZ. */
    @GameTest(template = "platform")
    public static void retiredRpg29PackIsGone(GameTestHelper helper) {
        // Both conditions must hold: the folder gone from disk and the gun id gone from TacZ's
        // index.
        Path tacz = FMLPaths.GAMEDIR.get().resolve("tacz");
        helper.assertTrue(!Files.exists(tacz.resolve("selrino_rpg29")),
                "old pack folder moved out of <gamedir>/tacz");
        helper.assertTrue(TimelessAPI.getCommonGunIndex(
                SelriNo.id("rpg29")).isEmpty(),
                "selrino:rpg29 is not loaded any more");
        helper.succeed();
    }

    /** The default sight is EXPS3, a new gun mounts it, and an ACOG fits. */
    @GameTest(template = "platform")
    public static void builtInSightIsExps3AndScopesFit(GameTestHelper helper) {
        // Same id as GUN, spelled out here.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("selrino", "m3e1");
        ResourceLocation exps3 = ResourceLocation.fromNamespaceAndPath("tacz", "sight_exp3");
        ResourceLocation acog  = ResourceLocation.fromNamespaceAndPath("tacz", "scope_acog_ta31");

        // The defaults map holds one attachment id per attachment type; only the SCOPE entry is
        // checked.
        var defaults = DefaultGunAttachments.defaults(id);
        helper.assertValueEqual(defaults.get(AttachmentType.SCOPE), exps3, "default sight");

        // The defaults are put on the stack as virtual attachments, not as installed ones.
        ItemStack gun = GunItemBuilder.create().setId(id)
                .putAllVirtualAttachment(defaults).build();
        IGun igun = (IGun) gun.getItem();
        // Either an installed or a built-in EXPS3 counts as mounted.
        boolean mounted = exps3.equals(igun.getAttachmentId(gun, AttachmentType.SCOPE))
                || exps3.equals(igun.getBuiltInAttachmentId(gun, AttachmentType.SCOPE));
        // The message prints both slots, so a failure shows where the scope actually ended up.
        helper.assertTrue(mounted, "EXPS3 mounted on a new gun (installed="
                + igun.getAttachmentId(gun, AttachmentType.SCOPE) + ", builtin="
                + igun.getBuiltInAttachmentId(gun, AttachmentType.SCOPE) + ")");

        // A bare ACOG attachment item; allowAttachment checks it against the gun's allowed
        // attachments.
        ItemStack acogItem = AttachmentItemBuilder.create().setId(acog).build();
        helper.assertTrue(igun.allowAttachment(gun, acogItem), "ACOG allowed on the side rail");
        helper.succeed();
    }

}
