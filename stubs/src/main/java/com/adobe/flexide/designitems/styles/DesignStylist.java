// Stand-in for the host IDE's com.adobe.flexide.designitems.styles.DesignStylist (the real one is not available): called members only.
package com.adobe.flexide.designitems.styles;

public class DesignStylist
{}
