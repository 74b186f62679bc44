package com.fs2.weather2patch;

import net.minecraftforge.fml.common.Mod;

/** The mod class Forge loads; the patch itself is the mixin. */
@Mod("weather2patch")
public class Weather2Patch
{
}
