// Stand-in for the workbench 3.x presentation API (removed in Eclipse 4): a part shown by a stack
// presentation, with the members the panel chrome calls.
package org.eclipse.ui.presentations;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.IPropertyListener;

/**
 * Eclipse's interface also declares getControl and isDirty.
 */
public interface IPresentablePart
{
	public void setBounds(Rectangle bounds);

	public void setVisible(boolean isVisible);

	public String getName();

	public String getTitle();

	public void addPropertyListener(IPropertyListener listener);

	public void removePropertyListener(IPropertyListener listener);
}
