// Stand-in for the host IDE's com.adobe.flexide.editorcore.ui.ColorUtils (the real one is not available): called members only.
package com.adobe.flexide.editorcore.ui;

public class ColorUtils
{}
