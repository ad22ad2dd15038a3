/*
 * Holds a font's ascent, descent and leading read from a text-metric XML node, falling back to 1,
 * 0 and 0 when no node is given; equals compares the three values exactly.
 */
package com.adobe.thermo.importnativeartwork.importer;

import org.w3c.dom.Node;

public class FlaxTextMetric
{
	private float m_ascent;
	private float m_descent;
	private float m_leading;
	
	public FlaxTextMetric()
	{
		init();
	}
	
	public FlaxTextMetric(Node textMetric)
	{
		if (textMetric == null)
			init();
		else
		{
			// Each attribute must parse as a float, since Float.valueOf throws
			// NumberFormatException otherwise.
			m_ascent = Float.valueOf(ImportXMLHelper.getAttribute(textMetric, "ascent"));
			m_descent = Float.valueOf(ImportXMLHelper.getAttribute(textMetric, "descent"));
			m_leading = Float.valueOf(ImportXMLHelper.getAttribute(textMetric, "leading"));
		}
	}
	
	private void init()
	{
		// Because FlaxTextImport negates the ascent and multiplies by font height, this default
		// gives -fontHeight there.
		m_ascent = 1;
		m_descent = 0;
		m_leading = 0;
	}

	public float getAscent()
	{
		return m_ascent;
	}

	public float getDescent()
	{
		return m_descent;
	}

	public float getLeading()
	{
		return m_leading;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FlaxTextMetric otherObj = (FlaxTextMetric) obj;
		if (m_ascent == otherObj.m_ascent &&
			m_descent == otherObj.m_descent &&
			m_leading == otherObj.m_leading)
			return true;
		else
			return false;
	}
}
