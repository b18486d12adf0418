package com.elbedex.pknet;

/**
 * This class provides information about the PKNet version.
 */

public class Version 
{
    private static String version = "";

    /**
     * Get the version of the PKNet library.
     *
     * @return The version string.
     */
    public static String getVersion()
    {
        return version;
    }
}
