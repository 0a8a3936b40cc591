/*
 * Wraps a native fake-finger detection library. The constructor creates the native state and
 * terminate releases it. setup stores the sensor callback, sizes a frame buffer and initializes
 * the algorithm. isFakeFinger asks the library for a test brightness, captures one frame at that
 * level through the callback and passes the frame to the native detector.
 */
package ValdaTor.Driver;

public class FakeDetectFdu06 {
	public native int GetDeviceId();
	
	private native long Initialize (int nBufferIndex,
			int nImageWidth, int nImageHeight, int nDpi,
			int nMatchThreshold, byte[] pCodeBook,
			boolean bUseSmartBrightness);

	private native boolean FakeAlgoIsFakeDetected (
			byte[] pImageData,
			int[] pIntAvgValue, int[] pIntVarianceValue, int[] pIntMaxValue);
	
	private native int FakeAlgoGetFakeBrightness();
	
	public native int GetFakeBrightness();
	private native void jniFakeDetect_Create();
	private native void jniFakeDetect_Terminate();
	public native int GetSmartBrightness(int nImageWidth,
			int nImageHeight, int nDpi, boolean bUseReadRegMap);
	public native boolean IsLinedImage(int nImageWidth,
			int nImageHeight, byte[] pImageData);

	private SensorBase callback = null;
	private byte imageData[] = null;
	
    public SensorBase getCallback() {
		return callback;
	}

	public FakeDetectFdu06()
	{
		create();
	}

	/**
	 * Must run before isFakeFinger, because it sets the callback that measureFake drives. It
	 * returns the native Initialize result unchanged.
	 */
	public long setup (SensorBase cb, int brightnessX, int brightnessY,
			int imageWidth, int imageHeight, int retryCount,
			byte[] codeBook, boolean useSmartBrightness)
	{
		callback = cb;
		// The buffer is sized again whenever the image size changes; terminate() clears it.
		if(imageData == null || imageData.length != imageWidth*imageHeight)
			imageData = new byte[imageWidth*imageHeight];
		
		long lRetval = Initialize(brightnessX, brightnessY, imageWidth, imageHeight, 
				retryCount, codeBook, useSmartBrightness);
		return lRetval;
	}

	public void create()
	{
		jniFakeDetect_Create();
	}

	public void terminate()
	{
		imageData = null;
		jniFakeDetect_Terminate();
	}
	
	
    /**
     * Drives one measurement frame on the callback in a fixed order: set the brightness without
     * storing it as the current level, enter measure mode, wake, read, then end the measurement.
     * The read result is returned; the width, height and flag outputs are discarded.
     */
    public long measureFake(byte[] outBuffer, int brightness) {
        int w[] = new int[1];
        int h[] = new int[1];
        boolean p[] = new boolean[1];
        long lRetval;

        callback.setBrightnessLevel(brightness, false);
        callback.setMeasureMode(true);
        callback.wakeUp();
        lRetval = callback.readFrameDefault(outBuffer, true, w, h, p);
        callback.endMeasure();
        return lRetval;
    }

	public boolean isFakeFinger (
			int avg_pixel_value, int brightnessLevel,
			int[] avgValues, int[] varianceValues, int[] maxValues)
	{
		int nBrightness = 0;
		boolean bIsFake = true;
		
		// Returns true (fake) without capturing when setup has not run or terminate cleared the
		// buffer, or when the average pixel value is below 2.
		if(imageData==null || avg_pixel_value < 2) return bIsFake;
		
		nBrightness = FakeAlgoGetFakeBrightness();
		// When the native brightness is 31, no frame is taken and the result stays true. A failed
		// read also leaves it true.
		if(nBrightness != 31) //not FakeFinger
		{
			long lRet = measureFake(imageData, nBrightness);
			if(lRet == 0) { //success
				bIsFake = FakeAlgoIsFakeDetected(imageData, avgValues, varianceValues, maxValues);
			}
			
			// On a fake result the sensor goes back to brightnessLevel.
			if(bIsFake) callback.setBrightnessLevel(brightnessLevel, false);
		}
		
		return bIsFake;
	}

    static {
    	// Loads the native library when the class is initialized, before any native method can
    	// run.
    	System.loadLibrary("jnisgfdetectfdu06");
    }
}
