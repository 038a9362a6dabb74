/*
 * Game tests that put the mod's armor on live survival players and check what actually reaches
 * them: armor, toughness and knockback attributes, bullet and explosion damage, vest pockets, the
 * magazine chosen for a reload, drops, camouflage and night vision. Small helpers build a piece by
 * id, equip a whole set and tick once, make full rifle magazines and loose rifle rounds, clear
 * spawn protection and resolve a damage type by namespace and path. Each test creates its own
 * players and removes them before succeed. The drop tests finish one tick later inside
 * runAfterDelay, so the spawned item entities can be searched.
 */
package com.selrino.gametest;

import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.selrino.ammo.AmmoClass;
import com.selrino.armor.ArmorEffects;
import com.selrino.armor.ArmorSet;
import com.selrino.armor.LiveVestHandler;
import com.selrino.armor.TacticalArmorItem;
import com.selrino.armor.VestContents;
import com.selrino.armor.VestSlot;
import com.selrino.magazine.InsertedMagazine;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineFinder;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.MagazineReload;
import com.selrino.pouch.AmmoPouch;
import com.selrino.pouch.PouchAccess;
import com.selrino.registry.ModArmor;
import com.selrino.registry.ModItems;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Schutzwesten und Sets im Spiel: Punkte, Zähigkeit, Rückstoss, Ballistik, Tragen,
 * Tagsets, Drops und Taschen im Vest. Kopf, Brust, Beine und Stiefel müssen auf dem
 * tragenden Spieler ankommen, Roh-Itemdaten reichen nicht.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("selrino")
public class ArmorGameTests {

    /**
     * The four worn armor slots. piecesSitInTheirSlots checks every registered piece against this
     * list, so a piece bound to a hand or body slot fails there.
     */
    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Menu index of the first vest slot in the player's inventory menu.
     * vestSlotKeepsDirectStackChanges adds the pocket number to it (58 + 3 = 61 for pocket 3) and
     * fails if that slot is not a VestSlot.
     */
    private static final int VEST_START = 58;

    /**
     * Makes a fresh single stack of the registered piece with this id, looked up in
     * ModArmor.PIECES by the same id strings that ArmorSet pieces and the tests below use.
     */
    static ItemStack piece(String id) {
        return new ItemStack(ModArmor.PIECES.get(id).get());
    }

    /**
     * Puts each piece of the set into the slot its type names and overwrites whatever was there,
     * so calling this on a player with a partial or foreign set leaves the complete set.
     */
    static void equip(ServerPlayer p, ArmorSet set) {
        for (var piece : set.pieces())
            p.setItemSlot(piece.type().getSlot(), piece(piece.id()));
        p.doTick();   // zieht die Set-Modifier nach
    }

    /**
     * Makes a full rifle magazine, 30 of 30 rounds of the rifle ammo id, which the reload tests
     * expect to load as 30 rounds.
     */
    static ItemStack rifleMagazine() {
        return MagazineItem.create(new MagazineContents(AmmoClass.RIFLE.ammoId(), 30, 30));
    }

    /**
     * Makes a loose TACZ ammo stack of the rifle ammo id. The pocket tests depend on the count:
     * for example, 12 rounds put into an 8-round pocket leave 4.
     */
    static ItemStack rifleRounds(int count) {
        return AmmoItemBuilder.create().setId(AmmoClass.RIFLE.ammoId()).setCount(count).build();
    }

    /**
     * spawnInvulnerableTime abräumen: ein eben gespawnter Spieler schluckt sonst jeden
     * Schaden.
     */
    static ServerPlayer vulnerable(ServerPlayer p) {
        // Sets the private field by reflection, looked up on ServerPlayer itself, so only a field
        // declared in that class is found.
        try {
            var f = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
            f.setAccessible(true);
            f.setInt(p, 0);
        } catch (ReflectiveOperationException e) {
            // If the field is missing, the test fails here, instead of hurt being swallowed and a
            // misleading damage number being reported later.
            throw new IllegalStateException("spawnInvulnerableTime not found", e);
        }
        return p;
    }

    /** Schadensart aus Vanilla oder TACZ. */
    static DamageSource damage(GameTestHelper helper, String namespace, String path) {
        // Builds the damage-type key from namespace and path and asks the level's damage sources
        // for it, so vanilla and TACZ types go through the same registry lookup.
        return helper.getLevel().damageSources().source(
                ResourceKey.create(Registries.DAMAGE_TYPE,
                        ResourceLocation.fromNamespaceAndPath(namespace, path)));
    }

    // ----------------------------------------------------- Items und Tags

    @GameTest(template = "platform")
    public static void armorSetValuesMatchCatalog(GameTestHelper helper) {
        // Uses one fresh player per set and removes it at the end of the iteration, so modifiers
        // from one set never carry over into the next comparison.
        for (ArmorSet set : ArmorSet.values()) {
            ServerPlayer p = TestPlayers.survival(helper);
            equip(p, set);

            // Armor points are read from the ticked player, not summed from item data, so the set
            // modifiers are included.
            helper.assertValueEqual(p.getArmorValue(), set.totalArmor(), set.id() + " armor points");

            // Toughness is compared with a 1e-4 tolerance because the attribute value is a double
            // built from the float piece values.
            double toughness = set.pieces().stream().mapToDouble(ArmorSet.Piece::toughness).sum();
            helper.assertTrue(
                    Math.abs(p.getAttributeValue(Attributes.ARMOR_TOUGHNESS) - toughness) < 1e-4,
                    set.id() + " toughness " + p.getAttributeValue(Attributes.ARMOR_TOUGHNESS)
                            + " != " + toughness);

            // EOD bekommt 1.0 dazu, gedeckelt bei 1.0
            double knockback = Math.min(1.0, set.pieces().stream()
                    .mapToDouble(ArmorSet.Piece::knockback).sum()
                    + (set == ArmorSet.EOD ? 1.0 : 0.0));
            // Worked example: on EOD, pieces summing to 0.4 give 0.4 + 1.0 = 1.4, which is capped
            // to 1.0; on any other set, 0.4 stays 0.4.
            helper.assertTrue(
                    Math.abs(p.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) - knockback) < 1e-4,
                    set.id() + " knockback resistance "
                            + p.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) + " != " + knockback);

            // These last two checks use only catalog data, with 1e-6 of slack on the 0.30
            // ballistic ceiling for float rounding.
            helper.assertTrue(set.totalArmor() <= 20, set.id() + " stays at or below 20 points");
            helper.assertTrue(
                    ArmorSet.combinedBallistic(set.pieces().stream().map(ArmorSet.Piece::ballistic).toList())
                            <= 0.30f + 1e-6, set.id() + " ballistic at most 0.30");

            TestPlayers.remove(helper, p);
        }
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void armorIsEnchantableRepairableAndNotTrimmable(GameTestHelper helper) {
        // Runs over every registered armor item, so a newly registered piece is covered without
        // any change to this test.
        for (TacticalArmorItem armor : ModArmor.all()) {
            ItemStack stack = new ItemStack(armor);
            String id = armor.piece().id();

            helper.assertTrue(stack.isEnchantable(), id + " enchantable");
            helper.assertTrue(stack.is(ItemTags.ARMOR_ENCHANTABLE),
                    id + " takes armor enchantments (Protection)");
            helper.assertTrue(stack.is(ItemTags.DURABILITY_ENCHANTABLE),
                    id + " takes Unbreaking/Mending");

            // die Trim-Schicht passt nicht auf die Modelle
            helper.assertFalse(stack.is(ItemTags.TRIMMABLE_ARMOR),
                    id + " must not be trimmable (trim layer does not fit our models)");

            // The switch expression must cover every armor type to compile; BODY shares the chest
            // tag with CHESTPLATE.
            TagKey<Item> slotTag = switch (armor.getType()) {
                case HELMET -> ItemTags.HEAD_ARMOR;
                case CHESTPLATE, BODY -> ItemTags.CHEST_ARMOR;
                case LEGGINGS -> ItemTags.LEG_ARMOR;
                case BOOTS -> ItemTags.FOOT_ARMOR;
            };
            helper.assertTrue(stack.is(slotTag), id + " in its vanilla armor tag");

            // The repair material is chosen per set family (aramid fabric, green wool or ceramic
            // plate); a new family needs its own case here.
            ItemStack repair = switch (armor.set().family()) {
                case ARAMID -> new ItemStack(ModItems.ARAMID_FABRIC.get());
                case WOOL -> new ItemStack(Items.GREEN_WOOL);
                case CERAMIC -> new ItemStack(ModItems.CERAMIC_PLATE.get());
            };
            helper.assertTrue(armor.isValidRepairItem(stack, repair),
                    id + " repairable with " + repair.getItem());

            // Durability matters because of the Unbreaking/Mending tag checked above and because
            // the break test further down depends on it.
            helper.assertTrue(stack.isDamageableItem() && stack.getMaxDamage() > 0,
                    id + " has durability");
        }
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void setTagsMatchTheSets(GameTestHelper helper) {
        // jedes Stück liegt genau im Tag seines eigenen Sets
        for (ArmorSet set : ArmorSet.values()) {
            // Compares every set with every piece of every set. Membership must be true exactly
            // when the piece belongs to the set whose tag is being tested, so a tag that holds a
            // foreign piece, or misses one of its own, fails.
            for (ArmorSet other : ArmorSet.values())
                for (var piece : other.pieces())
                    helper.assertValueEqual(piece(piece.id()).is(set.tag()), set == other,
                            piece.id() + " in tag " + set.tag().location());
        }
        helper.succeed();
    }

    // ----------------------------------------------------- Set-Boni

    @GameTest(template = "platform")
    public static void setBonusOnlyWithAllFourPieces(GameTestHelper helper) {
        // The same player and attribute instance are used in all three stages, so the presence and
        // count of the modifier can be compared across them.
        ServerPlayer p = TestPlayers.survival(helper);
        AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);

        equip(p, ArmorSet.EOD);
        helper.assertTrue(ArmorEffects.fullSet(p, ArmorSet.EOD), "full EOD set recognised");
        helper.assertTrue(speed.getModifier(ArmorEffects.EOD_SPEED_ID) != null,
                "EOD slows down with four pieces");
        // Speed under the full EOD set, kept to prove that the next stage is faster.
        double slowed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);

        // ein fremdes Stück bricht das Set
        p.setItemSlot(EquipmentSlot.FEET, piece("kevlar_tm12_boots"));
        // The tick re-evaluates the set after the boot swap; without it, the old state would still
        // be read.
        p.doTick();
        helper.assertFalse(ArmorEffects.fullSet(p, ArmorSet.EOD), "three EOD pieces are no set");
        helper.assertTrue(speed.getModifier(ArmorEffects.EOD_SPEED_ID) == null,
                "speed malus removed with a foreign piece");
        helper.assertTrue(p.getAttributeValue(Attributes.MOVEMENT_SPEED) > slowed, "faster again");

        // zurück auf vier: Modifier stehen genau einmal bereit
        p.setItemSlot(EquipmentSlot.FEET, piece("eod_boots"));
        p.doTick();
        // Two explicit refreshes after the tick test that refreshing is idempotent: the EOD speed
        // modifier id must occur once, not three times.
        ArmorEffects.refreshSetModifiers(p);
        ArmorEffects.refreshSetModifiers(p);
        helper.assertValueEqual(speed.getModifiers().stream()
                        .filter(m -> m.id().equals(ArmorEffects.EOD_SPEED_ID)).count(), 1L,
                "no duplicate modifier");

        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    // ----------------------------------------------------- Kugelschutz

    @GameTest(template = "platform")
    public static void ballisticsReducesBulletDamage(GameTestHelper helper) {
        // Combined ballistic value of the four Kevlar pieces, pinned at 0.2535 within 5e-4; the
        // damage cases below use this b.
        float b = ArmorSet.combinedBallistic(ArmorSet.KEVLAR_TM12.pieces().stream()
                .map(ArmorSet.Piece::ballistic).toList());
        helper.assertTrue(Math.abs(b - 0.2535f) < 5e-4f, "kevlar ballistic 0.2535, was " + b);

        // panzerbrechend: Kugelschutz wirkt nur zu einem Viertel
        ServerPlayer ap = vulnerable(TestPlayers.survival(helper));
        equip(ap, ArmorSet.KEVLAR_TM12);
        // Armor-ignoring bullet: with b = 0.2535 only a quarter of the protection applies, so 10 *
        // (1 - 0.2535 * 0.25) ≈ 9.366 damage, and no armor absorb is applied on top.
        ap.hurt(damage(helper, "tacz", "bullet_ignore_armor"), 10f);
        // Loss is measured from 20, the full health the fresh test player is expected to have.
        // Each case uses its own player so the losses do not add up.
        float apLoss = 20f - ap.getHealth();
        helper.assertTrue(Math.abs(apLoss - 10f * (1f - b * 0.25f)) < 0.01f,
                "AP part loses " + apLoss);

        // reguläre Kugel: Reduktion vor der Rüstungswertung
        ServerPlayer normal = vulnerable(TestPlayers.survival(helper));
        equip(normal, ArmorSet.KEVLAR_TM12);
        DamageSource bullet = damage(helper, "tacz", "bullet");
        // Regular bullet: the damage is first cut to 10 * (1 - 0.2535) ≈ 7.465, then run through
        // the vanilla armor absorb with the player's armor and toughness; doing these steps in the
        // other order gives a different number.
        float expected = CombatRules.getDamageAfterAbsorb(normal, 10f * (1f - b),
                bullet, normal.getArmorValue(),
                (float) normal.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        normal.hurt(bullet, 10f);
        float loss = 20f - normal.getHealth();
        helper.assertTrue(Math.abs(loss - expected) < 0.01f,
                "bullet loses " + loss + ", expected " + expected);

        // ohne Rüstung kein Kugelschutz
        ServerPlayer bare = vulnerable(TestPlayers.survival(helper));
        // The bare player shows that the reduction comes from the armor and not from the damage
        // type, so the full 10 must be lost.
        bare.hurt(bullet, 10f);
        helper.assertTrue(Math.abs(20f - bare.getHealth() - 10f) < 0.01f,
                "no armor, full damage");

        for (ServerPlayer p : java.util.List.of(ap, normal, bare))
            TestPlayers.remove(helper, p);
        helper.succeed();
    }

    // ----------------------------------------------------- EOD

    @GameTest(template = "platform")
    public static void eodCutsExplosionDamage(GameTestHelper helper) {
        ServerPlayer p = vulnerable(TestPlayers.survival(helper));
        equip(p, ArmorSet.EOD);
        // The 0.6 reduction is asserted directly, so a changed value fails here before the damage
        // comparison.
        helper.assertTrue(Math.abs(ArmorEffects.explosionReduction(p) - 0.6f) < 1e-5,
                "four EOD pieces stop 60 %");

        // Explosion source with no direct entity and no causing entity.
        DamageSource blast = helper.getLevel().damageSources().explosion(null, null);
        float amount = 10f;
        Difficulty d = helper.getLevel().getDifficulty();
        // Mirrors the vanilla difficulty scaling for players: EASY turns 10 into min(6, 10) = 6,
        // HARD into 15, NORMAL keeps 10. On NORMAL, 10 * 0.4 = 4.0 then goes into the armor
        // formula.
        if (d == Difficulty.EASY) amount = Math.min(amount / 2f + 1f, amount);
        if (d == Difficulty.HARD) amount = amount * 3f / 2f;
        // EOD zieht vor der Rüstungswertung 60 % ab
        float expected = CombatRules.getDamageAfterAbsorb(p, amount * 0.4f, blast,
                p.getArmorValue(), (float) p.getAttributeValue(Attributes.ARMOR_TOUGHNESS));

        p.hurt(blast, 10f);
        float loss = 20f - p.getHealth();
        helper.assertTrue(Math.abs(loss - expected) < 0.01f,
                "explosion loses " + loss + ", expected " + expected);
        // Any explosion knockback resistance from 1.0 upward passes.
        helper.assertTrue(p.getAttributeValue(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE) >= 1.0,
                "no blast knockback");

        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    // ----------------------------------------------------- Vest-Taschen

    @GameTest(template = "platform")
    public static void vestPocketsAcceptTheRightThings(GameTestHelper helper) {
        // Only the chest piece is worn, which is enough for the pockets.
        ServerPlayer p = TestPlayers.survival(helper);
        p.setItemSlot(EquipmentSlot.CHEST, piece("kevlar_tm12_vest"));
        // This handler is built once and checked again after the chest item changes, so the test
        // expects it to follow the current chest stack rather than the one present at
        // construction.
        LiveVestHandler vest = new LiveVestHandler(p);
        helper.assertTrue(vest.active(), "vest worn");

        // Taschen 0-2 Magazine, 3-4 Munition, 5 Zubehör
        for (int i = 0; i < 3; i++)
            helper.assertTrue(vest.insertItem(i, rifleMagazine(), false).isEmpty(),
                    "magazine pocket " + i);
        // Probes that must be refused pass true as the last argument, while the fill calls pass
        // false; the count of six used pockets below comes only from the fill calls.
        helper.assertFalse(vest.insertItem(3, rifleMagazine(), true).isEmpty(),
                "no magazine in an ammo pocket");

        ItemStack rest = vest.insertItem(3, rifleRounds(12), false);
        // Inserting 12 rounds into pocket 3 returns 4, so the pocket takes 8.
        helper.assertValueEqual(rest.getCount(), 4, "ammo pocket holds 8");

        // Pocket 4 takes a whole ammo belt, so pockets 0 to 5 all end up filled.
        helper.assertTrue(vest.insertItem(4, new ItemStack(ModItems.AMMO_BELT.get()), false).isEmpty(),
                "belt fits an ammo pocket");

        helper.assertTrue(vest.insertItem(5, rifleMagazine(), false).isEmpty(),
                "utility pocket takes a magazine");

        // Hülsen und Hülsenschrott gehören nicht ins Vest ...
        helper.assertFalse(vest.insertItem(0, new ItemStack(ModItems.RIFLE_CASING.get()), true).isEmpty(),
                "no casings");
        helper.assertFalse(vest.insertItem(5, new ItemStack(ModItems.CASING_SCRAP.get()), true).isEmpty(),
                "no casing scrap");
        // ... Rüstung sowieso nicht
        helper.assertFalse(vest.insertItem(5, piece("kevlar_tm12_helmet"), true).isEmpty(),
                "no armor in pockets");

        // The contents are read back from the chest stack itself, which shows that the handler
        // stores the pockets in the item.
        NonNullList<ItemStack> stored = VestContents.read(p.getItemBySlot(EquipmentSlot.CHEST));
        helper.assertValueEqual(VestContents.used(p.getItemBySlot(EquipmentSlot.CHEST)), 6,
                "six pockets used");
        helper.assertValueEqual(stored.get(3).getCount(), 8, "rounds stored in the stack");

        // ohne Träger keine Taschen
        p.setItemSlot(EquipmentSlot.CHEST, piece("eod_chest"));
        // Same handler, new chest item: the EOD chest piece is not a carrier, so active turns
        // false and inserts are refused.
        helper.assertFalse(vest.active(), "EOD suit is no carrier");
        helper.assertFalse(vest.insertItem(0, rifleMagazine(), true).isEmpty(),
                "no pockets without a carrier");

        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void vestContentsSurviveSerialization(GameTestHelper helper) {
        // The vest is filled through VestContents.write without any player, with six entries, one
        // per pocket.
        ItemStack vest = piece("kevlar_tm12_vest");
        VestContents.write(vest, java.util.List.of(rifleMagazine(), ItemStack.EMPTY, ItemStack.EMPTY,
                rifleRounds(5), ItemStack.EMPTY, ItemStack.EMPTY));

        // Registry-aware ops are needed because encoding an item stack refers to registry entries.
        RegistryOps<Tag> ops = helper.getLevel().registryAccess().createSerializationContext(NbtOps.INSTANCE);
        Tag tag = ItemStack.CODEC.encodeStart(ops, vest).getOrThrow();
        // A full NBT round trip through ItemStack.CODEC. ItemStack.matches compares item, count
        // and components, so lost pocket data would fail it.
        ItemStack back = ItemStack.CODEC.parse(ops, tag).getOrThrow();

        helper.assertTrue(ItemStack.matches(vest, back), "vest with contents survives saving");
        helper.assertValueEqual(VestContents.read(back).get(3).getCount(), 5, "rounds kept");
        helper.succeed();
    }

    // ----------------------------------------------------- Nachladen

    @GameTest(template = "platform")
    public static void reloadTakesMagazinesFromTheVestBeforeThePouch(GameTestHelper helper) {
        // Puts a rifle magazine in both places: pouch slot 0 after unlocking the pouch, and vest
        // pocket 1.
        ServerPlayer p = TestPlayers.survival(helper);
        PouchAccess.unlock(p);
        AmmoPouch.of(p).setStackInSlot(0, rifleMagazine());
        p.setItemSlot(EquipmentSlot.CHEST, piece("kevlar_tm12_vest"));
        new LiveVestHandler(p).insertItem(1, rifleMagazine(), false);

        // Both magazines match rifle ammo and 30, so the result shows which source is searched
        // first.
        Optional<MagazineFinder.Pick> pick = MagazineFinder.pick(p, AmmoClass.RIFLE.ammoId(), 30);
        helper.assertTrue(pick.isPresent(), "a magazine is found");
        helper.assertTrue(pick.get().handler() instanceof LiveVestHandler, "the vest comes before the pouch");
        helper.assertFalse(pick.get().fromPouch(), "no pouch delay for vest magazines");
        helper.assertValueEqual(pick.get().slot(), 1, "vest pocket 1");

        // ohne Vest greift die Tasche
        p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        // With the chest slot empty, the vest magazine is gone along with the vest stack, and the
        // pouch magazine is the only candidate left.
        Optional<MagazineFinder.Pick> pouchPick = MagazineFinder.pick(p, AmmoClass.RIFLE.ammoId(), 30);
        helper.assertTrue(pouchPick.isPresent() && pouchPick.get().fromPouch(),
                "pouch used without the vest");

        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void gunReloadsFromTheVest(GameTestHelper helper) {
        // beide Fälle: leer und mit Restmunition
        for (int inGun : new int[]{0, 10}) {
            // Uses a fresh player and vest for each round count, so pocket 0 always starts with
            // one full magazine.
            ServerPlayer p = TestPlayers.survival(helper);
            p.setItemSlot(EquipmentSlot.CHEST, piece("kevlar_tm12_vest"));
            new LiveVestHandler(p).insertItem(0, rifleMagazine(), false);

            // A TACZ AK holding the loop's round count, with an inserted magazine recorded as
            // rifle ammo, 30, 0.
            ItemStack ak = GunItemBuilder.create()
                    .setId(ResourceLocation.fromNamespaceAndPath("tacz", "ak47"))
                    .setAmmoCount(inGun).build();
            InsertedMagazine.set(ak, new MagazineContents(AmmoClass.RIFLE.ammoId(), 30, 0));
            p.getInventory().setItem(0, ak);

            helper.assertTrue(MagazineReload.canReload(p, ak), "AK can reload from the vest (" + inGun + " in gun)");
            helper.assertFalse(MagazineReload.nextFromPouch(p, ak), "no pouch delay");

            // swap returns the rounds loaded; 30 means the full vest magazine went in whole.
            int loaded = MagazineReload.swap(p, ak);
            helper.assertValueEqual(loaded, 30, "30 rounds loaded from the vest");
            helper.assertTrue(VestContents.read(p.getItemBySlot(EquipmentSlot.CHEST)).get(0).isEmpty(),
                    "full magazine taken out of pocket 0");
            // das teilweise geleerte Magazin landet im Inventar
            int partial = 0;
            // Counts inventory magazines that hold exactly the old round count. With 10 in the
            // gun, exactly one 10-round magazine must turn up; with 0, the filter never matches
            // and 0 is expected.
            for (ItemStack s : p.getInventory().items)
                partial += MagazineItem.contents(s).filter(c -> c.rounds() == inGun && inGun > 0)
                        .map(c -> 1).orElse(0);
            helper.assertValueEqual(partial, inGun > 0 ? 1 : 0,
                    "partly used magazine goes to the inventory (" + inGun + " in gun)");
            TestPlayers.remove(helper, p);
        }
        helper.succeed();
    }

    // ----------------------------------------------------- Verschieben und Verschwinden

    @GameTest(template = "platform")
    public static void shiftClickFillsTheVestFirst(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        p.setItemSlot(EquipmentSlot.CHEST, piece("kevlar_tm12_vest"));
        // Inventory indices 9 and 10 are the first main-inventory cells, and in the vanilla
        // inventory menu they are also menu slots 9 and 10, which is why quickMoveStack gets the
        // same numbers.
        p.getInventory().setItem(9, rifleMagazine());          // erste Spielerzelle
        p.getInventory().setItem(10, rifleRounds(10));

        // Shift-Klick auf die Menü-Slots 9 und 10
        p.inventoryMenu.quickMoveStack(p, 9);
        // The order matters for the asserts: the magazine moves first and lands in pocket 0, then
        // the rounds follow.
        p.inventoryMenu.quickMoveStack(p, 10);

        NonNullList<ItemStack> stored = VestContents.read(p.getItemBySlot(EquipmentSlot.CHEST));
        helper.assertTrue(stored.get(0).getItem() instanceof MagazineItem,
                "magazine went into magazine pocket 0");
        // The source cell must be empty afterwards, so the move is a transfer and not a copy.
        helper.assertTrue(p.getInventory().getItem(9).isEmpty(), "inventory slot emptied");
        // 10 Patronen auf Tasche 3, 4 und 5 verteilt
        helper.assertValueEqual(stored.get(3).getCount() + stored.get(4).getCount()
                        + stored.get(5).getCount(), 10, "all ten rounds in the vest");

        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void vestSlotKeepsDirectStackChanges(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        p.setItemSlot(EquipmentSlot.CHEST, piece("kevlar_tm12_vest"));
        // Pocket 3 starts with 4 rounds.
        new LiveVestHandler(p).insertItem(3, rifleRounds(4), false);

        // die Vest-Slots stehen im Menü ab Index 58
        Slot slot = p.inventoryMenu.slots.get(VEST_START + 3);
        helper.assertTrue(slot instanceof VestSlot, "vest slot at menu index " + (VEST_START + 3));

        // änderung auf der gelieferten Kopie reicht
        ItemStack shown = slot.getItem();
        // The growth from 4 to 6 is expected in the chest item only after setChanged on the next
        // line.
        shown.grow(2);
        slot.setChanged();
        helper.assertValueEqual(VestContents.read(p.getItemBySlot(EquipmentSlot.CHEST))
                .get(3).getCount(), 6, "change written back");

        // von außen geleert: setChanged darf den alten Stand nicht zurückschreiben
        slot.getItem();
        // Pocket 3 is emptied through a separate handler, behind the slot's back. The view fetched
        // just before still shows 6, and setChanged must not write those 6 back.
        new LiveVestHandler(p).extractItem(3, 6, false);
        slot.setChanged();
        helper.assertTrue(VestContents.read(p.getItemBySlot(EquipmentSlot.CHEST))
                .get(3).isEmpty(), "no stale write-back");

        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    @GameTest(template = "platform")
    public static void vestContentsFallOutWhenTheVestBreaks(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        p.setItemSlot(EquipmentSlot.CHEST, piece("kevlar_tm12_vest"));
        new LiveVestHandler(p).insertItem(0, rifleMagazine(), false);

        ItemStack vest = p.getItemBySlot(EquipmentSlot.CHEST);
        // Damage beyond the maximum makes the break certain, whatever the current damage is.
        vest.hurtAndBreak(vest.getMaxDamage() + 10, p, EquipmentSlot.CHEST);
        helper.assertTrue(p.getItemBySlot(EquipmentSlot.CHEST).isEmpty(), "vest broke");

        // Drops are searched one tick later within 3 blocks of the player's block position; any
        // item entity holding a magazine counts.
        helper.runAfterDelay(1L, () -> {
            AABB box = new AABB(p.blockPosition()).inflate(3);
            boolean dropped = helper.getLevel().getEntitiesOfClass(ItemEntity.class, box).stream()
                    .anyMatch(e -> e.getItem().getItem() instanceof MagazineItem);
            helper.assertTrue(dropped, "magazine fell out");
            TestPlayers.remove(helper, p);
            helper.succeed();
        });
    }

    @GameTest(template = "platform")
    public static void vestContentsFallOutWhenTheItemIsDestroyed(GameTestHelper helper) {
        // No player here: the filled vest is spawned as a loose item at 2.5, 2, 2.5 relative to
        // the test structure.
        ItemStack vest = piece("kevlar_tm12_vest");
        VestContents.write(vest, java.util.List.of(rifleMagazine(),
                ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY));

        Vec3 pos = helper.absoluteVec(new Vec3(2.5, 2, 2.5));
        ItemEntity entity = new ItemEntity(helper.getLevel(), pos.x, pos.y, pos.z, vest);
        helper.getLevel().addFreshEntity(entity);
        // genug Schaden, um das liegende Item zu zerstören
        entity.hurt(helper.getLevel().damageSources().generic(), 20f);

        helper.runAfterDelay(1L, () -> {
            // Both checks run one tick after the hit: the vest entity must be removed, and a
            // magazine entity must exist within 3 blocks of the spawn position.
            helper.assertTrue(entity.isRemoved(), "vest item destroyed");
            AABB box = new AABB(BlockPos.containing(pos)).inflate(3);
            boolean dropped = helper.getLevel().getEntitiesOfClass(ItemEntity.class, box).stream()
                    .anyMatch(e -> e.getItem().getItem() instanceof MagazineItem);
            helper.assertTrue(dropped, "magazine fell out of the destroyed vest");
            helper.succeed();
        });
    }

    @GameTest(template = "platform")
    public static void vestKeepsItsContentsWhenTakenOff(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        p.setItemSlot(EquipmentSlot.CHEST, piece("kevlar_tm12_vest"));
        new LiveVestHandler(p).insertItem(2, rifleMagazine(), false);

        // ablegen speichert den Inhalt, übernehmen lädt ihn wieder
        ItemStack off = p.getItemBySlot(EquipmentSlot.CHEST).copy();
        // The copy taken just before keeps the contents, so emptying the chest slot must not
        // affect it.
        p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        helper.assertTrue(VestContents.read(off).get(2).getItem() instanceof MagazineItem,
                "contents travel with the vest");

        ServerPlayer other = TestPlayers.survival(helper);
        // The copied stack goes onto a second player, and a new handler on that player must see
        // the magazine in pocket 2.
        other.setItemSlot(EquipmentSlot.CHEST, off);
        helper.assertTrue(new LiveVestHandler(other).getStackInSlot(2).getItem() instanceof MagazineItem,
                "another player wears the same contents");

        TestPlayers.remove(helper, p);
        TestPlayers.remove(helper, other);
        helper.succeed();
    }

    // ----------------------------------------------------- Tarnung

    @GameTest(template = "platform", batch = "armor_camo")
    public static void ghillieHidesSneakingPlayers(GameTestHelper helper) {
        // This test runs in its own batch, armor_camo, apart from the default batch of the other
        // tests.
        ServerPlayer p = TestPlayers.survival(helper);
        equip(p, ArmorSet.GHILLIE);
        Zombie zombie = helper.spawn(EntityType.ZOMBIE, new BlockPos(4, 2, 4));
        zombie.setNoAi(true);   // keine eigene Zielsuche
        // The zombie is placed at 0.75 of its own follow range along x. With a range of 40, for
        // example, that is 30 blocks: inside the plain range but beyond the 20 blocks a halved
        // sight allows.
        double range = zombie.getAttributeValue(Attributes.FOLLOW_RANGE);
        zombie.moveTo(p.getX() + range * 0.75, p.getY(), p.getZ());   // innerhalb, aber zu weit

        p.setPose(Pose.CROUCHING);
        helper.assertTrue(Math.abs(ArmorEffects.sightFactor(p) - 0.5f) < 1e-5,
                "sneaking ghillie halves sight");

        // setTarget is called directly and then read back; the test expects the assignment to be
        // refused while the player sneaks in ghillie.
        zombie.setTarget(p);
        helper.assertTrue(zombie.getTarget() == null, "zombie at 3/4 range does not notice a sneaking ghillie");

        // stehen gibt den Spieler preis
        p.setPose(Pose.STANDING);
        zombie.setTarget(p);
        helper.assertTrue(zombie.getTarget() == p, "standing up gives the player away");

        // ein angegriffener Mob wehrt sich trotzdem
        zombie.setTarget(null);
        p.setPose(Pose.CROUCHING);
        // Recording the player as the last attacker is the exception: even while the player
        // crouches, the target must stick.
        zombie.setLastHurtByMob(p);
        zombie.setTarget(p);
        helper.assertTrue(zombie.getTarget() == p, "an attacked mob fights back");

        // The zombie is discarded explicitly because helper.spawn put it into the shared level.
        zombie.discard();
        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    // ----------------------------------------------------- Nachtsichtgerät

    @GameTest(template = "platform")
    public static void nightVisionNeedsTheFullNightRaiderSet(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        p.setItemSlot(EquipmentSlot.HEAD, piece("night_raider_helmet"));
        // The helmet alone must return false and give no effect.
        helper.assertFalse(ArmorEffects.activateNightVision(p), "helmet alone is not enough");

        equip(p, ArmorSet.NIGHT_RAIDER);
        helper.assertTrue(ArmorEffects.activateNightVision(p), "full set switches it on");
        helper.assertTrue(p.hasEffect(MobEffects.NIGHT_VISION), "night vision active");
        // 400 ticks are 20 seconds at 20 ticks per second.
        helper.assertValueEqual(p.getEffect(MobEffects.NIGHT_VISION).getDuration(), 400,
                "20 seconds");
        // A second call right away must return false.
        helper.assertFalse(ArmorEffects.activateNightVision(p), "cooldown blocks a second use");

        TestPlayers.remove(helper, p);
        helper.succeed();
    }

    // ----------------------------------------------------- Slots und Registry

    @GameTest(template = "platform")
    public static void piecesSitInTheirSlots(GameTestHelper helper) {
        // jedes Stück sitzt im Rüstungsslot seines Typs
        for (TacticalArmorItem armor : ModArmor.all()) {
            // The slot reported by the item must equal the slot of its catalog piece type.
            helper.assertValueEqual(armor.getEquipmentSlot(), armor.piece().type().getSlot(), armor.piece().id() + " slot");
            helper.assertTrue(java.util.List.of(ARMOR).contains(armor.getEquipmentSlot()),
                    armor.piece().id() + " is worn armor");
        }
        // 16 means four sets of four pieces; adding or removing a piece changes this count.
        helper.assertValueEqual(ModArmor.all().size(), 16, "four complete sets registered");
        helper.succeed();
    }
}
