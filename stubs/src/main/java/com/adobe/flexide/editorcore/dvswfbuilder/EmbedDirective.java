// Stand-in for the host IDE's com.adobe.flexide.editorcore.dvswfbuilder.EmbedDirective (the real one is not available): called members only.
package com.adobe.flexide.editorcore.dvswfbuilder;

public class EmbedDirective
{}
