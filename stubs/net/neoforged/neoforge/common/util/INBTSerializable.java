// Stand-in for NeoForge's INBTSerializable: an object that writes itself to and reads itself from an NBT tag.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import org.jetbrains.annotations.UnknownNullability;

public interface INBTSerializable<T extends Tag> {
    @UnknownNullability
    T serializeNBT(HolderLookup.Provider provider);

    void deserializeNBT(HolderLookup.Provider provider, T nbt);
}
