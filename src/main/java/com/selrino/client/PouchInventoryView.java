/*
 * Adds vest, crafting and pouch tabs above the vanilla survival inventory screen, plus an
 * auto-pickup switch, and paints a pouch panel or the vest panel over the top-right area of the
 * GUI depending on the chosen view. The active view is never stored here: current() reads it back
 * from PouchView each time, and show() writes the client flags and then refreshes the widgets.
 * onInit rebuilds the widgets on every inventory init and keeps them in static fields that the
 * render handlers share. updateWidgets runs on init, before every frame and after clicks, so
 * positions and tooltips follow GUI shifts and state changes. Tabs are plain buttons with no
 * drawing of their own; the background handler draws them so they can be layered against the GUI
 * edge.
 */
package com.selrino.client;

import com.selrino.SelriNo;
import com.selrino.armor.TacticalArmorItem;
import com.selrino.armor.VestContents;
import com.selrino.network.OpenPouchPayload;
import com.selrino.network.PickupModePayload;
import com.selrino.pouch.PouchAccess;
import com.selrino.pouch.PouchView;
import com.selrino.registry.ModArmor;
import com.selrino.registry.ModAttachments;
import com.selrino.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredItem;

@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class PouchInventoryView {
    /**
     * Texture is 76x77, the same as PANEL_W x PANEL_H, so each blit maps it one to one.
     */
    private static final ResourceLocation PANEL = SelriNo.id("textures/gui/pouch_panel.png");

    /**
     * Offsets from the GUI's left/top; the background pass adds getGuiLeft/getGuiTop, while the
     * foreground pass uses them as they are because that pass is already offset to the GUI origin.
     */
    private static final int PANEL_X = 96;
    private static final int PANEL_Y = 6;
    private static final int PANEL_W = 76;
    private static final int PANEL_H = 77;

    /**
     * Drawn tab size; the clickable widget is TAB_H - 4 = 28 tall, so its bottom sits exactly on
     * the GUI top while the sprite runs 4 px further down.
     */
    private static final int TAB_W = 26;
    private static final int TAB_H = 32;

    /**
     * Switch x = panel right edge minus 25: left + 96 + 76 - 25 = left + 147.
     */
    private static final int SWITCH_RIGHT = 25;

    /**
     * VEST outranks POUCH in current(), so a set vest flag hides the pouch choice.
     */
    enum View {
        CRAFTING, POUCH, VEST
    }

    /**
     * Null until the first inventory init, and replaced on each re-init, so every user null-checks
     * them.
     */
    private static Tab craftingTab;
    private static Tab pouchTab;
    private static Tab vestTab;
    private static PickupSwitch pickupSwitch;

    /**
     * The same unlock check as show(), but reached from a key binding before any screen is open.
     */
    public static void openFromKey(Minecraft mc) {
        if (mc.player == null) return;
        if (!PouchAccess.unlocked(mc.player)) {
            mc.player.displayClientMessage(Component.translatable("message.selrino.pouch_locked"), true);
            return;
        }
        // In creative mode no InventoryScreen is opened; the server is asked instead, and only if
        // it has registered the payload channel, otherwise the key does nothing.
        if (mc.gameMode != null && mc.gameMode.hasInfiniteItems()) {
            if (mc.getConnection() != null && mc.getConnection().hasChannel(OpenPouchPayload.TYPE)) {
                PacketDistributor.sendToServer(OpenPouchPayload.INSTANCE);
            }
            return;
        }
        // The vest flag must be cleared, because current() would otherwise still report VEST; the
        // flags are set before setScreen so that onInit already sees the pouch view.
        PouchView.clientShowVest = false;
        PouchView.clientShowPouch = true;
        mc.setScreen(new InventoryScreen(mc.player));
    }

    /**
     * Precedence is vest, then pouch, then crafting; with no player it falls back to CRAFTING.
     */
    static View current(Minecraft mc) {
        if (mc.player == null) return View.CRAFTING;
        if (PouchView.showVest(mc.player)) return View.VEST;
        return PouchView.showPouch(mc.player) ? View.POUCH : View.CRAFTING;
    }

    static boolean showing(Minecraft mc) {
        return current(mc) == View.POUCH;
    }

    /**
     * From POUCH it goes to CRAFTING; from CRAFTING or VEST it goes to POUCH.
     */
    public static void toggle() {
        show(current(Minecraft.getInstance()) == View.POUCH ? View.CRAFTING : View.POUCH);
    }

    /**
     * Refuses a locked pouch, or a vest view without a carrier in the chest slot, and shows an
     * action-bar message instead.
     */
    static void show(View view) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (view == View.POUCH && !PouchAccess.unlocked(mc.player)) {
            mc.player.displayClientMessage(Component.translatable("message.selrino.pouch_locked"), true);
            return;
        }
        if (view == View.VEST && !VestContents.isCarrier(mc.player.getItemBySlot(EquipmentSlot.CHEST))) {
            mc.player.displayClientMessage(Component.translatable("message.selrino.vest.no_carrier"), true);
            return;
        }
        // The sound plays only on a real change (chain for the vest, leather otherwise), so
        // clicking the active tab stays silent.
        if (current(mc) != view) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    view == View.VEST ? SoundEvents.ARMOR_EQUIP_CHAIN.value() : SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                    1.2F, 0.6F));
        }
        PouchView.clientShowVest = view == View.VEST;
        // When switching to VEST the pouch flag is left alone, so the earlier pouch/crafting
        // choice survives underneath the vest flag.
        if (view != View.VEST) {
            PouchView.clientShowPouch = view == View.POUCH;
        }
        if (mc.screen instanceof InventoryScreen screen) {
            updateWidgets(screen);
        }
    }

    /**
     * Shows the worn carrier itself if there is one, else a fresh kevlar_tm12_vest stack, else
     * EMPTY if that piece is not in ModArmor.PIECES.
     */
    static ItemStack vestIcon() {
        LocalPlayer player = Minecraft.getInstance().player;
        ItemStack worn = player == null ? ItemStack.EMPTY : player.getItemBySlot(EquipmentSlot.CHEST);
        if (VestContents.isCarrier(worn)) {
            return worn;
        }
        DeferredItem<TacticalArmorItem> item = ModArmor.PIECES.get("kevlar_tm12_vest");
        return item == null ? ItemStack.EMPTY : new ItemStack(item.get());
    }

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen screen)) {
            return;
        }
        // The vest tab gets an EMPTY icon because Tab.draw always swaps in vestIcon() for VEST.
        vestTab = new Tab(View.VEST, ItemStack.EMPTY,
                Component.translatable("gui.selrino.vest.title"));
        craftingTab = new Tab(View.CRAFTING, new ItemStack(Items.CRAFTING_TABLE),
                Component.translatable("container.crafting"));
        pouchTab = new Tab(View.POUCH, new ItemStack(ModItems.AMMO_POUCH.get()),
                Component.translatable("container.selrino.ammo_pouch"));
        pickupSwitch = new PickupSwitch();
        // Adding them as listeners gives click and hover handling; their visuals come from
        // onBackground.
        event.addListener(vestTab);
        event.addListener(craftingTab);
        event.addListener(pouchTab);
        event.addListener(pickupSwitch);
        updateWidgets(screen);
    }

    /**
     * Safe to call every frame: it only sets visibility, positions and tooltips.
     */
    static void updateWidgets(InventoryScreen screen) {
        Minecraft mc = Minecraft.getInstance();
        View view = current(mc);
        boolean pouch = view == View.POUCH;
        // The recipe book button is only shown in the crafting view
        for (GuiEventListener child : screen.children()) {
            // Any ImageButton measuring exactly 20x18 is treated as the recipe book button and
            // shown only in the crafting view.
            if (child instanceof ImageButton b && b.getWidth() == 20 && b.getHeight() == 18) {
                b.visible = view == View.CRAFTING;
            }
        }
        // Read fresh each call because the GUI origin moves, for example when the recipe book
        // panel opens.
        int left = screen.getGuiLeft();
        int top = screen.getGuiTop();
        if (vestTab != null) {
            // Tabs sit side by side at the right edge of the 176-wide GUI: vest at +98, crafting
            // at +124 and pouch at +150, each 26 wide, so the pouch tab ends at +176; y = top -
            // 28.
            vestTab.setPosition(left + 176 - 78, top - TAB_H + 4);
            boolean worn = mc.player != null
                    && VestContents.isCarrier(mc.player.getItemBySlot(EquipmentSlot.CHEST));
            // The tooltip explains why the tab is greyed out when no carrier is worn.
            vestTab.setTooltip(Tooltip.create(worn
                    ? Component.translatable("gui.selrino.vest.tab")
                    : Component.translatable("message.selrino.vest.no_carrier")));
        }
        if (craftingTab != null) {
            craftingTab.setPosition(left + 176 - 52, top - TAB_H + 4);
            craftingTab.setTooltip(Tooltip.create(Component.translatable("container.crafting")));
        }
        if (pouchTab != null) {
            pouchTab.setPosition(left + 176 - 26, top - TAB_H + 4);
            boolean unlocked = mc.player != null && PouchAccess.unlocked(mc.player);
            pouchTab.setTooltip(Tooltip.create(unlocked
                    ? Component.translatable("gui.selrino.pouch.tab")
                    : Component.translatable("message.selrino.pouch_locked")));
        }
        if (pickupSwitch != null) {
            // Only visible in the pouch view; an invisible button also ignores clicks.
            pickupSwitch.visible = pouch;
            // Resolves to (left + 147, top + 7), one pixel below the panel's top edge.
            pickupSwitch.setPosition(left + PANEL_X + PANEL_W - SWITCH_RIGHT, top + PANEL_Y + 1);
            boolean on = mc.player != null && mc.player.getData(ModAttachments.POUCH_AUTO_PICKUP);
            pickupSwitch.setTooltip(Tooltip.create(Component.translatable(on
                            ? "gui.selrino.pouch.pickup_on"
                            : "gui.selrino.pouch.pickup_off")
                    .append("\n").append(Component.translatable("gui.selrino.pouch.pickup_hint"))));
        }
    }

    /**
     * Refreshing before each render keeps tab positions in step with GUI shifts and tooltips in
     * step with unlock, carrier and pickup changes.
     */
    @SubscribeEvent
    public static void onRenderPre(ScreenEvent.Render.Pre event) {
        if (event.getScreen() instanceof InventoryScreen screen) {
            updateWidgets(screen);
        }
    }

    @SubscribeEvent
    public static void onBackground(ContainerScreenEvent.Render.Background event) {
        if (!(event.getContainerScreen() instanceof InventoryScreen screen)) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        // Unselected tabs are clipped at the GUI top so their bottom 4 px stay hidden; the
        // selected tab is drawn in full and overlaps the border.
        for (Tab tab : new Tab[]{vestTab, craftingTab, pouchTab}) {
            if (tab == null) {
                continue;
            }
            if (tab.selected()) {
                tab.draw(g);
            } else {
                g.enableScissor(tab.getX(), tab.getY(), tab.getX() + TAB_W, screen.getGuiTop());
                tab.draw(g);
                g.disableScissor();
            }
        }
        // The vest panel takes the place of the pouch panel, so the function returns before any
        // pouch drawing.
        if (current(Minecraft.getInstance()) == View.VEST) {
            VestPanel.background(g, screen.getGuiLeft(), screen.getGuiTop());
            return;
        }
        if (!showing(Minecraft.getInstance())) {
            return;
        }
        int x = screen.getGuiLeft() + PANEL_X;
        int y = screen.getGuiTop() + PANEL_Y;
        // A 1 px light border around the panel, then the texture on top of it.
        g.fill(x - 1, y - 1, x + PANEL_W + 1, y + PANEL_H + 1, 0xFFC6C6C6);
        g.blit(PANEL, x, y, 0, 0, PANEL_W, PANEL_H, PANEL_W, PANEL_H);
        // Twelve slot wells in 4 columns and 3 rows with an 18 px pitch, e.g. i = 5 gives column
        // 1, row 1, at (left + 115, top + 35).
        for (int i = 0; i < 12; i++) {
            int sx = screen.getGuiLeft() + 97 + (i % 4) * 18;
            int sy = screen.getGuiTop() + 17 + (i / 4) * 18;
            // Three overlapping fills make a bevel: a light 18x18 base, a dark 17x17 from the
            // top-left, then a 16x16 fill from +1, which leaves a dark top/left edge and a light
            // bottom/right edge.
            g.fill(sx, sy, sx + 18, sy + 18, 0xFF8A5E36);
            g.fill(sx, sy, sx + 17, sy + 17, 0xFF24150A);
            g.fill(sx + 1, sy + 1, sx + 17, sy + 17, 0xFF3D2614);
        }
    }

    @SubscribeEvent
    public static void onForeground(ContainerScreenEvent.Render.Foreground event) {
        if (!(event.getContainerScreen() instanceof InventoryScreen)) {
            return;
        }
        if (current(Minecraft.getInstance()) == View.VEST) {
            VestPanel.foreground(event.getGuiGraphics());
            return;
        }
        if (!showing(Minecraft.getInstance())) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        Font font = Minecraft.getInstance().font;
        // Repaints only the top-left 50x11 strip of the panel texture, covering any label drawn
        // there earlier in the frame, before the short title goes on.
        int titleW = 50;
        g.blit(PANEL, PANEL_X, PANEL_Y, 0, 0, titleW, 11, PANEL_W, PANEL_H);
        g.drawString(font, Component.translatable("gui.selrino.pouch.title_short"),
                PANEL_X + 7, PANEL_Y + 2, 0xFFF2DDB0, false);
    }

    /**
     * A button with an empty renderWidget: it only takes clicks and tooltips, and onBackground
     * does all of its drawing.
     */
    static final class Tab extends AbstractButton {
        private final View view;
        private final ItemStack icon;

        Tab(View view, ItemStack icon, Component name) {
            super(0, 0, TAB_W, TAB_H - 4, name);
            this.view = view;
            this.icon = icon;
        }

        /**
         * Compared against the live view each time, so no selection state can go stale.
         */
        boolean selected() {
            return view == PouchInventoryView.current(Minecraft.getInstance());
        }

        void draw(GuiGraphics g) {
            boolean on = selected();
            // Builds a vanilla creative-tab sprite path, e.g. a selected pouch tab gives
            // "container/creative_inventory/tab_top_selected_7"; the other tabs use index 2.
            String sprite = "container/creative_inventory/tab_top_"
                    + (on ? "selected_" : "unselected_") + (view == View.POUCH ? 7 : 2);
            g.blitSprite(ResourceLocation.withDefaultNamespace(sprite), getX(), getY(), TAB_W, TAB_H);
            LocalPlayer player = Minecraft.getInstance().player;
            // A locked tab (pouch not unlocked, or no carrier for the vest) draws its icon at half
            // brightness.
            boolean locked = player != null && ((view == View.POUCH && !PouchAccess.unlocked(player))
                    || (view == View.VEST && !VestContents.isCarrier(player.getItemBySlot(EquipmentSlot.CHEST))));
            if (locked) {
                g.setColor(0.5F, 0.5F, 0.5F, 1.0F);
            }
            g.renderItem(view == View.VEST ? PouchInventoryView.vestIcon() : icon, getX() + 5, getY() + 9);
            // The colour is reset unconditionally so the tint cannot leak into later draws.
            g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }

        @Override
        public void onPress() {
            PouchInventoryView.show(view);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /**
     * A 22x9 on/off toggle for pouch auto-pickup.
     */
    static final class PickupSwitch extends AbstractButton {
        PickupSwitch() {
            super(0, 0, 22, 9, Component.translatable("gui.selrino.pouch.pickup_label"));
        }

        /**
         * Reads the player attachment directly, so any change made elsewhere shows on the next
         * frame; false with no player.
         */
        static boolean on() {
            Minecraft mc = Minecraft.getInstance();
            return mc.player != null && mc.player.getData(ModAttachments.POUCH_AUTO_PICKUP);
        }

        @Override
        public void onPress() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return;
            }
            // Flipped locally first so the switch reacts at once; the server is told only if it
            // has the channel, otherwise the change stays client-side.
            boolean now = !on();
            mc.player.setData(ModAttachments.POUCH_AUTO_PICKUP, now);
            if (mc.getConnection() != null && mc.getConnection().hasChannel(PickupModePayload.TYPE)) {
                PacketDistributor.sendToServer(new PickupModePayload(now));
            }
            if (mc.screen instanceof InventoryScreen screen) {
                updateWidgets(screen);
            }
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();
            boolean on = on();
            g.fill(x, y, x + w, y + h, 0xFF24150A);
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, on ? 0xFF4F8A3A : 0xFF4A3524);
            // The knob is 8 px wide: off at x + 1, on at x + w - 9 (x + 13 for w = 22), keeping a
            // 1 px border on either side.
            int knobX = on ? x + w - 9 : x + 1;
            g.fill(knobX, y + 1, knobX + 8, y + h - 1, isHovered() ? 0xFFFFE6A8 : 0xFFE0C08A);
            // A one-row highlight on top and a one-row shadow at the bottom of the knob.
            g.fill(knobX, y + 1, knobX + 8, y + 2, 0xFFFFF4D2);
            g.fill(knobX, y + h - 2, knobX + 8, y + h - 1, 0xFF8A6A2E);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /**
     * Holds only static state and handlers, so no instances are made.
     */
    private PouchInventoryView() {
    }
}
