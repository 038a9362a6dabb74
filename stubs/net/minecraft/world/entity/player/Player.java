// Stand-in for Minecraft's Player: inventory, menus, abilities, cooldowns, item drops and pickups, and the
// PlayerTickEvent around each tick.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns;
    private final GameProfile gameProfile;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        setUUID(gameProfile.getId());
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        this.cooldowns = createItemCooldowns();
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
    }

    /**
     * Lacks the game's attack speed, luck and block and entity interaction range attributes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1F);
    }

    protected ItemCooldowns createItemCooldowns() {
        return new ItemCooldowns();
    }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    /** NeoForge: whether the held item can harvest the block; no tool tiers here, so only blocks that need none. */
    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
    }

    /** NeoForge: the mining speed against the block; 1.0 as with an empty hand. */
    public float getDigSpeed(BlockState state, @Nullable BlockPos pos) {
        // Ignores the state and position; the game scales by tool, efficiency, haste, fatigue,
        // water and being off the ground.
        return 1.0F;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    @Override
    public HumanoidArm getMainArm() {
        // Always the right arm here; the game reads the arm the player chose from synced data.
        return HumanoidArm.RIGHT;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void awardStat(Stat<?> stat, int amount) {
    }

    /**
     * Empty here, where the game broadcasts the pickup animation to nearby clients.
     */
    public void take(Entity entity, int quantity) {
    }

    // ---------------------------------------------------------------- ticking

    /** Posts PlayerTickEvent.Pre and .Post around the living entity's tick; closes a menu that is no longer valid. */
    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        if (!level().isClientSide && containerMenu != null && !containerMenu.stillValid(this)) {
            closeContainer();
            containerMenu = inventoryMenu;
        }
        // No food, sleep, pose or spectator no-clip updates run here, unlike the game.
        cooldowns.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /** Ticks the inventory and touches the entities around the player (item entities are picked up). */
    @Override
    public void aiStep() {
        super.aiStep();
        inventory.tick();
        if (getHealth() > 0.0F && !isSpectator()) {
            // The box is always the player's own; the game widens it to cover a ridden vehicle,
            // and also regenerates health on peaceful.
            for (Entity entity : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                if (!entity.isRemoved()) {
                    entity.playerTouch(this);
                }
            }
        }
    }

    // ---------------------------------------------------------------- damage

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return false;
        }
        if (abilities.invulnerable && !bypassesInvulnerability(source)) {
            return false;
        }
        if (isDeadOrDying()) {
            return false;
        }
        // Unlike the game, no idle timer is reset and no shoulder entities are dropped before
        // scaling.
        if (source.scalesWithDifficulty()) {
            Difficulty difficulty = level().getDifficulty();
            if (difficulty == Difficulty.PEACEFUL) {
                amount = 0.0F;
            } else if (difficulty == Difficulty.EASY) {
                amount = Math.min(amount / 2.0F + 1.0F, amount);
            } else if (difficulty == Difficulty.HARD) {
                amount = amount * 3.0F / 2.0F;
            }
        }
        return amount != 0.0F && super.hurt(source, amount);
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return !abilities.invulnerable && super.canBeSeenAsEnemy();
    }

    @Override
    protected void dropEquipment() {
        super.dropEquipment();
        if (!level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            // Items with Curse of Vanishing are not destroyed first here, unlike the game.
            inventory.dropAll();
        }
    }

    // ---------------------------------------------------------------- items

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    /** Creates the item entity in front of (or, thrown randomly, around) the player and adds it to the level. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (retainOwnership) {
            item.setThrower(this);
        }
        if (throwRandomly) {
            float speed = random.nextFloat() * 0.5F;
            float angle = random.nextFloat() * (float) (Math.PI * 2);
            item.setDeltaMovement(-Mth.sin(angle) * speed, 0.2, Mth.cos(angle) * speed);
        } else {
            float pitch = getXRot() * (float) (Math.PI / 180.0);
            float yaw = getYRot() * (float) (Math.PI / 180.0);
            // Forward throws get no random jitter here, unlike the game, so one rotation always
            // gives one motion; nor does a client swing its arm.
            item.setDeltaMovement(-Mth.sin(yaw) * Mth.cos(pitch) * 0.3, -Mth.sin(pitch) * 0.3 + 0.1,
                    Mth.cos(yaw) * Mth.cos(pitch) * 0.3);
        }
        if (captureDrops() != null) {
            captureDrops().add(item);
        } else {
            level().addFreshEntity(item);
        }
        return item;
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return inventory.armor;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) {
            return inventory.getSelected();
        } else if (slot == EquipmentSlot.OFFHAND) {
            return inventory.offhand.get(0);
        }
        return slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR ? inventory.armor.get(slot.getIndex()) : ItemStack.EMPTY;
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            // No onEquipItem callback or equip sound runs for any slot here, unlike the game.
            inventory.items.set(inventory.selected, stack);
        } else if (slot == EquipmentSlot.OFFHAND) {
            inventory.offhand.set(0, stack);
        } else if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
            inventory.armor.set(slot.getIndex(), stack);
        }
    }

    // ---------------------------------------------------------------- menus

    public OptionalInt openMenu(@Nullable MenuProvider menu) {
        return OptionalInt.empty();
    }

    /** NeoForge: opens a menu whose extra data the writer puts in the buffer sent to the client. */
    public OptionalInt openMenu(MenuProvider menu, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        return OptionalInt.empty();
    }

    /** NeoForge: opens a menu and sends the block position as its extra data. */
    public OptionalInt openMenu(MenuProvider menu, BlockPos pos) {
        return openMenu(menu, buf -> buf.writeBlockPos(pos));
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }
}
