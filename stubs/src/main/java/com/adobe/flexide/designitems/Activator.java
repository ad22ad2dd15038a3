// Stand-in for the host IDE's com.adobe.flexide.designitems.Activator (the real one is not available): called members only.
package com.adobe.flexide.designitems;

public class Activator
{}
