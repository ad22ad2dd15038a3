// Stand-in for the host IDE's com.adobe.flexide.editorcore.filetemplates.TagInfo (the real one is not available): called members only.
package com.adobe.flexide.editorcore.filetemplates;

public class TagInfo
{}
