/*
 * Stand-in for the host IDE's Win32 memory calls (osnative), made through JNA. They exist on
 * Windows only; elsewhere they return null, as the native calls do when they fail.
 */
package com.adobe.flexbuilder.utils.osnative;

import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;

public class OSNative
{
	public static VS_MEMORYSTATUSEX GlobalMemoryStatusEx()
	{
		if (!Platform.isWindows())
			return null;
		WinBase.MEMORYSTATUSEX status = new WinBase.MEMORYSTATUSEX();
		if (!Kernel32.INSTANCE.GlobalMemoryStatusEx(status))
			return null;
		VS_MEMORYSTATUSEX result = new VS_MEMORYSTATUSEX();
		result.ullAvailVirtual = status.ullAvailVirtual.longValue();
		return result;
	}

	/**
	 * Walks the process's address space and keeps the three largest free regions.
	 */
	public static VS_LARGESTFREEBLOCKS GetLargestFreeMemoryBlocks()
	{
		if (!Platform.isWindows())
			return null;
		long[] biggest = new long[3];
		WinNT.HANDLE process = Kernel32.INSTANCE.GetCurrentProcess();
		WinNT.MEMORY_BASIC_INFORMATION info = new WinNT.MEMORY_BASIC_INFORMATION();
		long address = 0;
		while (Kernel32.INSTANCE.VirtualQueryEx(process, new Pointer(address), info,
				new BaseTSD.SIZE_T(info.size())).longValue() != 0)
		{
			long size = info.regionSize.longValue();
			if (info.state.intValue() == WinNT.MEM_FREE)
			{
				for (int i = 0; i < 3; i++)
				{
					if (size > biggest[i])
					{
						long t = biggest[i];
						biggest[i] = size;
						size = t;
					}
				}
			}
			if (info.regionSize.longValue() <= 0)
				break;
			address = Pointer.nativeValue(info.baseAddress) + info.regionSize.longValue();
		}
		VS_LARGESTFREEBLOCKS result = new VS_LARGESTFREEBLOCKS();
		result.ullBiggestFreeBlock0 = biggest[0];
		result.ullBiggestFreeBlock1 = biggest[1];
		result.ullBiggestFreeBlock2 = biggest[2];
		return result;
	}
}
