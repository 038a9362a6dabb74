package com.selrino.ammo;

import com.selrino.client.ClientLevelAccess;
import com.selrino.machine.MagazineMaking;
import com.selrino.magazine.MagazineContents;
import com.selrino.registry.ModRecipes;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Class-ammo facts derived from the world's recipe manager, cached per side until invalidated:
 * <ul>
 *   <li>the pressing recipes, sorted by id;</li>
 *   <li>the casing type each ammo id is pressed from.</li>
 * </ul>
 */
public final class CaliberIndex {

    /**
     * Each side gets its own cache because an integrated server and its client share these statics
     * in one JVM.
     */
    private static volatile Snapshot server;
    private static volatile Snapshot client;
    private static final Map<RecipeType<?>, List<?>> SERVER_SORTED = new ConcurrentHashMap<>();
    private static final Map<RecipeType<?>, List<?>> CLIENT_SORTED = new ConcurrentHashMap<>();

    private record Snapshot(List<RecipeHolder<PressingRecipe>> recipes,
                            Map<ResourceLocation, CasingType> casings) {
    }

    /** The casing family an ammo id is made of; empty when no pressing recipe names it. */
    public static Optional<CasingType> casingFor(Level level, ResourceLocation ammoId) {
        // Neutral bullets are checked first so every level answers the same way.
        Optional<CasingType> neutral = MagazineContents.neutralFamily(ammoId);
        if (neutral.isPresent()) return neutral;
        return Optional.ofNullable(snapshot(level).casings().get(ammoId));
    }

    /** {@link #casingFor(Level, ResourceLocation)} resolved against the running server's
     *  overworld, else the client's level, or empty when neither is available. Neutral
     *  bullets are answered without a level. */
    public static Optional<CasingType> casingForAnySide(ResourceLocation ammoId) {
        Optional<CasingType> neutral = MagazineContents.neutralFamily(ammoId);
        if (neutral.isPresent()) return neutral;
        // The running server is tried first, so on an integrated server its overworld answers even
        // when the call comes from the client thread.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            return casingFor(server.overworld(), ammoId);
        }
        if (FMLEnvironment.dist.isClient()) {
            Level level = ClientLevelAccess.level();
            if (level != null) return casingFor(level, ammoId);
        }
        return Optional.empty();
    }

    /** Every pressing recipe, sorted by id. */
    public static List<RecipeHolder<PressingRecipe>> recipes(Level level) {
        return snapshot(level).recipes();
    }

    public static Optional<RecipeHolder<PressingRecipe>> recipeForAmmo(Level level, ResourceLocation ammoId) {
        // If several recipes press the same ammo, the first in id order wins.
        return recipes(level).stream().filter(h -> h.value().ammoId().equals(ammoId)).findFirst();
    }

    /** Recipes of any type sorted by id, cached per side. */
    @SuppressWarnings("unchecked")
    public static <I extends RecipeInput, T extends Recipe<I>>
            List<RecipeHolder<T>> sorted(Level level, RecipeType<T> type) {
        // A list is built once per side and type, then kept until invalidate() clears that side.
        // The list returned is unmodifiable.
        Map<RecipeType<?>, List<?>> cache = level.isClientSide() ? CLIENT_SORTED : SERVER_SORTED;
        return (List<RecipeHolder<T>>) cache.computeIfAbsent(type, t -> level.getRecipeManager()
                .getAllRecipesFor(type).stream()
                .sorted(Comparator.<RecipeHolder<T>, String>comparing(h -> h.id().toString()))
                .toList());
    }

    /** Drop cached facts for one side. */
    public static void invalidate(boolean clientSide) {
        // Magazine-making data is derived from recipes too, so it is dropped together with this
        // cache.
        MagazineMaking.invalidate(clientSide);
        if (clientSide) {
            client = null;
            CLIENT_SORTED.clear();
        } else {
            server = null;
            SERVER_SORTED.clear();
        }
    }

    /**
     * Check-then-set runs without a lock, so two threads may both build. Each still gets a
     * complete snapshot, and the last one written is kept.
     */
    private static Snapshot snapshot(Level level) {
        Snapshot s = level.isClientSide() ? client : server;
        if (s == null) {
            s = build(level.getRecipeManager());
            if (level.isClientSide()) {
                client = s;
            } else {
                server = s;
            }
        }
        return s;
    }

    static Snapshot build(RecipeManager manager) {
        List<RecipeHolder<PressingRecipe>> list = manager.getAllRecipesFor(ModRecipes.PRESSING_TYPE.get())
                .stream()
                .sorted(Comparator.<RecipeHolder<PressingRecipe>, String>comparing(h -> h.id().toString()))
                .toList();
        Map<ResourceLocation, CasingType> map = new HashMap<>();
        // Recipes run in id order, and putIfAbsent keeps the first. When two recipes press the
        // same ammo from different casings, the lower id decides. Ammo whose ingredient holds no
        // CasingItem gets no entry.
        for (RecipeHolder<PressingRecipe> h : list) {
            for (ItemStack stack : h.value().casing().getItems()) {
                if (stack.getItem() instanceof CasingItem casingItem) {
                    // The first casing item in the ingredient decides the type.
                    map.putIfAbsent(h.value().ammoId(), casingItem.type());
                    break;
                }
            }
        }
        return new Snapshot(list, Map.copyOf(map));
    }

    private CaliberIndex() {
    }
}
