// Stand-in for Minecraft's ResourceManagerReloadListener: a reload listener that only needs the new resource manager.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    @Override
    default CompletableFuture<Void> reload(PreparationBarrier preparationBarrier, ResourceManager resourceManager,
                                           ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler,
                                           Executor backgroundExecutor, Executor gameExecutor) {
        // Unlike the game's version, this never touches reloadProfiler; nothing is pushed or
        // popped around onResourceManagerReload.
        return preparationBarrier.wait(Boolean.TRUE).thenRunAsync(() -> onResourceManagerReload(resourceManager), gameExecutor);
    }

    void onResourceManagerReload(ResourceManager resourceManager);
}
