// Stand-in for FML's FMLEnvironment: the physical side and whether this is a production run.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** Final in FML (taken from the launcher); set here by the stand-in loader (dedicated server unless told otherwise). */
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = false;
}
