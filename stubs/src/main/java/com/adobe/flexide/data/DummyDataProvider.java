// Stand-in for the host IDE's dummy data provider: the sample data lists, renderers and text parts
// show on the board, from the registered helper, written as ActionScript values (ExternalInterface XML).
package com.adobe.flexide.data;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DummyDataProvider
{
	/** Text shown in place of a binding. */
	public static String ourDynamicDataPlaceholder = "{}";

	/** A value that can be written as an ActionScript value. */
	public interface IASSerializable
	{
		/** The value in ExternalInterface XML. */
		String serialize();
	}

	/** Makes the sample data of lists, data groups, item renderers and text parts. */
	public interface IDataRenderingHelper
	{
		List<IASSerializable> createListDummyData(IComponentInstance list);
		List<IASSerializable> createDataGroupDummyData(IComponentInstance dataGroup);
		IASSerializable createItemRendererDummyData(IMXMLModel itemRendererModel);
		String createLabelDisplayDummyData(IComponentInstance labelDisplayPart);
		String createTextDisplayDummyData(IComponentInstance textDisplayPart);
		String createPromptDisplayDummyData(IComponentInstance promptDisplayPart);
	}

	static String xml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static class ASString implements IASSerializable
	{
		private final String myValue;

		public ASString(String value)
		{
			myValue = value;
		}

		public String serialize()
		{
			return myValue == null ? "<null/>" : "<string>" + xml(myValue) + "</string>";
		}
	}

	/** An object of string fields (a data row). */
	public static class ASObject implements IASSerializable
	{
		private final Map<String, String> myFields;

		public ASObject(Map<String, String> fields)
		{
			myFields = new TreeMap<String, String>(fields);
		}

		public String serialize()
		{
			StringBuilder sb = new StringBuilder("<object>");
			for (Map.Entry<String, String> e : myFields.entrySet())
				sb.append("<property id=\"").append(xml(e.getKey())).append("\">").append(new ASString(e.getValue()).serialize()).append("</property>");
			return sb.append("</object>").toString();
		}
	}

	/** A row the renderer fills with its own default sample values. */
	public static class ASDummyDataObject implements IASSerializable
	{
		public String serialize()
		{
			return "<object><property id=\"dummyData\"><true/></property></object>";
		}
	}

	private static IDataRenderingHelper ourHelper;

	public static void registerHelper(IDataRenderingHelper helper)
	{
		ourHelper = helper;
	}

	/** The sample rows of a list or data group as an ActionScript array; null without a helper. */
	public static String serializeDummyData(IComponentInstance component)
	{
		if (ourHelper == null)
			return null;
		List<IASSerializable> rows = component.isInstanceOf("spark.components.DataGroup") ? ourHelper.createDataGroupDummyData(component)
			: ourHelper.createListDummyData(component);
		return serialize(rows == null ? new ArrayList<IASSerializable>() : rows);
	}

	/** The text a label, text or prompt part shows (its host instance's), or null. */
	public static String partText(IComponentInstance part)
	{
		String id = part.getID();
		return ourHelper == null || id == null ? null : id.equals("labelDisplay") ? ourHelper.createLabelDisplayDummyData(part)
			: id.equals("textDisplay") ? ourHelper.createTextDisplayDummyData(part) : id.equals("promptDisplay") ? ourHelper.createPromptDisplayDummyData(part) : null;
	}

	static String serialize(List<IASSerializable> rows)
	{
		StringBuilder sb = new StringBuilder("<array>");
		for (int i = 0; i < rows.size(); i++)
			sb.append("<property id=\"").append(i).append("\">").append(rows.get(i).serialize()).append("</property>");
		return sb.append("</array>").toString();
	}
}
