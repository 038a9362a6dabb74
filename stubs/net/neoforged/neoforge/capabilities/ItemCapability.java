// Stand-in for NeoForge's ItemCapability: a capability of item stacks; holds the providers registered per item.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class ItemCapability<T, C> extends BaseCapability<T, C> {
    private static final Map<ResourceLocation, ItemCapability<?, ?>> REGISTRY = new ConcurrentHashMap<>();

    final Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> providers = new IdentityHashMap<>();

    private ItemCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    @SuppressWarnings("unchecked")
    public static <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return (ItemCapability<T, C>) REGISTRY.computeIfAbsent(name, n -> new ItemCapability<>(n, typeClass, contextClass));
    }

    public static <T> ItemCapability<T, @Nullable Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, void.class);
    }

    /** Asks the providers registered for the stack's item; null for an empty stack or when none answers. */
    @Nullable
    public T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty()) {
            return null;
        }
        for (ICapabilityProvider<ItemStack, C, T> provider : providers.getOrDefault(stack.getItem(), List.of())) {
            T ret = provider.getCapability(stack, context);
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }
}
