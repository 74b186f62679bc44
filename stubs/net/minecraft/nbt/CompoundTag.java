// Stand-in for the game's CompoundTag, kept out of the jar.
package net.minecraft.nbt;

/** A tag of named tags. */
public abstract class CompoundTag implements Tag
{
}
