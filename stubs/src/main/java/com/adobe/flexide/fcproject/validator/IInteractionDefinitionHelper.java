// Stand-in for the host IDE's com.adobe.flexide.fcproject.validator.IInteractionDefinitionHelper (the real one is not available): called members only.
package com.adobe.flexide.fcproject.validator;

public interface IInteractionDefinitionHelper
{}
