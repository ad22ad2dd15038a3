// Stand-in for the host IDE's design model: told before and after a batch of edits.
package com.adobe.flexbuilder.designmodel;

public interface IDesignModelListener
{
	void modelAboutToBeChanged(DesignModelEvent event);
	void modelChanged(DesignModelEvent event);
}
