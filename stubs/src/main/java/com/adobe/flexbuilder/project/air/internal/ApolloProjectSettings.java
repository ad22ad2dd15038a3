/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project.air.internal;

import com.adobe.flexbuilder.project.air.IMutableApolloProjectSettings;
import com.adobe.flexbuilder.project.internal.FlexProjectSettings;

/** The settings of an AIR project: a Flex project's settings built against the AIR configuration. */
public class ApolloProjectSettings extends FlexProjectSettings implements IMutableApolloProjectSettings
{
	public ApolloProjectSettings(FlexProjectSettings flexSettings)
	{
		super(flexSettings);
		setUseAIRConfig(true);
	}
}
