/*
 * Tests how guns read from TACZ's index are moved onto the mod's ammo classes. A gun of a known
 * family has its ammo id and capacity replaced by its class's, while AmmoUnification.originalAmmo
 * still reports the round it was defined with; a gun of no known family keeps both. The second
 * test checks the class rules directly. The third checks that a gun whose old magazine holds more
 * than its class allows keeps only what the new magazine holds, with the rest handed out loose.
 */
package com.selrino.compat.tacz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selrino.TestMod;
import com.selrino.ammo.AmmoClass;
import com.selrino.magazine.InsertedMagazine;
import com.selrino.magazine.MagazineContents;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** A TACZ gun read from TACZ's index fires its class's ammo, at its class's capacity. */
class AmmoUnificationTest {

    @Test
    void gunIndexFiresItsClassAmmo() {
        TestMod.load();
        // An SMG defined on 9mm with 25 rounds should come out as a pistol-class gun with the
        // large pistol magazine.
        TestMod.gun("tacz:test_mp5", "smg", "{\"ammo\":\"tacz:9mm\",\"ammo_amount\":25}");
        // The flamer type and the other mod's fuel match no family, so this gun's data is left as
        // defined.
        TestMod.gun("tacz:test_flamer", "flamer", "{\"ammo\":\"othermod:fuel\",\"ammo_amount\":100}");
        GunData mp5 = TimelessAPI.getCommonGunIndex(ResourceLocation.parse("tacz:test_mp5")).orElseThrow().getGunData();
        assertEquals(AmmoClass.PISTOL.ammoId(), mp5.getAmmoId());
        assertEquals(AmmoClass.PISTOL.largeSize(), mp5.getAmmoAmount(), "an SMG takes the large pistol magazine");
        assertEquals(ResourceLocation.parse("tacz:9mm"), AmmoUnification.originalAmmo(mp5), "and keeps its rounds' looks");
        GunData flamer = TimelessAPI.getCommonGunIndex(ResourceLocation.parse("tacz:test_flamer")).orElseThrow().getGunData();
        assertEquals(ResourceLocation.parse("othermod:fuel"), flamer.getAmmoId(), "a gun of no known family keeps its ammo");
        assertEquals(100, flamer.getAmmoAmount());
    }

    @Test
    void classRules() {
        assertEquals(Optional.of(AmmoClass.SNIPER), AmmoClass.legacy(ResourceLocation.parse("tacz:50bmg")));
        assertEquals(Optional.of(AmmoClass.P90), AmmoClass.legacy(ResourceLocation.parse("tacz:57x28")));
        assertEquals(Optional.empty(), AmmoClass.legacy(ResourceLocation.parse("othermod:9mm")));
        // For "mg", 100 rounds maps to the large rifle size and 44 to the small one, while "rpg"
        // keeps its 1.
        assertEquals(AmmoClass.RIFLE.largeSize(), AmmoClass.capacityFor("mg", 100));
        assertEquals(AmmoClass.RIFLE.smallSize(), AmmoClass.capacityFor("mg", 44), "a light MG stays small");
        assertEquals(1, AmmoClass.capacityFor("rpg", 1), "launchers keep their own capacity");
        // A legacy 5.56 magazine holding 50 rounds converts to the P90 class, not to rifle.
        assertEquals(AmmoClass.P90.ammoId(), LegacyAmmo.convertMagazine(new MagazineContents(
                ResourceLocation.parse("tacz:556x45"), 50, 0)).orElseThrow().ammoId(), "a 50-round rifle magazine is a P90's");
    }

    @Test
    void aGunsLegacyMagazineHandsOutTheRoundsItCanNoLongerHold() {
        TestMod.gun("tacz:test_uzi", "smg", "{\"ammo\":\"tacz:9mm\",\"ammo_amount\":50}");
        ServerPlayer player = TestMod.player(0.5, 70, 40.5);
        ItemStack gun = GunItemBuilder.create().setId(ResourceLocation.parse("tacz:test_uzi")).setAmmoCount(50).build();
        // The legacy 50-round magazine is set on a gun whose ammo count is also 50, before
        // conversion.
        InsertedMagazine.set(gun, new MagazineContents(ResourceLocation.parse("tacz:9mm"), 50, 0));
        player.getInventory().setItem(0, gun);
        LegacyAmmo.convertPlayer(player);

        // After conversion the gun's loaded count equals the new magazine's capacity, and the
        // pistol-class rounds in the inventory make up the difference; a capacity of 30, say,
        // would leave 20 loose.
        int kept = ((IGun) gun.getItem()).getCurrentAmmoCount(gun);
        assertEquals(InsertedMagazine.get(gun).orElseThrow().capacity(), kept, "the gun keeps what its magazine holds");
        int loose = player.getInventory().items.stream().filter(s -> s.getItem() instanceof IAmmo a
                && a.getAmmoId(s).equals(AmmoClass.PISTOL.ammoId())).mapToInt(ItemStack::getCount).sum();
        assertEquals(50, kept + loose, "the rest are handed out loose");
    }
}
