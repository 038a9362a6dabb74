/*
 * Filters which mixins of its config apply. shouldApplyMixin lets every mixin outside the compat
 * package through and applies the ones inside it only when the loader has found a mod file with id
 * create. The other hooks do nothing, and returning null from getRefMapperConfig and getMixins
 * leaves the config's own settings and mixin list in effect.
 */
package com.selrino.compat;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Plugin of selrino.mixins.json. The Create goggle mixin makes MachineBlockEntity implement one of
 * Create's interfaces, so it may only apply when Create is installed; the mod loads without Create.
 * Every other mixin applies as listed. Mixins are applied before mods are constructed, so the mod
 * files found by the loader are asked, not the mod list.
 */
public class CreateMixinPlugin implements IMixinConfigPlugin {

    /**
     * The trailing dot limits the match to classes in that package and its subpackages.
     */
    private static final String CREATE_MIXINS = "com.selrino.mixin.compat.create.";

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return !mixinClassName.startsWith(CREATE_MIXINS) || createInstalled();
    }

    static boolean createInstalled() {
        LoadingModList mods = LoadingModList.get();
        // A null mod list counts as the mod being absent, so the compat mixins are skipped.
        return mods != null && mods.getModFileById("create") != null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those the config file lists.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
