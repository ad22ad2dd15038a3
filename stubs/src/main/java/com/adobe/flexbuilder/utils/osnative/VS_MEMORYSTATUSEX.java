/*
 * Stand-in for the host IDE's copy of the Windows MEMORYSTATUSEX structure (osnative).
 */
package com.adobe.flexbuilder.utils.osnative;

public class VS_MEMORYSTATUSEX
{
	/** Bytes of the process's virtual address space not yet reserved or committed. */
	public long ullAvailVirtual;
}
