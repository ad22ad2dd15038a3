// Stand-in for the workbench 3.x presentation API (removed in Eclipse 4): where a part dragged over
// a stack would drop. The panel chrome only returns none, so it has no members.
package org.eclipse.ui.presentations;

/**
 * Eclipse's also has getSnapRectangle, getCookie.
 */
public final class StackDropResult
{
}
