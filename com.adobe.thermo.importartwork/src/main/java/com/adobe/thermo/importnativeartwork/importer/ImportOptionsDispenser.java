/*
 * Passes one map of import options from a loader to a single consumer through a static holder;
 * dispenseOptions returns the stored map and clears the holder, so each load is read once. Only
 * reset skips the class lock.
 */
package com.adobe.thermo.importnativeartwork.importer;

import java.util.Map;

public class ImportOptionsDispenser {
	private Map<String, Object> options;
	
	private static ImportOptionsDispenser importOptionsDispenser;

	private ImportOptionsDispenser() {
		
	}

	/**
	 * A second load clears the holder and then throws, so the next load after that exception
	 * succeeds.
	 */
	public static synchronized void loadOptions(Map<String, Object> options) {
		
		if (importOptionsDispenser == null) {
			
			importOptionsDispenser = new ImportOptionsDispenser();
			importOptionsDispenser.options = options;
		}
		else {
			
			// options are already loaded, reset the dispenser for 
			// subsequent testcases
			
			importOptionsDispenser = null;
			
			throw new IllegalStateException("Import options are already loaded for this testcase");
		}
	}
	
	/**
	 * Returns null if nothing is loaded or the map was already dispensed.
	 */
	public static synchronized Map<String, Object> dispenseOptions() {
		
		Map<String, Object> options = null;
		
		if (importOptionsDispenser != null) {
			
			options = importOptionsDispenser.options;
			
			importOptionsDispenser.options = null;
			importOptionsDispenser = null;
		}
		
		return options;
			
	}
	
	public static synchronized boolean isLoaded() {
		
		boolean status = false;
		
		if (importOptionsDispenser != null) {
			
			status =  true;
		}
		
		return status;
	}
	
	public static void reset() {
		
		importOptionsDispenser = null;
	}
}
