// Stand-in for the workbench 3.x presentation API (removed in Eclipse 4): the stack that hosts a
// presentation, with the members the panel chrome calls.
package org.eclipse.ui.presentations;

/**
 * Eclipse's site also declares getState.
 */
public interface IStackPresentationSite
{
	public void close(IPresentablePart[] toClose);

	public IPresentablePart getSelectedPart();
}
