/*
 * Base for sensor drivers: it holds the USB port the caller hands in, plus open and measuring
 * flags, and leaves every device operation abstract for a concrete driver such as Fdu06ISensor.
 * Most operations return a long status in which 0 means success. The few concrete methods only set
 * flags or report fixed values and never touch the device.
 */
package ValdaTor.Driver;

public abstract class SensorBase {
	protected long lastError;
	protected boolean initialized;
	private UsbPort usb;
	/**
	 * Changed only through setOpened; nothing in this class reads it.
	 */
	private boolean opened;
	private boolean measuring;

	public UsbPort getUsb() {
		return usb;
	}

	// The library's caller hands in the USB device before openDevice.
	public void setUsb(UsbPort usb) {
		this.usb = usb;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
	}

	// The open device's product id; models from 0x2203 on take their own exposure write.
	public long getDeviceHandle() {
		// Throws NullPointerException if setUsb has not been called, because getUsb() then returns
		// null.
		return getUsb().getDevice().getProductId();
	}

	public long getImageInfo(ImageInfo info) {
		// The resolution is a fixed 500 dpi and the call always returns 0, whatever device is
		// attached.
		info.imageDpi = 500;
		return 0;
	}

	public long setMeasureMode(boolean measuring) {
		// Only records the flag; endMeasure clears it, and neither call touches the device.
		this.measuring = measuring;
		return 0;
	}

	public long endMeasure() {
		measuring = false;
		return 0;
	}

	public abstract long shutdown();

	public abstract long applyImageParams(SensorParams params);

	protected abstract long writeExposureRegs(long exposure);

	public abstract long setExposureTime(long exposure, long gain);

	public abstract long setBrightnessLevel(int nLevel, boolean setParams);

	/**
	 * In the tests, convert false fills the raw 640x480 frame and reports w=640, h=480 with p
	 * false, and a null buffer gives status 3.
	 */
	public abstract long readFrame(byte[] frameBuffer, boolean convert, boolean modify,
			int[] w, int[] h, boolean[] p);

	public abstract long readFrameDefault(byte[] frameBuffer, boolean modify,
			int[] w, int[] h, boolean[] p);

	public abstract long openDevice(long sign);

	public abstract long closeDevice();

	public abstract long wakeUp();

	public abstract long resetSensor();

	public abstract void handleCommand(byte cmd, byte param);

	public abstract long captureImage(byte[] buffer, long timeout, long forceCalibration,
			long minQuality);

	public abstract long transferMemory(byte[] buffer, int length, boolean write);

	public abstract long checkFingerPresent(boolean[] is_press);
}
