/*
 * Holds public counters that the update steps bump through one shared instance.
 */
package com.adobe.thermo.fxpupdate;

/*
 * Counts the changes made while updating a project.
 */
public class FXPUpdateStats
{
	public int fxgUpdateCount;
	public int richEditableTextRemovals;
	public int dataGroupRemovals;
	public int haloNamepsaceFixups;
	public int targetRefsDeleted;
	public int propertiesRenamed;
	public int propertyValuesChanged;
	public int componentTypesChanged;
	public int propertiesDeleted;
	public int sourcesExternalized;
	public int sourcesDecoded;
	public int propertiesSet;
	public int privateItemsRemoved;
	public int listCellsSwitchedToAttributes;
	public int missingPropertiesDeleted;
	public int sdkNamesSet;
	public int utilitiesFilesRemoved;
	public int assetsRenamed;
	public int textInputSkinsFixed;
	public int transitionsDeleted;
	public int isPureCatalystProjectSettingsSet;

	/**
	 * Created lazily by getInstance; after reset sets it to null, the next getInstance call makes
	 * a fresh object whose counters all start at zero.
	 */
	static FXPUpdateStats _instance;
	
	static public FXPUpdateStats getInstance()
	{
		if (_instance == null)
		{
			_instance = new FXPUpdateStats();
		}
		return _instance;
	}
	
	static void reset()
	{
		_instance = null;
	}
	
	
}
