// Stand-in for the game's Tag, kept out of the jar.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** An NBT tag. */
public interface Tag
{
    /** Writes the tag's payload. */
    void m_6434_(DataOutput output) throws IOException;

    /** Returns the tag's type id. */
    byte m_7060_();
}
