/*
 * Keeps one shared, lazily created registry of import/export library participants. Callers add and
 * remove participants, and code in the same package reads the live list through getParticipants.
 */
package com.adobe.thermo.library;

import java.util.ArrayList;
import java.util.List;

public class ImportExportLibraryManager {
	private static ImportExportLibraryManager _instance;
	private List<IImportExportLibraryParticipant> _participants = new ArrayList<IImportExportLibraryParticipant>();
	
	private ImportExportLibraryManager() {
		
	}
	
	public static ImportExportLibraryManager getInstance() {
		if (_instance == null) {
			_instance = new ImportExportLibraryManager();
		}
		return _instance;
	}
	
	public void addParticipant(IImportExportLibraryParticipant p) {
		_participants.add(p);
	}
	
	public void removeParticipant(IImportExportLibraryParticipant p) {
		// The assert runs only when assertions are enabled. Otherwise, removing a participant that
		// is not in the list leaves the list unchanged.
		assert _participants.contains(p);
		_participants.remove(p);
	}
	
	List<IImportExportLibraryParticipant> getParticipants() {
		return _participants;
	}
}
