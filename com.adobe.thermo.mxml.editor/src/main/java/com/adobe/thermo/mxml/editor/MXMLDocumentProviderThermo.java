/*
 * An empty subclass that inherits all behaviour of the core MXML document provider.
 */
package com.adobe.thermo.mxml.editor;

import com.adobe.flexide.mxml.core.editor.MXMLCoreDocumentProvider;

@SuppressWarnings("restriction")
public class MXMLDocumentProviderThermo extends MXMLCoreDocumentProvider {

}
