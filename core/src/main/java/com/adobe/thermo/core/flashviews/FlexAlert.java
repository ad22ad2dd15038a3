// SHIM (owned by helper "remote"): the members WorkspaceManager's alert helper uses.
package com.adobe.thermo.core.flashviews;

public class FlexAlert
{
	public enum DismisserSet { OK, OK_CANCEL, CANCEL }
	public enum DismisserId { OK, CANCEL, OTHER }
	public FlexAlert(String inTitle, String inMessage, DismisserSet inDismissers) {}
	public DismisserId showModal() { return DismisserId.OK; }
}
