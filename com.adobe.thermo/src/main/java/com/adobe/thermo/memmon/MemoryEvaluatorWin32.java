package com.adobe.thermo.memmon;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexbuilder.utils.osnative.OSNative;
import com.adobe.flexbuilder.utils.osnative.VS_LARGESTFREEBLOCKS;
import com.adobe.flexbuilder.utils.osnative.VS_MEMORYSTATUSEX;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.models.UIModel;

import org.eclipse.core.runtime.Platform;

public class MemoryEvaluatorWin32 {
	public MemoryEvaluatorWin32() {
	}

	/**
	 * Never throws: any failure in the check is logged as fatal and reported as not near the
	 * limit.
	 */
	public boolean isNearLimit() {
		boolean ret = false;
		try {
			ret = _isNearLimit();
		} catch (Exception ex) {
			GlobalLog.logFatal("exception in MemoryEvaluatorWin32", ex);
		}
		return ret;
	}

	private long getPixelsInBiggestAllowableGfx() {
		// pixel count of the largest allowed graphic (2048 x 2048)
		return 2048L * 2048;
	}

	/**
	 * Near the limit when under 100 MB of virtual address space is free, or when fragmentation
	 * leaves no room for the two required blocks. Off Windows this is always false.
	 */
	private boolean _isNearLimit() throws Exception {
		boolean ret = false;

		assert (Platform.getOS().equals(Platform.OS_WIN32));
		if (Platform.getOS().equals(Platform.OS_WIN32)) {
			VS_MEMORYSTATUSEX st = OSNative.GlobalMemoryStatusEx();
			assert (st != null);

			if (st != null) {
				long virtualAddressSpaceRemaining = st.ullAvailVirtual;

				ret = (virtualAddressSpaceRemaining < threshold);
			}

			if (!ret) {
				// check against memory fragmentation
				ret = !hasBigEnoughBlocks();
			}
		}

		return ret;
	}

	/*
	 * @return true if there are enough large enough free blocks in the
	 * virtual address space of the process.
	 */
	boolean hasBigEnoughBlocks() {
		// with memory fragmentation an OutOfMemoryError is still possible.
		// Make sure we have two blocks: one large enough for the max size
		// graphic, and one for the requested dimensions or the max size
		// graphic, whichever is bigger.

		// compute the size the requested gfx will need
		long memNeededForThumbs = 0;
		IStatefulMXMLModel smodel = UIModel.getInstance()
				.getCurrentMXMLModel();
		if (smodel != null) {
			IMXMLItem rootItem = smodel.getBaseModel().getRoot();
			if (rootItem instanceof IComponentInstance) {
				IComponentInstance rootComponent = (IComponentInstance) rootItem;
				String swidth = GeometryManager.getWidth(rootComponent);
				String sheight = GeometryManager.getHeight(rootComponent);
				if (swidth != null && sheight != null) {
					double width;
					if (swidth.contains("%"))
						width = 1600;
					else
						width = Double.parseDouble(swidth);
					double height;
					if (sheight.contains("%"))
						height = 1200;
					else
						height = Double.parseDouble(sheight);
					// Four bytes per pixel. A percentage size counts as 1600 x 1200, e.g. 4 * 1600
					// * 1200 = 7,680,000 bytes. Other non-numeric text throws from parseDouble.
					memNeededForThumbs = (4L * (long) width) * (long) height;
				}
			}
		}

		long gfxPixMax = getPixelsInBiggestAllowableGfx();
		// 2048 * 2048 = 4,194,304 pixels; at 4 bytes plus 10% that is 18,454,937 bytes.
		long gfxBytesMaxPadded = (long) (4 * (1.10 * gfxPixMax));

		// +10% padding
		memNeededForThumbs = (long) (memNeededForThumbs * 1.10);

		// The second block is never smaller than the padded max-size graphic.
		if (memNeededForThumbs < gfxBytesMaxPadded) {
			memNeededForThumbs = gfxBytesMaxPadded;
		}

		assert (Platform.getOS().equals(Platform.OS_WIN32));
		VS_LARGESTFREEBLOCKS fb = OSNative.GetLargestFreeMemoryBlocks();
		assert (fb != null);
		if (fb == null) {
			// if the native call failed, punt and return true
			return true;
		}

		// can we carve out one block?
		boolean bigEnough = allocateBigBlock(fb, gfxBytesMaxPadded);
		if (bigEnough) {
			// if so, can we carve out another?
			bigEnough = allocateBigBlock(fb, memNeededForThumbs);
		}

		return bigEnough;
	}

	/*
	 * Allocate one block of the specified size from the first free block of
	 * the VS_LARGESTFREEBLOCKS object that is big enough; that free block is
	 * shrunk by the specified size. Returns true if the block was allocated,
	 * false otherwise.
	 */
	boolean allocateBigBlock(VS_LARGESTFREEBLOCKS fb, long bytesNeeded) {
		boolean ret = false;
		if (fb.ullBiggestFreeBlock0 >= bytesNeeded) {
			ret = true;
			fb.ullBiggestFreeBlock0 -= bytesNeeded;
		} else if (fb.ullBiggestFreeBlock1 >= bytesNeeded) {
			ret = true;
			fb.ullBiggestFreeBlock1 -= bytesNeeded;
		} else if (fb.ullBiggestFreeBlock2 >= bytesNeeded) {
			ret = true;
			fb.ullBiggestFreeBlock2 -= bytesNeeded;
		}
		return ret;
	}

	private final boolean doLog = false;

	private void log(String s) {
		if (doLog) {
			GlobalLog.log(s);
		}
	}

	private final long threshold = 100 * (1024L * 1024L); // raise alert when
															// less than this
															// many bytes of
															// virtual are left
															// to allocate from
}
