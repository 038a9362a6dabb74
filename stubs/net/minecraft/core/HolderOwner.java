// Stand-in for Minecraft's HolderOwner: who a holder belongs to.
package net.minecraft.core;

public interface HolderOwner<T> {
}
