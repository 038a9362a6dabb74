/*
 * Game tests cover several mod features: standard 9mm rounds fire no tracers, the RPK and AA-12
 * take normal rifle and shotgun magazines, legacy drums convert to normal magazines, every
 * magazine has its own shaped crafting recipe, the boss's judgment uses its own arcs instead of
 * vanilla lightning, /kill ends a boss mid phase change, and casings clink on the ground. Tests
 * that watch the game register NeoForge event listeners, which collect into lists or counters. A
 * delayed callback then unregisters each listener before it asserts, so a failing assertion never
 * leaves a listener on the bus. The casing tests share listen and throwCasing. listen records
 * casing sounds inside the test room with their height above the floor, and throwCasing spawns a
 * physics casing that no player can pick up during the test.
 */
package com.selrino.gametest;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.entity.EntityKineticBullet;
import com.selrino.ammo.AmmoClass;
import com.selrino.ammo.AmmoVariant;
import com.selrino.combat.GunRounds;
import com.selrino.drop.PhysicsItemEntity;
import com.selrino.magazine.MagazineContents;
import com.selrino.magazine.MagazineForm;
import com.selrino.magazine.MagazineItem;
import com.selrino.magazine.MagazineSizes;
import com.selrino.magazine.MagazineSpec;
import com.selrino.registry.CommandoBoss;
import com.selrino.registry.ModItems;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class MagazineBossAndCasingClinkGameTests {

    /**
     * Tests in one batch run side by side in the same level, which is why the bullet listener
     * checks the owner and the sound listener checks an area.
     */
    static final String BATCH = "magazines_and_clinks";

    /* ----- 9mm firing ---------------------------------------------------- */

    @GameTest(template = "platform", timeoutTicks = 300, batch = BATCH)
    public static void standardRoundsFireNoTracer(GameTestHelper helper) {
        ServerPlayer p = VariantGameTests.withGun(helper, "glock_17", 5);
        // GunRounds.set gives one variant per round, five here and all STANDARD, so no round this
        // player fires is a tracer variant.
        GunRounds.set(p.getMainHandItem(), List.of(
                AmmoVariant.STANDARD, AmmoVariant.STANDARD, AmmoVariant.STANDARD,
                AmmoVariant.STANDARD, AmmoVariant.STANDARD));

        // A copy-on-write list lets the callback read and print the list while the listener can
        // still add to it.
        List<Boolean> tracers = new CopyOnWriteArrayList<>();
        Consumer<EntityJoinLevelEvent> onJoin = e -> {
            // The owner check keeps bullets of any other shooter out of the count.
            if (e.getEntity() instanceof EntityKineticBullet b && b.getOwner() == p) {
                tracers.add(b.isTracerAmmo());
            }
        };
        // LOWEST priority with cancelled events skipped, so only bullets that really join the
        // level are counted.
        NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST, false,
                EntityJoinLevelEvent.class, onJoin);

        // The same draw-then-wait order as the reload test: the shots below only start once the
        // draw cooldown has reached 0.
        var op = IGunOperator.fromLivingEntity(p);
        op.initialData();
        op.draw(p::getMainHandItem);
        // Every tick with the cooldown at 0 tries a shot, so the check comes after many tries;
        // only bullets that actually join the level are recorded.
        helper.onEachTick(() -> {
            RealTime.sleep(25);
            p.doTick();
            // A shot is tried only once the draw cooldown has run out.
            if (op.getSynDrawCoolDown() == 0) {
                // Pitch 0 at the player's current yaw: shoots level, straight ahead.
                op.shoot(() -> 0.0f, () -> p.getYRot());
            }
        });
        // At 120 ticks this runs well inside the 300-tick timeout.
        helper.runAfterDelay(120, () -> {
            // Unregistered before the assertions, so a failing one doesn't leave the listener on
            // the bus.
            NeoForge.EVENT_BUS.unregister(onJoin);
            TestPlayers.remove(helper, p);
            // An empty list would let the no-tracer check pass without a single shot.
            helper.assertFalse(tracers.isEmpty(), "bullets fired");
            helper.assertFalse(tracers.contains(true),
                    "no tracer for standard rounds: " + tracers);
            helper.succeed();
        });
    }

    /* ----- one magazine per weapon -------------------------------------- */

    static ResourceLocation tacz(String path) {
        // For example, tacz("rpk") gives tacz:rpk, the id used to look up gun data.
        return ResourceLocation.fromNamespaceAndPath("tacz", path);
    }

    static int capacity(String gun) {
        // orElseThrow fails the test at once when the gun index has no entry for the id.
        return TimelessAPI.getCommonGunIndex(tacz(gun)).orElseThrow()
                .getGunData().getAmmoAmount();
    }

    static MagazineContents made(String gun) {
        // An empty gun stack is built and MagazineSpec is asked which magazine it takes; a gun
        // that takes none fails the test here.
        return MagazineSpec.magazineFor(TaczBridgeGameTests.gun(gun, 0)).orElseThrow();
    }

    @GameTest(template = "platform", batch = BATCH)
    public static void rpkAndAa12TakeNormalMagazines(GameTestHelper helper) {
        // No magazine form id may contain "drum".
        helper.assertTrue(java.util.Arrays.stream(MagazineForm.values())
                        .noneMatch(f -> f.id().contains("drum")), "no drum form any more");

        // A light machine gun holds a rifle magazine; a shotgun a shell
        // magazine.
        helper.assertValueEqual(capacity("rpk"), 30, "RPK holds a rifle magazine");
        helper.assertValueEqual(capacity("aa12"), 8, "AA-12 holds a shotgun magazine");
        // form() returns the form's id string, so it is compared with "rifle" rather than with the
        // enum constant.
        helper.assertValueEqual(made("rpk").form(), "rifle",
                "the RPK's magazine is a normal rifle magazine");
        helper.assertValueEqual(made("rpk").capacity(), 30, "of 30 rounds");
        helper.assertValueEqual(made("aa12").form(), "shotgun",
                "the AA-12's magazine is a normal shotgun magazine");
        helper.assertValueEqual(made("aa12").capacity(), 8, "of 8 shells");
        // The shotgun ammo has exactly one magazine size, 8.
        helper.assertValueEqual(MagazineSizes.sizes(AmmoClass.SHOTGUN.ammoId()), List.of(8),
                "shotgun magazines: only the 8");

        // And they actually fit their guns.
        ServerPlayer p = TestPlayers.survival(helper);
        // The finally removes the test player even when an assertion throws.
        try {
            // Each gun starts empty, so canReload is judged on the magazine alone.
            ItemStack rpk = TaczBridgeGameTests.gun("rpk", 0);
            p.setItemInHand(InteractionHand.MAIN_HAND, rpk);
            p.getInventory().setItem(5, MagazineItem.create(new MagazineContents(
                    AmmoClass.RIFLE.ammoId(), 30, 30).withForm(MagazineForm.RIFLE)));
            // A full 30-round rifle magazine sits in slot 5 while the RPK is held.
            helper.assertTrue(com.selrino.magazine.MagazineReload.canReload(p, rpk),
                    "the RPK takes the AK magazine");

            ItemStack aa12 = TaczBridgeGameTests.gun("aa12", 0);
            p.setItemInHand(InteractionHand.MAIN_HAND, aa12);
            // Slot 5 is reused, replacing the rifle magazine, so the AA-12 check can't pass on it.
            p.getInventory().setItem(5, MagazineItem.create(new MagazineContents(
                    AmmoClass.SHOTGUN.ammoId(), 8, 8).withForm(MagazineForm.SHOTGUN)));
            helper.assertTrue(com.selrino.magazine.MagazineReload.canReload(p, aa12),
                    "the AA-12 takes the shotgun magazine");
        } finally {
            TestPlayers.remove(helper, p);
        }
        // Reached only when every assertion passed, since a failing one throws out through the
        // finally.
        helper.succeed();
    }

    /* ----- old drums become normal magazines ----------------------------- */

    static int looseRounds(ServerPlayer p, ResourceLocation ammoId) {
        // Rounds are summed over every slot that holds an ammo item with the given id; for
        // example, stacks of 32 and 13 give 45.
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.getItem() instanceof IAmmo ammo && ammo.getAmmoId(s).equals(ammoId)) {
                n += s.getCount();
            }
        }
        return n;
    }

    @GameTest(template = "platform", batch = BATCH)
    public static void oldDrumsBecomeNormalMagazines(GameTestHelper helper) {
        ServerPlayer p = TestPlayers.survival(helper);
        // full supplies only the ammo id and the loaded value for the drum built below.
        MagazineContents full = new MagazineContents(AmmoClass.RIFLE.ammoId(), 75, 75);
        // A legacy 75-round drum, loaded like a full one. Converting it gives a 30-round rifle
        // magazine and returns 75 - 30 = 45 rounds loose.
        p.getInventory().setItem(3, MagazineItem.create(
                new MagazineContents(full.ammoId(), 75, full.loaded(), 0, "drum")));
        // A second legacy drum, with the neutral shotgun id and the form "shotgun_drum", goes in
        // slot 4 so that one conversion call handles both.
        p.getInventory().setItem(4, MagazineItem.create(
                new MagazineContents(MagazineContents.neutralId(com.selrino.ammo.CasingType.SHOTGUN),
                        20, "", 0, "shotgun_drum")));

        // The inventory is converted in place, and the same slots 3 and 4 are read back
        // afterwards.
        com.selrino.compat.tacz.LegacyAmmo.convertPlayer(p);

        // If a slot no longer holds a magazine, orElseThrow fails the test.
        MagazineContents rifle = MagazineItem.contents(p.getInventory().getItem(3)).orElseThrow();
        MagazineContents shotgun = MagazineItem.contents(p.getInventory().getItem(4)).orElseThrow();
        // Everything is read before the player is removed; the assertions run afterwards on the
        // copies.
        int loose = looseRounds(p, AmmoClass.RIFLE.ammoId());
        TestPlayers.remove(helper, p);

        helper.assertValueEqual(rifle.capacity(), 30, "the drum is a rifle magazine now");
        helper.assertValueEqual(rifle.form(), "rifle", "in the normal form");
        helper.assertValueEqual(rifle.rounds(), 30, "filled");
        helper.assertValueEqual(loose, 45, "the other 45 rounds come back loose");
        // The shotgun drum becomes an 8-shell magazine.
        helper.assertValueEqual(shotgun.capacity(), 8, "the shotgun drum is a shotgun magazine now");
        // The shotgun drum is checked only for capacity and form, not for loose rounds.
        helper.assertValueEqual(shotgun.form(), "shotgun", "in the normal form");
        helper.succeed();
    }

    /* ----- the own crafting recipes -------------------------------------- */

    static String describe(ItemStack magazine) {
        // Falls back to the stack's own text when it holds no magazine contents.
        return MagazineItem.contents(magazine)
                .map(c -> c.ammoId().getPath() + "/" + c.capacity() + "/" + c.form())
                .orElse(magazine.toString());
    }

    @GameTest(template = "platform", batch = BATCH)
    public static void everyMagazineHasItsOwnRecipe(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Each magazine recipe from MagazineMaking gives its result stack, the exact magazine
        // expected from crafting.
        List<ItemStack> magazines = com.selrino.machine.MagazineMaking.magazines(level)
                .stream().map(h -> h.value().resultStack()).toList();
        // The count is eight, and the message lists every magazine found.
        helper.assertValueEqual(magazines.size(), 8,
                "eight magazines: " + magazines.stream().map(MagazineBossAndCasingClinkGameTests::describe).toList());

        var crafting = level.getRecipeManager()
                .getAllRecipesFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING);
        // The set lives outside the loop, so the uniqueness check covers all eight magazines.
        java.util.Set<String> patterns = new java.util.HashSet<>();
        for (ItemStack mag : magazines) {
            // A recipe counts as the magazine's own when it sits under selrino:magazine_crafting/
            // and its result has the same item and components as the magazine.
            var own = crafting.stream()
                    .filter(h -> h.id().getNamespace().equals("selrino")
                            && h.id().getPath().startsWith("magazine_crafting/")
                            && net.minecraft.world.item.ItemStack.isSameItemSameComponents(
                            h.value().getResultItem(level.registryAccess()), mag))
                    .toList();
            // Exactly one: a missing or duplicate recipe fails for this magazine.
            helper.assertValueEqual(own.size(), 1, "one own recipe for " + describe(mag));
            helper.assertTrue(own.get(0).value() instanceof net.minecraft.world.item.crafting.ShapedRecipe,
                    "a shaped recipe for " + describe(mag));
            // The cast follows the instanceof assertion, which throws on failure, so it runs only
            // for a ShapedRecipe.
            var shaped = (net.minecraft.world.item.crafting.ShapedRecipe) own.get(0).value();

            // The grid a player would type.
            List<ItemStack> grid = new java.util.ArrayList<>();
            List<String> names = new java.util.ArrayList<>();
            // A shaped recipe lists width times height ingredients in row order, the same layout
            // CraftingInput.of expects below.
            for (net.minecraft.world.item.crafting.Ingredient ing : shaped.getIngredients()) {
                ItemStack[] items = ing.getItems();
                // The first alternative of each ingredient stands in for it; an empty slot becomes
                // EMPTY and is named "-".
                ItemStack first = items.length == 0 ? ItemStack.EMPTY : items[0].copy();
                grid.add(first);
                names.add(first.isEmpty() ? "-"
                        : net.minecraft.core.registries.BuiltInRegistries.ITEM
                                .getKey(first.getItem()).getPath());
            }
            // The key is width, height and the item names, such as "3x3[...]", and a HashSet's add
            // returns false on a repeat, so two magazines sharing one grid fail here.
            helper.assertTrue(patterns.add(shaped.getWidth() + "x" + shaped.getHeight() + names),
                    "the pattern of " + describe(mag) + " is its own: " + names);

            // The input has the recipe's own width and height, so a 3x3 pattern becomes a 3x3
            // input of nine stacks.
            var input = net.minecraft.world.item.crafting.CraftingInput.of(
                    shaped.getWidth(), shaped.getHeight(), grid);
            // The grid is looked up through the recipe manager rather than taken from the recipe
            // itself, so if another recipe claims the same grid first, the result check below
            // catches it.
            var found = level.getRecipeManager().getRecipeFor(
                    net.minecraft.world.item.crafting.RecipeType.CRAFTING, input, level);
            helper.assertTrue(found.isPresent(), "the grid of " + describe(mag) + " is a recipe: " + names);
            // assemble gives the actual crafted stack, components included, so the comparison
            // covers data as well as the item.
            ItemStack out = found.get().value().assemble(input, level.registryAccess());
            helper.assertTrue(net.minecraft.world.item.ItemStack.isSameItemSameComponents(out, mag),
                    "the grid " + names + " makes " + describe(mag) + ", not " + describe(out));
        }
        // Reached only when every magazine passed all four checks.
        helper.succeed();
    }

    /* ----- lightning (judgment) ------------------------------------------- */

    @GameTest(template = "platform_wide", batch = "boss_lightning", timeoutTicks = 120)
    public static void bossLightningDoesNotFlashTheWorld(GameTestHelper helper) {
        // The packets sent to the watcher land in sent, and the callback later picks the arc
        // payloads out of them.
        java.util.List<Packet<?>> sent = new java.util.ArrayList<>();
        ServerPlayer watcher = TestPlayers.withChannels(helper, sent);

        // The boss stands at x = 2 and the dummy at x = 10 on the same row, eight blocks apart.
        var hero = BossFightGameTests.steve(helper,
                CommandoBoss.HEROBRINE_STEVE.get(), new net.minecraft.core.BlockPos(2, 2, 10));
        Pig target = BossFightGameTests.dummy(helper, new net.minecraft.core.BlockPos(10, 2, 10));

        // A one-element array, so the listener lambda can increase the count.
        int[] bolts = {0};
        Consumer<EntityJoinLevelEvent> onJoin = e -> {
            // Bolts in any other level are not counted.
            if (e.getEntity() instanceof net.minecraft.world.entity.LightningBolt
                    && e.getLevel() == helper.getLevel()) bolts[0]++;
        };
        // Registered before the move starts, so every bolt the move spawns is counted.
        NeoForge.EVENT_BUS.addListener(onJoin);

        // startMove reports whether the move began, so a refused move fails here rather than as a
        // missing arc later.
        helper.assertTrue(hero.startMove(24, target), "judgment starts");

        // Arcs whose start is at least 20 blocks above their end count as bolts from the sky.
        helper.runAfterDelay(32L, () -> {
            // Unregistered first, so bolts spawned after the window are not counted and the
            // listener does not outlive the test.
            NeoForge.EVENT_BUS.unregister(onJoin);
            // Our own bolts descend from at least 20 blocks up.
            long skyBolts = BossFightGameTests.payloads(sent,
                            com.selrino.boss.henry.ArcEffects.Payload.class).stream()
                    .filter(p -> p.y1() - p.y2() >= 20.0f).count();
            // Cleaned up before the assertions, so a failure doesn't leave the boss and the dummy
            // behind.
            BossFightGameTests.cleanUp(helper, hero, target, watcher);
            // Minecraft lightning lights up the whole world.
            helper.assertValueEqual(bolts[0], 0, "no Minecraft lightning (it lights up the whole world)");
            // At least JUDGMENT_MARKS[0] sky arcs must have been sent.
            helper.assertTrue(skyBolts >= com.selrino.boss.fight.HerobrineMoves.JUDGMENT_MARKS[0],
                    "own lightning from the sky at every circle: " + skyBolts);
            helper.succeed();
        });
    }

    /* ----- /kill in a phase change --------------------------------------- */

    @GameTest(template = "platform", batch = "kill_command", timeoutTicks = 40)
    public static void killCommandEndsASteveInHisPhaseChange(GameTestHelper helper) {
        // A COMMANDO_STEVE boss is spawned at (2, 2, 2).
        var sigma = BossFightGameTests.steve(helper,
                CommandoBoss.COMMANDO_STEVE.get(), new net.minecraft.core.BlockPos(2, 2, 2));
        // Half of max health, which updatePhase must turn into phase 2.
        sigma.setHealth(sigma.getMaxHealth() * 0.5f);
        // The phase is recomputed from the lowered health before it is checked.
        sigma.updatePhase();
        helper.assertValueEqual(sigma.phase(), 2, "phase change to 2");

        // Exactly what /kill does on a standing entity.
        sigma.kill();

        // Read before cleanUp, so the result reflects kill() alone.
        boolean dead = sigma.isDeadOrDying() || sigma.isRemoved();
        // Cleanup runs after the flag is read, so a removal done by cleanUp cannot make the test
        // pass.
        BossFightGameTests.cleanUp(helper, sigma);
        helper.assertTrue(dead, "/kill ends him even in his phase change");
        helper.succeed();
    }

    /* ----- casing sounds ---------------------------------------------------- */

    /** One casing sound as a player heard it: which one, how loud, how far above
     * the floor of the test. */
    record Heard(String id, float volume, double height) {}

    /** Records casing sounds in the test room. The source is filtered on both
     * level and position. */
    static java.util.function.Consumer<net.neoforged.neoforge.event.PlayLevelSoundEvent.AtPosition> listen(
            GameTestHelper helper, java.util.List<Heard> out) {
        // Sound heights are measured from relative y = 2, so a height under 0.3 means the sound
        // came from the floor.
        double floor = helper.absoluteVec(new net.minecraft.world.phys.Vec3(0, 2, 0)).y;
        // Only sounds inside the test room count. Casings from other tests in the same batch fall
        // outside this box.
        net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(
                helper.absoluteVec(new net.minecraft.world.phys.Vec3(-1, -1, -1)),
                helper.absoluteVec(new net.minecraft.world.phys.Vec3(22, 13, 22)));
        // The listener uses the floor and area worked out above, so it needs nothing from the
        // calling test.
        java.util.function.Consumer<net.neoforged.neoforge.event.PlayLevelSoundEvent.AtPosition> listener =
                e -> {
            // Sounds from another level, without a sound, or outside the room are dropped.
            if (e.getLevel() != helper.getLevel() || e.getSound() == null
                    || !area.contains(e.getPosition())) return;
            // The sound's full id, such as "selrino:casing.grass", is what the tests compare
            // against.
            String id = e.getSound().value().getLocation().toString();
            if (id.startsWith("selrino:casing.")) {
                // getNewVolume is the volume after any earlier listener changed it.
                out.add(new Heard(id, e.getNewVolume(), e.getPosition().y - floor));
            }
        };
        // Registered at default priority; the caller must unregister the returned listener, or it
        // keeps recording after the test.
        NeoForge.EVENT_BUS.addListener(listener);
        return listener;
    }

    /** Throws a fired rifle casing from a position relative to the test. */
    static ItemEntity throwCasing(GameTestHelper helper, net.minecraft.world.phys.Vec3 rel,
                                  double vx, double vy, double vz) {
        // The relative position is turned into world coordinates, so each test throws inside its
        // own room.
        net.minecraft.world.phys.Vec3 at = helper.absoluteVec(rel);
        ItemEntity casing = PhysicsItemEntity.create(helper.getLevel(), at.x, at.y, at.z,
                new ItemStack(ModItems.FIRED_RIFLE_CASING.get()), vx, vy, vz);
        // 400 ticks is longer than any test timeout here, so no player picks the casing up
        // mid-test.
        casing.setPickUpDelay(400);
        // The casing exists in the world from here on, and each test discards it in its final
        // callback.
        helper.getLevel().addFreshEntity(casing);
        return casing;
    }

    /* ----- a casing off a wall ---------------------------------------------- */

    @GameTest(template = "platform_wide", timeoutTicks = 100, batch = BATCH)
    public static void casingOffAWallClinksOnTheFloor(GameTestHelper helper) {
        var heard = new java.util.concurrent.CopyOnWriteArrayList<Heard>();
        java.util.function.Consumer<net.neoforged.neoforge.event.PlayLevelSoundEvent.AtPosition> listener =
                listen(helper, heard);
        // A stone wall at x = 12.
        for (int y = 2; y <= 4; y++) {
            // The wall covers y 2 to 4 and z 8 to 12, 3 by 5 = 15 stone blocks, across the
            // casing's path at z = 10.5.
            for (int z = 8; z <= 12; z++) {
                helper.setBlock(new net.minecraft.core.BlockPos(12, y, z), Blocks.STONE);
            }
        }
        // Thrown against the wall, the casing has to drop back to the floor.
        ItemEntity casing = throwCasing(helper, new net.minecraft.world.phys.Vec3(11.0, 2.35, 10.5),
                0.5, 0.0, 0.0);

        // After 60 ticks the casing has had time to hit the wall and fall to the floor.
        helper.runAfterDelay(60, () -> {
            NeoForge.EVENT_BUS.unregister(listener);
            // The casing is discarded before the assertions, so it is gone even when one of them
            // fails.
            casing.discard();
            // At least one sound must come from the floor, not only the hit on the wall.
            helper.assertTrue(heard.stream().anyMatch(h -> h.height() < 0.3),
                    "the casing that dropped off the wall is heard on the floor: " + heard);
            helper.succeed();
        });
    }

    /* ----- bounce ----------------------------------------------------------- */

    @GameTest(template = "platform_wide", timeoutTicks = 100, batch = BATCH)
    public static void bouncingCasingClinksOnEveryGroundContact(GameTestHelper helper) {
        // A casing dropped from 2 blocks: clink on the landing and a quieter
        // clink on the rebound.
        var heard = new java.util.concurrent.CopyOnWriteArrayList<Heard>();
        java.util.function.Consumer<net.neoforged.neoforge.event.PlayLevelSoundEvent.AtPosition> listener =
                listen(helper, heard);
        // From relative y = 4.0 down to the floor at y = 2, a drop of 2 blocks with no starting
        // speed.
        ItemEntity casing = throwCasing(helper, new net.minecraft.world.phys.Vec3(10.5, 4.0, 4.5),
                0.0, 0.0, 0.0);

        // After 70 ticks a 2-block drop has had time to land and rebound.
        helper.runAfterDelay(70, () -> {
            NeoForge.EVENT_BUS.unregister(listener);
            casing.discard();
            // Checking for two sounds first keeps heard.get(1) below from throwing on a single
            // sound.
            helper.assertTrue(heard.size() >= 2,
                    "the landing and the bounce are heard: " + heard);
            // Sounds are recorded in order: index 0 is the landing and index 1 the first rebound.
            helper.assertTrue(heard.get(1).volume() < heard.get(0).volume(),
                    "the bounce is quieter: " + heard);
            for (Heard h : heard) {
                // Every sound, the landing and each rebound, must come from the floor.
                helper.assertTrue(h.height() < 0.3, "only at the ground: " + heard);
            }
            helper.succeed();
        });
    }

    /* ----- soft ground ------------------------------------------------------ */

    @GameTest(template = "platform_wide", timeoutTicks = 100, batch = BATCH)
    public static void casingsSoundDullOnSoftGround(GameTestHelper helper) {
        var heard = new java.util.concurrent.CopyOnWriteArrayList<Heard>();
        java.util.function.Consumer<net.neoforged.neoforge.event.PlayLevelSoundEvent.AtPosition> listener =
                listen(helper, heard);
        // The drop onto stone starts only after the drop onto grass has been read.
        helper.setBlock(new net.minecraft.core.BlockPos(15, 1, 15), Blocks.GRASS_BLOCK);
        ItemEntity soft = throwCasing(helper, new net.minecraft.world.phys.Vec3(15.5, 3.5, 15.5), 0.0, 0.0, 0.0);
        // A one-element array lets the tick-35 callback hand the stone casing to the tick-70
        // callback.
        ItemEntity[] hard = new ItemEntity[1];

        // After 35 ticks the grass casing has landed, so its sound should already be in the list.
        helper.runAfterDelay(35, () -> {
            helper.assertFalse(heard.isEmpty(), "the casing on grass is heard");
            helper.assertValueEqual(heard.get(0).id(), "selrino:casing.grass",
                    "dull on grass");
            // Cleared so that index 0 below is the first stone sound, not a leftover from the
            // grass drop.
            heard.clear();
            // Ten blocks from the grass, so this casing lands on the plain floor.
            hard[0] = throwCasing(helper, new net.minecraft.world.phys.Vec3(5.5, 3.5, 15.5), 0.0, 0.0, 0.0);
        });
        // By tick 70 the stone casing, thrown at tick 35, has had the same 35 ticks to land.
        helper.runAfterDelay(70, () -> {
            NeoForge.EVENT_BUS.unregister(listener);
            soft.discard();
            // This was set by the callback at tick 35, which runs before this one.
            hard[0].discard();
            helper.assertFalse(heard.isEmpty(), "the casing on stone is heard");
            // The first stone sound must be the rifle landing clink, not the dull grass sound.
            helper.assertValueEqual(heard.get(0).id(), "selrino:casing.land.rifle",
                    "a clink on stone");
            helper.succeed();
        });
    }
}
