// Stand-in for the host IDE code model: ASDefinitionFilter, which members a lookup on a class returns.
package com.adobe.flexbuilder.codemodel.definitions;

public class ASDefinitionFilter
{
	public enum ClassificationValue { ALL, FUNCTIONS, VARIABLES }

	/** Only the members a class declares itself. */
	public enum SearchScopeValue { IMMEDIATE_MEMBERS }

	/** ALL: any access; PROTECTED: what a subclass sees (public and protected). */
	public enum AccessValue { ALL, PROTECTED }

	private final ClassificationValue classification;
	private final AccessValue access;

	public ASDefinitionFilter(ClassificationValue classification, SearchScopeValue scope, AccessValue access, IDefinition context)
	{
		this.classification = classification;
		this.access = access;
	}

	public static ASDefinitionFilter createImmediateMemberFilter(IClass context, ClassificationValue classification, boolean anyAccess)
	{
		return new ASDefinitionFilter(classification, SearchScopeValue.IMMEDIATE_MEMBERS, anyAccess ? AccessValue.ALL : AccessValue.PROTECTED, context);
	}

	/** Whether a member with this kind and access modifier ("public", "protected", "private", "internal") passes. */
	public boolean matches(IDefinition member, String accessModifier)
	{
		if (classification == ClassificationValue.FUNCTIONS && !(member instanceof IFunction))
			return false;
		if (classification == ClassificationValue.VARIABLES && !(member instanceof IVariable))
			return false;
		return access == AccessValue.ALL || "public".equals(accessModifier) || "protected".equals(accessModifier);
	}
}
