/*
 * Turns edit batches into user-edit notifications. On the first registration, one batching
 * listener is installed that snapshots the current model's text at each batch start and compares
 * it at the batch end. Only a changed document that is an MXMLDocument is reported, as a
 * one-element collection, to every registered listener.
 */
package com.adobe.thermo.utils;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexide.mxml.core.document.MXMLDocument;
import com.adobe.thermo.batching.EditBatchingManager;
import com.adobe.thermo.models.UIModel;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Debug hooks: tells listeners of each user edit, i.e. each edit batch that changed the text of the
 * current document.
 */
public class ThermoCoreDebugUtil
{
	public interface IUserEditListener
	{
		void userEdit(Collection<MXMLDocument> affectedFiles);
	}

	private static final CopyOnWriteArrayList<IUserEditListener> listeners = new CopyOnWriteArrayList<IUserEditListener>();
	/**
	 * Shared between beginBatch and endBatch of the one batching listener; holds the text from the
	 * latest batch start.
	 */
	private static String textBefore;

	public static void addUserEditListener(IUserEditListener l)
	{
		// The batching listener is installed only while the list is still empty, so it is added
		// once however many listeners register.
		if (listeners.isEmpty())
			EditBatchingManager.getInstance().addListener(new EditBatchingManager.IListener()
			{
				public void beginBatch()
				{
					IBaseMXMLModel m = UIModel.getInstance().getCurrentBaseModel();
					textBefore = m == null ? null : m.getTextProvider().getDocument().get();
				}

				public void endBatch()
				{
					IBaseMXMLModel m = UIModel.getInstance().getCurrentBaseModel();
					// With no model at batch start, textBefore is null, so any MXML document that
					// is current at the end counts as edited.
					if (m == null || !(m.getTextProvider().getDocument() instanceof MXMLDocument) || m.getTextProvider().getDocument().get().equals(textBefore))
						return;
					Collection<MXMLDocument> docs = Collections.singletonList((MXMLDocument)m.getTextProvider().getDocument());
					for (IUserEditListener u : listeners)
						u.userEdit(docs);
				}
			});
		listeners.add(l);
	}
}
