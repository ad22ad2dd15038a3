package com.adobe.thermo.importnativeartwork.importer;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.thermo.importfxg.FXGImporter;
import com.adobe.thermo.importnativeartwork.ui.ImportArtworkMessages;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Return type for a FileImporter. Supports status, warnings, and the insertion selection.
 * 
 *
 */
public class ImportResult
{
	/**
	 * These fields are public and mutable; importers assign them directly.
	 */
	public IStatus status;
	public Iterable<IBaseMXMLItem> selection;
	public Set<String> warningKeys;
	
	/**
	 * Constructor
	 * 
	 * @param stat Status object
	 */
    private ImportResult (IStatus stat)
    {
        this.status = stat;
        this.selection = null;
        // warningKeys is never null after construction, though set() may replace it with the other
        // result's set.
        this.warningKeys = new HashSet<String>();
    }
    
    /**
     * Returns true if the import status is OK, otherwise returns false
     * 
     * @return boolean
     */
    public boolean isOK () 
    {
        return this.status.isOK();
    }
    
	/**
	 * Returns true if the selection state is valid, false otherwise 
	 * 
	 * @return boolean
	 */
    public boolean isValid() 
    {
        if (this.isOK()) 
        {
            // An OK result is valid only with a selection, so makeOK() stays invalid until a
            // selection is assigned. Any non-OK status, including WARNING, is always valid.
            return this.selection != null;
        }
        return true;
    }
    
    /**
     * Set the state of the import status
     * 
     * @param that import status
     */
    public void set (FXGImporter.ImportResult that)
    {
    	// A missing or empty message is replaced by a generic
    	// FXG parsing error message.
		String msg = that.status.getMessage ();
		// A null or empty message is swapped for a generic FXG parsing error. Severity, plugin and
		// exception are kept, but the original status code is not carried over.
		if (msg != null && !msg.equals (IMXMLConstants.emptyString))
		{
			this.status = that.status;
		}
		else
		{
            this.status = new Status(that.status.getSeverity(), 
            		that.status.getPlugin(),
            		ImportArtworkMessages.getString ("ImportArtwork.errorParsingFxg"), //$NON-NLS-1$
                    that.status.getException());
		}
		
        // The selection and warning set are shared by reference with the FXG result, not copied.
        this.selection = that.selection;
        this.warningKeys = that.warningKeys;
    }

    /**
     * Returns an instance of the import result object which is marked as FAILED.
     * 
     * @return ImportResult
     */
    public static ImportResult makeFailed ()
    {
        String msg = ImportArtworkMessages.getString ("ImportArtwork.generalImportError"); //$NON-NLS-1$
		// Severity is ERROR while the status code is IStatus.OK (0); the two are separate fields.
		IStatus resultStatus = new Status (IStatus.ERROR, ImportManager.getUniqueIdentifier(), IStatus.OK, msg, null);
        return new ImportResult (resultStatus);
    }
    
    /**
     * Returns an instance of the import result object which is marked as FAILED. This passes a status with the 
     * specified results.
     * 
     * @param msg
     * @return ImportResult
     */
    public static ImportResult makeFailed (String msg)
    {
    	// A null or empty message falls back to the general import error text.
    	if (msg == null || msg.length () == 0)
    	{
	        msg = ImportArtworkMessages.getString ("ImportArtwork.generalImportError"); //$NON-NLS-1$
    	}
 
        IStatus resultStatus = new Status(IStatus.ERROR, 
			ImportManager.getUniqueIdentifier(),
			IStatus.OK,
            msg, 
			null);
        return new ImportResult (resultStatus);
    }

    /**
     * Returns an instance of the import result object which is marked as OK.
     * 
     * @return ImportResult
     */
    public static ImportResult makeOK ()
    {
        return new ImportResult (Status.OK_STATUS);
    }
    
    /**
     * Returns an instance of the import result object which is marked as CANCEL.
     * 
     * @return ImportResult
     */
    public static ImportResult makeCanceled ()
    {
        return new ImportResult (Status.CANCEL_STATUS);
    }
    
    public static ImportResult makeWarning ()
    {
        // The warning status carries a null message.
        IStatus resultStatus = new Status(IStatus.WARNING, 
			ImportManager.getUniqueIdentifier(),
			IStatus.OK,
            null, 
			null);
			
        return new ImportResult (resultStatus);
    }
}
