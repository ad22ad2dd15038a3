/*
 * Turns an image file into a JPEG at a chosen quality, as an Eclipse refactoring change that can
 * be undone. perform reads the source at assetPath with the first matching ImageIO reader and
 * flattens any transparency onto a background color in extractImage. It then writes a
 * default-quality JPEG to newAssetFilePath and rewrites that same file with explicit quality
 * compressionValue/100. cleanup releases the reader, writer, streams and image, then refreshes the
 * written file in the workspace. The undo that perform returns deletes the compressed file and
 * returns a new CompressImageChange as its redo, so the two change types alternate.
 */
package com.adobe.thermo.library;

import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexide.refactoring.core.Activator;
import com.adobe.thermo.models.UIModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public class CompressImageChange extends Change
{
	private String assetPath = null;
	/**
	 * Percent scale, divided by 100 in perform: 75 becomes a JPEG quality of 0.75, within
	 * ImageWriteParam's range of 0.0 to 1.0.
	 */
	private double compressionValue = 0.0;
	private String newAssetFilePath;
	private final static String JPG = "jpg"; //$NON-NLS-1$

	/**
	 * The destination path comes first and the source path second, the same order
	 * DeleteCompressedImageChange uses when it builds the redo change.
	 */
	public CompressImageChange(String newAssetFilePath, String assetPath , double compressionValue)
	{
		this.newAssetFilePath = newAssetFilePath;
		this.assetPath = assetPath;
		this.compressionValue = compressionValue;
	}

	@Override
	public Object getModifiedElement()
	{
		return null;
	}

	@Override
	public String getName()
	{
		return "CompressImageChange"; //$NON-NLS-1$
	}

	@Override
	public void initializeValidationData(IProgressMonitor pm)
	{
	}

	@Override
	public RefactoringStatus isValid(IProgressMonitor pm) throws CoreException,OperationCanceledException
	{
		// An empty RefactoringStatus is OK, so nothing is checked before perform runs.
		return new RefactoringStatus();
	}

	@Override
	public Change perform(IProgressMonitor pm) throws CoreException
	{
				// assetPath is a file-system location, not a workspace-relative path.
				File fileToCompress =  new File(assetPath);

				/**
				 * Declare the following image related variables here, so that
				 * they can be released by the cleanup method in the finally block.
				 */
    			ImageWriter writer = null;
    			ImageReader reader = null;
    			ImageOutputStream iostream = null;
    			ImageInputStream inStream = null;
    			BufferedImage bufferedImage = null;
				FileOutputStream fileOutStream = null;

    	        try
    	        {
    	            inStream = ImageIO.createImageInputStream(fileToCompress);
    	            Iterator readers =  ImageIO.getImageReaders(inStream);
    	            // If no reader recognises the file, next() throws NoSuchElementException; the
    	            // generic catch below prints it and perform still returns the undo change.
    	            reader = (ImageReader)readers.next();
    	            reader.setInput(inStream);
    	            // The reader must have its input set before extractImage calls read(0).
    	            bufferedImage = extractImage(reader);
    	            //Convert to JPG with the default settings
    	            ImageIO.write(bufferedImage, JPG, new File(newAssetFilePath));

    	            /**
    	             * Now compress to the required compression Quality
    	             */
    	            Iterator writers = ImageIO.getImageWritersByFormatName(JPG);
    	            // Takes the first JPEG writer that ImageIO has registered; only it gets the
    	            // explicit quality settings.
    	            writer = (ImageWriter) writers.next();
    	            ImageWriteParam jpegParams = writer.getDefaultWriteParam();
    	            jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    	            // MODE_EXPLICIT must be set before setCompressionQuality, or the param rejects
    	            // the quality value.
    	            jpegParams.setCompressionQuality((float) compressionValue/100);
    	            /**
    	             * Progressive mode copies from metadata
    	             */
    	            jpegParams.setProgressiveMode(ImageWriteParam.MODE_COPY_FROM_METADATA);

    	            // The default-quality JPEG is read back only to take its color and sample
    	            // model for the destination type of the second write.
    	            BufferedImage jpegBufferedImage =ImageIO.read(new File(newAssetFilePath));

    	            jpegParams.setDestinationType(new ImageTypeSpecifier(jpegBufferedImage.getColorModel(), jpegBufferedImage.getSampleModel()));

					// Opening this stream truncates the default-quality JPEG, so the
					// quality-controlled write replaces it at the same path.
					fileOutStream = new FileOutputStream(newAssetFilePath);
            		iostream = ImageIO.createImageOutputStream(fileOutStream);
    				writer.setOutput(iostream);
    				// The flattened source image is written, not the re-read JPEG, so the quality
    				// loss is applied once.
    				writer.write(null, new IIOImage(bufferedImage, null, null), jpegParams);
    				jpegBufferedImage.flush();

				}
				catch (IOException e) {
					// Failures are only printed; the caller still receives the undo change below.
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Runs on success and on failure, so every stream opened so far is closed and
					// the output file is refreshed either way.
					cleanup(writer, reader, iostream, inStream ,fileOutStream , bufferedImage);
				}

		// The undo change deletes newAssetFilePath and carries the settings needed to redo the
		// compression.
		return new DeleteCompressedImageChange(newAssetFilePath, assetPath , compressionValue);
	}

	/**
	 * Each stream is closed in its own try block, so one failing close does not skip the rest. The
	 * workspace refresh at the end lets the IDE see the file that was written outside the
	 * workspace API.
	 */
	private void cleanup(ImageWriter writer , ImageReader reader , ImageOutputStream iostream ,  ImageInputStream inStream ,FileOutputStream fileOutStream , BufferedImage bufferedImage)
	{
		 	if (writer != null) {
		       writer.dispose();
		    }
		    if (reader != null) {
		       reader.dispose();
		    }
		    if (iostream != null)
		    {
		    	try
		    	{
		    		// The image output stream sits on fileOutStream, so it is closed first and its
		    		// cached bytes reach the file before fileOutStream closes.
		    		iostream.close();
		    	} catch (IOException e)
		    	{
		    		e.printStackTrace();
		    	}
		    }

		    if (fileOutStream != null)
		    {
		    	try
		    	{
		    		fileOutStream.close();
		    	} catch (IOException e)
		    	{
		    		e.printStackTrace();
		    	}
		    }

		    if (inStream != null)
		    {
		    	try
		    	{
		    		inStream.close();
		    	} catch (IOException e)
		    	{
		    		e.printStackTrace();
		    	}
		    }

		    if (bufferedImage != null)
		    {
		   	 	bufferedImage.flush();
		   	 	bufferedImage = null;
		    }

		    IPath eclipsePath = new Path(this.newAssetFilePath);
			IWorkspace ws = ResourcesPlugin.getWorkspace();
			IWorkspaceRoot wsRoot = ws.getRoot();
			// A location can map to several workspace files, for example through linked resources;
			// the first one is refreshed. A location outside the workspace gives an empty array,
			// and nothing is refreshed.
			IFile[] files = wsRoot.findFilesForLocation(eclipsePath);
			IFile file = files.length > 0 ? files[0] : null;
			if (file != null)
			{
				try {
					// DEPTH_ZERO refreshes only this file, not its parent or siblings.
					file.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}

	}

    /**
     * Reads only image index 0. A non-opaque image (BITMASK or TRANSLUCENT) is redrawn onto an
     * opaque TYPE_INT_RGB copy filled with a background color, because JPEG has no alpha channel.
     * An opaque image is returned unchanged.
     */
    private BufferedImage extractImage(ImageReader reader) throws IOException
    {
        BufferedImage bufferedImage = reader.read(0);
		BufferedImage convertedTransparentImage = null;
         int imgTransparency =bufferedImage.getColorModel().getTransparency();
        //If trasparency is present, we need to convert it to OPAQUE.
        //Else the conversion to JPEG will go for a toss
        if( imgTransparency!= Transparency.OPAQUE)
        {
        	convertedTransparentImage = new BufferedImage(bufferedImage.getWidth(),bufferedImage.getHeight(),BufferedImage.TYPE_INT_RGB);

        	/**
        	 * Now draw all the contents of the original image onto the "OPAQUE" image which has a background color
        	 */
        	Graphics2D g= convertedTransparentImage.createGraphics();

        		// White is used unless the current MXML root component has a backgroundColor
        		// property.
        		Color imgBackgroundcolor = Color.WHITE;

        		//Now paint onto this image
        		IMXMLItem rootItem =  UIModel.getInstance().getCurrentMXMLModel().getRoot();
        		if (rootItem instanceof IComponentInstance && ((IComponentInstance)rootItem).hasProperty("backgroundColor"))
        		{
        			IProperty bgColorProperty = ((IComponentInstance)rootItem).getProperty("backgroundColor");
        			if (bgColorProperty != null)
        			{
        				// Color.decode accepts forms such as "#FF0000", "0xFF0000" or a plain
        				// decimal number. A value it cannot parse throws NumberFormatException,
        				// which reaches the generic catch in perform.
        				imgBackgroundcolor = Color.decode(bgColorProperty.getStringValue());
        			}
        		}

	            g.setColor(imgBackgroundcolor);
	            // The fill comes before the draw, so transparent pixels end up showing the
	            // background color.
	            g.fillRect(0,0,convertedTransparentImage.getWidth(),convertedTransparentImage.getHeight());
            g.drawRenderedImage(bufferedImage,null);
            g.dispose();
        }
        if (convertedTransparentImage != null)
        	bufferedImage = convertedTransparentImage;

        return bufferedImage;
	}

	/**
	 * The undo change for a compression. It force-deletes the compressed file and, on success,
	 * returns a CompressImageChange so the compression can be redone.
	 */
	static class DeleteCompressedImageChange extends Change
	{
		private String compressedImageFilePath;
		private String originalFilePath;
		private double compressionSetting;  //Will be used by the Undo operation .

		// Constructor
		public DeleteCompressedImageChange(String compressedImageFilePath , String originalFilePath , double compressionSetting)
		{
			this.compressedImageFilePath = compressedImageFilePath;
			this.originalFilePath = originalFilePath;
			this.compressionSetting = compressionSetting;
		}

		public Object getModifiedElement()
		{
			return null;
		}

		public String getName()
		{
			return "DeleteCompressedImageChange"; //$NON-NLS-1$
		}

		public void initializeValidationData(IProgressMonitor pm)
		{

		}

		public RefactoringStatus isValid(IProgressMonitor pm) throws CoreException,OperationCanceledException
		{
			return new RefactoringStatus();
		}

		public Change perform(IProgressMonitor pm) throws CoreException
		{
			// getFileForLocation returns null for a location outside the workspace; the instanceof
			// test then fails and perform returns null with no redo.
			final IResource resource = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(compressedImageFilePath));
			if(resource instanceof IFile)
			{
					// The delete rule for this resource is the only scheduling rule the operation
					// holds while it runs.
					ISchedulingRule deleteRule = ResourcesPlugin.getWorkspace().getRuleFactory().deleteRule(resource);

				WorkspaceModifyOperation op = new WorkspaceModifyOperation(deleteRule)
				{
					@Override
					protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException, InterruptedException
					{
						// Refreshing first makes the workspace aware of the file on disk, and
						// FORCE lets the delete go ahead even if the file is out of sync.
						resource.refreshLocal(IResource.DEPTH_ZERO, monitor);
						((IFile)resource).delete(IResource.FORCE, monitor);
					}
				};

				try
				{
					op.run(pm);
				}
				catch (InvocationTargetException e)
				{
					Activator.log(e.getLocalizedMessage(), e);
					// Returning null gives the undo stack no redo change.
					return null;
				}
				catch (InterruptedException e)
				{
					return null;
				}

				// The redo reuses the original paths and compression setting, so redoing repeats
				// the same conversion.
				return new CompressImageChange(compressedImageFilePath , originalFilePath , compressionSetting); // new Change, in case we perform an undo operation
			}

			return null;
		}
	}
}
