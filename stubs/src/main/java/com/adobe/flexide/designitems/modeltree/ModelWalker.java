// Stand-in for the host IDE's com.adobe.flexide.designitems.modeltree.ModelWalker (the real one is not available): called members only.
package com.adobe.flexide.designitems.modeltree;

public class ModelWalker
{}
