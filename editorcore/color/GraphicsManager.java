// Stand-in for the host IDE's editor colour and font manager: the stand-in editors colour no syntax,
// so it only travels from the editor to its source viewer configuration.
package com.adobe.flexide.editorcore.color;

public class GraphicsManager
{
}
