/*
 * Adds the /tmtest debug commands for a multiplayer test server, plus event listeners that keep
 * two concurrent counter maps. The commands print those maps back. JOINED counts newly spawned
 * monsters and is emptied each time spawnstats prints it. FATES counts deaths and removals of
 * entities tagged selrino:tactical; mobs clears it before spawning a batch, and fates prints it
 * without clearing. setup places machines at fixed X/Z offsets at a chosen Y and loads their
 * inputs, and check reads them back, so check needs the same Y that setup used.
 */
package com.selrino.dev;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.selrino.SelriNo;
import com.selrino.ammo.AmmoClass;
import com.selrino.companion.UnitInventoryMenu;
import com.selrino.companion.UnitLogic;
import com.selrino.machine.AmmoPressBlockEntity;
import com.selrino.machine.MachineBlockEntity;
import com.selrino.magazine.MagazineItem;
import com.selrino.mob.GunnerMob;
import com.selrino.pouch.AmmoPouch;
import com.selrino.registry.Companions;
import com.selrino.registry.ModBlocks;
import com.selrino.registry.ModItems;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Отладочные команды {@code /tmtest} для тестового сервера. Регистрируются и
 * ведут учёт только при системном свойстве {@code selrino.mptestserver};
 * без него ничего не делают.
 */
@EventBusSubscriber(modid = "selrino")
public final class MpTestCommands {

    /**
     * Read once when the class loads. It is true only if the property's text is "true" in any
     * letter case, so changing the property later has no effect. Every listener and the command
     * registration return early while it is false.
     */
    private static final boolean ENABLED =
            Boolean.getBoolean("selrino.mptestserver");

    /** Позиции машин стенда (Y задаётся командой); FAR — в отдельном удалённом чанке. */
    public static final BlockPos WORKS = new BlockPos(3, 0, 3);
    public static final BlockPos PRESS = new BlockPos(-3, 0, 3);
    public static final BlockPos TUMBLER = new BlockPos(0, 0, 6);
    /**
     * FAR lies in chunk (512 >> 4, 512 >> 4) = (32, 32), which setup force-loads so that this
     * tumbler keeps running with no player nearby.
     */
    public static final BlockPos FAR = new BlockPos(512, 0, 512);

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // With the property off, no command tree is registered at all, so /tmtest stays an unknown
        // command rather than a no-op.
        if (!ENABLED) {
            return;
        }
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // The whole tree requires permission level 2. The y argument is any integer and is not
        // clamped to the world's build height.
        d.register(Commands.literal("tmtest")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("kit")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> kit(c.getSource(),
                                        EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("setup")
                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                .executes(c -> setup(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "y")))))
                .then(Commands.literal("check")
                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                .executes(c -> check(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "y")))))
                .then(Commands.literal("mobs")
                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                .executes(c -> mobs(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "y")))))
                .then(Commands.literal("spawncheck")
                        .executes(c -> spawncheck(c.getSource())))
                .then(Commands.literal("spawnstats")
                        .executes(c -> spawnstats(c.getSource())))
                .then(Commands.literal("fates")
                        .executes(c -> fates(c.getSource())))
                .then(Commands.literal("unitinv")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> unitInventory(c.getSource(),
                                        EntityArgument.getPlayer(c, "player"))))));
    }

    /**
     * Счётчик новых (не загруженных с диска) монстров по типу сущности; читается и
     * обнуляется по {@code /tmtest spawnstats}.
     */
    private static final Map<String, Integer> JOINED = new ConcurrentHashMap<>();

    /**
     * LOWEST priority runs this after other listeners, so spawns they cancel are skipped. Entities
     * reloaded from disk and client-side joins are also ignored, leaving only fresh server spawns.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        if (!ENABLED || event.isCanceled() || event.loadedFromDisk()
                || event.getLevel().isClientSide()) {
            return;
        }
        EntityType<?> type = event.getEntity().getType();
        // Any MONSTER-category type counts here, including vanilla ones, not only this mod's mobs.
        if (type.getCategory() != MobCategory.MONSTER) {
            return;
        }
        // Keyed by the full namespaced id, for example "minecraft:zombie". merge inserts 1 for a
        // new key and adds 1 otherwise.
        JOINED.merge(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString(), 1, Integer::sum);
    }

    /** Выводит накопленный {@link #JOINED} (все monster-спавны, а не только наши) и сбрасывает его. */
    private static int spawnstats(CommandSourceStack src) {
        StringBuilder sb = new StringBuilder("joined");
        // Copying into a TreeMap snapshots the concurrent map and sorts its keys alphabetically
        // for a stable output order, before the counts are cleared.
        new TreeMap<>(JOINED).forEach((k, v) -> sb.append(' ').append(k).append('=').append(v));
        JOINED.clear();
        // Copied to a local because the message supplier is a lambda and needs an effectively
        // final value.
        String text = sb.toString();
        src.sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    private static ResourceLocation tacz(String path) {
        return ResourceLocation.fromNamespaceAndPath("tacz", path);
    }

    /** Дать игроку: глок (17 патронов, патрон в стволе), полный магазин, латунь; в подсумок — магазин и 40 патронов. */
    private static int kit(CommandSourceStack src, ServerPlayer p) {
        // Empties the main inventory, armour and offhand. The pouch is not cleared; only its slots
        // 0 and 1 are overwritten below.
        p.getInventory().clearContent();
        p.getInventory().setItem(0, GunItemBuilder.create()
                .setId(tacz("glock_17"))
                .setAmmoCount(17)
                .setAmmoInBarrel(true)
                .build());
        // A magazine holding 15 of 15 pistol rounds, in hotbar slot 1.
        p.getInventory().setItem(1, MagazineItem.create(
                new com.selrino.magazine.MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 15)));
        p.getInventory().setItem(2, new ItemStack(ModItems.BRASS_INGOT.get(), 16));
        com.selrino.pouch.AmmoPouch pouch = AmmoPouch.of(p);
        pouch.setStackInSlot(0, MagazineItem.create(
                new com.selrino.magazine.MagazineContents(AmmoClass.PISTOL.ammoId(), 15, 15)));
        pouch.setStackInSlot(1, AmmoItemBuilder.create().setId(AmmoClass.PISTOL.ammoId()).setCount(40)
                .build());
        src.sendSuccess(() -> Component.literal("kit " + p.getGameProfile().getName()), false);
        return 1;
    }

    /**
     * Если у игрока открыт инвентарь юнита — закрыть его, убрать юнит и доложить
     * число патронов; иначе развернуть дрона с глоком и патронами и открыть его инвентарь.
     */
    private static int unitInventory(CommandSourceStack src, ServerPlayer p) {
        // Works as a toggle: a second call while the unit menu is still open closes it and
        // reports, instead of deploying another drone.
        if (p.containerMenu instanceof UnitInventoryMenu menu) {
            // Read before closeContainer, while the menu is still the player's open container.
            int rounds = menu.rounds();
            p.closeContainer();
            // The unit is looked up by its id and can already be gone, hence the null check before
            // discard.
            Entity unit = p.serverLevel().getEntity(menu.unitId());
            if (unit != null) {
                unit.discard();
            }
            src.sendSuccess(() -> Component.literal("unitinv open rounds=" + rounds), false);
            return 1;
        }
        // Deployed 2 blocks along +X and 1 block up from the player, with yaw 0. The cast to
        // GunnerMob below assumes this type is a gunner.
        Mob drone = UnitLogic.deploy(Companions.PLAYER_DRONE.get(), p.serverLevel(),
                p.position().add(2.0, 1.0, 0.0), 0.0F, p, new ItemStack(Companions.COMBAT_DRONE.get()));
        UnitLogic.mountGun(drone, GunItemBuilder.create().setId(tacz("glock_17")).setAmmoCount(17).build());
        ((GunnerMob) drone).stash()
                .insertItem(0, AmmoItemBuilder.create().setId(AmmoClass.PISTOL.ammoId()).setCount(40).build(), false);
        UnitInventoryMenu.open(p, drone);
        // Reports whichever menu is open after the open call. If opening did not switch menus,
        // this is the player's own inventory menu class, which shows the open failed.
        String menuName = p.containerMenu.getClass().getSimpleName();
        src.sendSuccess(() -> Component.literal("unitinv opened " + menuName), false);
        return 1;
    }

    private static void place(ServerLevel level, BlockPos pos, Block block) {
        // Flag 3 sends a block update to neighbours and sends the change to clients.
        level.setBlock(pos, block.defaultBlockState(), 3);
    }

    /** Собрать стенд на уровне Y: станок, пресс и барабанка рядом плюс дальняя барабанка, все с загруженными входами. */
    private static int setup(CommandSourceStack src, int y) {
        ServerLevel level = src.getLevel();
        // Blocks are placed first so their block entities exist. The instanceof guards skip
        // filling any block entity that is absent or of another type.
        place(level, WORKS.atY(y), ModBlocks.MATERIAL_WORKS.get());
        place(level, PRESS.atY(y), ModBlocks.AMMO_PRESS.get());
        place(level, TUMBLER.atY(y), ModBlocks.CASE_TUMBLER.get());

        if (level.getBlockEntity(WORKS.atY(y)) instanceof MachineBlockEntity w) {
            w.inputs().setStackInSlot(0, new ItemStack(ModItems.BRASS_INGOT.get(), 8));
            w.inputs().setStackInSlot(2, new ItemStack(Items.COAL, 16));
        }
        if (level.getBlockEntity(PRESS.atY(y)) instanceof AmmoPressBlockEntity pr) {
            pr.inputs().setStackInSlot(0, new ItemStack(ModItems.PISTOL_CASING.get(), 32));
            pr.inputs().setStackInSlot(1, new ItemStack(Items.GUNPOWDER, 8));
            pr.inputs().setStackInSlot(2, new ItemStack(ModItems.PROJECTILE_STANDARD.get(), 32));
            pr.inputs().setStackInSlot(3, new ItemStack(Items.COAL, 8));
            // The recipe is selected after the inputs are stocked, with casings, powder,
            // projectiles and coal in slots 0 to 3.
            pr.selectRecipe(SelriNo.id("pressing/pistol"));
        }
        if (level.getBlockEntity(TUMBLER.atY(y)) instanceof MachineBlockEntity t) {
            t.inputs().setStackInSlot(0, new ItemStack(ModItems.FIRED_PISTOL_CASING.get(), 64));
            t.inputs().setStackInSlot(1, new ItemStack(Items.SAND, 4));
            t.inputs().setStackInSlot(2, new ItemStack(Items.COAL, 16));
        }
        // Дальний чанк грузим принудительно.
        level.setChunkForced(FAR.getX() >> 4, FAR.getZ() >> 4, true);
        place(level, FAR.atY(y), ModBlocks.CASE_TUMBLER.get());
        if (level.getBlockEntity(FAR.atY(y)) instanceof MachineBlockEntity f) {
            f.inputs().setStackInSlot(0, new ItemStack(ModItems.FIRED_RIFLE_CASING.get(), 64));
            f.inputs().setStackInSlot(1, new ItemStack(Items.SAND, 8));
            f.inputs().setStackInSlot(2, new ItemStack(Items.COAL, 32));
        }
        src.sendSuccess(() -> Component.literal("setup ok"), false);
        return 1;
    }

    /** Сводка по стенду на уровне Y: слоты входа/выхода и статус каждой машины. */
    private static int check(CommandSourceStack src, int y) {
        ServerLevel level = src.getLevel();
        StringBuilder sb = new StringBuilder();
        // Label and position pairs; the output lists the machines in this order.
        Object[][] set = {{"works", WORKS}, {"press", PRESS}, {"tumbler", TUMBLER}, {"far", FAR}};
        for (Object[] e : set) {
            BlockPos p = ((BlockPos) e[1]).atY(y);
            // The loaded check comes first so that reading the block entity does not load the far
            // chunk; the machine is reported as "unloaded" instead.
            if (!level.isLoaded(p)) { sb.append(e[0]).append(":unloaded "); continue; }
            // Any position without a MachineBlockEntity, such as one where setup was never run at
            // this Y, is reported as "missing".
            if (level.getBlockEntity(p) instanceof MachineBlockEntity be) {
                sb.append(e[0]).append(":in=").append(describe(be.inputs()))
                  .append(";out=").append(describe(be.outputs()))
                  .append(";status=").append(be.status()).append(' ');
            } else {
                sb.append(e[0]).append(":missing ");
            }
        }
        // trim drops the trailing space left by the last entry.
        String text = sb.toString().trim();
        src.sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /**
     * Lists every slot, with empty ones left blank between commas, and item paths without a
     * namespace. Three slots with only slot 0 holding 8 brass ingots give "[8xbrass_ingot,,]".
     */
    private static String describe(net.neoforged.neoforge.items.IItemHandler h) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < h.getSlots(); i++) {
            ItemStack s = h.getStackInSlot(i);
            if (i > 0) sb.append(',');
            if (!s.isEmpty()) {
                sb.append(s.getCount()).append('x')
                        .append(s.getItem().builtInRegistryHolder().key().location().getPath());
            }
        }
        return sb.append(']').toString();
    }

    /**
     * Диагностика спавна на поверхности под источником команды: биом, суммарный вес
     * монстров, веса наших мобов и для каждого тактического типа — проверки позиции,
     * правил размещения, собственного правила моба (на пробной сущности) и отсутствия
     * препятствий.
     */
    private static int spawncheck(CommandSourceStack src) {
        ServerLevel level = src.getLevel();
        BlockPos at = BlockPos.containing(src.getPosition());
        // Only X/Z of the source is used. The heightmap gives the first position above the highest
        // motion-blocking, non-leaf block in that column.
        BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at);

        Holder<Biome> biome = level.getBiome(surface);
        WeightedRandomList<MobSpawnSettings.SpawnerData> monsters =
                biome.value().getMobSettings().getMobs(MobCategory.MONSTER);
        int total = 0;
        StringBuilder ours = new StringBuilder();
        // total sums the weights of every monster entry in the biome. ours lists only entries in
        // the selrino namespace.
        for (MobSpawnSettings.SpawnerData e : monsters.unwrap()) {
            total += e.getWeight().asInt();
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(e.type);
            if (key.getNamespace().equals("selrino")) {
                ours.append(key.getPath()).append('=').append(e.getWeight().asInt()).append(' ');
            }
        }

        StringBuilder rules = new StringBuilder();
        for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> h :
                com.selrino.registry.ModEntities.tactical()) {
            EntityType<? extends Mob> type = h.get();
            // Four separate checks are run so a failed spawn can be traced to one of them:
            // position type, registered placement rule, the mob's own checkSpawnRules, and
            // collision obstruction.
            boolean pos = SpawnPlacements.isSpawnPositionOk(type, level, surface);
            boolean rule = SpawnPlacements.checkSpawnRules(type, level, MobSpawnType.NATURAL, surface,
                    level.random);
            // A probe entity used only to call instance checks. It is never added to the level and
            // is discarded right after.
            Mob mob = type.create(level);
            mob.moveTo(surface.getX() + 0.5, surface.getY(), surface.getZ() + 0.5, 0, 0);
            boolean own = mob.checkSpawnRules(level, MobSpawnType.NATURAL);
            boolean free = mob.checkSpawnObstruction(level);
            mob.discard();
            // Each type prints as its path plus four +/- flags in the order pos, placement, mob,
            // free, for example "name++-+".
            rules.append(h.getId().getPath())
                    .append(pos ? "+" : "-").append(rule ? "+" : "-")
                    .append(own ? "+" : "-").append(free ? "+" : "-").append(' ');
        }

        // "?" appears when the biome holder carries no registry key.
        String text = "biome=" + biome.unwrapKey().map(k -> k.location().toString()).orElse("?")
                + " surface=" + surface.toShortString()
                + " monsterWeight=" + total + " ours=[" + ours.toString().trim() + "]"
                + " rules(pos,placement,mob,free)=[" + rules.toString().trim() + "]";
        src.sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /**
     * Keys are "killed", "by_<killer type path or damage message id>" and "removed_<lowercased
     * removal reason>".
     */
    private static final Map<String, Integer> FATES = new ConcurrentHashMap<>();

    /**
     * Membership of selrino:tactical comes from the entity type tag data; both fate listeners
     * filter on it.
     */
    private static final net.minecraft.tags.TagKey<EntityType<?>> TACTICAL =
            net.minecraft.tags.TagKey.create(Registries.ENTITY_TYPE,
                    ResourceLocation.fromNamespaceAndPath("selrino", "tactical"));

    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        if (!ENABLED || event.getEntity().level().isClientSide()
                || !event.getEntity().getType().is(TACTICAL)) {
            return;
        }
        // The source entity is null for environmental damage, so the damage type's message id is
        // used as the cause instead.
        var killer = event.getSource().getEntity();
        String by = killer == null ? event.getSource().getMsgId()
                : BuiltInRegistries.ENTITY_TYPE.getKey(killer.getType()).getPath();
        // Each death increments both the overall count and the per-cause count, so the by_ entries
        // add up to killed.
        FATES.merge("killed", 1, Integer::sum);
        FATES.merge("by_" + by, 1, Integer::sum);
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (!ENABLED || event.getLevel().isClientSide()
                || !event.getEntity().getType().is(TACTICAL)) {
            return;
        }
        var reason = event.getEntity().getRemovalReason();
        // KILLED is skipped because died() already counted that case, and a null reason is skipped
        // too. A discarded mob becomes "removed_discarded"; one unloaded with its chunk becomes
        // "removed_unloaded_to_chunk".
        if (reason != null && reason != Entity.RemovalReason.KILLED) {
            FATES.merge("removed_" + reason.name().toLowerCase(Locale.ROOT), 1, Integer::sum);
        }
    }

    private static int fates(CommandSourceStack src) {
        StringBuilder sb = new StringBuilder("fates");
        // Unlike spawnstats this does not clear the map; only mobs resets it.
        new TreeMap<>(FATES).forEach((k, v) -> sb.append(' ').append(k).append('=').append(v));
        String text = sb.toString();
        src.sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /**
     * Сбросить учёт судеб и заспавнить по одному мобу каждого тактического типа сеткой
     * от (40, Y, 40). Каждый моб финализируется и помечается постоянным, чтобы не
     * исчез сам; в ответе — сколько стрелков получили оружие и кто остался без него.
     */
    private static int mobs(CommandSourceStack src, int y) {
        // Cleared first so later fates output covers this batch, plus any other tactical entities
        // that die or are removed meanwhile.
        FATES.clear();
        ServerLevel level = src.getLevel();
        int armed = 0, total = 0;
        StringBuilder missing = new StringBuilder();
        int i = 0;
        for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> h :
                com.selrino.registry.ModEntities.tactical()) {
            // Eight mobs per row, 4 blocks apart along X, with rows 6 blocks apart along Z. For i
            // = 9: x = 40 + 1*4 = 44, z = 40 + 1*6 = 46.
            BlockPos pos = new BlockPos(40 + (i % 8) * 4, y, 40 + (i / 8) * 6);
            Mob m = h.get().create(level);
            m.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
            // finalizeSpawn runs before the mob is added, and the armed check below reads its main
            // hand only after this step.
            m.finalizeSpawn(level, level.getCurrentDifficultyAt(pos),
                    MobSpawnType.COMMAND, null);
            // Marked persistent so the mob does not despawn before its fate is recorded.
            m.setPersistenceRequired();
            level.addFreshEntity(m);
            total++;
            // Only GunnerMob instances count toward armed or unarmed; total counts every spawned
            // type.
            if (m instanceof GunnerMob) {
                if (m.getMainHandItem().getItem() instanceof IGun) {
                    armed++;
                } else {
                    missing.append(h.getId().getPath()).append(' ');
                }
            }
            i++;
        }
        // Copied into effectively final locals for the message lambda.
        int a = armed, t = total;
        src.sendSuccess(() -> Component.literal("mobs spawned=" + t + " armed=" + a
                + " unarmedGunners=" + missing), false);
        return 1;
    }

    /**
     * Private constructor: the class holds only static members and is never instantiated.
     */
    private MpTestCommands() {
    }
}
