/*
 * Base of the proxies: call names each command by the runtime subclass's simple name plus the
 * method; ask treats any reply but Boolean TRUE, including null, as false.
 */
package com.adobe.thermo.interfaces;

import com.adobe.thermo.core.remoteobject.OutgoingCommandHandler;

/** A proxy of the movies: each call goes to the movie as "ProxyClassName.method". */
abstract class FlexInterface
{
	protected Object call(String inMethod, Object... inArgs)
	{
		return OutgoingCommandHandler.call(getClass().getSimpleName() + "." + inMethod, inArgs);
	}

	protected boolean ask(String inMethod, Object... inArgs)
	{
		return Boolean.TRUE.equals(call(inMethod, inArgs));
	}
}
