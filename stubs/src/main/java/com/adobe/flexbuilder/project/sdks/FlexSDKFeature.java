/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project.sdks;

public enum FlexSDKFeature
{
	AIR
}
