// Stand-in for the workbench 3.x presentation API (removed in Eclipse 4): the base of a custom
// view or editor stack, with the members the panel chrome overrides and calls.
package org.eclipse.ui.presentations;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * Eclipse's class also declares dispose and computeMinimumSize.
 */
public abstract class StackPresentation
{
	private final IStackPresentationSite site;

	protected StackPresentation(IStackPresentationSite stackSite)
	{
		site = stackSite;
	}

	protected IStackPresentationSite getSite()
	{
		return site;
	}

	public abstract void setBounds(Rectangle bounds);

	public abstract void setActive(int newState);

	public abstract void setVisible(boolean isVisible);

	public abstract void setState(int state);

	public abstract Control getControl();

	public abstract void addPart(IPresentablePart newPart, Object cookie);

	public abstract void removePart(IPresentablePart oldPart);

	public abstract void selectPart(IPresentablePart toSelect);

	public abstract StackDropResult dragOver(Control currentControl, Point location);

	public abstract void showSystemMenu();

	public abstract void showPaneMenu();

	public abstract Control[] getTabList(IPresentablePart part);

	/** The preferred size along one axis; the stack keeps preferredResult unless overridden. */
	public int computePreferredSize(boolean width, int availableParallel, int availablePerpendicular, int preferredResult)
	{
		return preferredResult;
	}

	/** SWT.MIN / SWT.MAX when computePreferredSize bounds the size; none by default. */
	public int getSizeFlags(boolean width)
	{
		// Always 0 in this stub, unlike Eclipse, which returns SWT.MIN, plus SWT.MAX while
		// minimized.
		return 0;
	}
}
