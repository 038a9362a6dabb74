/*
 * Standalone screen built from an OpenUnitSettings packet: the constructor copies its values into
 * mutable fields, the widgets edit those fields, and save sends them back in a UnitSettings packet
 * and then closes. Cancel closes without sending anything. The ally list is shown through a
 * three-row window starting at allyOffset. Each list or offset change calls rebuildWidgets, which
 * runs init again, so all choices live in fields rather than widgets to survive the rebuild. The
 * mode button is disabled for turrets, and the inventory button only appears when a nearby
 * matching entity has an inventory.
 */
package com.selrino.client.companion;

import com.selrino.client.machine.MachineScreen;
import com.selrino.companion.CompanionNetwork;
import com.selrino.companion.OwnedUnit;
import com.selrino.companion.PlayerTurret;
import com.selrino.companion.UnitInventoryMenu;
import com.selrino.defense.TurretHead;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The owned-unit settings screen: targeting toggles, stance, guard/follow
 * mode (not for turrets), the team toggle, and the named ally list
 * (scrollable, removable one by one). "Done" sends the result back with a
 * UnitSettings packet; the inventory drawer is one click away.
 */
public class UnitSettingsScreen extends Screen {

    /**
     * Panel size; init centres it and lays out all widgets relative to left/top.
     */
    private static final int W = 340;
    private static final int H = 240;
    private static final int VISIBLE_ALLIES = 3;

    /**
     * Kept for the unit's UUID, which save and the inventory request both send.
     */
    private final CompanionNetwork.OpenUnitSettings settings;
    private final EnumSet<OwnedUnit.TargetGroup> targets;
    private final List<String> allies;

    private OwnedUnit.Stance stance;
    private OwnedUnit.Mode mode;
    private boolean teamAllies;

    private int left;
    private int top;
    private int allyBoxY;
    private int listY;
    private int allyOffset;
    private EditBox nameBox;

    public UnitSettingsScreen(CompanionNetwork.OpenUnitSettings settings) {
        super(Component.literal(settings.name()));
        this.settings = settings;
        this.targets = OwnedUnit.fromMask(settings.targetMask());
        this.allies = new ArrayList<>(settings.allies());
        this.stance = OwnedUnit.Stance.byId(settings.stance());
        // The wire mode is 1 for GUARD and anything else for FOLLOW; save writes the same encoding
        // back.
        this.mode = settings.mode() == 1 ? OwnedUnit.Mode.GUARD : OwnedUnit.Mode.FOLLOW;
        this.teamAllies = settings.teamAllies();
    }

    /** Turrets can't follow, so guard is their only mode. */
    private boolean flies() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // With no level or player the unit is treated as mobile, so the mode button stays
            // active.
            return true;
        }
        // Finds the unit by UUID within 128 blocks of the player; an entity that isn't found also
        // counts as not being a turret.
        Entity e = mc.level
                .getEntitiesOfClass(Entity.class, mc.player.getBoundingBox().inflate(128.0),
                        x -> x.getUUID().equals(settings.id()))
                .stream().findFirst().orElse(null);
        return !(e instanceof PlayerTurret);
    }

    /** Whether the unit has a slot inventory; turret heads included. */
    private boolean hasInventory() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return false;
        }
        // Only Mob entities within 128 blocks are checked, so an unloaded or distant unit gets no
        // inventory button.
        return mc.level
                .getEntitiesOfClass(Mob.class, mc.player.getBoundingBox().inflate(128.0),
                        x -> x.getUUID().equals(settings.id()))
                .stream().anyMatch(x -> UnitInventoryMenu.hasInventory(x)
                        || x instanceof TurretHead);
    }

    @Override
    protected void init() {
        this.left = (this.width - W) / 2;
        this.top = (this.height - H) / 2;

        // Two columns of target checkboxes.
        OwnedUnit.TargetGroup[] groups = OwnedUnit.TargetGroup.values();
        for (int i = 0; i < groups.length; i++) {
            OwnedUnit.TargetGroup g = groups[i];
            // Two columns 160px apart with 18px rows: group 3 lands at x left + 172, y top + 49.
            int x = this.left + 12 + (i % 2) * 160;
            int y = this.top + 31 + (i / 2) * 18;
            addRenderableWidget(Checkbox.builder(label(g), this.font)
                    .pos(x, y)
                    .maxWidth(150)
                    .selected(this.targets.contains(g))
                    .onValueChange((box, value) -> {
                        if (value) {
                            this.targets.add(g);
                        } else {
                            this.targets.remove(g);
                        }
                    })
                    .build());
        }

        // Stance and mode cycle buttons, side by side.
        int stanceY = this.top + 106;
        addRenderableWidget(CycleButton.<OwnedUnit.Stance>builder(s -> Component.translatable(
                        "gui.selrino.unit_settings.stance."
                                + s.name().toLowerCase(Locale.ROOT)))
                .withValues(OwnedUnit.Stance.values())
                .withInitialValue(this.stance)
                .create(this.left + 12, stanceY, 150, 18,
                        Component.translatable("gui.selrino.unit_settings.stance"),
                        (button, value) -> this.stance = value));
        // Non-mobile units are forced to GUARD in the field as well as in the button, so save
        // sends 1 even if the packet said FOLLOW.
        boolean flies = flies();
        OwnedUnit.Mode initialMode = flies ? this.mode : OwnedUnit.Mode.GUARD;
        if (!flies) {
            this.mode = OwnedUnit.Mode.GUARD;
        }
        CycleButton<OwnedUnit.Mode> modeButton = CycleButton.<OwnedUnit.Mode>builder(m -> Component.translatable(
                        "gui.selrino.unit_settings.mode."
                                + m.name().toLowerCase(Locale.ROOT)))
                .withValues(OwnedUnit.Mode.values())
                .withInitialValue(initialMode)
                .create(this.left + 178, stanceY, 150, 18,
                        Component.translatable("gui.selrino.unit_settings.mode"),
                        (button, value) -> this.mode = value);
        modeButton.active = flies;
        addRenderableWidget(modeButton);

        // The team toggle.
        int teamY = this.top + 128;
        addRenderableWidget(Checkbox.builder(Component.translatable(
                        "gui.selrino.unit_settings.team"), this.font)
                .pos(this.left + 12, teamY)
                .maxWidth(280)
                .selected(this.teamAllies)
                .onValueChange((box, value) -> this.teamAllies = value)
                .build());

        // The ally name box + add button + scrollable list.
        this.allyBoxY = this.top + 160;
        this.nameBox = new EditBox(this.font, this.left + 12, this.allyBoxY, 236, 18,
                Component.translatable("gui.selrino.unit_settings.ally_hint"));
        // Limits typed ally names to 32 characters.
        this.nameBox.setMaxLength(32);
        this.nameBox.setHint(Component.translatable("gui.selrino.unit_settings.ally_hint"));
        addRenderableWidget(this.nameBox);
        addRenderableWidget(Button.builder(Component.translatable(
                        "gui.selrino.unit_settings.add"), b -> addAlly())
                .bounds(this.left + 256, this.allyBoxY, 72, 18)
                .build());

        this.listY = this.top + 182;
        // Shows at most three rows starting at allyOffset: 5 allies at offset 2 show indices 2 to
        // 4.
        int shown = Math.min(this.allies.size() - this.allyOffset, VISIBLE_ALLIES);
        for (int i = 0; i < shown; i++) {
            final String name = this.allies.get(this.allyOffset + i);
            int rowY = this.listY + i * 11;
            // Remove button for this ally row.
            addRenderableWidget(Button.builder(Component.literal("×"), b -> {
                        // Removes by name rather than by index, so the button removes the entry it
                        // was built for. Example: 5 allies at offset 2 become 4, the maximum
                        // offset drops to 1 and the offset is clamped to 1.
                        this.allies.remove(name);
                        // Pulls the offset back inside the scroll range of the shortened list,
                        // so no row is left hidden above the visible ones.
                        if (this.allyOffset > Math.max(0, this.allies.size() - VISIBLE_ALLIES)) {
                            this.allyOffset = Math.max(0, this.allies.size() - VISIBLE_ALLIES);
                        }
                        // Rebuilds so the remove buttons match the shortened list.
                        rebuildWidgets();
                    })
                    .bounds(this.left + W - 28, rowY - 2, 14, 12)
                    .build());
        }

        // Buttons: inventory (when the unit has one) + done / cancel.
        int by = this.top + H - 22;
        // Re-evaluated on every rebuild, because hasInventory searches the level each time init
        // runs.
        if (hasInventory()) {
            addRenderableWidget(Button.builder(Component.translatable(
                            "gui.selrino.unit_settings.inventory"),
                    b -> {
                        // Save before asking for the inventory.
                        save();
                        // The UUID comes from the stored packet, so the request still works after
                        // save has closed the screen.
                        PacketDistributor.sendToServer(
                                new CompanionNetwork.UnitInventoryRequest(this.settings.id()));
                    }).bounds(this.left + 12, by, 88, 18).build());
        }
        addRenderableWidget(Button.builder(Component.translatable(
                        "gui.selrino.unit_settings.done"), b -> save())
                .bounds(this.left + W - 196, by, 88, 18).build());
        // Closes without sending, which drops every edit made here.
        addRenderableWidget(Button.builder(Component.translatable(
                        "gui.selrino.unit_settings.cancel"), b -> onClose())
                .bounds(this.left + W - 102, by, 90, 18).build());
    }

    private static Component label(OwnedUnit.TargetGroup g) {
        return Component.translatable("gui.selrino.unit_settings.target."
                + g.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Names are trimmed and lower-cased. Blank names, duplicates and additions past 16 entries are
     * ignored, and the box keeps its text in those cases.
     */
    private void addAlly() {
        String name = this.nameBox == null ? "" : this.nameBox.getValue();
        if (name.trim().isEmpty()) {
            return;
        }
        String clean = name.trim().toLowerCase(Locale.ROOT);
        if (!this.allies.contains(clean) && this.allies.size() < 16) {
            this.allies.add(clean);
            // Scrolls to the end so the new name is visible: adding to 4 allies gives 5 and offset
            // 2.
            this.allyOffset = Math.max(0, this.allies.size() - VISIBLE_ALLIES);
            this.nameBox.setValue("");
            this.rebuildWidgets();
        }
    }

    private void save() {
        // Stance goes out as its ordinal, mode as 1/0 and the allies as a copy taken now.
        PacketDistributor.sendToServer(new CompanionNetwork.UnitSettings(
                this.settings.id(),
                OwnedUnit.mask(this.targets),
                this.stance.ordinal(),
                this.mode == OwnedUnit.Mode.GUARD ? 1 : 0,
                this.teamAllies,
                List.copyOf(this.allies)));
        onClose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(this.font, this.title, this.left + 10, this.top + 8, 0xFFE8C46A, false);
        g.drawString(this.font, Component.translatable("gui.selrino.unit_settings.targets"),
                this.left + 12, this.top + 20, 0xFFB8BEC6, false);
        g.drawString(this.font, Component.translatable("gui.selrino.unit_settings.allies"),
                this.left + 12, this.allyBoxY - 10, 0xFFB8BEC6, false);
        // The visible ally names, next to the × buttons laid out in init.
        for (int i = 0; i < Math.min(this.allies.size() - this.allyOffset, VISIBLE_ALLIES); i++) {
            g.drawString(this.font, this.allies.get(this.allyOffset + i),
                    this.left + 16, this.listY + i * 11, 0xFFE2E5E9, false);
        }
        if (this.allies.size() > VISIBLE_ALLIES) {
            // Given the total and the 1-based first visible row: 5 allies at offset 2 pass 5 and
            // 3.
            Component more = Component.translatable("gui.selrino.unit_settings.allies_more",
                    this.allies.size(), this.allyOffset + 1);
            g.drawString(this.font, more, this.left + W - 12 - this.font.width(more),
                    this.allyBoxY - 10, 0xFFB8BEC6, false);
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // The panel is drawn after the default background and before the widgets, which render on
        // top.
        MachineScreen.panel(g, this.left, this.top, W, H);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only scrolls when the list overflows and the pointer is within the panel's vertical
        // extent. Scrolling up lowers the offset, and the result is clamped to the range 0 to max.
        int max = Math.max(0, this.allies.size() - VISIBLE_ALLIES);
        if (max > 0 && mouseY >= this.top && mouseY <= this.top + H) {
            this.allyOffset = Math.max(0, Math.min(max,
                    this.allyOffset + (scrollY > 0 ? -1 : 1)));
            this.rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
