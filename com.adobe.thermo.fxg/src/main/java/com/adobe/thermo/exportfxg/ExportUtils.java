/*
 * Renders one MXML item to a bitmap file through a DesignCommander and parses the commander's
 * comma-separated reply into the image size and offset. The commander used is the one passed in
 * or, when that is null, the one the current art board holds for the item's model.
 */
package com.adobe.thermo.exportfxg;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexide.designitems.surface.DesignCommander;
import com.adobe.thermo.artboard.ArtBoardPart;

import java.util.List;

import org.eclipse.core.runtime.IPath;

public class ExportUtils {
	
	public static class ItemImageResult{
		public double offsetX;
		public double offsetY;
		public int width;
		public int height;
		public ItemImageResult(double offsetX, double offsetY, int width, int height) {
			super();
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.width = width;
			this.height = height;
		}
		
	}
	
	public static ItemImageResult createImageOfItem(IMXMLItem item, 
			List<? extends IMXMLItem> itemsToHide, IPath absolutePath, 
			boolean getTransformed, boolean validateParent, boolean includeFilters, 
			boolean ignoreZoom, /* nullable */ DesignCommander commander) 
		throws Exception {
		DesignCommander designCommander = commander == null ? 
				ArtBoardPart.getCurrentInstance().getCommanderForModel(item.getModel()) : commander ;
		
		String bitmapResult = designCommander.createItemBitmapFile(item, itemsToHide, getTransformed, validateParent, includeFilters, ignoreZoom, absolutePath.toOSString());
        String[] result = bitmapResult.split(",");
        // The reply must have at least four fields in the order width, height, offsetX, offsetY,
        // and any extra fields are ignored. For example, "120,80,-3.5,2" yields width 120, height
        // 80, offsetX -3.5 and offsetY 2.
        if (result.length < 4)
        	throw new Exception("GraphicsCommands.createImageOfItem(): Bad format for bitmap result");
        
        int width = 0;
        int height = 0;
        double offsetX = 0;
        double offsetY = 0;
        
        // Width and height must be integer text. A value such as "120.0" fails here and is
        // rethrown as a plain Exception with the parse error as its cause.
        try {
            width = Integer.valueOf(result[0]);
            height = Integer.valueOf(result[1]);
            offsetX = Double.valueOf(result[2]);
            offsetY = Double.valueOf(result[3]);
        }
        catch (NumberFormatException nfe) {
            throw new Exception("GraphicsCommands.createImageOfItem(): bad width or height", nfe);
        }
		
		return new ItemImageResult(offsetX, offsetY, width, height);
	}

}
