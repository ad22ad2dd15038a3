/*
 * When the CHECK_GEOMETRY system property is set, initialize installs a user-edit listener that
 * runs a geometry compliance check on each affected MXML document's offscreen geometry helper. It
 * also registers the checker as the design model life-cycle listener. Checks are rate-limited to
 * about a tenth of elapsed time and stop once too many warnings have been reported. Helper lookups
 * first install GeometryHelperFactory into MXMLDocument if none is set. The nested clearer drops a
 * document's cached helpers whenever the artboard refreshes.
 */
package com.adobe.thermo.utils;

import com.adobe.flexbuilder.designmodel.DesignModelPlugin;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.util.DebugUtil;
import com.adobe.flexide.mxml.core.document.MXMLDocument;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.artboard.IArtBoardListener;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.geometry.IGeometryHelper;

import java.lang.ref.WeakReference;
import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * This enables dynamic geometry checking when the system property
 * CHECK_GEOMETRY is set.  
 * 
 * After every user-facing edit to an MXML file opened in the
 * design model, the geometry of the affected documents is checked
 * and any warnings are printed.
 * 
 * This behavior can be enabled by calling its initialize() function.
 *
 */
public class GeometryChecker implements
		DesignModelPlugin.IDesignModelLifeCycleListener 
{
	/**
	 * Checks run while errorCount is at most 10, so up to 11 warnings can be printed before
	 * checking stops.
	 */
	private static final int MAX_ERROR_COUNT = 10;
	private static final boolean VERBOSE = true;
	private static int errorCount = 0;
	
	static private GeometryChecker checker = null;
    
	public static void initialize()
	{
		// Only the presence of the property matters, not its value; without it, nothing is
		// installed and no checks ever run.
		if (System.getProperty("CHECK_GEOMETRY") != null)
		{
			checker = new GeometryChecker();	
			ThermoCoreDebugUtil.addUserEditListener(
			     new ThermoCoreDebugUtil.IUserEditListener()
			{
				public void userEdit(Collection<MXMLDocument> affectedFiles) 
				{
					checkGeometryAfterUserEdit(affectedFiles);
				}
	
			});
	
			// This replaces whatever life-cycle listener DesignModelPlugin held before.
			DesignModelPlugin.lifeCycleListener = checker;
			if (VERBOSE)
				System.out.println("GeometryChecker installed");
		}
	}

	private static void checkGeometryAfterUserEdit(Collection<MXMLDocument> affectedDocuments)
	{
		if (!ArtBoardPart.getCurrentInstance().isReady())
		{
			// do not check geometry before the artboard has been set up.
			return;
		}

		if (WorkspaceManager.getInstance().getCurrentDocument() == null)
			return;

		for (MXMLDocument document : affectedDocuments)
		{
			// Only offscreen helpers are checked here; a document with no helper is skipped.
			IGeometryHelper gh = getGeometryHelperForDocument(
			             document, false);
			if (gh != null)
				checkModel(gh);
		}
	}
	
	private static long nextAllowedTime = 0;
	
	private static void checkModel(IGeometryHelper geometryHelper)
	{
		// errorCount and nextAllowedTime are static, so the limits are shared across all
		// documents.
		if (errorCount > MAX_ERROR_COUNT)
			return;
		
		long startTime = System.currentTimeMillis();
		// A check skipped by the rate limit is simply dropped and is not retried later.
		if (startTime < nextAllowedTime)
			return;

		if (geometryHelper == null)
			return;

		// A null result means the geometry is compliant; otherwise the string is the warning text.
		String result = geometryHelper.hasCompliantGeometry();

		long endTime = System.currentTimeMillis();
			
		String filename = new Path(geometryHelper.getModel()
			             .getTextProvider().getFileName()).lastSegment();
	
		String message = String.format("%s%s hasCompliantGeometry = %b, %d ms.\n",
		              filename, DebugUtil.getCurrentUnitTestLabel(), result == null,
		              endTime-startTime);
		if (VERBOSE)
			System.out.print(message);
		
		if (result != null)
		{
			errorCount++;
			System.out.format("Geometry warning: %s%s: %s\n",
			             filename, DebugUtil.getCurrentUnitTestLabel(), result);
		}
		
		// Ensure that the overhead of expensive tests is kept under 10%.
		long delta = 10*(endTime-startTime);
		// For example, a check that takes 50 ms blocks further checks for 500 ms after it ends, so
		// checking uses 50 of every 550 ms.
		nextAllowedTime = endTime+delta;
	
	}

	public void refreshed(IDesignModel model) 
	{
			
	}

	public void saved(IDesignModel model) 
	{
	}
	
	private static IGeometryHelper getGeometryHelperForDocument(IDocument doc, boolean onscreen)
	{
		assert(!onscreen); 
		
		// Any document that is not an MXMLDocument yields null.
		if (doc instanceof MXMLDocument)
        {
			// The factory must be in place before asking for a helper, since MXMLDocument builds
			// its helpers through it.
			setupGeometryHelperFactory();
			if (onscreen)
			{
	        	IGeometryHelper geometryHelper = (IGeometryHelper)((MXMLDocument)doc)
	        	           .getOnscreenGeometryHelper();
	        	return geometryHelper;
			}
	        else
	        {
	        	IGeometryHelper geometryHelper = (IGeometryHelper)((MXMLDocument)doc)
	        	           .getOffscreenGeometryHelper();
	        	return geometryHelper;
	        }
        }
		
        return null;
	}
	
	public static IGeometryHelper getGeometryHelperForModel(IMXMLModel model, boolean onscreen)
	{
        // Resolves the model's file to its editor document; a model without a file yields null.
        IDocument doc = getDocumentForFile(model.getTextProvider().getFile());
        if (doc == null)
        	return null;
        return getGeometryHelperForDocument(doc, onscreen);
	}
	
	private static void setupGeometryHelperFactory()
	{
        // Installed only once; an existing factory is left in place.
        if (MXMLDocument.geometryHelperFactory == null)
        {
            MXMLDocument.geometryHelperFactory = new 
                   GeometryHelperFactory();
        }			
	}
	
	private static IDocument getDocumentForFile(IFile file)
    {
        if (file == null)
            return null;
        IEditorInput editorInput= new FileEditorInput(file);
        DocumentProviderRegistry dpr = DocumentProviderRegistry.getDefault();
        // The document comes from the registry's provider for a FileEditorInput wrapping the file.
        IDocumentProvider dp= dpr.getDocumentProvider(editorInput);
        return dp.getDocument(editorInput);        
    }
	
    static class MXMLDocumentCacheClearer implements IArtBoardListener
    {
    	/**
    	 * A weak reference lets the document be collected even while this listener stays
    	 * registered on the artboard.
    	 */
    	private WeakReference<MXMLDocument> docRef;
    	
    	public MXMLDocumentCacheClearer(MXMLDocument doc)
    	{
    		super();
    		this.docRef = new WeakReference<MXMLDocument>(doc);
    		
    		// Manually add the listener, to be removed later
    		// once the document is gone.
    		ArtBoardPart.getCurrentInstance().addListener(this);
    	}
    	
		public void artBoardNotification(
			com.adobe.thermo.artboard.IArtBoardListener.NotificationType inType) 
		{
    		// Only Refreshing notifications matter; clearing the helpers makes the document build
    		// fresh ones afterwards.
    		if (inType == IArtBoardListener.NotificationType.Refreshing)
    		{
    			MXMLDocument doc = docRef.get();
    			// Once the document has been collected, removal is queued on the display thread
    			// instead of being done inside the notification.
    			if (doc != null)
    				doc.clearGeometryHelpers();
    			else
    			{
    				// We keep getting notified but our doc is gone.  We should remove our listener
       			 	Display.getDefault().asyncExec(new RemoveListenerTask(
       			 	                              MXMLDocumentCacheClearer.this,
       			 	                              MXMLDocumentCacheClearer.this));
    			}
    		} 
		}
    }
}
