// Stand-in for the host IDE's MXML model: an effect tag (Fade, Move, Parallel, Sequence, ...) of a transition or declaration.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.List;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition;
import com.adobe.flexbuilder.designmodel.ModelEditException;

public interface IEffect extends IComponentInstance
{
	List<IEffect> getChildEffects();
	IArray getChildEffectsArray();
	boolean hasChildren();
	IEffect getParentEffect();
	ITransitionInstance getParentTransition();
	IMXMLItem getNextSibling();
	IEffect newChildEffect(XMLName tag, IModelPosition position) throws ModelEditException;
	boolean isComposite();
	boolean isParallel();
	boolean isSequence();
	int getDuration();
	void setDuration(int duration) throws ModelEditException;
	int getStartDelay();
	void setStartDelay(int delay) throws ModelEditException;
	/** The id in target (braces removed when stripBraces), or null. */
	String getTarget(boolean stripBraces);
	void setTarget(String id) throws ModelEditException;
	/** The targets attribute as written. */
	String getTargets();
	void setTargets(String targets) throws ModelEditException;
	String[] getTargetsIDList();
	String[] getInheritedTargetsIDList();
	List<String> getEffectTargetList();
	boolean hasTarget(String id);
	IMXMLItem getTargetItem(IMXMLModel model);
	List<IMXMLItem> getTargetList(IMXMLModel model);
	void setProperty(String name, Integer value) throws ModelEditException;
}
