/*
 * Tab strip for workbench editor stacks that pairs each tab label with its own close button. The
 * inherited parts and labels lists and the local closeButtons list are parallel: index i in each
 * refers to the same tab, so every add and remove touches all three. The constructor swaps the
 * inherited paint listener for this class's one, which sizes and positions labels and buttons and
 * draws tab backgrounds by focus or hover state. A mouse-down on a close button removes that tab
 * and asks the stack site to close the part; mouse movement tracks which button is hovered.
 */
package com.adobe.thermo.chrome;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.presentations.IPresentablePart;
import org.eclipse.ui.presentations.IStackPresentationSite;

/**
 * Implements an MXML tab like control with a close button on each tab. This is _NOT_ intended to be a general
 * purpose tab control, and as such depends on the workbench presentation API, such as IPresentablePart.
 */
public class CompactEditorTabs extends CompactTabs
{
	/**
	 * Close images for the normal and hover states; the normal image's size sets the size of every
	 * button.
	 */
	private Image closeUpStateBtn;
	
	private Image closeOverStateBtn;
	
	private ArrayList<ThermoCloseButton> closeButtons = new ArrayList<ThermoCloseButton>();
	
	/**
	 * Close button of the selected tab; it is always assigned together with currentSelectedTab, so
	 * the two gain and lose focus together.
	 */
	private ThermoCloseButton currentSelectedCloseBtn;
	
	/**
	 * Close button under the pointer, or null when the pointer is over none.
	 */
	private ThermoCloseButton hoverBtn;
	
	private IStackPresentationSite stackSite;
	
	/**
	 * Horizontal gap in pixels between a label and its close button.
	 */
	private static final int CLOSE_BTN_GAP = 5;
	
	public CompactEditorTabs( Composite parent, IStackPresentationSite stackSite,
			                  Image bgHeaderImage, Image rightMenuImage,
			                  Image activeTabBg,
			                  Image deActiveTabBg,
			                  Image deActiveHoverTabBg,
			                  Image closeUpStateBtn,
			                  Image closeOverStateBtn,
			                  boolean forceUpperCase, int flags )
	{
		super( parent, bgHeaderImage, rightMenuImage, activeTabBg, deActiveTabBg,
					   deActiveHoverTabBg, forceUpperCase, flags );
		this.closeUpStateBtn = closeUpStateBtn;
		this.closeOverStateBtn = closeOverStateBtn;
		this.stackSite = stackSite;

		// get rid of the super paint and set listeners. We need to paint the
		// tabs and the close buttons
		removePaintListener( super.paintListener );
		// this.paintListener is the subclass field that hides the inherited one. Field
		// initializers run before the constructor body, so this field and both mouse handlers are
		// already non-null here.
		addPaintListener( this.paintListener );
		addMouseListener( mouseClickHandler );
		addMouseMoveListener( mouseMoveHandler );
	}
	
	private final MouseListener mouseClickHandler = new MouseAdapter()
	{
		public void mouseDown( MouseEvent event )
		{
			// This loop relies on closeButtons being as long as labels; the first button
			// containing the point wins, and its tab is removed.
			for( int i = 0; i < labels.size(); i++ )
			{
				if( closeButtons.get( i ).getBounds().contains( event.x, event.y ) )
				{
					removeTab( parts.get( i ) );
					return;
				}
			}
		}
	};
	
	private final MouseMoveListener mouseMoveHandler = new MouseMoveListener()
	{
		public void mouseMove( MouseEvent e ) 
		{
			ThermoCloseButton overCloseBtn = findCloseBtn( e.x, e.y );
			setHoverCloseBtn( overCloseBtn );
		}
	};
	
	private ThermoCloseButton findCloseBtn( int x, int y )
	{
		for( ThermoCloseButton closeBtn : closeButtons )
			if( closeBtn.getBounds().contains( x, y ) )
				return closeBtn;
		return null;
	}
	
	/**
	 * Redraws only when the hovered button changes. Passing null clears the previous hover when
	 * the pointer leaves every button.
	 */
	private void setHoverCloseBtn( ThermoCloseButton overbtn )
	{
		if( overbtn != hoverBtn )
		{
			if( hoverBtn != null )
				hoverBtn.setHover( false );
			hoverBtn = overbtn;
			if( hoverBtn != null )
				hoverBtn.setHover( true );
			redraw();
		}		
	}
	
	@Override
	public void removeTab( IPresentablePart part )
	{
		int partIndx = parts.indexOf( part );
		// A part that is not in the strip is ignored.
		if( partIndx == -1 )
			return;
		parts.remove( partIndx );
		labels.remove( partIndx );
		closeButtons.remove( partIndx );
		// When the closed tab was selected, its left neighbour is chosen. For the first tab,
		// partIndx-1 is -1, get throws, and the new first tab is chosen instead. For example,
		// closing A in [A,B,C] selects B, and closing C selects B.
		if( curPart == part && parts.size() > 0 )
		{
			try
			{
				selectTab( parts.get( partIndx - 1 ) );
			}
			catch( IndexOutOfBoundsException e )
			{
				selectTab( parts.get( 0 ) );
			}
		}
		// The site is told to close the part only after all three lists have dropped it.
		stackSite.close( new IPresentablePart[]{ part } );
		
		// force the buttons on top of the label to be repainted
		if( parts.size() > 0 )
			redraw();
	}
	
	@Override
	public void selectTab( IPresentablePart partToSel )
	{
		assert partToSel != null;
		if( currentSelectedTab != null )
		{
			currentSelectedTab.setFocus( false );
			currentSelectedCloseBtn.setFocus( false );
		}
		if( curPart != null )
			curPart.setVisible( false );			
		// If partToSel is not in parts, the previous label and button stay referenced and get
		// their focus back.
		for( int i = 0; i < parts.size(); i++ )
			if( parts.get( i ) == partToSel )
			{
				currentSelectedTab = labels.get( i );
				currentSelectedCloseBtn = closeButtons.get( i );
				break;
			}
		if( currentSelectedTab != null )
		{
			currentSelectedTab.setFocus( true );
			currentSelectedCloseBtn.setFocus( true );
		}
		partToSel.setVisible( true );
		curPart = partToSel;
		sizePart( curPart );
		redraw();
	}
	
	@Override
	public void addTab( IPresentablePart part )
	{
		// The part, label and button are appended in the same call, so their indices stay aligned.
		parts.add( part );

		String label = part.getName();
		if( forceUpperCase )
			label = label.toUpperCase();

		ThermoLabel tab = new ThermoLabel( this, label );
		tab.setFont( font );

		ThermoCloseButton closeBtn = new ThermoCloseButton( closeUpStateBtn, closeOverStateBtn,
				                                            closeUpStateBtn.getBounds().width,
				                                            closeUpStateBtn.getBounds().height);

		labels.add( tab );
		closeButtons.add( closeBtn );

		layoutTab( tab, closeBtn );

		redraw();
		// New tabs start hidden; only selectTab makes a part visible.
		part.setVisible( false );
		part.addPropertyListener( nameListener );
	}
	
	@Override
	protected void reflowTabs()
	{
		beginLayout();

		for( int i = 0; i < labels.size(); ++i ) 
			layoutTab( labels.get( i ), closeButtons.get( i ) );

		redraw();		
	}
	
	/**
	 * Advances xCursor past one tab. With a label 60 px wide and a 12 px button, the button goes
	 * at 8+60+5 = 73, and xCursor grows by 73+12+8 = 93. The paint listener repositions both the
	 * label and the button on every paint.
	 */
	private void layoutTab( ThermoLabel tab, ThermoCloseButton closeBtn )
	{
		tab.setLocation( xCursor, labelY );
		// force the theme font to be used
		tab.setFont( font );
		Rectangle tabBounds = tab.getBounds();

		// x offset, then label width, then space between and finally the close
		// btn
		final int xTabCursor = 8 + tabBounds.width + CLOSE_BTN_GAP;

		closeBtn.setLocation( xTabCursor, labelY );

		// x offset, then label width, then space between and finally the close
		// btn, then space before next tab
		xCursor += xTabCursor + closeBtn.getWidth() + 8;

		// The label row height never exceeds the header image height.
		labelHt = Math.min( labelHt, bgHeaderImage.getBounds().height );
	}
	
	/**
	 * A custom paint listener that paints the tabs according to Adobe Style.
	 */
	protected PaintListener paintListener = new PaintListener()
	{
		public void paintControl(PaintEvent e)
		{
			Point size = getSize();
			e.gc.setAntialias( SWT.OFF );
			e.gc.setForeground( borderColor );

			int notchX = 0;
			int notchY = 0;
			// A corner notch shortens the bottom and right border lines by 14 px at the
			// lower-right corner.
			if( cornerNotch )
			{
				notchX = 14;
				notchY = 14;
			}

			e.gc.drawLine( 0, 0, 0, size.y );
			e.gc.drawLine( 0, size.y - 1, size.x - notchX, size.y - 1 );
			e.gc.drawLine( size.x - 1, size.y - notchY, size.x - 1, 0 );
			// draw line across top
			e.gc.drawLine( size.x, 0, 0, 0 );
			// This line under the tab row separates the tabs from the content below.
			e.gc.drawLine( 0, labelHt - 1, size.x, labelHt - 1 );

			int xOffset = 1;
			for( int i = 0; i < labels.size(); ++i )
			{
				ThermoLabel tab = labels.get( i );
				tab.setFont( font );
				ThermoCloseButton closeBtn = closeButtons.get( i );

				Rectangle tabBounds = tab.getBounds();
				// leading gap, label, gap, close button and trailing gap
				int totalTabLength = 8 + tabBounds.width + CLOSE_BTN_GAP +
									 closeBtn.getWidth() + 8;

				// draw diff background depending on state
				if( tab.isFocus() )
				{
					Rectangle bgImageBounds = activeTabBg.getBounds();

					tab.setColors( mainFontSelectedColor, shadowFontSelectedColor );

					if( activeTabBg != null )
					{
						// Unless a bottom line is drawn or the strip is collapsed, the active
						// background uses the image's full height; otherwise it stops one pixel
						// short.
						if( !drawBottomLine && !collapsed )
						{
							e.gc.drawImage( activeTabBg, 0, 0, bgImageBounds.width,
										    bgImageBounds.height, xOffset, 1, totalTabLength,	bgImageBounds.height );
						} 
						else
						{
							e.gc.drawImage( activeTabBg, 0, 0, bgImageBounds.width,
										    bgImageBounds.height - 1, xOffset, 1, totalTabLength, bgImageBounds.height - 1 );
						}
					}

					// A chiseled edge is drawn on the left, top and right of the active tab, then
					// the border color is restored for the separator lines.
					e.gc.setForeground( chiseledColor );
					// left
					e.gc.drawLine( xOffset, 2, xOffset, labelHt - 2 );
					// top
					e.gc.drawLine( xOffset, 1, xOffset + totalTabLength, 1 );
					// right
					e.gc.drawLine( xOffset + totalTabLength - 1, 2, xOffset + totalTabLength - 1, labelHt - 2 );
					e.gc.setForeground( borderColor );
				} 
				else if( tab.isHover() )
				{
					Rectangle bgImageBounds = deActiveHoverTabBg.getBounds();
					tab.setColors( mainFontSelectedColor,
								   shadowFontSelectedColor );
					if( deActiveHoverTabBg != null )
					{
						e.gc.drawImage( deActiveHoverTabBg, 0, 0, bgImageBounds.width,
									    bgImageBounds.height, xOffset, 1, totalTabLength,
									    bgImageBounds.height - 2 );
					}
				} 
				else
				{
					Rectangle bgImageBounds = deActiveTabBg.getBounds();
					tab.setColors( mainFontSelectedColor,
								   shadowFontDeselectedColor );
					if( deActiveTabBg != null )
					{
						e.gc.drawImage( deActiveTabBg, 0, 0, bgImageBounds.width,
									    bgImageBounds.height, xOffset, 1, totalTabLength,
									    bgImageBounds.height - 2 );
					}
				}

				// draw left border
				e.gc.drawLine( xOffset - 1, 1, xOffset - 1, labelHt - 1 );

				tab.setLocation( xOffset + 8, labelY );

				// x offset, then label width, then space between and finally the
				// close btn
				final int xTabCursor = xOffset + 8 +
									   tab.getBounds().width + CLOSE_BTN_GAP;
				// The close button sits one pixel above the label's y position, just after the
				// label plus the gap.
				closeBtn.setLocation( xTabCursor, labelY - 1 );


				xOffset += totalTabLength;

				// draw right border
				e.gc.drawLine( xOffset, 1, xOffset, labelHt - 1 );

				e.gc.setTextAntialias( SWT.ON );
				tab.draw( e.gc );
				closeBtn.draw( e.gc );
			}

			//draw the background for the entire width.
			if( bgHeaderImage != null )
			{
				Rectangle imageSize = bgHeaderImage.getBounds();
				int xStart = xOffset + 1;
				int xEnd   = (size.x - 1) - 1;
				if( xEnd >= xStart )
					e.gc.drawImage( bgHeaderImage, 0, 1, imageSize.width, imageSize.height - 2, xStart, 1, xEnd - xStart + 1, imageSize.height - 2 );
			}

		}
	};
}
