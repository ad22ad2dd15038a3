// Stand-in for the host IDE's ActionScript code elements: a call "a.member(args)" or "new Member(args)".
package com.adobe.flexide.as.core.code;

import java.util.List;

public interface IFunctionCallElement extends IMemberAccessElement
{
	/** One argument: a call or a literal. */
	interface IArgument
	{
		/** The call the argument is, or null. */
		IFunctionCallElement getFunctionCall();

		/** The literal's source text (quotes kept), or null when the argument is a call. */
		String getLiteralValue();
	}

	List<? extends IArgument> getArguments();
}
