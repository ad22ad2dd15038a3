// Stand-in for the host IDE code model: ITagEventAttribute, an event an MXML tag may handle.
package com.adobe.flexbuilder.codemodel.indices;

public interface ITagEventAttribute extends ITagAttribute
{
}
