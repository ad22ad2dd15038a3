// Stand-in for the host IDE's MXML model: one metadata tag ([Name("value")]) of a document's fx:Metadata.
package com.adobe.flexbuilder.mxmlmodel;

public interface IMetadataDescriptor
{
	String getName();
	String getValue();
	/** The metadata as written: [Name("value")]. */
	String toMetadataString();
}
