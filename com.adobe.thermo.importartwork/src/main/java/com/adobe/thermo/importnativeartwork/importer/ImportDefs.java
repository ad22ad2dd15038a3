package com.adobe.thermo.importnativeartwork.importer;

public class ImportDefs
{
    // File types supported for import. Add new file types here as needed.
    public final static String aiFileSuffix = "ai";
    public final static String pngFileSuffix = "png";
	public final static String psdFileSuffix = "psd";
	public final static String fxgFileSuffix = "fxg";
	
	public final static String gifFileSuffix = "gif";
	public final static String swfFileSuffix = "swf";
	
	public final static String jpgFileSuffix = "jpg";
	public final static String jpeFileSuffix = "jpe";
	public final static String jpegFileSuffix = "jpeg";	// Shouldn't be necessary as jpeg == jpg
	/**
	 * Only png, gif, jpg and jpeg are listed. The jpe and bmp suffixes are not part of this array.
	 */
	public static final String[] imageFileTypes = { pngFileSuffix,
	                                          gifFileSuffix,
	                                          jpgFileSuffix,
	                                          jpegFileSuffix };

	public final static String flvFileSuffix = "flv";
	public final static String f4vFileSuffix = "f4v";
	public static final String[] videoFileTypes = {
	    flvFileSuffix, f4vFileSuffix
	};
    
    public final static String mp3FileSuffix = "mp3";
    public static final String[] audioFileTypes = {
        mp3FileSuffix
    };
	
    /**
     * Despite its name, this holds the bmp extension.
     */
    public final static String dibFileSuffix = "bmp"; //$NON-NLS-1$
    
    public final static String dismisserOK = "ID_OK"; //$NON-NLS-1$
    public final static String dismisserAdvanced = "ID_ADVANCED"; //$NON-NLS-1$

    public final static String fwUnsupportedMsg = "Fireworks PNG import not yet supported."; //$NON-NLS-1$

    /**
     * Dimensions for a PSD import paste board.
     */
    public final static int maxPasteBoardWidth = 4000;
    public final static int maxPasteBoardHeight = 4000;

    /**
     * 1024 * 1024 = 1,048,576.
     */
    public final static int largeImageWarningThreshold = 1024 * 1024; // warn starting with 1 meg images
    /**
     * 4 * 1,048,576 = 4,194,304.
     */
    public final static int largeImageLimit = 4 * largeImageWarningThreshold; // diallow importing images larger than limit

    /**
     * 150 * 1024 * 1024 = 157,286,400, which still fits in an int.
     */
    public final static int largeVideoThreshold = 150*1024*1024; // warn starting with 150MB videos

    /**
     * The temporary folder and the temporary file share the same name.
     */
    public static final String IMPORT_TEMP_FOLDER = "catalystImport";
	public static final String IMPORT_TEMP_FILE_NAME = "catalystImport";
	
	// folder names for Import type
	public static final String GRAPHICS_FOLDER_NAME = "graphics";
	public static final String IMAGES_FOLDER_NAME = "images";
	public static final String MEDIA_FOLDER_NAME = "media";
	public static final String ASSETS_FOLDER_NAME = "assets";
	
	/**
	 * An alpha of 1.0 means fully opaque.
	 */
	public static final double defaultAlphaValue = 1.0;
}
