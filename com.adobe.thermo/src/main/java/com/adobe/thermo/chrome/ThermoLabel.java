/*
 * Draws one line of text with a drop shadow for the tab strip. The owner sets the font and text,
 * places the label with setLocation, picks colors with setColors and calls draw from its paint
 * handler. draw paints the text one pixel down and right in the shadow color, then again in place
 * in the main color. Focus and hover are plain flags read by the owner, and the text layout is
 * freed when the parent is disposed.
 */
package com.adobe.thermo.chrome;

import com.adobe.flexbuilder.utils.osnative.NativeControl;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Composite;

// Kind of a fake SWT label (just one-line, no wrapping) drawn through a TextLayout
// with a drop shadow.
public class ThermoLabel
{
	private TextLayout textLayout;
	private boolean 	focus = false;
	private boolean hover;
	
	private int x;
	private int y;
	
	private Color mainFontColor;
	private Color shadowFontColor;
	
	public ThermoLabel(Composite parent,String text) {
		textLayout = new TextLayout(parent.getDisplay());
		textLayout.setText(text);
		
		parent.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				textLayout.dispose();
			}
		});
	}
	
	public void setFocus(boolean focus) {
		this.focus = focus;
	}
	
	public boolean isFocus() {
		return focus;
	}
	
	public void setHover(boolean hover) {
		this.hover = hover;
	}
	
	public boolean isHover() {
		return hover;
	}
	
	/**
	 * Reports the laid-out text extent; the tab strip uses its width to size each slot.
	 */
	public Rectangle getBounds() {
		return textLayout.getBounds();
	}
	
	public void setText(String inText) {
		textLayout.setText(inText);
	}
	
	public void setFont(Font inFont){
		textLayout.setFont(inFont);
	}

	public void setLocation(int x,int y) {
		this.x = x;
		this.y = y;
	}
	
	public void setColors(Color mainColor,Color shadowColor){
		mainFontColor = mainColor;
		shadowFontColor = shadowColor;
	}

	public void draw(GC gc) {
	    // setColors must be called before draw, since both colors start unset.
	    NativeControl.fixAntialiasing(gc, textLayout);
	    gc.setForeground(shadowFontColor);
	    textLayout.draw(gc, this.x+1,this.y+1);
	    gc.setForeground(mainFontColor);    
	    textLayout.draw(gc,this.x,this.y);
	}	
}
