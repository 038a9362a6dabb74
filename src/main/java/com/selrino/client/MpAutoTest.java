/*
 * Runs a scripted multiplayer check from the client tick. onTick skips disabled or single-player
 * sessions, then either runs the idle soak role or waits for a JSON plan in the game directory
 * before handing each tick to tester or observer. The shared tick counter counts ticks since the
 * plan loaded, so each switch case fires once at a fixed offset. Steps report through ok, fail and
 * check as MPTEST log lines and save screenshots; block positions and a recipe index come from the
 * plan. Each client counts from its own plan load, so steps line up across clients only if both
 * read the file at about the same time.
 */
package com.selrino.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.IGun;
import com.selrino.SelriNo;
import com.selrino.client.machine.MachineScreen;
import com.selrino.machine.MachineBlockEntity;
import com.selrino.machine.MaterialWorksBlockEntity;
import com.selrino.network.OpenPouchPayload;
import com.selrino.registry.ModItems;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Automated multiplayer validation.
 *
 * <p>Enabled with {@code -Dselrino.mptest}: {@code 1} drives the shooter, any other non-zero
 * value except {@code 3} is a passive observer on the same world, {@code 3} joins and stands still
 * (soak test). Each role writes {@code gamedir/mptest<role>_*.png} screenshots and {@code MPTEST}
 * log lines.
 *
 * <p>The plan comes from {@code gamedir/mptest_go.json}; the roles wait until that file exists.
 */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class MpAutoTest {

    /**
     * Zero, which is also the result when the property is absent or not an integer, turns every
     * handler off.
     */
    private static final int ROLE = Integer.getInteger("selrino.mptest", 0);

    /**
     * Starts at -1 so the join message is logged once; it is reset to 0 when the plan loads and
     * incremented before each scripted step, so the first step sees 1.
     */
    private static int ticks = -1;
    /**
     * Stays null until the file parses; a parse failure leaves it null, so the read is retried,
     * and logged as a fail, on every later tick.
     */
    private static JsonObject plan;

    private static void ok(String check, Object detail) {
        SelriNo.LOGGER.info("MPTEST ok {} {}", check, detail);
    }

    private static void fail(String check, Object detail) {
        SelriNo.LOGGER.error("MPTEST FAIL {} {}", check, detail);
    }

    private static void check(boolean condition, String check, Object detail) {
        if (condition) ok(check, detail); else fail(check, detail);
    }

    /**
     * Saved as mptest<role>_<name>.png in the game directory; the callback only logs the name,
     * whatever the outcome message says.
     */
    private static void shot(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, "mptest" + ROLE + "_" + name + ".png", mc.getMainRenderTarget(), msg ->
            SelriNo.LOGGER.info("MPTEST screenshot {}", name));
    }

    /**
     * Expects the key to hold an array of at least three integers; a missing key or a short array
     * throws a RuntimeException, which onTick catches and logs as a fail for that tick.
     */
    private static BlockPos pos(String key) {
        JsonArray a = plan.getAsJsonArray(key);
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (ROLE == 0) return;
        Minecraft mc = Minecraft.getInstance();
        // wait for us to be in a world on a remote server, not the title screen
        if (mc.player == null || mc.getConnection() == null || mc.hasSingleplayerServer()) return;

        // The soak role never reads the plan and keeps its own count from its first tick in a
        // world.
        if (ROLE == 3) {
            soak(mc);
            return;
        }

        if (plan == null) {
            // First waiting tick only: logs the join and moves ticks off -1.
            if (ticks < 0) {
                ticks = 0;
                SelriNo.LOGGER.info("MPTEST joined as {}", mc.player.getGameProfile().getName());
            }
            Path go = mc.gameDirectory.toPath().resolve("mptest_go.json");
            if (Files.exists(go)) {
                try {
                    plan = JsonParser.parseString(Files.readString(go)).getAsJsonObject();
                    // Reset so the scripted steps count from the moment the plan is read, not from
                    // the join.
                    ticks = 0;
                    ok("plan", plan);
                } catch (Exception e) {
                    fail("plan", e);
                }
            }
            return;
        }

        // Incremented before dispatch, so a case label equals the number of ticks since the plan
        // loaded.
        ticks++;
        try {
            if (ROLE == 1) tester(mc); else observer(mc);
        } catch (RuntimeException e) {
            fail("exception at " + ticks, e);
        }
    }

    private static void tester(Minecraft mc) {
        LocalPlayer player = mc.player;

        switch (ticks) {
            case 40 -> shot(mc, "world");

            case 50 -> PacketDistributor.sendToServer(OpenPouchPayload.INSTANCE);
            // Checked 30 ticks after the open request, leaving time for the server's reply. Items
            // are counted in every slot not belonging to the player's inventory; the check needs
            // the pouch screen open and at least one item, e.g. 12 rounds spread over two slots
            // gives itemsInPouch=12.
            case 80 -> {
                boolean open = mc.screen instanceof PouchScreen;
                int rounds = 0;
                if (mc.screen instanceof AbstractContainerScreen<?> s)
                    for (var slot : s.getMenu().slots)
                        if (slot.container != player.getInventory()) rounds += slot.getItem().getCount();
                check(open && rounds > 0, "pouch_synced", "screen=" + mc.screen + " itemsInPouch=" + rounds);
                shot(mc, "pouch");
            }
            case 90 -> mc.setScreen(null);

            case 100 -> useBlock(mc, pos("works"));
            case 130 -> {
                check(mc.screen instanceof MachineScreen, "works_gui_opened", mc.screen);
                // The button id is the recipe base plus the plan's worksRecipeIndex, so index 2
                // presses base + 2; nothing is sent if the machine screen did not open.
                if (mc.screen instanceof MachineScreen s)
                    mc.gameMode.handleInventoryButtonClick(
                        s.getMenu().containerId, MaterialWorksBlockEntity.BUTTON_RECIPE_BASE + plan.get("worksRecipeIndex").getAsInt());
            }
            case 260 -> {
                // If the screen was closed by then, no check is logged but the screenshot is still
                // taken; only menu slots with index 3 and 4 are counted.
                if (mc.screen instanceof MachineScreen s) {
                    int status = s.getMenu().value(MachineBlockEntity.DATA_STATUS);
                    int outputs = 0;
                    for (var slot : s.getMenu().slots)
                        if (slot.index >= 3 && slot.index < 5) outputs += slot.getItem().getCount();
                    check(outputs > 0, "works_produced_synced", "status=" + status + " outputs=" + outputs);
                }
                shot(mc, "works_gui");
            }
            case 270 -> mc.setScreen(null);

            case 280 -> {
                // Every hotbar slot holding a gun is selected in turn, each with its own packet,
                // so the last one wins: guns in slots 1 and 4 end with slot 4 held.
                for (int i = 0; i < 9; i++) if (player.getInventory().getItem(i).getItem() instanceof IGun) select(mc, i);
                check(player.getMainHandItem().getItem() instanceof IGun, "gun_in_hand", player.getMainHandItem());
                // Positive pitch tilts the view 10 degrees downward.
                player.setXRot(10f);
            }
            case 300 -> {
                IClientPlayerGunOperator.fromLocalPlayer(player).draw(ItemStack.EMPTY);
                ItemStack gun = player.getMainHandItem();
                SelriNo.LOGGER.info("MPTEST ammo before shooting {}",
                    gun.getItem() instanceof IGun g ? g.getCurrentAmmoCount(gun) : -1);
            }
            // Five shots 8 ticks apart; the value returned by each shot attempt is logged.
            case 340, 348, 356, 364, 372 -> SelriNo.LOGGER.info("MPTEST shoot {}",
                IClientPlayerGunOperator.fromLocalPlayer(player).shoot());
            case 410 -> {
                ItemStack gun = player.getMainHandItem();
                SelriNo.LOGGER.info("MPTEST ammo after shooting {}",
                    gun.getItem() instanceof IGun g ? g.getCurrentAmmoCount(gun) : -1);
            }
            case 420 -> {
                // Casings count whether they lie on the ground, sit in the pouch or in the inventory.
                java.util.List<ItemEntity> casings = mc.level.getEntitiesOfClass(ItemEntity.class,
                    player.getBoundingBox().inflate(8), e -> e.getItem().is(ModItems.FIRED_PISTOL_CASING.get()));
                // Sums stack sizes of casing items within 8 blocks on every side of the player's
                // bounding box.
                int count = casings.stream().mapToInt(e -> e.getItem().getCount()).sum();
                ItemEntity first = casings.isEmpty() ? null : casings.get(0);
                int inInventory = 0;
                for (int i = 0; i < player.getInventory().getContainerSize(); i++)
                    if (player.getInventory().getItem(i).is(ModItems.FIRED_PISTOL_CASING.get()))
                        inInventory += player.getInventory().getItem(i).getCount();
                boolean inPouch = pouchHasFiredCasings(player);
                // Passes if casings turned up in any one of the three places.
                check(count > 0 || inPouch || inInventory > 0, "casings_ejected_and_synced",
                    "onGround=" + count + " inPouch=" + inPouch + " inInventory=" + inInventory + " first=" + first);
                shot(mc, "after_shooting");
            }

            case 430 -> IClientPlayerGunOperator.fromLocalPlayer(player).reload();
            // Checked 90 ticks after the reload request; -1 when no gun is held, which fails the
            // check.
            case 520 -> {
                ItemStack gun = player.getMainHandItem();
                int ammo = gun.getItem() instanceof IGun g ? g.getCurrentAmmoCount(gun) : -1;
                check(ammo > 0, "reload_from_magazine", "ammo=" + ammo);
            }

            case 540 -> {
                ok("done", player.getGameProfile().getName());
                SelriNo.LOGGER.info("MPTEST done");
            }
            default -> { }
        }
    }

    /**
     * Stops at the first pouch slot holding a fired casing; a pouch with none returns false.
     */
    private static boolean pouchHasFiredCasings(LocalPlayer player) {
        var pouch = com.selrino.pouch.AmmoPouch.of(player);
        for (int i = 0; i < pouch.getSlots(); i++)
            if (pouch.getStackInSlot(i).is(com.selrino.registry.ModItems.FIRED_PISTOL_CASING.get())) return true;
        return false;
    }

    private static void observer(Minecraft mc) {
        LocalPlayer player = mc.player;
        switch (ticks) {
            case 60 -> {
                // True for any player other than this client, not specifically the tester; the
                // logged detail is the total count, this player included.
                boolean seesTester = mc.level.players().stream().anyMatch(p -> p != player);
                check(seesTester, "sees_other_player", mc.level.players().size());
                shot(mc, "view");
            }
            // This press use overlaps the tester's works screen, open from its tick 100 to 270,
            // only if both clients read the plan at about the same time.
            case 120 -> useBlock(mc, pos("press"));
            case 160 -> check(mc.screen instanceof MachineScreen, "press_gui_opened_in_parallel", mc.screen);
            case 300 -> { shot(mc, "press_gui"); mc.setScreen(null); }

            case 320 -> {
                // Null when the block entity is not loaded on this client, which fails the check.
                BlockEntity be = mc.level.getBlockEntity(pos("works"));
                check(be instanceof com.selrino.machine.MachineBlockEntity, "machine_block_entity_on_client", be);
                ok("done", player.getGameProfile().getName());
                SelriNo.LOGGER.info("MPTEST done");
            }
            default -> { }
        }
    }

    /** Idle role: logs fps and entity count every 100 ticks. */
    private static void soak(Minecraft mc) {
        // The pre-increment makes the first call see 0, so fps is logged at once and then every
        // 100 ticks; the join line comes on the second call, when ticks is 1.
        if (++ticks % 100 == 0)
            SelriNo.LOGGER.info("MPTEST fps {} entities {}", mc.getFps(), mc.level.getEntityCount());
        if (ticks == 1) SelriNo.LOGGER.info("MPTEST joined as {}", mc.player.getGameProfile().getName());
    }

    private static void select(Minecraft mc, int slot) {
        // Sets the slot locally and sends it to the server, so both sides agree on the held item
        // before the next use or shot.
        mc.player.getInventory().selected = slot;
        mc.getConnection().send(new net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket(slot));
    }

    private static void useBlock(Minecraft mc, BlockPos pos) {
        // Hotbar slot 8 is selected first, so the use is made with whatever that slot holds.
        select(mc, 8);
        // The hit point is the middle of the block's top face, half a block above its centre,
        // facing up.
        var hit = new net.minecraft.world.phys.BlockHitResult(
            net.minecraft.world.phys.Vec3.atCenterOf(pos).add(0, 0.5, 0),
            net.minecraft.core.Direction.UP, pos, false);
        var result = mc.gameMode.useItemOn(mc.player,
            net.minecraft.world.InteractionHand.MAIN_HAND, hit);
        SelriNo.LOGGER.info("MPTEST use {} -> {}", pos, result);
    }

    private MpAutoTest() { }
}
