// Stand-in for the host IDE's ActionScript code elements: a member reached through a chain of names
// ("a.b.member", or "member" on this).
package com.adobe.flexide.as.core.code;

import com.adobe.flexide.as.core.document.IElement;

import java.util.List;

public interface IMemberAccessElement extends IElement
{
	/** The last name of the chain. */
	String getMember();

	/** The names before the member ("a", "b"); empty for a member of this. */
	List<String> getQualifiers();
}
