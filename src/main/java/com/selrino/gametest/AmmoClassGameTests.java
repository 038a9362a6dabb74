/*
 * These GameTests check the mod's ammo class rules against the loaded TacZ gun and ammo indexes.
 * They cover the ammo each named gun fires and its capacity with attachments, the original ammo id
 * and amount kept on UnifiedGunData, and which ammo reloads a gun. They also cover magazine fit
 * rules, conversion of old-calibre items held by a player, and the ammo shown in creative tabs.
 * Static helpers build zero-ammo gun stacks and look up gun indexes, and player tests create a
 * survival player and remove it before succeeding. Every test calls helper.succeed() after its
 * assertions, and a failing assertion throws before that.
 */
package com.selrino.gametest;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.api.item.gun.AbstractGunItem;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.util.AttachmentDataUtils;
import com.selrino.SelriNo;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.CasingType;
import com.selrino.compat.tacz.LegacyAmmo;
import com.selrino.compat.tacz.UnifiedGunData;
import com.selrino.magazine.InsertedMagazine;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.MagazineSizes;
import com.selrino.magazine.MagazineSpec;
import com.selrino.pouch.AmmoPouch;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The ammo class rules, checked against the real TacZ gun and ammo data.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class AmmoClassGameTests {
    /**
     * Most guns and old calibres live in the tacz namespace; the mod's own ids come from
     * SelriNo.id instead.
     */
    static ResourceLocation tacz(String path) {
        return ResourceLocation.fromNamespaceAndPath("tacz", path);
    }

    static CommonGunIndex index(GameTestHelper helper, ResourceLocation gun) {
        // Throwing GameTestAssertException makes an absent gun fail the test with its id, rather
        // than with the bare NoSuchElementException that a plain orElseThrow would give.
        return TimelessAPI.getCommonGunIndex(gun).orElseThrow(() -> new GameTestAssertException("gun missing: " + gun));
    }

    static void assertAmmo(GameTestHelper helper, ResourceLocation gun, AmmoClass expected) {
        // Compares the ammo id stored in the gun's data with the class's ammo id, so this checks
        // the data after the mod's rules have been applied.
        helper.assertValueEqual(index(helper, gun).getGunData().getAmmoId(), expected.ammoId(), gun + " ammo");
    }

    static void assertCapacity(GameTestHelper helper, String gun, int expected) {
        // The stack starts with zero rounds because only the capacity is read. AttachmentDataUtils
        // works that capacity out from this stack and the gun data, so the expected numbers are
        // the class sizes, not the data's original amount: the Glock is checked at 15 here while
        // its original amount is 17.
        ItemStack stack = GunItemBuilder.create().setId(tacz(gun)).setAmmoCount(0).build();
        int capacity = AttachmentDataUtils.getAmmoCountWithAttachment(stack, index(helper, tacz(gun)).getGunData());
        helper.assertValueEqual(capacity, expected, gun + " capacity");
    }

    @GameTest(template = "platform")
    public static void theFiveAmmoTypesExistInTacz(GameTestHelper helper) {
        // Every AmmoClass value needs a TacZ ammo index; a class with no index would leave its
        // guns firing ammo TacZ does not know.
        for (AmmoClass c : AmmoClass.values()) {
            helper.assertTrue(TimelessAPI.getCommonAmmoIndex(c.ammoId()).isPresent(),
                    "TacZ ammo index for " + c.ammoId());
        }
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void everyGunFiresItsClassAmmo(GameTestHelper helper) {
        assertAmmo(helper, tacz("glock_17"), AmmoClass.PISTOL);
        assertAmmo(helper, tacz("deagle"), AmmoClass.PISTOL);
        assertAmmo(helper, tacz("ump45"), AmmoClass.PISTOL);
        assertAmmo(helper, tacz("p90"), AmmoClass.P90);
        assertAmmo(helper, tacz("m4a1"), AmmoClass.RIFLE);
        assertAmmo(helper, tacz("scar_h"), AmmoClass.RIFLE);
        assertAmmo(helper, tacz("m249"), AmmoClass.RIFLE);
        assertAmmo(helper, tacz("minigun"), AmmoClass.RIFLE);
        assertAmmo(helper, tacz("mk14"), AmmoClass.RIFLE);
        assertAmmo(helper, tacz("sks_tactical"), AmmoClass.RIFLE);
        assertAmmo(helper, tacz("scar_mk20"), AmmoClass.RIFLE);
        assertAmmo(helper, tacz("spr15hb"), AmmoClass.RIFLE);
        assertAmmo(helper, tacz("m1866"), AmmoClass.RIFLE);
        assertAmmo(helper, tacz("m700"), AmmoClass.SNIPER);
        assertAmmo(helper, tacz("m107"), AmmoClass.SNIPER);
        assertAmmo(helper, tacz("m870"), AmmoClass.SHOTGUN);
        assertAmmo(helper, tacz("aa12"), AmmoClass.SHOTGUN);
        assertAmmo(helper, tacz("rpg7"), AmmoClass.ROCKET);
        assertAmmo(helper, tacz("m320"), AmmoClass.GRENADE);
        // The M3E1 is looked up in the mod's own namespace, not under tacz.
        assertAmmo(helper, SelriNo.id("m3e1"), AmmoClass.ROCKET);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void magazineGunsHoldTheirClassSize(GameTestHelper helper) {
        // Pistols share one size whatever their frame, so the Deagle and B93R are expected at the
        // same 15 as the Glock.
        assertCapacity(helper, "glock_17", 15);
        assertCapacity(helper, "deagle", 15);
        assertCapacity(helper, "b93r", 15);
        assertCapacity(helper, "uzi", 30);
        assertCapacity(helper, "p90", 50);
        assertCapacity(helper, "m4a1", 30);
        assertCapacity(helper, "m16a1", 30);
        assertCapacity(helper, "rpk", 30);
        assertCapacity(helper, "m249", 75);
        assertCapacity(helper, "mk14", 30);
        assertCapacity(helper, "spr15hb", 30);
        assertCapacity(helper, "m700", 5);
        assertCapacity(helper, "m107", 10);
        assertCapacity(helper, "aa12", 8);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void singleLoadersKeepTheirCapacity(GameTestHelper helper) {
        // Guns loaded round by round keep their own counts, unlike the magazine guns above, which
        // take their class sizes.
        assertCapacity(helper, "m870", 5);
        assertCapacity(helper, "rhino357", 6);
        assertCapacity(helper, "kar98", 4);
        assertCapacity(helper, "db_short", 2);
        assertCapacity(helper, "rpg7", 1);
        assertCapacity(helper, "m320", 1);
        assertCapacity(helper, "m1866", 5);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void originalAmmoIsRememberedForTheLooks(GameTestHelper helper) {
        // The cast succeeds only if the gun data implements UnifiedGunData; otherwise the
        // ClassCastException fails the test.
        UnifiedGunData rpg = (UnifiedGunData) index(helper, tacz("rpg7")).getGunData();
        helper.assertValueEqual(rpg.selrino$originalAmmoId(), tacz("rpg_rocket"), "RPG-7 original");

        UnifiedGunData m3e1 = (UnifiedGunData) index(helper, SelriNo.id("m3e1")).getGunData();
        helper.assertValueEqual(m3e1.selrino$originalAmmoId(), SelriNo.id("guided_rocket"), "M3E1 original");

        UnifiedGunData glock = (UnifiedGunData) index(helper, tacz("glock_17")).getGunData();
        helper.assertValueEqual(glock.selrino$originalAmmoAmount(), 17, "Glock original capacity");
        helper.succeed();
    }

    /**
     * Class ammo reloads a gun; ammo of its old calibre, such as the 12G shells for the M870, no longer does.
     */
    @GameTest(template = "platform")
    public static void classAmmoReloadsOldCaliberDoesNot(GameTestHelper helper) {
        // The player comes from TestPlayers and is removed at the end, so it must not leak into
        // other tests.
        ServerPlayer p = TestPlayers.survival(helper);
        ItemStack m870 = GunItemBuilder.create().setId(tacz("m870")).setAmmoCount(0).build();
        p.setItemInHand(InteractionHand.MAIN_HAND, m870);
        AbstractGunItem gunItem = (AbstractGunItem) m870.getItem();

        // Both ammo stacks go into the same slot 5. The second replaces the first, so the second
        // canReload sees only the class shells and the first sees only the 12G shells.
        p.getInventory().setItem(5, AmmoItemBuilder.create().setId(tacz("12g")).setCount(10).build());
        helper.assertFalse(gunItem.canReload(p, m870), "old 12G shells no longer fit");

        p.getInventory().setItem(5, AmmoItemBuilder.create().setId(AmmoClass.SHOTGUN.ammoId()).setCount(10).build());
        helper.assertTrue(gunItem.canReload(p, m870), "shotgun shells reload the M870");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /**
     * Gives the magazine a gun takes, read from a fresh zero-ammo stack. Its ammoId and capacity
     * are the target that MagazineContents.fits is checked against.
     */
    static MagazineContents spec(GameTestHelper helper, String gun) {
        return MagazineSpec.forGun(GunItemBuilder.create().setId(tacz(gun)).setAmmoCount(0).build())
                .orElseThrow(() -> new GameTestAssertException("no magazine for " + gun));
    }

    /**
     * Checks one class's small and large magazines, built full, against a large gun and an
     * optional small gun. When largeIsSpecial is true, the small magazine must be refused by the
     * large gun. A null smallGun skips the small-gun checks.
     */
    static void fitRule(GameTestHelper helper, AmmoClass cls, String smallGun, String largeGun, boolean largeIsSpecial) {
        MagazineContents small = new MagazineContents(cls.ammoId(), cls.smallSize(), cls.smallSize());
        MagazineContents large = new MagazineContents(cls.ammoId(), cls.largeSize(), cls.largeSize());

        // The small magazine fits the large gun unless that gun is special.
        MagazineContents largeSpec = spec(helper, largeGun);
        // This fits call passes the gun id as well as ammo id and capacity, so the rule can depend
        // on which gun it is and not only on its capacity.
        helper.assertValueEqual(small.fits(largeSpec.ammoId(), largeSpec.capacity(), tacz(largeGun)), !largeIsSpecial,
                cls + ": small magazine in the large " + largeGun);
        helper.assertTrue(large.fits(largeSpec.ammoId(), largeSpec.capacity(), tacz(largeGun)),
                cls + ": large magazine fits the large " + largeGun);
        if (smallGun != null) {
            MagazineContents smallSpec = spec(helper, smallGun);
            helper.assertTrue(small.fits(smallSpec.ammoId(), smallSpec.capacity(), tacz(smallGun)),
                    cls + ": small magazine fits the small " + smallGun);
            helper.assertFalse(large.fits(smallSpec.ammoId(), smallSpec.capacity(), tacz(smallGun)),
                    cls + ": large magazine does not fit the small " + smallGun);
        }
        List<Integer> sizes = MagazineSizes.sizes(cls.ammoId());
        // Because == binds tighter than &&, this reads: large size listed AND (small size listed
        // == (smallGun != null || !largeIsSpecial)). For RIFLE with m4a1 and a special m249, the
        // right side is true, so both sizes must be listed. With a null smallGun and a special
        // large gun, the small size must be absent.
        helper.assertTrue(sizes.contains(cls.largeSize()) && sizes.contains(cls.smallSize()) == (smallGun != null || !largeIsSpecial),
                cls + " sizes " + sizes);
    }

    @GameTest(template = "platform")
    public static void smallMagazinesFitEverywhereLargeOnlyInLargeGuns(GameTestHelper helper) {
        fitRule(helper, AmmoClass.PISTOL, "glock_17", "uzi", false);
        // RIFLE is checked twice against the same special M249, once with the M4A1 and once with
        // the MK14 as the small gun.
        fitRule(helper, AmmoClass.RIFLE, "m4a1", "m249", true);
        fitRule(helper, AmmoClass.SNIPER, "m700", "m107", false);
        fitRule(helper, AmmoClass.RIFLE, "mk14", "m249", true);

        // The AA-12 holds the eight, not the twenty.
        MagazineContents aa12 = spec(helper, "aa12");
        ResourceLocation shells = AmmoClass.SHOTGUN.ammoId();
        // The two-size fit rule does not apply to shotguns: only an 8-round shell magazine fits
        // the AA-12, and 8 is the only listed size.
        helper.assertTrue(new MagazineContents(shells, 8, 8).fits(aa12.ammoId(), aa12.capacity(), tacz("aa12")), "the 8 fits the AA-12");
        helper.assertFalse(new MagazineContents(shells, 20, 20).fits(aa12.ammoId(), aa12.capacity(), tacz("aa12")), "no 20 in the AA-12");
        helper.assertValueEqual(MagazineSizes.sizes(shells), List.of(8), "shotgun sizes");
        helper.succeed();
    }

    /** The P90's own calibre, so its fifty-round magazine never meets another gun. */
    @GameTest(template = "platform")
    public static void p90HasItsOwnAmmoAndMagazine(GameTestHelper helper) {
        MagazineContents p90 = spec(helper, "p90");
        helper.assertValueEqual(p90.ammoId(), AmmoClass.P90.ammoId(), "P90 fires its own ammo");
        helper.assertValueEqual(p90.capacity(), 50, "50 rounds");

        // The P90 magazine fits the P90, also extended.
        MagazineContents own = new MagazineContents(AmmoClass.P90.ammoId(), 50, 50);
        // The two rifle magazines are the 30 and 75 sizes, so the P90 is tested against both rifle
        // lengths.
        MagazineContents ar = new MagazineContents(AmmoClass.RIFLE.ammoId(), 30, 30);
        MagazineContents box = new MagazineContents(AmmoClass.RIFLE.ammoId(), 75, 75);
        // These calls use the two-argument fits without a gun id, so refusal here rests on ammo id
        // and capacity alone.
        helper.assertTrue(own.fits(p90.ammoId(), p90.capacity()), "the P90 magazine fits the P90");
        // An extended copy of the P90 magazine must still fit, which shows the P90 accepts more
        // than the exact 50-round contents.
        helper.assertTrue(own.extended().fits(p90.ammoId(), p90.capacity()), "also extended");

        // No rifle magazine fits the P90, and the P90 magazine fits no other gun.
        helper.assertFalse(ar.fits(p90.ammoId(), p90.capacity()), "an AR magazine does not fit the P90");
        helper.assertFalse(box.fits(p90.ammoId(), p90.capacity()), "the 75 box does not fit the P90");
        MagazineContents m249 = spec(helper, "m249");
        MagazineContents m4 = spec(helper, "m4a1");
        MagazineContents uzi = spec(helper, "uzi");
        // The M249, M4 and Uzi cover the large rifle, small rifle and pistol targets. The P90
        // magazine must be refused by all three.
        helper.assertFalse(own.fits(m249.ammoId(), m249.capacity()), "the P90 magazine does not fit the M249");
        helper.assertFalse(own.fits(m4.ammoId(), m4.capacity()), "nor the M4");
        helper.assertFalse(own.fits(uzi.ammoId(), uzi.capacity()), "nor the Uzi");

        // A magazine made from the P90 therefore belongs to the P90 alone.
        MagazineContents made = MagazineSpec.magazineFor(GunItemBuilder.create().setId(tacz("p90")).setAmmoCount(0).build()).orElseThrow();
        helper.assertValueEqual(made.ammoId(), AmmoClass.P90.ammoId(), "blank + P90 makes a P90 magazine");
        helper.assertValueEqual(made.capacity(), 50, "with 50 rounds");
        helper.assertValueEqual(made.form(), "p90", "in the P90 form");

        // One P90 size, and it is not among the rifle sizes.
        helper.assertValueEqual(MagazineSizes.sizes(AmmoClass.P90.ammoId()), List.of(50), "one P90 size");
        // Keeping 50 out of the rifle sizes is what keeps a 50-round magazine tied to the P90.
        helper.assertFalse(MagazineSizes.sizes(AmmoClass.RIFLE.ammoId()).contains(50), "no 50 among the rifle sizes");
        helper.succeed();
    }

    /** Items of the old calibres are converted to the five ammo classes for the player. */
    @GameTest(template = "platform")
    public static void oldItemsAreConvertedForThePlayer(GameTestHelper helper) {
        // Old items are placed in inventory slots 3 to 5 and pouch slot 0, and are read back from
        // the same places after conversion.
        ServerPlayer p = TestPlayers.survival(helper);

        // Loose 9mm rounds, which become pistol ammo.
        p.getInventory().setItem(3, AmmoItemBuilder.create().setId(tacz("9mm")).setCount(40).build());
        // A magazine filled with 7.62×39 rounds.
        p.getInventory().setItem(4, MagazineItem.create(new MagazineContents(tacz("762x39"), 30, 30)));
        // A full seventeen-round 9mm magazine in the pouch.
        AmmoPouch.of(p).setStackInSlot(0, MagazineItem.create(new MagazineContents(tacz("9mm"), 17, 17)));
        // An AK-47 holding an empty 7.62×39 magazine.
        ItemStack ak = GunItemBuilder.create().setId(tacz("ak47")).setAmmoCount(10).build();
        // The AK stack's own ammo count of 10 stays untouched here. Only the magazine recorded as
        // inserted is set, with 30 capacity and 0 rounds.
        InsertedMagazine.set(ak, new MagazineContents(tacz("762x39"), 30, 0));
        p.getInventory().setItem(5, ak);

        // A single call converts the inventory, the pouch and magazines inside guns; every
        // assertion below reads state written by it.
        LegacyAmmo.convertPlayer(p);

        ItemStack rounds = p.getInventory().getItem(3);
        // The pattern variable ammo binds only if the item is IAmmo, so the id and count checks
        // run only on ammo stacks.
        helper.assertTrue(rounds.getItem() instanceof IAmmo ammo
                        && ammo.getAmmoId(rounds).equals(AmmoClass.PISTOL.ammoId()) && rounds.getCount() == 40,
                "40 9mm rounds became pistol ammo (" + rounds + ")");

        MagazineContents rifleMag = MagazineItem.contents(p.getInventory().getItem(4)).orElseThrow();
        helper.assertValueEqual(rifleMag, new MagazineContents(AmmoClass.RIFLE.ammoId(), 30, 30), "AK magazine");

        // Fifteen rounds still fit — the Glock magazine is full — so the two spares come back loose.
        MagazineContents pouchMag = MagazineItem.contents(AmmoPouch.of(p).getStackInSlot(0)).orElseThrow();
        // Worked through: 17 old 9mm rounds meet a 15-round pistol magazine, so it holds 15 and 17
        // - 15 = 2 rounds must turn up loose.
        helper.assertValueEqual(pouchMag, new MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 15), "Glock magazine in the pouch");
        int loose = 0;
        for (ItemStack s : p.getInventory().items) {
            // The identity check skips the 40 converted rounds in slot 3, so only the spill-over
            // is counted.
            if (s != rounds && s.getItem() instanceof IAmmo ammo && ammo.getAmmoId(s).equals(AmmoClass.PISTOL.ammoId())) loose += s.getCount();
        }
        // The spare rounds may land in the pouch rather than the inventory, so the first twelve
        // pouch slots are added to the count.
        for (int i = 0; i < 12; i++) {
            ItemStack s = AmmoPouch.of(p).getStackInSlot(i);
            if (s.getItem() instanceof IAmmo ammo && ammo.getAmmoId(s).equals(AmmoClass.PISTOL.ammoId())) loose += s.getCount();
        }
        helper.assertValueEqual(loose, 2, "two rounds that no longer fit come back loose");

        // The magazine inside the gun is converted too.
        helper.assertValueEqual(InsertedMagazine.get(p.getInventory().getItem(5)).map(c -> c.ammoId()).orElse(null),
                AmmoClass.RIFLE.ammoId(), "magazine inside the AK");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /**
     * Fifty-round magazines of rifle ammo, full, empty or inside a P90, become P90 magazines.
     */
    @GameTest(template = "platform")
    public static void fiftyRoundRifleMagazinesBecomeP90Magazines(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        MagazineContents full = new MagazineContents(AmmoClass.RIFLE.ammoId(), 50, 50);
        // The empty magazine is marked neutral with the rifle casing type. After conversion it is
        // expected to carry the P90 casing type instead.
        MagazineContents empty = full.emptied().neutral(CasingType.RIFLE);
        p.getInventory().setItem(3, MagazineItem.create(full));
        p.getInventory().setItem(4, MagazineItem.create(empty));
        // And one already inside a P90.
        ItemStack gun = GunItemBuilder.create().setId(tacz("p90")).setAmmoCount(20).build();
        // The P90 stack says 20 rounds while its inserted magazine is empty; the test reads only
        // the inserted magazine's ammo id.
        InsertedMagazine.set(gun, full.emptied());
        p.getInventory().setItem(5, gun);

        LegacyAmmo.convertPlayer(p);

        helper.assertValueEqual(MagazineItem.contents(p.getInventory().getItem(3)).orElseThrow(),
                new MagazineContents(AmmoClass.P90.ammoId(), 50, 50), "full P90 magazine now holds P90 ammo");
        // The expected value applies neutral(CasingType.P90) to a 50-capacity, 0-round P90
        // magazine, so conversion must carry the empty state over as well as the ammo id.
        helper.assertValueEqual(MagazineItem.contents(p.getInventory().getItem(4)).orElseThrow(),
                new MagazineContents(AmmoClass.P90.ammoId(), 50, 0).neutral(CasingType.P90),
                "empty P90 magazine is an empty P90 magazine");
        helper.assertValueEqual(InsertedMagazine.get(p.getInventory().getItem(5)).map(c -> c.ammoId()).orElse(null),
                AmmoClass.P90.ammoId(), "the magazine inside the P90");

        // No round came back loose.
        int loose = 0;
        // Every loose ammo stack in the inventory counts. Since 50 rifle rounds become 50 P90
        // rounds in a 50-round magazine, nothing should spill.
        for (ItemStack s : p.getInventory().items) if (s.getItem() instanceof IAmmo) loose += s.getCount();
        helper.assertValueEqual(loose, 0, "no rounds split off");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /** The five ammo entries are what the player finds — and only they. */
    @GameTest(template = "platform")
    public static void creativeTabsShowOnlyTheFiveAmmoTypes(GameTestHelper helper) {
        // The false flag builds the tabs as a player without operator permissions would see them,
        // using the level's registries and the default feature flags.
        CreativeModeTab.ItemDisplayParameters params = new CreativeModeTab.ItemDisplayParameters(
                FeatureFlags.DEFAULT_FLAGS, false, helper.getLevel().registryAccess());

        // Sets collapse ammo that appears in several tabs, so the comparison checks which ids are
        // shown, not how often or in what order.
        Set<ResourceLocation> shown = new TreeSet<>();
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            // Only CATEGORY tabs hold item listings of their own; the other tab types are skipped.
            if (tab.getType() != CreativeModeTab.Type.CATEGORY) continue;
            // Contents have to be built with these parameters before getDisplayItems returns
            // anything current.
            tab.buildContents(params);
            for (ItemStack s : tab.getDisplayItems()) {
                if (s.getItem() instanceof IAmmo ammo) shown.add(ammo.getAmmoId(s));
            }
        }
        Set<ResourceLocation> expected = new TreeSet<>();
        for (AmmoClass c : AmmoClass.values()) expected.add(c.ammoId());
        // Set equality makes both sides matter: a missing class ammo and an old calibre still on
        // show each fail the test.
        helper.assertValueEqual(shown, expected, "ammo in the creative tabs");
        helper.succeed();
    }
}
