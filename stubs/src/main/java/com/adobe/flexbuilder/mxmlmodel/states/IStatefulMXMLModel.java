// Stand-in for the host IDE's MXML model: a base model seen in one view state.
package com.adobe.flexbuilder.mxmlmodel.states;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;

public interface IStatefulMXMLModel extends IMXMLModel
{
	interface IStateChangeListener
	{
		void stateChanged(IStatefulComponentInstance root, String oldState);
	}
	/** Whether edits may be made: the model is valid and its file is not read-only. */
	boolean isEditable();
	String getViewedState();
	void setViewedState(String state);
	void addStateChangeListener(IStateChangeListener l);
	void removeStateChangeListener(IStateChangeListener l);
	/** The item as seen in this model (the type the caller needs), or null when it does not exist in the viewed state. */
	<T extends IMXMLItem> T getStatefulItem(IMXMLItem item);
}
