// Stand-in for the host IDE's com.adobe.flexide.designitems.factory.ComponentFactoryManager (the real one is not available): called members only.
package com.adobe.flexide.designitems.factory;

public class ComponentFactoryManager
{}
