// Stand-in for the host IDE's com.adobe.flexide.designitems.debug.DesignViewDebug (the real one is not available): called members only.
package com.adobe.flexide.designitems.debug;

public class DesignViewDebug
{}
