/*
 * Integer codes for asset filter categories: images, video, audio, SWF.
 */
package com.adobe.thermo.library;

public class AssetFilterConstants 
{
    public static final int IMAGES = 0;
    public static final int VIDEO = 1;
    public static final int AUDIO = 2;
    public static final int SWF = 3;
}
