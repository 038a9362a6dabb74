/*
 * Holds the fixed demonstration scenes for the manual as data: each scene is a list of placed
 * blocks, a list of item flows and a list of timed steps, all stored in one map keyed by scene
 * name. Block states and items sit behind suppliers, so registry lookups happen only when the
 * renderer calls them. The renderer loops time over the sum of the step durations. It uses a
 * step's highlight as an index into that scene's block list, and it shows a flow only while the
 * looped tick falls between the flow's start and start plus duration. Flow paths are in the same
 * block coordinates as the placed blocks.
 */
package com.selrino.client.ponder;

import com.selrino.machine.MachineBlock;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModItems;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * "Ponder"-style scenes for the manual: static block layouts with items
 * moving along paths and a step timeline that highlights blocks.
 *
 * <p>Block states and items are held as Suppliers so registry entries are
 * only resolved when a scene is rendered.
 */
public final class ManualScenes {

    /** A block at an integer position in the scene. */
    public record Placed(Supplier<BlockState> state, int x, int y, int z) {
    }

    /** An item carried from {@code start} to {@code start + duration}, following
     *  the path point by point. */
    public record Flow(Supplier<? extends Item> item, List<Vec3> path,
                       int start, int duration) {
    }

    /** One timeline step: how long it runs and which block glows meanwhile
     *  (-1 = none). */
    public record Step(int duration, int highlight) {
    }

    /**
     * Block order is part of the data, because each Step's highlight is an index into blocks. In
     * "automation", indices 1, 3 and 5 are the two hoppers and the chest, so its steps light them
     * in that order and end with -1, which lights nothing. Flow starts are ticks on the same
     * looped clock as the steps.
     */
    public record Scene(List<Placed> blocks, List<Flow> flows, List<Step> steps) {
        public int length() {
            // The loop length in ticks is the plain sum of step durations. For example,
            // "first_ammo" gives 30+30+30+40+30 = 160. An empty step list yields 0, and the
            // renderer guards against that with max(1, length) before taking the modulus. Flows
            // are not counted, so a flow that ends after this sum is cut off when the loop wraps.
            return steps.stream().mapToInt(Step::duration).sum();
        }
    }

    // ---- block builders -----------------------------------------------------

    /** A machine facing south, optionally shown as active. */
    private static Supplier<BlockState> machine(Supplier<? extends Block> block,
                                                boolean active) {
        // The lambda captures the registry supplier and calls get() only when the state is needed,
        // so it is safe to build at class-load time. setValue needs the block's state definition
        // to contain both FACING and ACTIVE. ACTIVE is what the renderer reads to decide whether
        // the machine's parts animate with the scene clock or stay frozen at time 0. Every scene
        // here passes true.
        return () -> block.get().defaultBlockState()
                .setValue(MachineBlock.FACING, Direction.SOUTH)
                .setValue(MachineBlock.ACTIVE, active);
    }

    /** A hopper whose output points {@code to}. */
    private static Supplier<BlockState> hopper(Direction to) {
        // The direction must be one that HopperBlock.FACING accepts. Vanilla hoppers have no UP
        // facing, so passing UP would fail when the state is built.
        return () -> Blocks.HOPPER.defaultBlockState()
                .setValue(HopperBlock.FACING, to);
    }

    private static Supplier<BlockState> plain(Block b) {
        // The method reference binds the already-resolved Block b, and defaultBlockState runs on
        // each get(). For that reason, only vanilla Blocks constants are passed here, never
        // registry suppliers.
        return b::defaultBlockState;
    }

    private static Vec3 v(double x, double y, double z) {
        // Coordinates are in block units, with block corners on whole numbers. An x or z of 0.5
        // centres an item over a block placed at 0, and a y of 1.1 puts it just above the top face
        // of a block at y 0.
        return new Vec3(x, y, z);
    }

    private static Flow flow(Supplier<? extends Item> item, int start, int duration,
                             Vec3... path) {
        // List.of copies the varargs into an immutable list and rejects null points. The renderer
        // gives every path segment an equal share of the duration, whatever its length. In
        // "production", the casing flow has three points over 50 ticks starting at 40. Its
        // 0.7-block drop therefore takes ticks 40 to 65, and its 1.0-block slide takes ticks 65 to
        // 90. A single-point path keeps the item still at that point.
        return new Flow(item, List.of(path), start, duration);
    }

    // ---- scenes -------------------------------------------------------------

    public static final Map<String, Scene> SCENES = Map.of(
            "intro", new Scene(
                    List.of(
                            new Placed(machine(ModBlocks.MATERIAL_WORKS, true),
                                    0, 0, 0),
                            new Placed(machine(ModBlocks.AMMO_PRESS, true),
                                    1, 0, 0),
                            new Placed(machine(ModBlocks.MAGAZINE_LOADER, true),
                                    2, 0, 0),
                            new Placed(machine(ModBlocks.CASE_TUMBLER, true),
                                    1, 0, 1)),
                    List.of(
                            flow(ModItems.BRASS_SHEET, 0, 40,
                                    v(0.5, 1.4, 0.5), v(1.5, 1.4, 0.5)),
                            flow(() -> ModItems.PISTOL_CASING.get(), 40, 40,
                                    v(1.5, 1.4, 0.5), v(2.5, 1.4, 0.5)),
                            flow(ModItems.FIRED_PISTOL_CASING, 80, 40,
                                    v(2.5, 1.4, 1.5), v(1.5, 1.4, 1.5)),
                            flow(() -> ModItems.PISTOL_CASING.get(), 120, 40,
                                    v(1.5, 1.4, 1.5), v(1.5, 1.4, 0.5))),
                    List.of(new Step(40, 0), new Step(40, 1), new Step(40, 2),
                            new Step(40, 3))),

            "first_ammo", new Scene(
                    List.of(
                            new Placed(machine(ModBlocks.AMMO_PRESS, true),
                                    1, 0, 0),
                            new Placed(hopper(Direction.DOWN), 1, 1, 0),
                            new Placed(plain(Blocks.CHEST), 1, -1, 0)),
                    List.of(
                            flow(() -> ModItems.PISTOL_CASING.get(), 0, 30,
                                    v(1.5, 2.6, 0.5), v(1.5, 1.1, 0.5)),
                            flow(ModItems.PROPELLANT, 30, 30,
                                    v(1.5, 2.6, 0.5), v(1.5, 1.1, 0.5)),
                            flow(ModItems.PROJECTILE_STANDARD, 60, 30,
                                    v(1.5, 2.6, 0.5), v(1.5, 1.1, 0.5)),
                            flow(() -> Items.COAL, 90, 30,
                                    v(0.2, 0.5, 0.5), v(1.0, 0.4, 0.5))),
                    List.of(new Step(30, 1), new Step(30, 1), new Step(30, 1),
                            new Step(40, 0), new Step(30, 2))),

            "power", new Scene(
                    List.of(
                            new Placed(machine(ModBlocks.MATERIAL_WORKS, true),
                                    1, 0, 0),
                            new Placed(hopper(Direction.EAST), 0, 0, 0),
                            new Placed(plain(Blocks.REDSTONE_BLOCK), 2, 0, 0)),
                    List.of(
                            flow(() -> Items.COAL, 0, 40,
                                    v(0.5, 1.3, 0.5), v(1.2, 0.5, 0.5)),
                            flow(() -> Items.REDSTONE, 50, 40,
                                    v(2.5, 1.2, 0.5), v(1.8, 0.6, 0.5))),
                    List.of(new Step(45, 1), new Step(45, 2), new Step(40, 0))),

            "production", new Scene(
                    List.of(
                            new Placed(machine(ModBlocks.MATERIAL_WORKS, true),
                                    1, 0, 0),
                            new Placed(hopper(Direction.DOWN), 1, 1, 0),
                            new Placed(hopper(Direction.SOUTH), 1, -1, 0),
                            new Placed(plain(Blocks.CHEST), 1, -1, 1)),
                    List.of(
                            flow(ModItems.BRASS_SHEET, 0, 40,
                                    v(1.5, 2.6, 0.5), v(1.5, 1.1, 0.5)),
                            flow(() -> ModItems.PISTOL_CASING.get(), 40, 50,
                                    v(1.5, 0.2, 0.5), v(1.5, -0.5, 0.5),
                                    v(1.5, -0.5, 1.5))),
                    List.of(new Step(40, 1), new Step(50, 0), new Step(30, 3))),

            "magazines", new Scene(
                    List.of(
                            new Placed(machine(ModBlocks.MAGAZINE_LOADER, true),
                                    1, 0, 0),
                            new Placed(hopper(Direction.DOWN), 1, 1, 0),
                            new Placed(plain(Blocks.CHEST), 1, -1, 0)),
                    List.of(
                            flow(ModItems.MAGAZINE_BLANK, 0, 30,
                                    v(1.5, 2.6, 0.5), v(1.5, 1.1, 0.5)),
                            flow(ModItems.PROJECTILE_AP, 30, 40,
                                    v(0.0, 1.2, 0.5), v(1.2, 1.0, 0.5)),
                            flow(() -> ModItems.MAGAZINE.get(), 70, 40,
                                    v(1.5, 0.3, 0.5), v(1.5, -0.5, 0.5))),
                    List.of(new Step(30, 1), new Step(40, 0), new Step(40, 2))),

            "casings", new Scene(
                    List.of(
                            new Placed(plain(Blocks.CHEST), 1, 2, 0),
                            new Placed(hopper(Direction.DOWN), 1, 1, 0),
                            new Placed(machine(ModBlocks.CASE_TUMBLER, true),
                                    1, 0, 0),
                            new Placed(hopper(Direction.DOWN), 1, -1, 0),
                            new Placed(plain(Blocks.CHEST), 1, -2, 0)),
                    List.of(
                            // the used case falls in; a restored case and
                            // scrap come out below
                            flow(ModItems.FIRED_PISTOL_CASING, 0, 40,
                                    v(1.5, 2.5, 0.5), v(1.5, 1.1, 0.5)),
                            flow(() -> Items.SAND, 40, 30,
                                    v(0.0, 1.0, 0.5), v(1.2, 0.6, 0.5)),
                            flow(() -> ModItems.PISTOL_CASING.get(), 70, 40,
                                    v(1.5, 0.0, 0.5), v(1.5, -1.6, 0.5)),
                            flow(ModItems.CASING_SCRAP, 90, 40,
                                    v(1.5, 0.0, 0.5), v(1.5, -1.6, 0.5))),
                    List.of(new Step(40, 1), new Step(30, 2),
                            new Step(40, 3), new Step(30, 4))),

            // the machines chained by hoppers: works (top) into the press,
            // press into the loader, magazines into the chest
            "automation", new Scene(
                    List.of(
                            new Placed(machine(ModBlocks.MATERIAL_WORKS, true),
                                    0, 1, 0),
                            new Placed(hopper(Direction.EAST), 0, 0, 0),
                            new Placed(machine(ModBlocks.AMMO_PRESS, true),
                                    1, 0, 0),
                            new Placed(hopper(Direction.EAST), 1, -1, 0),
                            new Placed(machine(ModBlocks.MAGAZINE_LOADER, true),
                                    2, -1, 0),
                            new Placed(plain(Blocks.CHEST), 3, -1, 0)),
                    List.of(
                            flow(() -> ModItems.PISTOL_CASING.get(), 0, 50,
                                    v(0.5, 1.2, 0.5), v(0.5, 0.5, 0.5),
                                    v(1.3, 0.5, 0.5)),
                            flow(ModItems.PROJECTILE_STANDARD, 50, 50,
                                    v(1.5, 0.2, 0.5), v(1.5, -0.5, 0.5),
                                    v(2.3, -0.5, 0.5)),
                            flow(() -> ModItems.MAGAZINE.get(), 100, 40,
                                    v(2.6, -0.5, 0.5), v(3.4, -0.5, 0.5))),
                    List.of(new Step(50, 1), new Step(50, 3),
                            new Step(40, 5), new Step(30, -1))));

    /** A fresh stack for a flow's carried item. */
    public static ItemStack stack(Flow f) {
        // This resolves the flow's item supplier and builds a new one-item stack on each call. The
        // renderer calls it once per visible flow per frame, so nothing is cached between frames.
        return new ItemStack(f.item().get());
    }

    /**
     * Everything is static, so the private constructor blocks instances.
     */
    private ManualScenes() {}
}
