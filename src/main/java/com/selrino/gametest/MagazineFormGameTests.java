/*
 * Game tests for which magazine shape each gun takes, and for whether reloading, tooltips, recipes
 * and the creative tab agree with that shape. Each magazine is built as a MagazineContents record,
 * may be given a MagazineForm, and is wrapped into a stack by MagazineItem.create. It is then
 * judged by MagazineReload, MagazineItem.compatibleGuns or the fits check, against gun stacks from
 * TaczBridgeGameTests.gun. Tests that use a survival player fill inventory slots and the main hand
 * before calling canReload or swap. A failing assertion throws and ends the test at that point, so
 * succeed and the player removal after it run only when every check passes.
 */
package com.selrino.gametest;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.CasingType;
import com.selrino.compat.tacz.LegacyAmmo;
import com.selrino.machine.MagazineMaking;
import com.selrino.magazine.BeltFeed;
import com.selrino.magazine.InsertedMagazine;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineForm;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.MagazineReload;
import com.selrino.magazine.MagazineSizes;
import com.selrino.magazine.MagazineSpec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Verifies the magazine shapes: magazines take the form of their gun, only
 * take their own kind, and existing magazines get the right form.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class MagazineFormGameTests {

    /**
     * Throws if the gun has no magazine spec, which turns a missing spec into a failed test rather
     * than a null form.
     */
    private static MagazineContents made(String gun) {
        return MagazineSpec.magazineFor(TaczBridgeGameTests.gun(gun, 0)).orElseThrow();
    }

    /** Magazines take the form of their gun. */
    @GameTest(template = "platform")
    public static void magazinesTakeTheFormOfTheirGun(GameTestHelper helper) {
        // These values come from the gun's own spec, not from any magazine item, so a failed
        // lookup for an id throws here and fails the test.
        helper.assertValueEqual(made("rpk").form(), "rifle", "RPK: the AK magazine (no drum)");
        // Only the RPK's capacity is checked; the other guns are compared by form alone, so their
        // sizes can change without failing this test.
        helper.assertValueEqual(made("rpk").capacity(), 30, "rifle magazine size");
        helper.assertValueEqual(made("m249").form(), "box", "M249: box");
        helper.assertValueEqual(made("pkm").form(), "box", "PKM: box");
        // The AA-12 must get the same shotgun form id that the 8-shell magazines in the later
        // tests carry, so this test and those must agree.
        helper.assertValueEqual(made("aa12").form(), "shotgun", "AA-12: the shotgun magazine (no drum)");
        helper.assertValueEqual(made("ak47").form(), "rifle", "AK: rifle magazine");
        helper.assertValueEqual(made("ump45").form(), "smg", "UMP: SMG magazine");
        helper.assertValueEqual(made("glock_17").form(), "pistol", "Glock: pistol magazine");
        helper.assertValueEqual(made("m107").form(), "marksman", "M107: marksman box");
        helper.assertValueEqual(made("p90").form(), "p90", "P90: own magazine");
        helper.succeed();
    }

    /** Box magazines only go into the machine guns. */
    @GameTest(template = "platform")
    public static void boxOnlyGoesIntoTheMachineGuns(GameTestHelper helper) {
        // TestPlayers.remove at the end is reached only when every assertion before it passes.
        ServerPlayer p = TestPlayers.survival(helper);
        ItemStack m249 = TaczBridgeGameTests.gun("m249", 0);
        ItemStack rpk = TaczBridgeGameTests.gun("rpk", 0);
        // A full 75-round rifle box: capacity and rounds are both 75, and the BOX form is set
        // explicitly rather than left to be inferred.
        ItemStack box = MagazineItem.create(
                new MagazineContents(AmmoClass.RIFLE.ammoId(), 75, 75).withForm(MagazineForm.BOX));
        // Slot 5 is the only magazine the player carries, so canReload can only succeed by
        // accepting this one.
        p.getInventory().setItem(5, box);

        // The held item is set to the same stack passed to canReload, so the hand and the argument
        // agree.
        p.setItemInHand(InteractionHand.MAIN_HAND, rpk);
        helper.assertFalse(MagazineReload.canReload(p, rpk), "the RPK does not take the machine gun box");
        // Only the held gun changes here; the box stays in slot 5, so the two verdicts differ
        // because of the gun alone.
        p.setItemInHand(InteractionHand.MAIN_HAND, m249);
        helper.assertTrue(MagazineReload.canReload(p, m249), "the M249 takes the box");

        // This overwrites the box, so the negative check for "m249" cannot pass or fail because of
        // the box.
        p.getInventory().setItem(5, MagazineItem.create(
                new MagazineContents(AmmoClass.RIFLE.ammoId(), 30, 30).withForm(MagazineForm.RIFLE)));
        helper.assertFalse(MagazineReload.canReload(p, m249), "no rifle magazine in the M249");
        p.setItemInHand(InteractionHand.MAIN_HAND, rpk);
        helper.assertTrue(MagazineReload.canReload(p, rpk), "but in the RPK");

        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /** Old magazines (no form entry) get the form of their gun. */
    @GameTest(template = "platform")
    public static void olderMagazineTakesTheFormOfTheGun(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        ItemStack rpk = TaczBridgeGameTests.gun("rpk", 0);
        ItemStack m249 = TaczBridgeGameTests.gun("m249", 0);

        // A 75 from an older version, without a form entry. Too fat for the RPK.
        p.getInventory().setItem(5, MagazineItem.create(
                new MagazineContents(AmmoClass.RIFLE.ammoId(), 75, 75)));
        // The slot-5 stack carries no form, so the RPK rejecting it and the M249 turning it into a
        // box both rest on its size of 75 and on the gun.
        p.setItemInHand(InteractionHand.MAIN_HAND, rpk);
        helper.assertFalse(MagazineReload.canReload(p, rpk), "an old 75 is a machine gun box, not for the RPK");
        p.setItemInHand(InteractionHand.MAIN_HAND, m249);
        // swap is expected to return 75, the round count of the magazine it put in.
        helper.assertValueEqual(MagazineReload.swap(p, m249), 75, "it goes into the M249");
        // orElse(null) makes a gun with no inserted magazine fail the comparison instead of
        // throwing.
        helper.assertValueEqual(InsertedMagazine.get(m249).map(MagazineContents::form).orElse(null),
                "box", "and is a box now");

        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /** Every magazine gun takes a magazine: its special magazine only, or only non-special ones. */
    @GameTest(template = "platform")
    public static void everyGunFollowsTheSpecialMagazineRule(GameTestHelper helper) {
        // Counts the guns that get through every filter and reach the assertions, for the floor of
        // 50 checked after the loop.
        int checked = 0;
        // Walks every gun TimelessAPI indexes; each entry's key is the gun id, and its value
        // supplies the gun data read below.
        for (var e : TimelessAPI.getAllCommonGunIndex()) {
            GunData data = e.getValue().getGunData();
            var cls = AmmoClass.ofAmmoId(data.getAmmoId());
            // Skips ammo with no class, ammo without a casing, and grenades.
            if (cls.isEmpty() || cls.get().casing().isEmpty() || cls.get() == AmmoClass.GRENADE) continue;
            // These three filters drop guns that are not fed by magazine, guns MagazineSpec lists
            // as exempt, and belt guns, so only ordinary magazine guns reach the checks.
            if (!MagazineSizes.magazineFed(data)) continue;
            if (MagazineSpec.isExempt(e.getKey())) continue;
            // The ammo-belt guns take belts and belt boxes, not these magazines.
            if (BeltFeed.isBeltGun(e.getKey())) continue;
            // Each form at its class's small size and its large size.
            Set<String> taken = new TreeSet<>();
            // Every form is tried on every gun, so a form that fits where it should not ends up in
            // taken and fails the comparison below.
            for (MagazineForm form : MagazineForm.values()) {
                // The TreeSet drops the duplicate when a class's small and large sizes are equal,
                // so one size is tried only once.
                for (int n : new TreeSet<>(List.of(cls.get().smallSize(), cls.get().largeSize()))) {
                    // The trial magazine uses the gun's own ammo id, so a refusal can only come
                    // from the size, the form or the gun id passed to fits.
                    if (new MagazineContents(data.getAmmoId(), n, n).withForm(form)
                            .fits(data.getAmmoId(), data.getAmmoAmount(), e.getKey())) {
                        // Keys look like "box/75", so both the form and the size must match the
                        // expectation.
                        taken.add(form.id() + "/" + n);
                    }
                }
            }
            // SPECIAL_GUNS maps a gun id to its one special form; guns that are not in it get null
            // and take the other branch.
            var special = MagazineForm.SPECIAL_GUNS.get(e.getKey());
            if (special != null) {
                // A special gun must take exactly one entry: its special form at the class's large
                // size.
                helper.assertValueEqual(taken, Set.of(special.id() + "/" + cls.get().largeSize()),
                        e.getKey() + " takes only its special magazine");
            } else {
                // An ordinary gun must take at least one form and size, and none of the forms it
                // takes may be a special one.
                helper.assertFalse(taken.isEmpty(), e.getKey() + " takes some magazine");
                for (String t : taken) {
                    // The text before '/' is the form id, for example "rifle" from "rifle/30".
                    helper.assertFalse(MagazineForm.byId(t.substring(0, t.indexOf('/'))).orElseThrow().special(),
                            e.getKey() + " must not take the special " + t);
                }
            }
            // Reached only after every assertion for this gun has passed.
            checked++;
        }
        // Guards against a loop that skips almost every gun and so passes without checking
        // anything.
        helper.assertTrue(checked >= 50, "all magazine guns checked (" + checked + ")");
        helper.succeed();
    }

    /** The magazine tooltip only lists the guns that actually take the magazine. */
    @GameTest(template = "platform")
    public static void tooltipListsOnlyGunsThatTakeTheMagazine(GameTestHelper helper) {
        // Both the stick and the box below use rifle ammo, so only their form and size tell them
        // apart.
        var rifle = AmmoClass.RIFLE.ammoId();

        // A 30-round rifle magazine fits the rifles — and the RPK — but not the
        // machine guns.
        List<ResourceLocation> stick = MagazineItem.compatibleGuns(
                new MagazineContents(rifle, 30, 30).withForm(MagazineForm.RIFLE), 100);
        // Only membership is checked here, since the list may also hold other rifles.
        helper.assertTrue(stick.contains(TaczBridgeGameTests.tacz("m4a1"))
                && stick.contains(TaczBridgeGameTests.tacz("ak47"))
                && stick.contains(TaczBridgeGameTests.tacz("rpk")), "rifles and the RPK take the stick " + stick);
        // These three guns are exactly the list the box must match below, so the stick and the box
        // never share a gun.
        for (String special : List.of("m249", "pkm", "fn_evolys")) {
            helper.assertFalse(stick.contains(TaczBridgeGameTests.tacz(special)),
                    "no rifle magazine in the " + special);
        }

        // The 75 box fits only the machine guns.
        List<ResourceLocation> box = MagazineItem.compatibleGuns(
                new MagazineContents(rifle, 75, 75).withForm(MagazineForm.BOX), 100);
        // Both sides are put into TreeSets, so the order compatibleGuns returns does not matter.
        helper.assertValueEqual(new TreeSet<>(box), new TreeSet<>(List.of(
                        TaczBridgeGameTests.tacz("fn_evolys"), TaczBridgeGameTests.tacz("m249"),
                        TaczBridgeGameTests.tacz("pkm"))), "the box only fits the machine guns");

        // An 8-shell shotgun magazine goes into the AA-12 only.
        helper.assertValueEqual(MagazineItem.compatibleGuns(
                        new MagazineContents(AmmoClass.SHOTGUN.ammoId(), 8, 8).withForm(MagazineForm.SHOTGUN), 100),
                List.of(TaczBridgeGameTests.tacz("aa12")), "the shotgun magazine fits the AA-12");
        helper.succeed();
    }

    /** AA-12: the shotgun magazine goes in. */
    @GameTest(template = "platform")
    public static void aa12TakesTheShotgunMagazine(GameTestHelper helper) {
        // The gun is in hand and the magazine is in slot 5 before canReload runs, so both are
        // seen.
        ServerPlayer p = TestPlayers.survival(helper);
        ItemStack aa12 = TaczBridgeGameTests.gun("aa12", 0);
        p.setItemInHand(InteractionHand.MAIN_HAND, aa12);
        p.getInventory().setItem(5, MagazineItem.create(
                new MagazineContents(AmmoClass.SHOTGUN.ammoId(), 8, 8).withForm(MagazineForm.SHOTGUN)));
        helper.assertTrue(MagazineReload.canReload(p, aa12), "the 8-shell magazine goes in");
        // Shotgun magazines come only in the 8-round size.
        helper.assertValueEqual(MagazineSizes.sizes(AmmoClass.SHOTGUN.ammoId()), List.of(8),
                "only the 8 is made");
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /** Existing shotgun magazines stay untouched. */
    @GameTest(template = "platform")
    public static void oldShotgunMagazinesStay(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // The arguments are ammo, capacity, rounds: an 8-round magazine holding 5.
        p.getInventory().setItem(3, MagazineItem.create(new MagazineContents(AmmoClass.SHOTGUN.ammoId(), 8, 5)));
        // An empty 8-round magazine marked neutral for shotgun casings, a second kind of existing
        // magazine.
        p.getInventory().setItem(4, MagazineItem.create(
                new MagazineContents(AmmoClass.SHOTGUN.ammoId(), 8, 0).neutral(CasingType.SHOTGUN)));
        // The conversion runs after both slots are filled, so it sees both magazines.
        LegacyAmmo.convertPlayer(p);

        // Slots 3 and 4 are read back after the conversion; orElseThrow fails the test if either
        // stack no longer holds magazine contents.
        MagazineContents full = MagazineItem.contents(p.getInventory().getItem(3)).orElseThrow();
        helper.assertValueEqual(full.capacity(), 8, "still an 8");
        helper.assertValueEqual(full.rounds(), 5, "rounds kept");
        MagazineContents empty = MagazineItem.contents(p.getInventory().getItem(4)).orElseThrow();
        // For the empty magazine only the capacity is compared; its zero rounds are not checked.
        helper.assertValueEqual(empty.capacity(), 8, "the empty one too");

        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    /** The material works offers a magazine of every form. */
    @GameTest(template = "platform")
    public static void materialWorksOffersEveryForm(GameTestHelper helper) {
        // Only which keys appear matters, not the order in which the recipes come.
        Set<String> made = new HashSet<>();
        // Each recipe r has an id and a value whose result stack is read; stacks without magazine
        // contents add nothing because of ifPresent.
        for (var r : MagazineMaking.magazines(helper.getLevel())) {
            // Keys use the ammo path plus capacity and form, for example "empty_rifle/75/box".
            MagazineItem.contents(r.value().resultStack())
                    .ifPresent(c -> made.add(c.ammoId().getPath() + "/" + c.capacity() + "/" + c.form()));
        }
        for (String f : List.of("empty_rifle/75/box", "empty_rifle/30/rifle",
                "empty_pistol/15/pistol", "empty_pistol/30/smg",
                "empty_shotgun/8/shotgun",
                "empty_p90/50/p90")) {
            // The whole set goes into the message, so a failure shows what was made in place of
            // the missing key.
            helper.assertTrue(made.contains(f), "material works makes " + f + " (" + made + ")");
        }
        // The rifle box keeps its old id (saved selections stay valid).
        helper.assertTrue(MagazineMaking.magazines(helper.getLevel()).stream()
                        .anyMatch(r -> r.id().equals(MagazineMaking.id(CasingType.RIFLE, 75))),
                "the 75 box keeps its recipe id (saved selections stay valid)");
        // No drums and no 20-shell shotgun magazines.
        helper.assertFalse(made.stream().anyMatch(f -> f.startsWith("empty_shotgun/20/") || f.contains("drum")),
                "no drums");
        helper.succeed();
    }

    /** The creative tab shows every magazine form. */
    @GameTest(template = "platform")
    public static void creativeTabShowsEveryForm(GameTestHelper helper) {
        // Holds every stack in the order fillCreativeTab hands them out.
        List<ItemStack> out = new ArrayList<>();
        // Collects every stack the tab offers and ignores its visibility.
        MagazineItem.fillCreativeTab(new CreativeModeTab.Output() {
            @Override
            public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
                out.add(stack);
            }
        });
        Set<String> forms = new HashSet<>();
        for (ItemStack s : out) {
            // Here the ammo path has no "empty_" prefix, unlike the recipe results above, for
            // example "rifle/75/box".
            MagazineItem.contents(s).ifPresent(c -> forms.add(c.ammoId().getPath() + "/" + c.capacity() + "/" + c.form()));
        }
        // The same six magazines that the recipe test expects, written with the bare ammo path.
        for (String f : List.of("rifle/75/box", "rifle/30/rifle", "shotgun/8/shotgun", "p90/50/p90",
                "pistol/15/pistol", "pistol/30/smg")) {
            helper.assertTrue(forms.contains(f), "creative tab has " + f + " (" + forms + ")");
        }
        // A 20-shell shotgun entry or any "drum" form fails the test.
        helper.assertFalse(forms.stream().anyMatch(f -> f.startsWith("shotgun/20/") || f.contains("drum")),
                "no drums");
        helper.succeed();
    }
}
