/*
 * Maps the setting strings read from an imported file to enum constants, using one lookup table
 * per enum type. Each nested enum's toString returns its file string, and the generic constructor
 * indexes every constant of the enum under that string. The static accessors each use a table
 * built once at class load, whose default is the enum's INVALID constant. Any string that is not
 * recognised therefore comes back as INVALID instead of null.
 */
package com.adobe.thermo.importnativeartwork.importer;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class provides enumeration values for the various settings found in FLXF files.
 */
public class FlaxEnums<E extends Enum<E> >
{
	/**
	 * Returned by get for any string with no entry in the table. It is also the constant whose
	 * enum type fills the table.
	 */
	private E m_defaultValue;
	/**
	 * Keyed by each constant's toString value, compared exactly, including case.
	 */
	private Map<String, E> m_table;

    /**
     * Text anti-alias options
     */
	enum AntiAliasType
	{
		/**
		 * INVALID is the fallback every static lookup returns for an unknown or null string.
		 */
		INVALID("invalid"),
		APP_DEFAULT("applicationDefault"),
		DEVICE("device"),
		BITMAP("bitmap"),
		ANIMATION("animation"),
		READABILITY("readability"),
		CUSTOM("custom");

		private final String m_antiAliasType;

		AntiAliasType(String type)
		{
			m_antiAliasType = type;
		}

		/**
		 * This string is the lookup key in the table, so editing it changes which file values are
		 * recognised.
		 */
		@Override
		public String toString() { return m_antiAliasType; }
	}

    /**
     * Blend modes
     */
	enum BlendMode
	{
		INVALID("invalid"),
		/**
		 * Keys here are capitalised: "Darken" finds DARKEN, while "darken" returns INVALID.
		 */
		DARKEN("Darken"),
		MULTIPLY("Multiply"),
		COLORBURN("ColorBurn"),
		LIGHTEN("Lighten"),
		SCREEN("Screen"),
		COLORDODGE("ColorDodge"),
		ADD("Add"),
		OVERLAY("Overlay"),
		SOFTLIGHT("SoftLight"),
		HARDLIGHT("HardLight"),
		DIFFERENCE("Difference"),
		EXCLUSION("Exclusion"),
		SUBTRACT("Subtract"),
		HUE("Hue"),
		SATURATION("Saturation"),
		COLOR("Color"),
		LUMINOSITY("Luminosity"),
		NORMAL("Normal");

		private final String m_blendMode;

		BlendMode(String type)
		{
			m_blendMode = type;
		}

		@Override
		public String toString() { return m_blendMode; }

		/**
		 * Gives the lowercase MXML name for each mode. NORMAL, and also INVALID through the
		 * default branch, both map to "layer".
		 */
		public String toMXMLBlendMode()
		{
			String blendMode;

			switch(this)
			{
			case DARKEN:
				blendMode = "darken";
				break;
			case MULTIPLY:
				blendMode = "multiply";
				break;
			case COLORBURN:
				blendMode = "colorburn";
				break;
			case LIGHTEN:
				blendMode = "lighten";
				break;
			case SCREEN:
				blendMode = "screen";
				break;
			case COLORDODGE:
				blendMode = "colordodge";
				break;
			case ADD:
				blendMode = "add";
				break;
			case OVERLAY:
				blendMode = "overlay";
				break;
			case SOFTLIGHT:
				blendMode = "softlight";
				break;
			case HARDLIGHT:
				blendMode = "hardlight";
				break;
			case DIFFERENCE:
				blendMode = "difference";
				break;
			case EXCLUSION:
				blendMode = "exclusion";
				break;
			case SUBTRACT:
				blendMode = "subtract";
				break;
			case HUE:
				blendMode = "hue";
				break;
			case SATURATION:
				blendMode = "saturation";
				break;
			case COLOR:
				blendMode = "color";
				break;
			case LUMINOSITY:
				blendMode = "luminosity";
				break;
			case NORMAL: // Fall through
			default:
				blendMode = "layer";
			}

			return blendMode;
		}
	}

    /**
     * Character position options
     */
	enum CharacterPosition
	{
		INVALID("invalid"),
		NORMAL("normal"),
		SUBSCRIPT("subScript"),
		SUPERSCRIPT("superScript");

		private final String m_charPosition;

		CharacterPosition(String type)
		{
			m_charPosition = type;
		}

		@Override
		public String toString() { return m_charPosition; }
	}


    /**
     * Character type case options
     */
	enum CharacterTypeCase
	{
		INVALID("invalid"),
		NORMAL("normalCaps"),
		SMALLCAPS("smallCaps"),
		ALLCAPS("allCaps"),
		ALLSMALLCAPS("allSmallCaps");

		private final String m_characterTypeCase;

		CharacterTypeCase(String typeCase)
		{
			m_characterTypeCase = typeCase;
		}

		@Override
		public String toString() { return m_characterTypeCase; }
	}


    /**
     * Paragraph justification type
     */
	enum JustificationType
	{
		INVALID("invalid"),
		LEFT("left"),
		RIGHT("right"),
		CENTER("center"),
		FULL("full");

		private final String m_justificationType;

		JustificationType(String type)
		{
			m_justificationType = type;
		}

		@Override
		public String toString() { return m_justificationType; }
	}

    /**
     * Text fields type
     */
	enum TextType
	{
		INVALID("invalid"),
		STATIC("static"),
		DYNAMIC("dynamic"),
		INPUT("input");

		private final String m_textType;

		TextType(String type)
		{
			m_textType = type;
		}

		@Override
		public String toString() { return m_textType; }
	}

	/**
	 * Constructor
	 * @param inEnum Enum from which a table is generated at runtime.
	 */
	public FlaxEnums(E inEnum)
	{
		m_defaultValue = inEnum;
		m_table = new HashMap<String, E>();
		// getDeclaringClass gives the enum type even for a constant that has its own class body,
		// where getClass would give that constant's anonymous subclass.
		Class<E> c = inEnum.getDeclaringClass();
		EnumSet<E> enumSet = EnumSet.allOf(c);
		Iterator<E> itr = enumSet.iterator();
		while(itr.hasNext())
		{
			E e = itr.next();
			// EnumSet iterates in declaration order, so if two constants shared a string, the
			// later one would replace the earlier.
			m_table.put(e.toString(), e);
		}
	}

	/**
	 * A null or unrecognised string finds no entry, because no null key is ever stored, and gets
	 * m_defaultValue.
	 */
	public E get(String type)
	{
		E e = m_table.get(type);
		if (e == null)
			e = m_defaultValue;
		return e;
	}

	/**
	 * Static tables are built in declaration order when FlaxEnums is initialised. After that they
	 * are only read.
	 */
	private static FlaxEnums<AntiAliasType> s_antiAliasType = new FlaxEnums<AntiAliasType>(AntiAliasType.INVALID);
	public static AntiAliasType getAntiAliasType(String inString) {
		return s_antiAliasType.get(inString);
	}

	private static FlaxEnums<TextType> s_TextType = new FlaxEnums<TextType>(TextType.INVALID);
	public static TextType getTextType(String inString) {
		return s_TextType.get(inString);
	}

	private static FlaxEnums<JustificationType> s_JustificationType = new FlaxEnums<JustificationType>(JustificationType.INVALID);
	public static JustificationType getJustificationType(String inString) { return s_JustificationType.get(inString); }

	private static FlaxEnums<CharacterPosition> s_charPosition = new FlaxEnums<CharacterPosition>(CharacterPosition.INVALID);
	public static CharacterPosition getCharacterPosition(String inString) { return s_charPosition.get(inString); }

	private static FlaxEnums<BlendMode> s_blendMode = new FlaxEnums<BlendMode>(BlendMode.INVALID);
	public static BlendMode getBlendMode(String inString) { return s_blendMode.get(inString); }

	private static FlaxEnums<CharacterTypeCase> s_characterTypeCase = new FlaxEnums<CharacterTypeCase>(CharacterTypeCase.INVALID);
	public static CharacterTypeCase getCharacterTypeCase(String inString) { return s_characterTypeCase.get(inString); }
}
