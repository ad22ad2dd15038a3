package com.adobe.thermo.importnativeartwork.importer;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ITextProvider;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.designmodel.Range;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.INamespaceHelper;
import com.adobe.flexbuilder.mxmlmodel.NamespaceUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexide.mxml.core.utils.SimpleXMLWriter;
import com.adobe.thermo.importfxg.PostImportFixup;
import com.adobe.thermo.importnativeartwork.ImportArtworkPlugin;
import com.adobe.thermo.importnativeartwork.ui.ImportArtworkMessages;
import com.adobe.thermo.models.UIModel;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Helper class for performing a basic import of artwork
 * 
 *
 */
abstract class ImportBase
{
	/**
	 * Fully abstract work is left to subclasses; the constructor does no setup.
	 */
	public ImportBase()
	{
	}

	/**
	 * Write the importer specific content into the XML writer.
	 * 
	 * @param xmlWriter XML stream writer
	 * @param namespaceHelper namespace helper
	 * @throws IOException
	 */
	protected abstract void insertContentIntoMXML(SimpleXMLWriter xmlWriter, INamespaceHelper namespaceHelper) throws IOException;
	
	/**
	 * Setup the default name space for the import
	 * 
	 * @param model file model
	 */
    protected abstract void defineNamespace(IStatefulMXMLModel model);

	/**
	 * Setup the default name space for the import
	 * 
	 * @param xmlWriter XML stream writer
	 * @param namespaceHelper namespace helper
	 */
	protected void defineNamespace(SimpleXMLWriter xmlWriter, INamespaceHelper namespaceHelper)
	{
		// Define the application namespace and the language namespace.
		String mxmlNamespace = namespaceHelper.getLanguageNamespace();
		
		XMLName appXMLName = namespaceHelper.getTagForClass(namespaceHelper.getApplicationClassName());
		
		// The application tag's namespace is bound to a suggested prefix, while the language
		// namespace keeps the prefix the project's helper reports.
		String prefix1 = NamespaceUtils.getSuggestedPrefixForNamespace(appXMLName.getXmlNamespace());
		xmlWriter.defineNamespace(prefix1, appXMLName.getXmlNamespace());
		xmlWriter.defineNamespace(namespaceHelper.getLanguagePrefix(), mxmlNamespace);
	}
	
    /**
     * Create a new full MXML file by creating a new MXML file and inserting the content.
     * 
     * @param destFile - The file to copy into
     * @return IStatus  Status API
     */
    public IStatus importNewDocuemt(IFile destFile)
	{
	    // Stays OK unless something throws. Every failure, including a missing folder parent,
	    // becomes one ERROR status with code 1 that wraps the exception.
	    IStatus status = Status.OK_STATUS;
	    
        try
        {
            SimpleXMLWriter xmlWriter = new SimpleXMLWriter(SimpleXMLWriter.EscapingPolicy.FXG_TO_MXML);
            
            INamespaceHelper namespaceHelper = NamespaceUtils.createHelper(destFile.getProject());
            XMLName appXMLName = namespaceHelper.getTagForClass(namespaceHelper.getApplicationClassName());
            // Namespaces are declared on the writer before the root element is started, so the
            // root tag carries them.
            this.defineNamespace(xmlWriter, namespaceHelper);
            
            xmlWriter.startElement(appXMLName.getXmlNamespace(), appXMLName.getName());

            // Default size and a common white background.
            xmlWriter.addAttribute(null, "width", "800");
            xmlWriter.addAttribute(null, "height", "600");
            xmlWriter.addAttribute(null, "backgroundColor", "0xffffff"); //$NON-NLS-1$ //$NON-NLS-2$
            xmlWriter.addAttribute(null, "preloaderChromeColor", "0xffffff"); //$NON-NLS-1$ //$NON-NLS-2$
    
            // insert the content specific items.
            this.insertContentIntoMXML(xmlWriter,namespaceHelper);
            
            xmlWriter.endElement();

            // The writer is closed before its result bytes are read.
            xmlWriter.close();
            
            // Only a folder parent is accepted. A file placed directly in the project has a
            // non-folder parent and ends in an error status.
            if (destFile.getParent() instanceof IFolder)
        	{
        	    ImportManager.prepareFolder((IFolder)destFile.getParent());
        	}
        	else
        	{
        	    throw new IOException("Unable to get parent directory for main application.");
        	}
    
            // The content is written as UTF-8 bytes. If the file already exists, create throws and
            // the catch turns that into an error status.
            destFile.create(new ByteArrayInputStream(xmlWriter.getResultUTF8()), true, null);
        
            // Refresh so the new file shows up in the view.
       		destFile.getParent().refreshLocal(IResource.DEPTH_INFINITE, null);
        }
        catch (Exception ex)
        {
            status= new Status(IStatus.ERROR, 
                    ImportArtworkPlugin.getDefault().getBundle().getSymbolicName(),
                    1,
                    ImportArtworkMessages.getString("ImportArtwork.importError"), //$NON-NLS-1$
                    ex); 
        }
        
        return status;
    }
	
	/**
	 * Import at the insertion point
     * This is called when dealing with a case where we're importing into an mxml
     * document.
	 * 
	 * @param position insert location
	 * @param doPaste whether the import is a paste
	 * @return ImportResult Object containing status, selection list, warnings, etc...
	 */
	public ImportResult importAtInsertionPosition(IDesignModel.IModelPosition position, boolean doPaste)
	{
	        // Starts as OK with no selection. The selection is filled in only in the finally
	        // block, and only while the status is still OK.
	        ImportResult result = ImportResult.makeOK();

	        // A placeholder item whose open tag is replaced by the imported content.
	        IMXMLItem dummyItem = null;
			// These are declared outside the try so the finally block can tell how far the steps
			// got; null means that step never ran.
			Range dummyItemRange = null;
			ITextProvider textProvider = null;
	    	IStatefulMXMLModel model = null;
			
			try
	        {
				model = UIModel.getInstance().getCurrentMXMLModel();
				
				this.defineNamespace(model);
				
				// A placeholder Object item is inserted at the position only to obtain a text
				// range. Its open tag is later replaced by the generated markup.
				dummyItem = position.newInstance(ITypeConstants.Object);
				textProvider = model.getTextProvider();
	        	dummyItemRange = dummyItem.getTag().getOpenRange();
	
	        	// Calculate the indent
		        ITextProvider.IDocumentLocation openLocation = textProvider.getDocumentLocation(dummyItemRange.getFirst());
		        // Converts the reported column into the writer's starting indent, e.g. a tag at
		        // column 5 gives a starting column of 4.
		        int startingColumn = openLocation.getColumnNumber() - 1;
	
	        	SimpleXMLWriter xmlWriter = new SimpleXMLWriter(SimpleXMLWriter.EscapingPolicy.FXG_TO_MXML, startingColumn);
	
	        	INamespaceHelper namespaceHelper = model.getNamespaceHelper();
	    	
	    		String mxmlNamespace = namespaceHelper.getLanguageNamespace();
	    		
	    		XMLName appXMLName = namespaceHelper.getTagForClass(namespaceHelper.getApplicationClassName());
	    		
	    		String prefix1 = NamespaceUtils.getSuggestedPrefixForNamespace(appXMLName.getXmlNamespace());
	    		// Unlike the new-document path, these prefixes are registered as inherited from
	    		// the surrounding document rather than with defineNamespace.
	    		xmlWriter.defineInheritedNamespace(prefix1, appXMLName.getXmlNamespace());
	    		xmlWriter.defineInheritedNamespace(namespaceHelper.getLanguagePrefix(), mxmlNamespace);
	    		
	            // insert the content specific items.
	            this.insertContentIntoMXML(xmlWriter,namespaceHelper);
	            
	            // The writer must be closed before its string is read and trimmed for the replace.
	            xmlWriter.close();
				
	            // Do the replace
	            textProvider.getDocument().replace(dummyItemRange.getFirst(), dummyItemRange.getLength(), xmlWriter.getResultString().trim());
	            
	            // everything worked so we don't need to remove the dummy.
	            dummyItem = null;
	        }
	        catch (Exception ex) 
	        {
	            // dummyItem is still set here, so the finally block removes the placeholder.
	            result.status= new Status(IStatus.ERROR, 
	                    ImportArtworkPlugin.getDefault().getBundle().getSymbolicName(),
	                    1,
	                    ImportArtworkMessages.getString("ImportArtwork.importError"), //$NON-NLS-1$
	                    ex); 
	        }			
			finally 
			{	        	
				// Remove dummyItem if we added it above
	        	try 
	        	{
		    		// dummyItem is non-null only when the replace did not happen.
		    		if (dummyItem != null) 
		    		{	        		  	
		    			dummyItem.remove();
		    		}
	        	
					if (textProvider != null)
					{
						// Syncs whether or not the import succeeded, after any placeholder
						// removal.
						textProvider.syncToSource();
					}
					// Post-import fixup, which produces the selection, runs only for a successful
					// import with a known range.
					if (result.status.isOK() && model != null && dummyItemRange != null)
					{
				        result.selection = PostImportFixup.doIt (dummyItemRange, model, doPaste, true);
					}
				} 
	        	catch (ModelEditException e) 
				{
				}   
			} 
	        // Holds when the status is not OK or a selection was set. It is checked only when
	        // assertions are enabled.
	        assert(result.isValid());
	        return result;
	}
}
