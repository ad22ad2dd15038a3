/*
 * Walks design instances to find what would be lost or changed when they are exported as FXG for a
 * round-trip target, and records the findings in public flags. check stores the target, then
 * visits each candidate's subtree with this object as the visitor. preVisit tests each component;
 * when the component has a visual definition in a project source file, it also walks that
 * definition's root for each named state, so findings build up through nested definitions. The
 * flags only ever change from false to true, so results accumulate across calls on the same
 * instance.
 */
package com.adobe.thermo.externaledit;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.DataBindingUtils;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.fxg.FXGUtils;

import java.util.List;

import org.eclipse.core.resources.IFile;

public class FXGFidelityLossChecker implements IDesignModel.IDesignModelVisitor
{
	///////////////////////////////////////////////////////////////////////////
	/////     PUBLIC	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * True if fidelity loss would occur
	 */
	public boolean hasFidelityLoss = false;
	
	/**
	 * True if the selection has any items that are not FXG-compatible
	 */
	public boolean hasComponents = false;
	
	/**
	 * True if any visited component is a SpriteVisualElement; such elements do not count toward
	 * hasComponents.
	 */
	public boolean hasOptimizedGraphics = false;

	/**
	 * True if the selection has any properties set using data binding.
	 */
	public boolean hasDataBoundProperties = false;
	
	/**
	 * Set only when an unsupported filter is found; it stays null otherwise.
	 */
	public String fidelityLossMessage;

	public void check( List<? extends IInstance> candidates, Reimporter.Target target )
	{
		// The target must be stored before any visiting, because preVisit reads it to decide
		// whether the filter check applies.
		this.target = target;

		for( IInstance inst : candidates )
		{
			ModelUtils.visitInstances( inst, this );

			// The binding test covers the candidate's whole subtree, and it is skipped once an
			// earlier candidate was found to be bound.
			if( !hasDataBoundProperties && DataBindingUtils.hasBindingRecursive( inst ) )
				hasDataBoundProperties = true;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	/////     PRIVATE
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Implementation of IDesignModel.IDesignModelVisitor
	 */
	public void preVisit( IDesignItem item )
	{			
		if( item instanceof IComponentInstance )
		{
			IComponentInstance component = (IComponentInstance)item;

			// This is something of a negative check, since we want to find out unsupported filters.

			IProperty filters = component.getChildProperty( "filters" );
			// Filters are checked only for Illustrator round-trip targets, and only when the
			// filters property holds an MXML item whose children are the filter instances.
			if (Reimporter.isIllustratorRoundtrip( target ) 
				&& filters != null && filters.getValue() instanceof IMXMLItem)
			{
				IMXMLItem filterItem = (IMXMLItem)filters.getValue();
				for (IMXMLItem innerFilter : filterItem.getChildren()){
					if (innerFilter instanceof IComponentInstance){
						IComponentInstance filterComp = (IComponentInstance)innerFilter;

						// Bevel, gradient bevel and gradient glow filters always count as loss. A
						// drop shadow counts only when its inner property equals the MXML true
						// constant, so an unset or false inner is accepted.
						if (filterComp.isInstanceOf("spark.filters.BevelFilter")
						|| filterComp.isInstanceOf("spark.filters.GradientBevelFilter")
						|| filterComp.isInstanceOf("spark.filters.GradientGlowFilter")
						|| (filterComp.isInstanceOf("spark.filters.DropShadowFilter") 
							 && filterComp.getPropertyValue( "inner" ) != null 
							 && filterComp.getPropertyValue( "inner" ).equals(IMXMLConstants.TRUE))){

							fidelityLossMessage = ThermoMessages.getString(
									"FXGFidelityLossChecker.HasUnsupportedFilter" ); 
							hasFidelityLoss = true;
							// One unsupported filter is enough, so the remaining filters on this
							// component are not checked.
							break;
						}
					}
				}
			}

			// Anything that is not a group, graphic element, sprite visual element, or
			// FXG-compatible image or text counts as a component.
			if( !component.isInstanceOf( "spark.components.Group" )
				&& !component.isInstanceOf( "spark.primitives.supportClasses.GraphicElement" )
				&& !component.isInstanceOf( "spark.core.SpriteVisualElement" )
						
				// FXG-compatible images and text are allowed
				&& !FXGUtils.isFXGCompatibleImageItem(component) 
				&& !FXGUtils.isFXGCompatibleTextItem(component) )
			{
				hasComponents = true;
			}

			if( component.isInstanceOf("spark.core.SpriteVisualElement") )
			{
				hasOptimizedGraphics = true;
			}

			// Also visit the instances of the component's definition in each named state
			IFile fxgSourceFile = ModelUtils.getVisualDefinitionSourceInProject( component );
			if( fxgSourceFile != null )
			{
				WorkspaceManager mgr = WorkspaceManager.getInstance();
				IBaseMXMLModel model = mgr.getBaseModelForProjectFile( fxgSourceFile );
				if( model != null )
				{
					IStatefulMXMLModel statefulModel = StatefulMXMLModelFactory.getStatefulModel(
						model );
					try
					{
						ModelUtils.visitStates( statefulModel, null, new ModelUtils.ISimpleStateVisitor() {
							public void visit( String stateName ) throws ModelEditException
							{
								// The callback skips a null state name, so only named states start
								// a walk of the definition's root with this same visitor.
								if( stateName == null )
									return;

								ModelUtils.visitInstances( (IComponentInstance)statefulModel.getRoot(), FXGFidelityLossChecker.this );
							}
						} );
					}
					catch( ModelEditException e )
					{
						// A failure while walking states is logged, and the flags gathered so far
						// are kept.
						GlobalLog.log( "Error while checking FXG fidelity loss", e );
					}
				}
			}
		}
	}

	/**
	 * Implementation of IDesignModel.IDesignModelVisitor
	 */
	public void postVisit( IDesignItem item )
	{
	}

	private Reimporter.Target target;
}
