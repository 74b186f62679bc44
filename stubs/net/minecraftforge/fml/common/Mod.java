// Stand-in for Forge's @Mod, kept out of the jar.
package net.minecraftforge.fml.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a mod's main class. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Mod
{
    /** The mod id. */
    String value();
}
