// Stand-in for the host IDE's com.adobe.flexide.css.core.ui.ProjectFontsManager (the real one is not available): called members only.
package com.adobe.flexide.css.core.ui;

public class ProjectFontsManager
{}
