// Stand-in for the host IDE's MXML model: the classes of the standard tags and their superclasses, from the code model's framework classes.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.internal.CodeModel;

final class ClassTable
{
	static final String SPARK = CodeModel.SPARK_NS, MX = CodeModel.MX_NS, FX = CodeModel.FX_NS;

	/** The qualified class of a tag: standard names from the framework classes, other namespaces "pkg.*" as packages. */
	static String qualify(String uri, String local)
	{
		// an .fxg file read as a document (an optimized graphic's definition) names the same classes
		boolean fxg = "http://ns.adobe.com/fxg/2008".equals(uri);
		if (SPARK.equals(uri) || MX.equals(uri) || FX.equals(uri) || fxg)
		{
			String q = CodeModel.getInstance().resolveFrameworkTag(new XMLName(fxg ? SPARK : uri, local));
			return q == null ? local : q;
		}
		if (uri.endsWith("*"))
			return uri.length() > 1 ? uri.substring(0, uri.length() - 1) + local : local;
		return local;
	}

	/** The tag namespace for a qualified class name; a design layer comes by its language tag's name alone. */
	static String namespaceOf(String qname)
	{
		return qname.equals("DesignLayer") ? FX : CodeModel.getInstance().getTagForClass(qname).getXmlNamespace();
	}

	/** Whether the class declares the property though it is unset: the media classes' source, the rich text classes' content. */
	static boolean declares(String qname, String property)
	{
		if (qname != null && property.equals("content") && (isInstanceOf(qname, "spark.components.RichText") || isInstanceOf(qname, "spark.components.RichEditableText")))
			return true;
		if (qname != null && property.equals("source"))
			for (String c : new String[] { "spark.primitives.BitmapImage", "spark.primitives.VideoElement", "mx.controls.SWFLoader", "mx.controls.Image", "spark.components.VideoPlayer" })
				if (isInstanceOf(qname, c))
					return true;
		return false;
	}

	static boolean isInstanceOf(String qname, String of)
	{
		IClass c = qname == null ? null : CodeModel.getInstance().getFrameworkClass(qname);
		return c != null ? c.isInstanceOf(of) : of.equals(qname);
	}
}
