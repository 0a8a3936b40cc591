package ValdaTor.Driver;

/**
 * One capture run on the sensor behind the fake detector's callback.
 */
public class CaptureSession {
	private FakeDetectFdu06 fakeDetect;
	private CaptureHeader header;

	public static class CaptureHeader {
		public byte[] data;
		public int totalLength;
		public int version;
		public long exposure;
		public int tableSize;
		public int[] intensityTable = new int[11];
		public int imageWidth;
		public int imageHeight;
		public int imageSize;
		public int usedTimes;

		// The header's fields without data: seven ints, one long and the 11-entry table.
		public static int headerSize()
		{
			return 7 * 4 + 8 + 11 * 4;
		}
	}

	public CaptureSession(FakeDetectFdu06 fakeDetect, CaptureHeader header)
	{
		this.fakeDetect = fakeDetect;
		this.header = header;
	}

	public long begin(int retryCount, boolean calibrate)
	{
		return fakeDetect.getCallback().wakeUp();
	}

	/**
	 * The frame is read again, up to retryCount more times, while the read fails or, with
	 * qualityCheck, while the image is lined (52). The last result is returned.
	 */
	public long capture(byte[] buffer, int retryCount, int brightness, long exposure,
			boolean fakeCheck, boolean convert, boolean qualityCheck)
	{
		SensorBase sensor = fakeDetect.getCallback();
		int w[] = new int[1];
		int h[] = new int[1];
		boolean p[] = new boolean[1];
		long lRetval;
		int count = 0;

		sensor.setExposureTime(exposure, -1);
		do
		{
			lRetval = sensor.readFrameDefault(buffer, convert, w, h, p);
			if(lRetval == 0 && qualityCheck && fakeDetect.IsLinedImage(w[0], h[0], buffer))
				lRetval = 52;
		}
		while(lRetval != 0 && count++ < retryCount);
		return lRetval;
	}

	public void end()
	{
	}

	public void release()
	{
		fakeDetect = null;
		header = null;
	}
}
