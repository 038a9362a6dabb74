/*
 * Runs in-game tests of speedloaders: crafting one from a blank magazine and a revolver, keeping
 * the magazine finder from choosing one, and how TACZ reloads go with and without one. The timing
 * tests share reload, which draws the held gun and ticks the player on each test tick with a short
 * real-time sleep. It starts a single reload once the draw cooldown ends and reports the
 * wall-clock milliseconds once the caller's done condition holds and the gun has left its
 * reloading state. Each test keeps that figure in a one-element array, checks ammo through total
 * and speedloaderRounds in its success check, logs the timing and removes the test player.
 */
package com.selrino.gametest;

import com.tacz.guns.api.entity.IGunOperator;
import com.selrino.SelriNo;
import com.selrino.magazine.SpeedloaderItem;
import com.selrino.registry.ModItems;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Speedloader tests: crafting one, and reload timing of the Taurus 943 and
 *  the M870 with and without a speedloader. */
@GameTestHolder("selrino")
@PrefixGameTestTemplate(false)
public class SpeedloaderGameTests {

    /** A blank magazine plus a revolver crafts a speedloader, not a magazine. */
    @GameTest(template = "platform")
    public static void blankPlusRevolverGivesSpeedloader(GameTestHelper h) {
        var level = h.getLevel();
        ItemStack blank = new ItemStack(ModItems.MAGAZINE_BLANK.get());
        ItemStack revolver = com.selrino.gametest.TaczBridgeGameTests.gun("taurus943", 0);
        // A 2x1 grid, the blank on the left and an empty revolver on the right; orElseThrow fails
        // the test if no crafting recipe matches.
        var input = net.minecraft.world.item.crafting.CraftingInput.of(2, 1,
                java.util.List.of(blank, revolver));
        var recipe = level.getRecipeManager()
                .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, input, level)
                .orElseThrow();
        // assemble builds the real output from these inputs, so the item type and contents checked
        // below are what a player would get.
        ItemStack result = recipe.value().assemble(input, level.registryAccess());
        h.assertTrue(result.getItem() instanceof SpeedloaderItem,
                "a speedloader, not a magazine");
        // Compares the speedloader's contents with the exact expected value for the pistol ammo
        // id, so a wrong calibre or count fails.
        h.assertValueEqual(
                com.selrino.magazine.MagazineItem.contents(result).orElseThrow(),
                new com.selrino.magazine.MagazineContents(
                        com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 8, 0),
                "8 rounds .22 WMR");

        // The finder must never pick a speedloader as a magazine.
        var handler = new net.neoforged.neoforge.items.ItemStackHandler(1);
        // A full speedloader is the only stack in the handler, so any result other than -1 would
        // mean the finder chose it.
        handler.setStackInSlot(0, SpeedloaderItem.create(new com.selrino.magazine.MagazineContents(
                com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 8, 8)));
        h.assertValueEqual(com.selrino.magazine.MagazineFinder.best(
                        handler, com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 8), -1,
                "speedloader is never used as a magazine");
        h.succeed();
    }

    // ── reload timing, GameTest-tick aligned ───────────────────────────────

    static void reload(GameTestHelper h, ServerPlayer p,
                       java.util.function.BooleanSupplier done, java.util.function.LongConsumer finished) {
        IGunOperator op = IGunOperator.fromLivingEntity(p);
        op.initialData();
        op.draw(p::getMainHandItem);
        // The flags live in one-element arrays so the tick lambda can change them across ticks.
        boolean[] reloading = {false};
        long[] start = {-1};
        boolean[] reported = {false};
        h.onEachTick(() -> {
            // Let 25 ms of real time pass each tick before ticking the player.
            RealTime.sleep(25);
            p.doTick();
            // Wait out the draw cooldown before starting the reload.
            if (!reloading[0] && op.getSynDrawCoolDown() == 0) {
                // reload is retried on each tick until the operator reports a reloading state;
                // start is stamped only then, so time spent waiting for the draw is not counted.
                op.reload();
                reloading[0] = op.getDataHolder().reloadStateType.isReloading();
                if (reloading[0]) start[0] = System.currentTimeMillis();
            }
            // reported latches so finished is called once. Both the caller's condition and the end
            // of the reloading state are required, so a gun that holds enough rounds before the
            // reload ends is not reported early.
            if (reloading[0] && !reported[0] && done.getAsBoolean()
                    && !op.getDataHolder().reloadStateType.isReloading()) {
                reported[0] = true;
                finished.accept(System.currentTimeMillis() - start[0]);
            }
        });
    }

    /**
     * Rounds in the magazine or cylinder plus one for a chambered round; for example, 5 in the
     * tube and one in the barrel gives 6.
     */
    static int total(ServerPlayer p) {
        ItemStack held = p.getMainHandItem();
        var gun = (com.tacz.guns.api.item.IGun) held.getItem();
        return gun.getCurrentAmmoCount(held) + (gun.hasBulletInBarrel(held) ? 1 : 0);
    }

    /**
     * Returns -1 when the stack in slot yields no magazine contents, so callers can tell "nothing
     * readable" apart from an empty loader (0).
     */
    static int speedloaderRounds(ServerPlayer p, int slot) {
        return com.selrino.magazine.MagazineItem.contents(p.getInventory().getItem(slot))
                .map(com.selrino.magazine.MagazineContents::rounds).orElse(-1);
    }

    @GameTest(template = "platform", timeoutTicks = 400, batch = "timing")
    public static void speedloaderFillsTaurus943AtOnce(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        p.setItemInHand(InteractionHand.MAIN_HAND,
                com.selrino.gametest.TaczBridgeGameTests.gun("taurus943", 0));
        // Slot 9 holds a full pistol speedloader; slot 10 holds 30 loose rounds, which must stay
        // untouched if the speedloader alone does the loading.
        p.getInventory().setItem(9, SpeedloaderItem.create(new com.selrino.magazine.MagazineContents(
                com.selrino.ammo.AmmoClass.PISTOL.ammoId(), 8, 8)));
        p.getInventory().setItem(10,
                com.selrino.gametest.TaczBridgeGameTests.ammo(
                        com.selrino.ammo.AmmoClass.PISTOL, 30));

        long[] ms = {-1};
        reload(h, p, () -> total(p) == 8, t -> ms[0] = t);

        // The cylinder count last seen, how many ticks it rose, its largest single rise, the
        // loader's last round count (starting full at 8) and how many times that count dropped.
        int[] cylinder = {0};
        int[] fillSteps = {0};
        int[] biggestStep = {0};
        int[] loader = {8};
        int[] loaderSteps = {0};
        Runnable observe = () -> {
            ItemStack held = p.getMainHandItem();
            if (held.getItem() instanceof com.tacz.guns.api.item.IGun gun) {
                int now = gun.getCurrentAmmoCount(held);
                // Each rise between ticks counts as one fill step; 0 → 8 in one tick is one step
                // of 8, while 0 → 1 → … → 8 would be eight steps of 1.
                if (now > cylinder[0]) {
                    fillSteps[0]++;
                    biggestStep[0] = Math.max(biggestStep[0], now - cylinder[0]);
                }
                cylinder[0] = now;
            }
            int rounds = speedloaderRounds(p, 9);
            // rounds >= 0 skips ticks when slot 9 has no readable contents, so a missing stack is
            // not counted as the loader emptying.
            if (rounds >= 0 && rounds < loader[0]) { loaderSteps[0]++; loader[0] = rounds; }
        };
        h.onEachTick(observe);
        h.succeedWhen(() -> {
            // Observing once more inside the check means the state on the tick the check passes is
            // counted as well.
            observe.run();
            h.assertTrue(ms[0] > 0, "reload finished");
            h.assertValueEqual(total(p), 8, "cylinder full");
            SelriNo.LOGGER.info("SPEEDLOADER taurus943 with speedloader: {} ms, cylinder steps {}, biggest step {}, loader steps {}",
                    ms[0], fillSteps[0], biggestStep[0], loaderSteps[0]);
            // One step each way, never round by round.
            h.assertValueEqual(fillSteps[0], 1, "cylinder filled in one step, never round by round");
            h.assertValueEqual(biggestStep[0], 8, "the one step loads all 8 rounds");
            h.assertValueEqual(loaderSteps[0], 1, "speedloader emptied in one step");
            h.assertValueEqual(speedloaderRounds(p, 9), 0, "speedloader empty");
            h.assertValueEqual(p.getInventory().getItem(10).getCount(), 30, "loose rounds untouched");
            TestPlayers.remove(h, p);
        });
    }

    @GameTest(template = "platform", timeoutTicks = 600)
    public static void taurus943LoadsSinglesWithoutSpeedloader(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        p.setItemInHand(InteractionHand.MAIN_HAND,
                com.selrino.gametest.TaczBridgeGameTests.gun("taurus943", 0));
        p.getInventory().setItem(10,
                com.selrino.gametest.TaczBridgeGameTests.ammo(
                        com.selrino.ammo.AmmoClass.PISTOL, 30));
        long[] ms = {-1};
        reload(h, p, () -> total(p) == 8, t -> ms[0] = t);
        h.succeedWhen(() -> {
            h.assertTrue(ms[0] > 0, "reload finished");
            // 30 loose rounds minus the 8 needed to fill the empty cylinder leaves 22.
            h.assertValueEqual(p.getInventory().getItem(10).getCount(), 22, "8 loose rounds used");
            SelriNo.LOGGER.info("SPEEDLOADER taurus943 loose rounds: {} ms", ms[0]);
            // Single rounds are the slow baseline the speedloader is measured against.
            h.assertTrue(ms[0] > 4000, "single rounds take long (" + ms[0] + " ms)");
            TestPlayers.remove(h, p);
        });
    }

    @GameTest(template = "platform", timeoutTicks = 400)
    public static void speedloaderFillsM870Tube(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        p.setItemInHand(InteractionHand.MAIN_HAND,
                com.selrino.gametest.TaczBridgeGameTests.gun("m870", 0));
        // A full shotgun speedloader of 5 shells plus one loose shell, so 6 shells exist in all.
        p.getInventory().setItem(9, SpeedloaderItem.create(new com.selrino.magazine.MagazineContents(
                com.selrino.ammo.AmmoClass.SHOTGUN.ammoId(), 5, 5)));
        p.getInventory().setItem(10,
                com.selrino.gametest.TaczBridgeGameTests.ammo(
                        com.selrino.ammo.AmmoClass.SHOTGUN, 1));

        long[] ms = {-1};
        // Done once at least five shells are in the gun.
        reload(h, p, () -> total(p) >= 5, t -> ms[0] = t);
        h.succeedWhen(() -> {
            h.assertTrue(ms[0] > 0, "reload finished");
            // Every shell is either in the gun, in the speedloader or in the
            // loose stack: a lost or duplicated shell shows up as a count
            // mismatch.
            int inGun = total(p);
            // Shells taken from the speedloader plus shells taken from the loose stack. Example:
            // both ending at 0 gives used = 5 + 1 = 6, and the gun must then hold 6.
            int used = 5 - speedloaderRounds(p, 9)
                    + (1 - p.getInventory().getItem(10).getCount());
            h.assertValueEqual(inGun, used, "no shell lost or duplicated");
            h.assertTrue(inGun >= 5, "barrel and tube loaded (" + inGun + ")");
            SelriNo.LOGGER.info("SPEEDLOADER m870 with speedloader: {} ms, {} shells", ms[0], inGun);
            TestPlayers.remove(h, p);
        });
    }

    @GameTest(template = "platform", timeoutTicks = 600)
    public static void m870LoadsSinglesWithoutSpeedloader(GameTestHelper h) {
        ServerPlayer p = TestPlayers.survival(h);
        p.setItemInHand(InteractionHand.MAIN_HAND,
                com.selrino.gametest.TaczBridgeGameTests.gun("m870", 0));
        p.getInventory().setItem(10,
                com.selrino.gametest.TaczBridgeGameTests.ammo(
                        com.selrino.ammo.AmmoClass.SHOTGUN, 6));
        long[] ms = {-1};
        // Six loose shells are exactly enough for the barrel and the tube, so the done condition
        // needs every shell loaded.
        reload(h, p, () -> total(p) >= 6, t -> ms[0] = t);
        h.succeedWhen(() -> {
            h.assertTrue(ms[0] > 0, "reload finished");
            // One barrel plus a five-round tube: six shells loaded by hand.
            h.assertValueEqual(total(p), 6, "barrel and tube full");
            SelriNo.LOGGER.info("SPEEDLOADER m870 loose shells: {} ms", ms[0]);
            TestPlayers.remove(h, p);
        });
    }

    /** A revolver holding 6 rounds tops up with exactly two loose rounds, and
     *  the live rounds in the cylinder are never ejected or put back. The
     *  inventory count alone cannot show that, so the cylinder and the loose
     *  stack are watched every tick. */
    @GameTest(template = "platform", timeoutTicks = 500)
    public static void taurus943LoadsOnlyMissingRounds(GameTestHelper h) {
        ServerPlayer p = com.selrino.gametest.TestPlayers.survival(h);
        p.setItemInHand(InteractionHand.MAIN_HAND,
                com.selrino.gametest.TaczBridgeGameTests.gun("taurus943", 6));
        p.getInventory().setItem(10, com.selrino.gametest.TaczBridgeGameTests.ammo(
                com.selrino.ammo.AmmoClass.PISTOL, 30));
        long[] ms = {-1};
        // The revolver starts with 6 rounds, so a full cylinder of 8 needs exactly two loose
        // rounds.
        reload(h, p, () -> total(p) == 8, t -> ms[0] = t);

        // Starts at Integer.MAX_VALUE so the first reading sets the minimum; the loose stack's
        // maximum starts at 0 for the same reason.
        int[] lowestInCylinder = {Integer.MAX_VALUE};
        int[] mostLoose = {0};
        h.onEachTick(() -> {
            ItemStack held = p.getMainHandItem();
            if (held.getItem() instanceof com.tacz.guns.api.item.IGun gun) {
                lowestInCylinder[0] = Math.min(lowestInCylinder[0], gun.getCurrentAmmoCount(held));
            }
            mostLoose[0] = Math.max(mostLoose[0], p.getInventory().getItem(10).getCount());
        });
        h.succeedWhen(() -> {
            h.assertTrue(ms[0] > 0, "reload finished");
            h.assertValueEqual(total(p), 8, "cylinder full");
            // 30 loose rounds minus the 2 missing ones leaves 28.
            h.assertValueEqual(p.getInventory().getItem(10).getCount(), 28, "only 2 rounds used");
            SelriNo.LOGGER.info("RELOAD taurus943 6->8: {} ms, cylinder min {}, loose max {}",
                    ms[0], lowestInCylinder[0], mostLoose[0]);
            // The six original rounds stay in the cylinder the whole time.
            // If a round were ejected, the cylinder would drop below 6.
            h.assertValueEqual(lowestInCylinder[0], 6,
                    "live rounds stay in the cylinder (never ejected, never below 6)");
            // They are never put back in the inventory either: no live round
            // returns as a loose round, so the stack never exceeds 30.
            h.assertValueEqual(mostLoose[0], 30,
                    "no live round returned to the inventory (loose stack never above 30)");
            com.selrino.gametest.TestPlayers.remove(h, p);
        });
    }
}
