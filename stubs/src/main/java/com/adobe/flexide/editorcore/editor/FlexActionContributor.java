// Stand-in for the host IDE's editor action contributor: Eclipse's text editor contributor.
package com.adobe.flexide.editorcore.editor;

import org.eclipse.ui.editors.text.TextEditorActionContributor;

public class FlexActionContributor extends TextEditorActionContributor
{
}
