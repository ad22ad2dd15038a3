/*
 * Parses an artwork XML string into a DOM in the constructor and looks up, from the Flex project,
 * the namespaces and prefixes the written MXML will use. doImport records the target, resets the
 * warning collector and hands over to the inherited import routines. The writer that
 * insertContentIntoMXML receives is stored in m_xmlWriter before the subclass's
 * insertElementsIntoXML walks m_xmlRoot. m_newDocument must therefore be set by doImport before
 * any content is written, and warnings gathered during the import are copied into the returned
 * result at the end.
 */
package com.adobe.thermo.importnativeartwork.importer;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.INamespaceHelper;
import com.adobe.flexbuilder.mxmlmodel.NamespaceUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexide.mxml.core.utils.SimpleXMLWriter;
import com.adobe.thermo.geometry.ITransformManager;
import com.adobe.thermo.importnativeartwork.ui.IImportProgressListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Import of artwork described by an XML document: the document is parsed into m_xmlRoot, and the
 * subclass writes its elements as MXML through m_xmlWriter, into a new document or at an insertion
 * point. Coordinates in the XML are integers in 1/m_pixelConversionFactor pixel.
 */
public abstract class ImportXMLBase extends ImportBase
{
	/**
	 * Wraps a failure to read the artwork XML, keeping the parser's exception as its cause.
	 */
	public static class ImportException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public ImportException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	protected static final String COMMON_NAMESPACE = "http://ns.adobe.com/fxg/2008/dt";

	/**
	 * Document element of the parsed XML; set once by the constructor and passed to
	 * insertElementsIntoXML on every import.
	 */
	protected Element m_xmlRoot;
	/**
	 * Null before the first import; set each time insertContentIntoMXML runs.
	 */
	protected SimpleXMLWriter m_xmlWriter;
	protected String m_assetsFolderName;
	protected String m_appNamespace;
	protected String m_graphicsNamespace;
	protected String m_languageNamespace;
	protected String m_appPrefix;
	protected String m_graphicsPrefix;
	protected String m_languagePrefix;
	protected String m_commonPrefix = "d";
	/** XML coordinates are twips: 20 to a pixel. */
	protected int m_pixelConversionFactor = 20;
	/**
	 * Replaced by the appWidth argument of each doImport call; 800 holds only until then.
	 */
	protected int m_appWidth = 800;
	/** Collects the warnings of the running import; doImport passes them on in its result. */
	protected ImportResult importResult = ImportResult.makeOK();
	/**
	 * Set by doImport and read by insertContentIntoMXML to decide whether the writer is told of
	 * the inherited namespaces.
	 */
	private boolean m_newDocument;

	public ImportXMLBase(String xml, IFile destFile, String assetsFolderName, IFlexProject project,
			IImportProgressListener progressListener) throws ImportException
	{
		try
		{
			// The three features and setXIncludeAware(false) keep the parser from fetching
			// external entities, external DTDs or included documents, so only the given string is
			// read. A parser that lacks one of these features throws ParserConfigurationException
			// from setFeature, which the catch below reports like unreadable XML.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			m_xmlRoot = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		}
		catch (Exception e)
		{
			// Any parse or configuration failure ends construction here, so a constructed object
			// always has a non-null m_xmlRoot.
			throw new ImportException("The artwork XML can't be read", e);
		}
		m_assetsFolderName = assetsFolderName;

		// The application tag's namespace and the namespace of spark.primitives.BitmapImage come
		// from the project's namespace helper, with suggested prefixes; the language namespace and
		// prefix come straight from the helper.
		INamespaceHelper helper = NamespaceUtils.createHelper(project.getProject());
		XMLName appName = helper.getTagForClass(helper.getApplicationClassName());
		m_appNamespace = appName.getXmlNamespace();
		m_appPrefix = NamespaceUtils.getSuggestedPrefixForNamespace(m_appNamespace);
		m_graphicsNamespace = helper.getTagForClass("spark.primitives.BitmapImage").getXmlNamespace();
		m_graphicsPrefix = NamespaceUtils.getSuggestedPrefixForNamespace(m_graphicsNamespace);
		m_languageNamespace = helper.getLanguageNamespace();
		m_languagePrefix = helper.getLanguagePrefix();
	}

	/**
	 * Makes sure the document declares the namespaces the import writes, taking over the prefixes
	 * it already has.
	 */
	protected abstract void defineNamespace(IStatefulMXMLModel model, INamespaceHelper helper);

	/**
	 * Writes the artwork of node through m_xmlWriter.
	 */
	protected abstract void insertElementsIntoXML(Element node) throws ModelEditException, IOException;

	@Override
	protected void defineNamespace(IStatefulMXMLModel model)
	{
		// Passes the model's own namespace helper to the subclass's version.
		defineNamespace(model, model.getNamespaceHelper());
	}

	@Override
	protected void insertContentIntoMXML(SimpleXMLWriter xmlWriter, INamespaceHelper namespaceHelper) throws IOException
	{
		m_xmlWriter = xmlWriter;
		if (!m_newDocument)
		{
			// at an insertion point the document declares these (defineNamespace(model, helper))
			xmlWriter.defineInheritedNamespace(m_graphicsPrefix, m_graphicsNamespace);
			xmlWriter.defineInheritedNamespace(m_commonPrefix, COMMON_NAMESPACE);
		}
		try
		{
			insertElementsIntoXML(m_xmlRoot);
		}
		catch (ModelEditException e)
		{
			// The overridden signature allows only IOException, so a model edit failure travels as
			// its cause.
			throw new IOException(e);
		}
	}

	/**
	 * Imports the artwork into the new document destFile, or at position of the open document. The
	 * result carries the import's warnings; the new items are selected at an insertion point.
	 */
	public ImportResult doImport(IFile destFile, boolean newDocument, IDesignModel.IModelPosition position,
			boolean isPaste, ITransformManager.InsertArea insertArea, int appWidth)
	{
		m_appWidth = appWidth;
		m_newDocument = newDocument;
		// Reset so that warnings left by an earlier import on this object do not reach this
		// result.
		importResult = ImportResult.makeOK();
		ImportResult result;
		if (newDocument)
		{
			// A new document gets a fresh result whose status comes from the import, with an empty
			// selection.
			result = ImportResult.makeOK();
			result.status = importNewDocuemt(destFile);
			result.selection = new ArrayList<IBaseMXMLItem>();
		}
		else
		{
			result = importAtInsertionPosition(position, isPaste);
		}
		// Both branches end here, so the collected warnings are added whichever path ran.
		result.warningKeys.addAll(importResult.warningKeys);
		return result;
	}
}
