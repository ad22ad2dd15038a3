// Stand-in for the host IDE's com.adobe.flexide.designitems.utils.AssetWatcher (the real one is not available): called members only.
package com.adobe.flexide.designitems.utils;

public class AssetWatcher
{}
