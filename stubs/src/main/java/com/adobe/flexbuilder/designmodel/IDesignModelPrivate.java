// Stand-in for the host IDE's design model: notification batching state.
package com.adobe.flexbuilder.designmodel;

public interface IDesignModelPrivate extends IDesignModel
{
	boolean inNotificationBatch();
}
