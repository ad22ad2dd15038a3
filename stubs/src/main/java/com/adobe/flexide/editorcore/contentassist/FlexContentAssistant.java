// Stand-in for the host IDE's content assistant: Eclipse's own, with no processor until one is set.
package com.adobe.flexide.editorcore.contentassist;

import org.eclipse.jface.text.contentassist.ContentAssistant;

public class FlexContentAssistant extends ContentAssistant
{
}
