// Stand-in for the host IDE code model: the member definitions (functions, variables, MXML ids) of a class.
package com.adobe.flexbuilder.codemodel.internal;

import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionCache;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IDefinitionLink;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.codemodel.definitions.IVariable;
import com.adobe.flexbuilder.codemodel.internal.tree.ITypedNode;
import com.adobe.flexbuilder.codemodel.tree.IASNode;

abstract class CMMember implements IDefinition
{
	final CMClass owner;
	final String name, access, type;
	/** spanStart: modifiers; start: keyword (functions) or name; nameStart: the name; end: closing brace or name end. */
	final int spanStart, start, nameStart, end;

	CMMember(CMClass owner, String name, String access, String type, int spanStart, int start, int nameStart, int end)
	{
		this.owner = owner;
		this.name = name;
		this.access = access;
		this.type = type;
		this.spanStart = spanStart;
		this.start = start;
		this.nameStart = nameStart;
		this.end = end;
	}

	public String getName()
	{
		return name;
	}

	public String getQualifiedName()
	{
		return owner.getQualifiedName() + "." + name;
	}

	public String getContainingFilePath()
	{
		return owner.getContainingFilePath();
	}

	public IASNode getParent()
	{
		return owner;
	}

	public IASNode[] getChildren()
	{
		return new IASNode[0];
	}

	public int getChildCount()
	{
		return 0;
	}

	public int getStart()
	{
		return start;
	}

	public int getEnd()
	{
		return end;
	}

	public int getSpanningStart()
	{
		return spanStart;
	}

	public IASNode getAncestorOfType(Class<?> t)
	{
		return t.isInstance(owner) ? owner : null;
	}

	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter)
	{
		if (adapter != IDefinitionLink.class)
			return null;
		final IDefinitionLink classLink = owner.getAdapter(IDefinitionLink.class);
		final boolean function = this instanceof IFunction;
		return (T)new IDefinitionLink()
		{
			public IDefinition resolveLink()
			{
				CMClass c = (CMClass)classLink.resolveLink();
				return c == null ? null : c.findMember(name, function);
			}
		};
	}

	@Override
	public String toString()
	{
		return getQualifiedName();
	}

	static class Fn extends CMMember implements IFunction
	{
		final String accessor;

		Fn(CMClass owner, String name, String access, String type, String accessor, int spanStart, int start, int nameStart, int end)
		{
			super(owner, name, access, type, spanStart, start, nameStart, end);
			this.accessor = accessor;
		}

		public boolean isGetter()
		{
			return "get".equals(accessor);
		}

		public boolean isSetter()
		{
			return "set".equals(accessor);
		}

		public String getFunctionClassification()
		{
			return "member";
		}
	}

	static class Var extends CMMember implements IVariable, ITypedNode
	{
		final String classification;

		Var(CMClass owner, String name, String access, String type, String classification, int spanStart, int nameStart, int end)
		{
			super(owner, name, access, type, spanStart, nameStart, nameStart, end);
			this.classification = classification;
		}

		public String getVariableType()
		{
			return type;
		}

		public String getVariableClassification()
		{
			return classification;
		}

		public IClass resolveVariableType(ASDefinitionCache cache)
		{
			String qname = owner.resolveTypeName(type);
			IClass c = cache == null ? null : cache.get(qname);
			if (c == null)
				c = owner.lookup(qname);
			if (cache != null && c != null)
				cache.put(qname, c);
			return c;
		}

		public IASNode getTypeNode()
		{
			return resolveVariableType(null);
		}
	}
}
