// Stand-in for the host IDE's MXML document: the text of an .mxml file, made by the file buffers for
// every .mxml file (the documentCreation factory in the stubs' plugin.xml) and by the models. Edits of
// the script block (imports, functions) and the geometry helpers of the file's model.
package com.adobe.flexide.mxml.core.document;

import com.adobe.flexbuilder.codemodel.common.IMXMLDataProvider;
import com.adobe.flexbuilder.codemodel.mxml.MXMLData;
import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexide.as.core.document.IFunctionElement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IDocumentFactory;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

public class MXMLDocument extends Document implements IMXMLDataProvider
{
	@SuppressWarnings("deprecation")
	public static class Factory implements IDocumentFactory
	{
		public IDocument createDocument()
		{
			return new MXMLDocument();
		}
	}

	/** Makes and disposes the geometry helpers of documents' models. */
	public interface IGeometryHelperFactory
	{
		Object createOnscreenGeometryHelper(IStatefulMXMLModel model, MXMLDocument doc);

		Object createOffscreenGeometryHelper(IBaseMXMLModel model, MXMLDocument doc);

		void disposeGeometryHelper(Object geometryHelper);
	}

	public static IGeometryHelperFactory geometryHelperFactory;

	private static final Pattern SCRIPT = Pattern.compile("<(\\w+:)?Script(\\s[^>]*)?>\\s*<!\\[CDATA\\[(.*?)\\]\\]>", Pattern.DOTALL);

	private Object onscreenHelper, offscreenHelper;
	private IBaseMXMLModel model;

	public MXMLDocument()
	{
	}

	public MXMLDocument(String text)
	{
		super(text);
	}

	/** The model the document belongs to; when unset, the base model of the file whose buffer holds it. */
	public void setModel(IBaseMXMLModel model)
	{
		this.model = model;
	}

	private IBaseMXMLModel getModel()
	{
		if (model == null)
		{
			ITextFileBuffer b = FileBuffers.getTextFileBufferManager().getTextFileBuffer(this);
			IFile f = b == null ? null : ResourcesPlugin.getWorkspace().getRoot().getFile(b.getLocation());
			try
			{
				model = f == null ? null : DesignModelManager.getPrivateMXMLModel(f);
			}
			catch (IllegalStateException e)
			{
				return null;
			}
		}
		return model;
	}

	public MXMLData getMXMLData()
	{
		return new MXMLData(get());
	}

	public Object getOnscreenGeometryHelper()
	{
		if (onscreenHelper == null && geometryHelperFactory != null && getModel() != null)
			onscreenHelper = geometryHelperFactory.createOnscreenGeometryHelper(StatefulMXMLModelFactory.getStatefulModel(getModel()), this);
		return onscreenHelper;
	}

	public Object getOffscreenGeometryHelper()
	{
		if (offscreenHelper == null && geometryHelperFactory != null && getModel() != null)
			offscreenHelper = geometryHelperFactory.createOffscreenGeometryHelper(getModel(), this);
		return offscreenHelper;
	}

	/** Disposes the helpers made so far; the next request makes new ones. */
	public void clearGeometryHelpers()
	{
		if (geometryHelperFactory != null)
		{
			if (onscreenHelper != null)
				geometryHelperFactory.disposeGeometryHelper(onscreenHelper);
			if (offscreenHelper != null)
				geometryHelperFactory.disposeGeometryHelper(offscreenHelper);
		}
		onscreenHelper = offscreenHelper = null;
	}

	// ---- the script block

	public IFunctionElement createFunctionElement()
	{
		return new FunctionElement();
	}

	/** Adds "import qname;" at the start of the script block unless it is imported; indent: tabs before the line. */
	public void insertImport(String qname, int indent)
	{
		Matcher m = script();
		if (Pattern.compile("\\bimport\\s+" + Pattern.quote(qname) + "\\s*;").matcher(m.group(3)).find())
			return;
		replaceQuietly(m.start(3), 0, "\n" + "\t".repeat(indent) + "import " + qname + ";");
	}

	/** Adds the import the item placed in the document needs ("import element;") to its script block, unless it is imported. */
	public void insertImport(String element, IMXMLItem item)
	{
		insertImport(element, 3);
	}

	/** Writes the function at the end of the script block; indent: tabs before each line. The function's text region. */
	public IRegion insertFunction(IFunctionElement func, int indent)
	{
		Matcher m = script();
		String text = "\n" + func.toText("\t".repeat(indent)) + "\n";
		int at = m.end(3);
		while (at > m.start(3) && Character.isWhitespace(get().charAt(at - 1)))
			at--;
		replaceQuietly(at, 0, text);
		return new Region(at + 1, text.length() - 2);
	}

	/** The script block: an empty one filled, else one made after the root's start tag. */
	private Matcher script()
	{
		Matcher m = SCRIPT.matcher(get());
		if (m.find())
			return m;
		Matcher empty = Pattern.compile("<(\\w+:)?Script\\s*/>").matcher(get());
		if (empty.find())
		{
			String p = empty.group(1) == null ? "" : empty.group(1);
			replaceQuietly(empty.start(), empty.end() - empty.start(), "<" + p + "Script>\n\t\t<![CDATA[\n\t\t]]>\n\t</" + p + "Script>");
		}
		else
		{
			Matcher ns = Pattern.compile("xmlns:(\\w+)\\s*=\\s*[\"']http://ns.adobe.com/mxml/2009[\"']").matcher(get());
			String p = ns.find() ? ns.group(1) + ":" : "";
			Matcher root = Pattern.compile("<[\\w:]+[^?!>]*?(/?)>").matcher(get());
			root.find();
			replaceQuietly(root.end(), 0, "\n\t<" + p + "Script>\n\t\t<![CDATA[\n\t\t]]>\n\t</" + p + "Script>");
		}
		m = SCRIPT.matcher(get());
		m.find();
		return m;
	}

	private void replaceQuietly(int offset, int length, String text)
	{
		try
		{
			replace(offset, length, text);
		}
		catch (BadLocationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static class FunctionElement implements IFunctionElement
	{
		private String name, type, body = "";
		private boolean getter;
		private final List<String> modifiers = new ArrayList<String>();

		public void setName(String name) { this.name = name; }
		public void setReturnType(String type) { this.type = type; }
		public void addModifier(String modifier) { modifiers.add(modifier); }
		public void setBody(String body) { this.body = body; }
		public void setIsGetter(boolean getter) { this.getter = getter; }

		public String toText(String indent)
		{
			StringBuilder sb = new StringBuilder(indent);
			for (String m : modifiers)
				sb.append(m).append(' ');
			sb.append("function ").append(getter ? "get " : "").append(name).append("()").append(type == null ? "" : ":" + type);
			return sb.append('\n').append(indent).append("{\n").append(indent).append('\t').append(body.trim()).append('\n').append(indent).append('}').toString();
		}
	}
}
