/*
 * Supplies placeholder data for the design view to render in list skins, data groups, item
 * renderers and skin text parts, once initialize has registered it with DummyDataProvider. Each
 * request first finds the outer instance for a model: a matching frame in the workspace design
 * stack, or else the most recent entry in a shared stack of fake mappings that callers push and
 * pop in pairs. List data is parsed by ArrayCollectionManager when the list's dataProvider is an
 * ArrayCollection or ArrayList; otherwise five default objects are used. Text parts copy the
 * label, text or prompt property of the outer instance.
 */
package com.adobe.thermo.datacollections;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.IXMLConstants;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.data.DummyDataProvider;
import com.adobe.flexide.data.DummyDataProvider.ASDummyDataObject;
import com.adobe.flexide.data.DummyDataProvider.IASSerializable;
import com.adobe.flexide.data.DummyDataProvider.IDataRenderingHelper;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.List;

public class FcDummyDataProvider implements IDataRenderingHelper
{
	public static FcDummyDataProvider getInstance()
	{
		return _instance;
	}
	
	
	
	private static FcDummyDataProvider _instance = new FcDummyDataProvider();
	/**
	 * Stack of (outer component, inner model) pairs used when no design-stack frame matches a
	 * model; getEipInstance searches it from the end, so the latest push for a model wins.
	 */
	private List<Pair<IComponentInstance, IMXMLModel>> fakeEipMappings = new ArrayList<Pair<IComponentInstance, IMXMLModel>>();
	
	public void initialize()
	{
		// Until this runs, DummyDataProvider has no way to call back into this helper.
		DummyDataProvider.registerHelper(this);
	}
	
	//---------------------------------------------------------------------------------------
	//	IDataRenderingHelper interface
	//---------------------------------------------------------------------------------------
	
	@Override
	public List<IASSerializable> createListDummyData(IComponentInstance inList)
	{
		Object listData = inList.getPropertyValue("dataProvider");
		// A readable collection yields null, so this helper supplies no dummy data for that list;
		// any other dataProvider, including none, gets the five default objects.
		if (listData instanceof IMXMLItem && isDummyDataReadable((IMXMLItem) listData))
		{
			return null;
		}
		
		return createDefaultDummyData();
	}

	@Override
	public List<IASSerializable> createDataGroupDummyData(IComponentInstance dataGroup)
	{
		// If any design-stack frame is editing the renderer class, null is returned and no dummy
		// data is built.
		if(itemRendererIsBeingEdited(dataGroup))
		{
			// No dummy data should be created since the item renderer may change
			return null;
		}
		
		IComponentInstance eipInstance = getEipInstance(dataGroup.getModel());
		// Only a List outer instance gets data here; any other outer instance, or none, falls
		// through to null.
		if (eipInstance != null && eipInstance.isInstanceOf("spark.components.List")) 
		{
			Object listData = eipInstance.getPropertyValue("dataProvider");
			if (listData instanceof IMXMLItem && isDummyDataReadable((IMXMLItem) listData))
			{
				try 
				{
					// If parsing throws, the error is logged and the five default objects are
					// returned instead.
					return new ArrayCollectionManager(eipInstance).serializeToArtBoard();
				}
				catch (Exception e) 
				{
					// Default dummy data should be returned
					GlobalLog.log("Unable to parse dummy data for list skin: " + listData);
				} 			
			}
			return createDefaultDummyData();
		}
		
		return null;
	}
	
	@Override
	public IASSerializable createItemRendererDummyData(IMXMLModel itemRendererModel)
	{
		IComponentInstance eipListInstance = getDesignStackListForItemRenderer(itemRendererModel);
		if (eipListInstance != null) 
		{
			try
			{
				List<IASSerializable> serialized = new ArrayCollectionManager(eipListInstance).serializeToArtBoard();
				// Only the first row feeds the renderer, so an empty result must return null
				// before get(0).
				if (serialized.isEmpty())
				{
					return null;
				}
				return serialized.get(0);
			}
			catch (Exception e)
			{
				// Default dummy data should not be provided and an error should not be displayed
				GlobalLog.log("Unable to parse dummy data for list renderer");
			} 			
		}
		return null;
	}
	
	
	private static List<IASSerializable> createDefaultDummyData()
	{
		List<IASSerializable> dummyData = new ArrayList<IASSerializable>();
		
		// Five rows of ASDummyDataObject.
		for(int i = 0; i < 5; ++i)
		{
			dummyData.add(new ASDummyDataObject());
		}
		
		return dummyData;
	}
	
	private static boolean isDummyDataReadable(IMXMLItem listDataProvider)
	{
		// Only these two collection types are treated as parseable.
		if (listDataProvider.isInstanceOf("mx.collections.ArrayCollection") || listDataProvider.isInstanceOf("mx.collections.ArrayList"))
		{
			return true;
		}
		
		return false;
	}
	
	@Override
	public String createLabelDisplayDummyData(IComponentInstance labelDisplayPart)
	{
		IComponentInstance buttonInstance = getEipInstance(labelDisplayPart.getModel());
		// Null when the model has no outer instance.
		return (buttonInstance == null) ? null : (String) buttonInstance.getPropertyStringValue("label");
	}

	@Override
	public String createTextDisplayDummyData(IComponentInstance textDisplayPart)
	{
		IComponentInstance textInputInstance = getEipInstance(textDisplayPart.getModel());
		return (textInputInstance == null) ? null : (String) textInputInstance.getPropertyStringValue("text");
	}

	@Override
	public String createPromptDisplayDummyData(IComponentInstance promptDisplayPart)
	{
		IComponentInstance textInputInstance = getEipInstance(promptDisplayPart.getModel());
		return (textInputInstance == null) ? null : (String) textInputInstance.getPropertyStringValue("prompt");
	}
		
	public void pushFakeEipMapping(IComponentInstance outerComponent, IMXMLModel innerModel)
	{
		fakeEipMappings.add(new Pair<IComponentInstance, IMXMLModel>(outerComponent, innerModel));
	}
	/**
	 * Removes the last pushed pair; calling this on an empty stack makes remove(-1) throw
	 * IndexOutOfBoundsException.
	 */
	public Pair<IComponentInstance, IMXMLModel> popFakeEipMapping()
	{
		return fakeEipMappings.remove(fakeEipMappings.size() - 1);
	}
	
	String extractDynamicValue(IDynamicComponentWrapper wrapper)
	{			
		IComponentInstance list = getDesignStackListForItemRenderer(wrapper.getWrappedComponent().getModel());
			
		ArrayCollectionManager data = new ArrayCollectionManager(list);
		// Row 0 is read because the item renderer shows the first row; a missing cell becomes the
		// empty string.
		String result = data.getCellValue(0, wrapper.getBoundColumn());
		return (result == null) ? IXMLConstants.emptyString : result;
	}
	
	private IComponentInstance getDesignStackListForItemRenderer(final IMXMLModel itemRenderer) 
	{
		// Two hops: renderer model to its data group's outer instance, then that instance's model
		// to the List outer instance.
		final IComponentInstance eipDataGroupInstance = getEipInstance(itemRenderer);
		if (eipDataGroupInstance != null)
		{		
			IComponentInstance eipListInstance = getEipInstance(eipDataGroupInstance.getModel());
			if (eipListInstance != null && eipListInstance.isInstanceOf("spark.components.List"))
			{
				return eipListInstance;
			}		
		}
		
		return null;
	}
		
	private IComponentInstance getEipInstance(IMXMLModel model)
	{
		List<IDesignStackFrame> frames = WorkspaceManager.getInstance().getDesignStack().getFrames();
		
		// Design-stack frames take precedence; the fake mappings are consulted only when no frame
		// matches.
		int currentFrameIdx = findFrame(frames, model);
		if (currentFrameIdx >= 0)
		{
			return frames.get(currentFrameIdx).getInstance();
		}
		else
		{
			// Check fake EIP layers of DC
			for (int i = fakeEipMappings.size() - 1; i >= 0; --i)
			{
				if (model == fakeEipMappings.get(i).getRight())
				{
					return (IComponentInstance) fakeEipMappings.get(i).getLeft();
				}
			}
		}
		return null;
	}
	
	private int findFrame(List<IDesignStackFrame> frames, IMXMLModel model)
	{
		// Stateful models are reduced to their base model, since frames are matched by comparing
		// base models by identity.
		if (model instanceof IStatefulMXMLModel) 
		{
			model = ((IStatefulMXMLModel) model).getBaseModel();
		}		
		
		for (int i = 0; i < frames.size(); ++i)
		{		
			if (frames.get(i).getModel().getBaseModel() == model)
			{
				return i;
			}
		}
		// -1 means no frame holds this model.
		return -1;
	}
	
	private boolean itemRendererIsBeingEdited(IComponentInstance dataGroup)
	{
		Object itemRenderer = dataGroup.getPropertyValue("itemRenderer");
		// Only string class names are compared with the qualified names of the frames' code model
		// classes.
		if(itemRenderer instanceof String)
		{	
			// The code model lock is held for the whole loop over frames while their classes are
			// queried.
			synchronized(CMFactory.getLockObject())
			{
				// Check whether any frame in the design stack edits the item renderer class
				for(IDesignStackFrame frame : WorkspaceManager.getInstance().getDesignStack().getFrames())
				{
					String frameClassName = frame.getModel().getCodeModelClass(false).getQualifiedName();
					if(itemRenderer.equals(frameClassName))
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
}
