/*
 * Stand-in for the host IDE's record of the three largest free blocks of the process's virtual
 * address space (osnative), largest first.
 */
package com.adobe.flexbuilder.utils.osnative;

public class VS_LARGESTFREEBLOCKS
{
	public long ullBiggestFreeBlock0;
	public long ullBiggestFreeBlock1;
	public long ullBiggestFreeBlock2;
}
