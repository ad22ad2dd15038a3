// Stand-in for the host IDE's com.adobe.flexide.fcproject.utils.VisualDefinitionDependencyGraph (the real one is not available): called members only.
package com.adobe.flexide.fcproject.utils;

public class VisualDefinitionDependencyGraph
{}
