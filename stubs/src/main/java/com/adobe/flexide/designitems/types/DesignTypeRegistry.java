// Stand-in for the host IDE's com.adobe.flexide.designitems.types.DesignTypeRegistry (the real one is not available): called members only.
package com.adobe.flexide.designitems.types;

public class DesignTypeRegistry
{}
