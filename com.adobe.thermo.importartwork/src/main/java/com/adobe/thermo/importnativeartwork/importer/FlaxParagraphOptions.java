/*
 * Holds a paragraph's layout settings read from the attributes of an XML node, with fixed defaults
 * for anything not given. Both constructors call init first, so every field starts at its default.
 * The node constructor then overrides only the attributes that are present and not empty. Values
 * can only be read after construction, and equals compares all eight settings, which lets two
 * paragraphs be checked for identical formatting.
 */
package com.adobe.thermo.importnativeartwork.importer;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;

import org.w3c.dom.Node;

public class FlaxParagraphOptions
{
	private boolean m_absoluteLineSpacing;
	private int m_indentation;
	private FlaxEnums.JustificationType m_justification;
	private int m_leftMargin;
	private int m_rightMargin;
	private int m_lineSpacing;
	private int m_spaceBefore;
	private int m_spaceAfter;

	/**
	 * Shared instance that holds only the init defaults. The class has no setters, so no method
	 * shown can change it.
	 */
	private static final FlaxParagraphOptions s_defaultOptions = new FlaxParagraphOptions();
	public static FlaxParagraphOptions getDefaultOptions() { return s_defaultOptions; }

	public FlaxParagraphOptions()
	{
		init();
	}

	public FlaxParagraphOptions(Node node)
	{
		init();

		// A null node leaves every field at its default.
		if (node != null)
		{
			// Absolute line spacing.
			String attr = ImportXMLHelper.getAttribute(node, "absoluteLineSpacing");
			 if (!attr.equals(IMXMLConstants.emptyString))
				 m_absoluteLineSpacing = attr.equalsIgnoreCase(IMXMLConstants.TRUE);

			// Indentation
			attr = ImportXMLHelper.getAttribute(node, "indentation");
			 if (!attr.equals(IMXMLConstants.emptyString))
				 m_indentation = ImportXMLHelper.parseInt(attr);

			 // Justification
			attr = ImportXMLHelper.getAttribute(node, "justify");
			 if (!attr.equals(IMXMLConstants.emptyString))
				 m_justification = FlaxEnums.getJustificationType(attr);

			 // Left Margin
			attr = ImportXMLHelper.getAttribute(node, "leftMargin");
			 if (!attr.equals(IMXMLConstants.emptyString))
				 m_leftMargin = ImportXMLHelper.parseInt(attr);

			 // Right Margin
			attr = ImportXMLHelper.getAttribute(node, "rightMargin");
			 if (!attr.equals(IMXMLConstants.emptyString))
				 m_rightMargin = ImportXMLHelper.parseInt(attr);

			 // Line spacing
			attr = ImportXMLHelper.getAttribute(node, "lineSpacing");
			 if (!attr.equals(IMXMLConstants.emptyString))
				 m_lineSpacing = ImportXMLHelper.parseInt(attr);

			 // space Before
			attr = ImportXMLHelper.getAttribute(node, "spaceBefore");
			 if (!attr.equals(IMXMLConstants.emptyString))
				 m_spaceBefore = ImportXMLHelper.parseInt(attr);

			 // space After
			attr = ImportXMLHelper.getAttribute(node, "spaceAfter");
			 if (!attr.equals(IMXMLConstants.emptyString))
				 m_spaceAfter = ImportXMLHelper.parseInt(attr);
		}
	}

	private void init()
	{
		// Defaults: absolute line spacing on, left justification, and every size set to zero.
		m_absoluteLineSpacing = true;
		m_indentation = 0;
		m_justification = FlaxEnums.JustificationType.LEFT;
		m_leftMargin = 0;
		m_rightMargin = 0;
		m_lineSpacing = 0;
		m_spaceBefore = 0;
		m_spaceAfter = 0;
	}

	public boolean isAbsoluteLineSpacing() { return m_absoluteLineSpacing; }
	public int getIndentation() { return m_indentation; }
	public FlaxEnums.JustificationType getJustification() { return m_justification; }
	public int getLeftMargin() { return m_leftMargin; }
	public int getRightMargin() { return m_rightMargin; }
	public int getLineSpacing() { return m_lineSpacing; }
	public int getSpaceBefore() { return m_spaceBefore; }
	public int getSpaceAfter() { return m_spaceAfter; }

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		FlaxParagraphOptions otherObj = (FlaxParagraphOptions)obj;

		// Justification uses ==, which is correct because enum constants are singletons.
		return (this.m_absoluteLineSpacing == otherObj.m_absoluteLineSpacing &&
				this.m_indentation == otherObj.m_indentation &&
				this.m_justification == otherObj.m_justification &&
				this.m_leftMargin == otherObj.m_leftMargin &&
				this.m_rightMargin == otherObj.m_rightMargin &&
				this.m_lineSpacing == otherObj.m_lineSpacing &&
				this.m_spaceBefore == otherObj.m_spaceBefore &&
				this.m_spaceAfter == otherObj.m_spaceAfter);
	}

}
