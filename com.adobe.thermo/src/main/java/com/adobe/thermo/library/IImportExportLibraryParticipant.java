package com.adobe.thermo.library;

import org.eclipse.core.resources.IResource;
import org.eclipse.text.edits.MultiTextEdit;

/**
 * Interface for adding participants in process for Import or Export requests 
 */
public interface IImportExportLibraryParticipant {
	
	/**
	 * Executed for each file in environment during import operations
	 * 
	 * @param item the currently processed IResource
	 * @return MultiTextEdit used for modifying MXML source files
	 * @throws Exception
	 */
	public MultiTextEdit onImport(IResource item) throws Exception;
	
	/**
	 * Executed for each file in environment during export operations
	 * 
	 * @param item the currently processed IResource
	 * @return MultiTextEdit used for modifying MXML source files
	 * @throws Exception
	 */
	public MultiTextEdit onExport(IResource item) throws Exception;


}
