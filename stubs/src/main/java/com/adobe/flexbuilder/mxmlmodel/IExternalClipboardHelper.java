// Stand-in for the host IDE's MXML model: a handler the model's paste asks for clipboard data it can't
// paste itself (foreign formats, plain text), and for the context that marks its own copies.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignModel;

import org.eclipse.core.resources.IProject;

public interface IExternalClipboardHelper
{
	boolean canPasteForeign();

	/** True when the model's own data on the clipboard must not be pasted (copied in another context). */
	boolean forbidModelPaste();

	/** The context the model writes with its copies. */
	String getCurrentContext();

	/** The pasted items, or null when nothing could be pasted. */
	DesignModelSelection tryPasteForeign(IDesignModel.IModelPosition position, IProject project);
}
