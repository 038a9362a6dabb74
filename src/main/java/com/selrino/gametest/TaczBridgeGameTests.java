/*
 * Checks that a TacZ gun can reload from the mod's ammo pouch through TacZ's own reload methods.
 * The helpers build TacZ gun and ammo stacks from ids in the tacz namespace, or from an AmmoClass
 * ammo id. The test equips a survival test player, fills pouch slot 0, and calls canReload and
 * findAndExtractInventoryAmmo on the gun item directly.
 */
package com.selrino.gametest;

import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.api.item.gun.AbstractGunItem;
import com.selrino.ammo.AmmoClass;
import com.selrino.compat.AmmoSources;
import com.selrino.pouch.AmmoPouch;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Exercises the bridge to TacZ's own reload code paths.
 */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class TaczBridgeGameTests {

    static ResourceLocation tacz(String path) {
        return ResourceLocation.fromNamespaceAndPath("tacz", path);
    }

    /**
     * Builds a gun stack with the given number of rounds already loaded; 0 gives an empty gun.
     */
    static ItemStack gun(String id, int ammo) {
        return GunItemBuilder.create().setId(tacz(id)).setAmmoCount(ammo).build();
    }

    static ItemStack ammo(String id, int count) {
        return AmmoItemBuilder.create().setId(tacz(id)).setCount(count).build();
    }

    /**
     * Same as the id-based overload, but takes the ammo id from the AmmoClass.
     */
    static ItemStack ammo(AmmoClass cls, int count) {
        return AmmoItemBuilder.create().setId(cls.ammoId()).setCount(count).build();
    }

    /**
     * An empty M870 can only be filled from the pouch: AbstractGunItem#canReload
     * and #findAndExtractInventoryAmmo read it through the combined handler
     * AmmoSources.combine builds.
     */
    @GameTest(template = "platform")
    public static void manualFeedGunReloadsFromPouch(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        ItemStack m870 = gun("m870", 0);
        p.setItemInHand(InteractionHand.MAIN_HAND, m870);
        AbstractGunItem gunItem = (AbstractGunItem) m870.getItem();

        // The pouch is still empty here, so this baseline shows the player has no usable shells
        // before the pouch is filled.
        helper.assertFalse(gunItem.canReload(p, m870), "no ammo anywhere -> no reload");

        AmmoPouch.of(p).setStackInSlot(0, ammo(AmmoClass.SHOTGUN, 10));
        helper.assertTrue(gunItem.canReload(p, m870), "shells in pouch -> reload possible");

        // Builds the same combined handler of pouch and player inventory that the reload reads
        // from, and passes it to the extraction call directly.
        IItemHandler combined = AmmoSources.combine(p,
                p.getCapability(Capabilities.ItemHandler.ENTITY, null));
        // Asks for 4 rounds; taking them from the 10 shells in the pouch should leave 6 there.
        int got = gunItem.findAndExtractInventoryAmmo(combined, m870, 4);
        helper.assertValueEqual(got, 4, "extracted");
        helper.assertValueEqual(AmmoPouch.of(p).getStackInSlot(0).getCount(), 6, "pouch reduced");

        // The test player is removed before succeed.
        TestPlayers.remove(helper, p);
        helper.succeed();
    }
}
