/*
 * Lazily created singleton holding an array of IDs. The string overload replaces the array by
 * splitting on commas, so "a,b" gives two entries. The proxy overload sets the array to null and
 * passes asset_TorF to the interface's zeroUseLibraryIdList.
 */
package com.adobe.thermo.library;

import com.adobe.thermo.interfaces.GenericModelProxyInterface;

public final  class ZeroUseLibraryIdList {

	private static ZeroUseLibraryIdList zID  = null;

	private String[] idList;
	
	public static ZeroUseLibraryIdList inst() {
		if ( zID  == null ) 
			zID  = new ZeroUseLibraryIdList();
		return zID;
	}
	
	private ZeroUseLibraryIdList() 
	{
	}
		
	public String[] getList() {
		return idList;
	}
	
	public void updateList(String commaList) {
		idList = commaList.split(",");
	}

	public void updateList(GenericModelProxyInterface gmpFace, String asset_TorF) {
		idList = null;
		gmpFace.zeroUseLibraryIdList(asset_TorF);
	}

}
