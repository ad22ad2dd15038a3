// Stand-in for the host IDE's com.adobe.flexide.exportimport.library.AssetDescriptor (the real one is not available): called members only.
package com.adobe.flexide.exportimport.library;

public class AssetDescriptor
{}
