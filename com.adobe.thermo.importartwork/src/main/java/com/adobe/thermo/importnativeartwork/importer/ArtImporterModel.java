/*
 * Holds import state for the whole process in a single shared instance: a map of named properties,
 * an ordered list of pages and a list of symbols. The getters hand out the live collections, not
 * copies, so whatever a caller changes is seen by everyone else who uses the instance.
 */
package com.adobe.thermo.importnativeartwork.importer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ArtImporterModel {

	private static  ArtImporterModel _instance = new ArtImporterModel();

	public static ArtImporterModel getInstance() {return _instance;}
	
	private ArtImporterModel()
	{

	}
	
	/**
	 * Package-private and returns the live map, so importer classes in this package read and write
	 * properties through it directly.
	 */
	Map<String,Object> getProperties()
	{
		return m_properties;
	}

	public ArrayList<PageImportModel> getPageList() {
		return m_pageList;
	}
	
	public ArrayList<SymbolImportModel> getSymbolList(){
		return m_symbolList;
	}	
	
	/**
	 * Appends a page that has only a name, with its thumbnail left null; duplicate names are
	 * allowed and list order is call order. It relies on the implicit outer instance, because
	 * PageImportModel is an inner class.
	 */
	public void AddPage(String pageName)
	{
		PageImportModel newPage = new PageImportModel();
		newPage.pageName = pageName;
		m_pageList.add(newPage);		
		
	}
	
	private Map<String,Object> m_properties = new HashMap<String,Object>();
	private ArrayList<PageImportModel> m_pageList = new ArrayList<PageImportModel>();
	private ArrayList<SymbolImportModel> m_symbolList = new ArrayList<SymbolImportModel>();
	
	/*
	 * 	Represents a page entity
	 */
	public class PageImportModel
	{
		String pageName;
		String pageThumbnail;
		public String getPageName() {
			return pageName;
		}
		public void setPageName(String pageName) {
			this.pageName = pageName;
		}
		public String getPageThumbnail() {
			return pageThumbnail;
		}
		public void setPageThumbnail(String pageThumbnail) {
			this.pageThumbnail = pageThumbnail;
		}
	}

	/*
	 * Represents a symbol entity
	 */
	public class SymbolImportModel
	{
		/**
		 * Package-private with no accessors, so only code in this package can set or read a
		 * symbol's name and thumbnail.
		 */
		String symbolName;
		String symbolThumbnail;
	}
}
