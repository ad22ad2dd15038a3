/*
 * A stack presentation without tabs: a composite with a one-pixel border hosts the selected part,
 * inset by one pixel on each side. selectPart hides the previously shown part, shows and sizes the
 * new one and records its id. computePreferredSize and getSizeFlags use that id to give the tools
 * panel a fixed height and a minimum width. Added parts start hidden, setBounds and setVisible
 * forward to the part the site reports as selected, and menu, drag and state requests are ignored.
 */
package com.adobe.thermo.chrome;

import com.adobe.thermo.core.EclipseInternal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.presentations.IPresentablePart;
import org.eclipse.ui.presentations.IStackPresentationSite;
import org.eclipse.ui.presentations.StackDropResult;
import org.eclipse.ui.presentations.StackPresentation;

@SuppressWarnings("restriction")
public class SimplePanelChrome extends StackPresentation implements PaintListener {

    /**
     * Applied only when the selected part's id is the tools panel id tested in
     * computePreferredSize.
     */
    private static final int TOOLS_PANEL_FIXED_HEIGHT = 32;
    private static final int TOOLS_PANEL_MIN_WIDTH = 284;

    private Composite control;

    /**
     * Created from the shared tab border color and disposed in dispose.
     */
    private Color borderColor;
    
    // Id of the selected part, used to special-case the tools panel size
    private String partID = null;

    // Part shown by the last selectPart call, hidden when another part is selected
    private IPresentablePart shownPart = null;

    public SimplePanelChrome(Composite parent, IStackPresentationSite stackSite) {
        super(stackSite);
        // Display.getCurrent returns null off the UI thread, so construction must run on that
        // thread.
        borderColor = new Color(Display.getCurrent(), CompactTabs.OUTER_BORDER_COLOR);
        this.control = new Composite(parent, SWT.NONE);
        this.control.addPaintListener(this);
    }

    public void dispose() {
        control.dispose();
        borderColor.dispose();
    }

    @Override
    public void setVisible(boolean isVisible) {
        // Uses the site's selected part, which can differ from shownPart, the part this class last
        // showed.
        IPresentablePart current = getSite().getSelectedPart();
        if (current != null) {
            current.setVisible(isVisible);
        }
        control.setVisible(isVisible);
    }

    @Override
    public void addPart(IPresentablePart part, Object cookie) {
        // Each part stays hidden until selectPart shows it; the cookie is not used.
        part.setVisible(false);
    }

    @Override
    public void removePart(IPresentablePart oldPart) {
        // A removed part is not hidden again by selectPart
        if (oldPart == shownPart) {
            shownPart = null;
        }
    }

    @Override
    public void selectPart(IPresentablePart partToSel) {
        // Reselecting the shown part skips the hide, so it is not hidden and shown again.
        if (shownPart != null && shownPart != partToSel) {
            shownPart.setVisible(false);
        }
        shownPart = partToSel;
        partToSel.setVisible(true);
        sizePart(partToSel);
        
        // Recorded for the size queries, which read the id of the last selected part.
        this.partID = EclipseInternal.getPresentablePartId(partToSel);
    }

    @Override
    public void setBounds(Rectangle bounds) {
        control.setBounds(bounds);
        IPresentablePart current = getSite().getSelectedPart();
        if (current != null) {
            sizePart(current);
        }
    }

    private void sizePart(IPresentablePart part) {
        // Insets the part by one pixel on every side to keep the painted border visible. For
        // example, a control at (0,0) of size 100x50 gives (1,1,98,48), and sizes under 2 clamp to
        // zero.
        Rectangle partBounds = new Rectangle(control.getLocation().x + 1, control.getLocation().y + 1, control.getSize().x - 2,
                control.getSize().y - 2);
        if (partBounds.width < 0) {
            partBounds.width = 0;
        }
        if (partBounds.height < 0) {
            partBounds.height = 0;
        }
        part.setBounds(partBounds);
    }

    public void paintControl(PaintEvent e) {
        e.gc.setForeground(borderColor);
        Rectangle rect = control.getClientArea();
        // Shrinking by one keeps the right and bottom edges of the outline inside the client area.
        rect.width -= 1;
        rect.height -= 1;
        e.gc.drawRectangle(rect);
    }

    @Override
    public Control getControl() {
        return control;
    }

    @Override
    public Control[] getTabList(IPresentablePart part) {
        return new Control[] { control };
    }

    @Override
    public void setActive(int newState) {
        // do nothing
    }

    @Override
    public void setState(int state) {
        // do nothing
    }

    @Override
    public void showPaneMenu() {
        // do nothing
    }

    @Override
    public void showSystemMenu() {
        // do nothing
    }

    @Override
    public StackDropResult dragOver(Control currentControl, Point location) {
        // Returning null means no drop position is offered while dragging over this stack.
        return null;
    }

	@Override
	public int computePreferredSize(boolean width, int availableParallel, int availablePerpendicular, int preferredResult) {
        // The tools panel has a fixed height and a minimum width
	    if ("com.adobe.thermo.tools.Tools".equals(this.partID)) { //$NON-NLS-1$
            // For the tools panel a width query returns at least 284 (a preferred 200 becomes 284)
            // and a height query returns 32 whatever was proposed.
            return (width) ? Math.max(preferredResult, TOOLS_PANEL_MIN_WIDTH) : TOOLS_PANEL_FIXED_HEIGHT;
        } else {
            return preferredResult;
        }
	}

	@Override
	public int getSizeFlags(boolean width) {
        if ("com.adobe.thermo.tools.Tools".equals(this.partID)) { //$NON-NLS-1$
            // Only the tools panel reports min and max size constraints; other parts report none.
            int flags = SWT.MIN | SWT.MAX;
            return flags;
        } else {
            return 0;
        }
	}
}
