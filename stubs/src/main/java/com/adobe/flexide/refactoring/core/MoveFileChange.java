// Stand-in for the host IDE's com.adobe.flexide.refactoring.core.MoveFileChange (the real one is not available): called members only.
package com.adobe.flexide.refactoring.core;

public class MoveFileChange
{}
