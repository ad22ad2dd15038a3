/*
 * Draws a custom tab strip for a stack of workbench parts on a canvas and shows the selected part
 * in the area below it. It keeps two parallel lists in which the label at each index names the
 * part at the same index. addTab and removeTab change those lists and rerun the layout pass
 * (beginLayout, then layoutTab for each label), which advances an x cursor and settles the strip
 * height labelHt. The paint listener redraws each tab's background for its focus or hover state
 * and positions its label. The mouse handlers hit-test the same tab widths to set hover or to
 * forward clicks to registered listeners, and selectTab hides the old part and shows and sizes the
 * new one.
 */
package com.adobe.thermo.chrome;

import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.EclipseInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.presentations.IPresentablePart;

/**
 * Every label-to-part lookup relies on parts.get(i) pairing with labels.get(i), so any change to
 * one list must be made at the same index in the other.
 */
public class CompactTabs extends Canvas {
	protected ArrayList<IPresentablePart> parts = new ArrayList<IPresentablePart>();
	protected ArrayList<ThermoLabel> labels = new ArrayList<ThermoLabel>();
	/**
	 * The label whose focus flag is set; removeTab clears it when that label is removed.
	 */
	protected ThermoLabel currentSelectedTab;
	/**
	 * The part currently shown below the strip; setBounds resizes it whenever the canvas moves or
	 * resizes.
	 */
	protected IPresentablePart curPart = null;
	/**
	 * addTab replaces the title of the part with this id by a localized message.
	 */
	private static final String ORG_ECLIPSE_UI_VIEWS_PROBLEM_VIEW = "org.eclipse.ui.views.ProblemView"; //$NON-NLS-1$
	/**
	 * Also used by SimplePanelChrome, so both presentations draw the same border color.
	 */
	public static final RGB OUTER_BORDER_COLOR = new RGB(0x2e, 0x2e, 0x2e);

	/**
	 * Only read by paint, where it makes the active tab background one pixel shorter; it does not
	 * trigger a redraw.
	 */
	public void setCollapsed(boolean value) {
		this.collapsed = value;
	}

	/**
	 * When set, paint stops the bottom and right border lines NOTCH_W + LEFT_MARGIN = 14 pixels
	 * short, leaving the lower right corner open.
	 */
	public void setCornerNotch(boolean value) {
		this.cornerNotch = value;
	}	
	
	/** If this is set true, then the label of all tabs is forced to be uppercase. */ 
	protected boolean forceUpperCase = false;
	
	boolean collapsed = false;
	
	boolean cornerNotch = false;
	/** Margins inside the outer border */
	static final int LEFT_MARGIN = 1;
	static final int RIGHT_MARGIN = 1;
	
	private static final int BOTTOM_MARGIN = 1;
	
	private static final int GAP_AFTER_ICON = 0;
	
	// Draw the bottom border on bottom panels
	boolean drawBottomLine = false;
	
	/**
	 * The two paddings add 16 pixels to each label's text width to give the width of its tab slot.
	 */
	protected static final int TAB_PAD_LEFT = 8;
	protected static final int TAB_PAD_RIGHT = 8;		
	
	/** Size of the notch cut into the lower right corner */
	static final int NOTCH_W = 13, NOTCH_H = 13;

	/**
	 * Left edge of the next tab slot; beginLayout resets it to LEFT_MARGIN and layoutTab advances
	 * it by one slot width.
	 */
	protected int xCursor = 0;
	/**
	 * Vertical position of the label text; the constructor shifts it per chosen font, e.g. a font
	 * with a -2 tweak gives 6 - 2 = 4.
	 */
	protected int labelY = 6;
	/**
	 * Strip height: the smaller of the right menu image height and the header image height once a
	 * tab is laid out. The part area starts below it.
	 */
	protected int labelHt = 0;
	/**
	 * Only its height is used, as the starting strip height.
	 */
	private Image rightMenuImage;
	protected Image bgHeaderImage;
	Image activeTabBg;
	Image deActiveTabBg;
	Image deActiveHoverTabBg;	
	
	private ThermoLabel hoverLabel;    		
	
	protected Font font;
	
	Color borderColor;
	Color mainFontSelectedColor;
	Color shadowFontSelectedColor;
	Color shadowFontDeselectedColor;
	Color chiseledColor;

	
	/**
	 * Picks a font by OS and locale, adjusts labelY for it, allocates the font and colors,
	 * initialises the empty layout, then installs the paint, dispose and mouse listeners.
	 */
	public CompactTabs(Composite parent,				
			Image bgHeaderImage,
			Image rightMenuImage, 
			Image activeTabBg, Image deActiveTabBg, Image deActiveHoverTabBg,
			boolean forceUpperCase,
			int style) {
		super(parent, style);
		
		this.forceUpperCase = forceUpperCase;
		
		// pickFont takes the first installed entry, so the locale-specific fonts inserted at
		// indices 0 and 1 below win over the Latin fonts when present.
		ArrayList<FontData> preferredFontDatas = new ArrayList<FontData>();
		if (Platform.getOS().equals(Platform.OS_MACOSX)) {
		    preferredFontDatas.add(new FontData("Myriad Pro", 10, SWT.BOLD)); //$NON-NLS-1$ 
		    preferredFontDatas.add(new FontData("Myriad", 10, SWT.BOLD)); //$NON-NLS-1$
		    preferredFontDatas.add(new FontData("Helvetica", 9, SWT.BOLD)); //$NON-NLS-1$
		    preferredFontDatas.add(new FontData("Arial", 9, SWT.BOLD)); //$NON-NLS-1$
		    if (Locale.getDefault().equals(Locale.JAPAN)) {
		        preferredFontDatas.add(0, new FontData("Hiragino Kakugo Pro", 11, SWT.NORMAL)); //$NON-NLS-1$
		        preferredFontDatas.add(1, new FontData("Hiragino Kaku Gothic Pro", 11, SWT.NORMAL)); //$NON-NLS-1$
		    } else if (Locale.getDefault().equals(Locale.KOREA)) {
		        preferredFontDatas.add(0, new FontData("Apple Gothic", 11, SWT.NORMAL)); //$NON-NLS-1$
		        preferredFontDatas.add(1, new FontData("AppleGothic", 11, SWT.NORMAL)); //$NON-NLS-1$
		    }
		} else {
            preferredFontDatas.add(new FontData("Tahoma", 7, SWT.BOLD)); //$NON-NLS-1$
            preferredFontDatas.add(new FontData("Myriad", 8, SWT.BOLD)); //$NON-NLS-1$
            preferredFontDatas.add(new FontData("Helvetica", 8, SWT.BOLD)); //$NON-NLS-1$
            preferredFontDatas.add(new FontData("Arial", 8, SWT.BOLD)); //$NON-NLS-1$
            if (Locale.getDefault().equals(Locale.JAPAN)) {
                preferredFontDatas.add(0, new FontData("MS UI Gothic", 8, SWT.NORMAL)); //$NON-NLS-1$
            } else if (Locale.getDefault().equals(Locale.KOREA)) {
                preferredFontDatas.add(0, new FontData("Gulim", 8, SWT.NORMAL)); //$NON-NLS-1$
            }   		    
		}
		// If no candidate is installed, pickFont falls back to the first entry of the list.
		FontData fontData = pickFont(parent.getDisplay(), preferredFontDatas);
		
		// Per-font vertical offsets for the label text, keyed by face name; names missing from the
		// map leave labelY at 6.
		HashMap<String, Integer>ytweaks = new HashMap<String, Integer>();
        if (Platform.getOS().equals(Platform.OS_MACOSX)) {
            ytweaks.put("Myriad Pro", -1); //$NON-NLS-1$
            ytweaks.put("Myriad", -1); //$NON-NLS-1$
            ytweaks.put("Hiragino Kakugo Pro", -3); //$NON-NLS-1$
            ytweaks.put("Hiragino Kaku Gothic Pro", -3); //$NON-NLS-1$
            ytweaks.put("Apple Gothic", -3); //$NON-NLS-1$
            ytweaks.put("AppleGothic", -3); //$NON-NLS-1$
        } else {
            ytweaks.put("Tahoma", -2); //$NON-NLS-1$
            ytweaks.put("Myriad", -3); //$NON-NLS-1$
            ytweaks.put("Helvetica", -3); //$NON-NLS-1$
            ytweaks.put("Arial", -3); //$NON-NLS-1$
            ytweaks.put("MS UI Gothic", -1); //$NON-NLS-1$
            ytweaks.put("Gulim", -1); //$NON-NLS-1$
        }

		if (ytweaks.containsKey(fontData.getName())) {
		    labelY += ytweaks.get(fontData.getName());
		}
		
		// Disposed by the dispose listener below.
		font = new Font(parent.getDisplay(), fontData);
		
		borderColor = new Color(parent.getDisplay(), OUTER_BORDER_COLOR);
		chiseledColor = new Color(parent.getDisplay(), 0xFF, 0xFF, 0xFF);
		mainFontSelectedColor = new Color(parent.getDisplay(), 0x33, 0x33, 0x33);
		shadowFontSelectedColor = new Color(parent.getDisplay(), 0xFF, 0xFF, 0xFF);
		shadowFontDeselectedColor = new Color(parent.getDisplay(), 0xD6, 0xD6, 0xD6);

		this.bgHeaderImage = bgHeaderImage;
		this.rightMenuImage = rightMenuImage;
		this.activeTabBg = activeTabBg; 
		this.deActiveTabBg = deActiveTabBg;
		this.deActiveHoverTabBg = deActiveHoverTabBg;		
		
		/* Initialise the layout cursor and the tab strip height */
		beginLayout();
		addPaintListener(paintListener);
		
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				font.dispose();
			}
		});
		addMouseListener(tabMouseClickHandler);
		addMouseMoveListener(tabMouseMoveHandler);
		addMouseTrackListener(tabMouseTrackHandler);
	}
	
	/**
	 * Builds a label from the part's title, optionally upper-cased, and appends it after the
	 * existing tabs without a full reflow. Each new part is hidden until selectTab shows it, and a
	 * property listener keeps the label in step with renames.
	 */
	public void addTab(IPresentablePart part) {
		parts.add(part);
		String label = part.getTitle();
		if (forceUpperCase)
			label = label.toUpperCase();

		String viewId = EclipseInternal.getPresentablePartId(part);
		if (viewId.equals(ORG_ECLIPSE_UI_VIEWS_PROBLEM_VIEW)) { //$NON-NLS-1$
			// The localized replacement is used as returned, without upper-casing.
			label = ThermoMessages.getString("ThermoPanels.Problems"); //$NON-NLS-1$
		}
		
		ThermoLabel tab = new ThermoLabel(this, label);
		tab.setFont(font);
		labels.add(tab);
		// Lays out the new label from the x cursor left by the previous layout, so it lands after
		// the last tab.
		layoutTab(tab);
		redraw();
		part.setVisible(false);
		part.addPropertyListener(nameListener);
	}
	public void addTab(IPresentablePart newPart,boolean drawBottomLine) {
		this.drawBottomLine = drawBottomLine;
		addTab(newPart);
	}

	/**
	 * Removes the label and part at the same index to keep the lists aligned. It clears any focus,
	 * hover or shown-part reference to them and reflows the remaining tabs. The property listener
	 * is removed even when the part is not in the list.
	 */
	public void removeTab(IPresentablePart part) {
		part.removePropertyListener(nameListener);
		int i = parts.indexOf(part);
		if (i >= 0) {
			ThermoLabel tab = labels.remove(i);
			parts.remove(i);
			if (tab == currentSelectedTab)
				currentSelectedTab = null;
			if (tab == hoverLabel)
				hoverLabel = null;
			if (part == curPart)
				curPart = null;
			reflowTabs();
		}
	}

	/* Tab has been selected.  Make partToSel the active part */
	public void selectTab(IPresentablePart partToSel) {
		// Checked only when assertions are enabled.
		assert(partToSel != null);
		
		if (currentSelectedTab != null) {
			currentSelectedTab.setFocus(false);
		}
		if (curPart != null) {
			curPart.setVisible(false);
		}
		// Parts are matched by identity, not equals.
		for (int i=0; i<parts.size(); i++) {
			if (parts.get(i) == partToSel) {
				currentSelectedTab = labels.get(i);
				break;
			}
		}
		if (currentSelectedTab != null) {
			currentSelectedTab.setFocus(true);
		}
		
		partToSel.setVisible(true);
		curPart = partToSel;
		// Places the newly shown part below the strip before the repaint.
		sizePart(curPart);
		redraw();
	}
	
	protected final IPropertyListener nameListener = new IPropertyListener() {
		// Rereads the name with getName, whereas addTab used getTitle. It reapplies upper-casing
		// and reflows, since a different text width moves every later tab.
		public void propertyChanged(Object source, int propId) {
			if (propId == 260) { // part name changed
				IPresentablePart part = (IPresentablePart)source;
				int i = parts.indexOf(source);
				String label = part.getName();
				if (forceUpperCase)
					label = label.toUpperCase();
				labels.get(i).setText(label);
				reflowTabs();
			}
		}		
	};
	
	// Listen for mouse clicks over the tab controls
	private final MouseListener tabMouseClickHandler = new MouseAdapter() {
		// Only reports the clicked part to the listeners; selection and focus change only if a
		// listener calls selectTab.
		public void mouseDown(MouseEvent event) {
			ThermoLabel l = findTabUnderMouse(event.x,event.y);
			if (l != null) {
					int tabIndex = labels.indexOf(l);
					notifyTabClicked(parts.get(tabIndex));
			}
		}
	};
	private final MouseMoveListener tabMouseMoveHandler = new MouseMoveListener() {
		@Override
		public void mouseMove(MouseEvent event) {
			// A focused label is turned into null so that the selected tab never shows the hover
			// look.
			ThermoLabel l = findTabUnderMouse(event.x,event.y);
			if (l != null) {
				if (l.isFocus())
					l = null; // No hover on already selected labels			
			}
			setHoverTab(l);
		}
	};
	
    /**
     * Rebuilds the same slot widths as layoutTab, starting at LEFT_MARGIN, and tests each slot
     * rectangle from y 0. For example, a first label 40 pixels wide covers x 1 to 56, since the
     * slot is 1 + 8 + 40 + 8 = 57 exclusive. Returns null when no slot contains the point.
     */
    private ThermoLabel findTabUnderMouse(int x, int y) {
        int currentTabX = LEFT_MARGIN;
        int tabWidth = rightMenuImage.getBounds().height;
        ThermoLabel l = null;
        for (int i = 0; i < labels.size(); i++) {
            ThermoLabel currLabel = labels.get(i);
            Rectangle labelTextBounds = currLabel.getBounds();
            int currentTabWidth = TAB_PAD_LEFT + labelTextBounds.width + TAB_PAD_RIGHT;

            Rectangle tabBounds = new Rectangle(currentTabX, 0, currentTabWidth, tabWidth);
            if (tabBounds.contains(x, y)) {
                l = currLabel;
                break;
            } else {
                currentTabX += currentTabWidth;
                // The first slot is tested with the full right menu image height; later slots are
                // clipped to the header image height, as in layoutTab.
                tabWidth = Math.min(tabWidth, bgHeaderImage.getBounds().height);
            }
        }
        return l;
    }
	
	
	
	private final MouseTrackListener tabMouseTrackHandler = new MouseTrackListener() {
		@Override
		public void mouseExit(MouseEvent e) {
			// Leaving the canvas clears any hover highlight.
			setHoverTab(null);
		}
		
		@Override
		public void mouseEnter(MouseEvent e) { }
		@Override
		public void mouseHover(MouseEvent e) { }
	};
	
	private void setHoverTab(ThermoLabel overLabel) {
		// Redraws only when the hovered label changes, so motion within one tab causes no repaint.
		if (overLabel != hoverLabel) {			
			if (hoverLabel != null)
				hoverLabel.setHover(false);			
			
			hoverLabel = overLabel;
			
			if (hoverLabel != null)
				hoverLabel.setHover(true);
						
			redraw();
		}
	}

	/* Interface used by any entity that wants to know when a tab has been clicked */
	public static interface ITabsListener {
		public void handleEvent(IPresentablePart part);
	}
	
	public void addTabClickListener(ITabsListener listener) {
		clickListeners.add(listener);
	}
	
	/**
	 * Listeners are called in registration order with the part whose tab was pressed.
	 */
	private void notifyTabClicked(IPresentablePart newPart) {
		for (ITabsListener listener : clickListeners)
			listener.handleEvent(newPart);
	}
	
	private ArrayList<ITabsListener> clickListeners = new ArrayList<ITabsListener>();
	
	
	
	
	@Override
	public void setBounds(Rectangle bounds) {
		// Resizes the shown part whenever the canvas bounds change, so it keeps filling the area
		// under the strip.
		super.setBounds(bounds);
		if (curPart != null)
			sizePart(curPart);
	}
	/**
	 * Computes the part rectangle in the parent's coordinates, offset by the canvas location plus
	 * margins and placed below the strip. For example, with the canvas at (10,20), size 200x100
	 * and labelHt 24, the result is (11,44,198,75). Negative sizes from a tiny canvas are clamped
	 * to zero.
	 */
	protected void sizePart(IPresentablePart part) {

		Rectangle partBounds = new Rectangle(getLocation().x + LEFT_MARGIN,
				getLocation().y + labelHt, 
				getSize().x - LEFT_MARGIN - RIGHT_MARGIN, 
				getSize().y - labelHt - BOTTOM_MARGIN);
		if (partBounds.width < 0) partBounds.width = 0;
		if (partBounds.height < 0) partBounds.height = 0;
		part.setBounds(partBounds);
	}

	// The list of tabs has changed (size or set of names) - 
	protected void reflowTabs() {
		// A full pass from the left margin is needed after removals or renames, because every
		// later tab's position depends on the widths before it.
		beginLayout();
		for (ThermoLabel tab : labels) {
			layoutTab(tab);
		}
		redraw();
	}

	/* Call before laying out all the tabs */
	protected void beginLayout() {
		// Resets the strip height to the right menu image height so that layoutTab can lower it
		// again with min.
		xCursor = LEFT_MARGIN;
		labelHt = rightMenuImage.getBounds().height;
	}

	/** Layout the specified tab */
	private void layoutTab(ThermoLabel tab) {
		// Puts the label at the slot's left edge; paint later moves it to xOffset + TAB_PAD_LEFT
		// before drawing.
		tab.setLocation(xCursor, labelY);
		Rectangle tabBounds = tab.getBounds();
		xCursor += TAB_PAD_LEFT + tabBounds.width + TAB_PAD_RIGHT;
	    labelHt = Math.min(labelHt, bgHeaderImage.getBounds().height);
	}

	protected PaintListener paintListener = new PaintListener() {
		// Draws the outer border and the strip separator line, then each tab's background,
		// separators and label, then fills the rest of the strip with the header image.
		public void paintControl(PaintEvent e) {
			Point size = getSize();
			
			// Antialiasing is off so that the one-pixel border and separator lines stay sharp.
			e.gc.setAntialias(SWT.OFF);
			e.gc.setForeground(borderColor);
		    
		    // With the notch on, both offsets are 13 + 1 = 14; otherwise the border lines run to
		    // the corner.
		    int notchX = cornerNotch ? NOTCH_W + LEFT_MARGIN : 0;
		    int notchY = cornerNotch ? NOTCH_H + LEFT_MARGIN : 0;

			// The border around the whole widget
			e.gc.drawLine(0, 0, 0, size.y);
			e.gc.drawLine(0, size.y - 1,size.x - notchX, size.y - 1);
			e.gc.drawLine(size.x - 1, size.y - notchY,size.x - 1, 0);
			e.gc.drawLine(size.x, 0, 0, 0);
			
			// The line under the strip with the tab labels in it
			e.gc.drawLine(0, labelHt - 1, size.x, labelHt - 1);

			// The area for the bg strip
			int xOffset = LEFT_MARGIN;
			for (Iterator<ThermoLabel> it = labels.iterator(); it.hasNext(); ) {
				ThermoLabel tab = it.next();
				Rectangle tabBounds = tab.getBounds();
				int totalTabLength = TAB_PAD_LEFT + tabBounds.width + TAB_PAD_RIGHT;
				
				// Focus takes precedence over hover. Each state picks its own background image and
				// text shadow color.
				if (tab.isFocus()) {
					Rectangle bgImageBounds = activeTabBg.getBounds();
					tab.setColors(mainFontSelectedColor, shadowFontSelectedColor);
					if(activeTabBg!=null) {
						// Draws the image at its full height unless a bottom line or collapsed
						// state is set, in which case it is one row shorter. It is stretched
						// horizontally to the slot width.
						if ( !drawBottomLine && !collapsed) {
							e.gc.drawImage(activeTabBg, 0, 0, bgImageBounds.width,bgImageBounds.height, xOffset, 1, totalTabLength, bgImageBounds.height);
						} else {
							e.gc.drawImage(activeTabBg, 0, 0, bgImageBounds.width,bgImageBounds.height-1, xOffset, 1, totalTabLength, bgImageBounds.height-1);
						}
					}
					// Light lines inside the left, top and right edges give the active tab its
					// raised look.
					e.gc.setForeground(chiseledColor);
					e.gc.drawLine(xOffset, 2 , xOffset, labelHt - 2); // left vertical border
					e.gc.drawLine(xOffset, 1, xOffset + totalTabLength,1); // top border
					e.gc.drawLine(xOffset + totalTabLength - 1, 2, xOffset + totalTabLength - 1, labelHt - 2); // right vertical border
					// Restores the border color for the separator lines drawn next.
					e.gc.setForeground(borderColor);
				} else if (tab.isHover()) {					
					Rectangle bgImageBounds = deActiveHoverTabBg.getBounds();
					// Hover uses the selected text colors over its own background, drawn two rows
					// shorter than the image.
					tab.setColors(mainFontSelectedColor, shadowFontSelectedColor);		
					if(deActiveHoverTabBg!=null)
					e.gc.drawImage( deActiveHoverTabBg, 0,0,bgImageBounds.width,bgImageBounds.height, xOffset, 1, totalTabLength, bgImageBounds.height-2);
				} else {
					Rectangle bgImageBounds = deActiveTabBg.getBounds();
					tab.setColors(mainFontSelectedColor, shadowFontDeselectedColor);
					if(deActiveTabBg!=null)
					e.gc.drawImage( deActiveTabBg, 0,0,bgImageBounds.width,bgImageBounds.height, xOffset, 1, totalTabLength, bgImageBounds.height-2);
				}
				
				// Separator lines on both sides of the slot; adjacent tabs draw lines at
				// neighbouring x positions.
				e.gc.drawLine(xOffset - 1, 1, xOffset - 1, labelHt - 1);
				// This position overrides the one set by layoutTab and is the one draw uses.
				tab.setLocation(xOffset + TAB_PAD_LEFT, labelY);
				xOffset += totalTabLength;
				e.gc.drawLine(xOffset, 1, xOffset, labelHt - 1);
				e.gc.setTextAntialias(SWT.ON);

				tab.draw(e.gc);
			}
			
			// Fill the space after the last tab with the header background image
			if (bgHeaderImage != null) {
				Rectangle iw = bgHeaderImage.getBounds();
				// Starts one pixel past the last tab's right separator. For example, with size.x
				// 300 and xOffset 120 the fill covers x 121 to 298, a width of 178. The image's
				// top and bottom rows are skipped.
				int xStart = xOffset+1;
				int xEnd = size.x - RIGHT_MARGIN-LEFT_MARGIN;
				if (xEnd >= xStart) {
					e.gc.drawImage(bgHeaderImage,0,1,iw.width,iw.height-2, xStart, 1, xEnd-xStart+1,iw.height-2);
				}
			}
		}
	};
	

	
	
	/**
	 * getFontList with true lists the scalable fonts of that face name, so the first candidate
	 * with any match is chosen. The constructor never passes an empty list, so the fallback get(0)
	 * has an entry.
	 */
	private static FontData pickFont(Display display, ArrayList<FontData> fonts) {
		for (FontData fd : fonts) {
			if (display.getFontList(fd.getName(), true).length > 0) {
				return fd;
			}
		}
		return fonts.get(0);
	}
}
