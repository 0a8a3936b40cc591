package ValdaTor.Driver;

import java.awt.Rectangle;

/**
 * Reads the sensor's configuration block from the start of its memory: little-endian 16-bit frame
 * x, y, width and height, then the largest exposure the sensor takes.
 */
public class ImageReader {
	private SensorBase sensor;
	private int size;
	private byte[] handle;
	private ReadResult readResult;

	public static class ReadResult {
		public Rectangle frame;
		public int maxValue;
	}

	public ImageReader(SensorBase sensor, byte[] codeBook, int size)
	{
		this.sensor = sensor;
		this.size = size;
	}

	public boolean initialize(boolean[] configured, boolean reload)
	{
		byte[] data = new byte[size];
		if(sensor.transferMemory(data, size, false) != 0)
			return false;

		handle = data;
		readResult = new ReadResult();
		readResult.frame = new Rectangle(readValue(0), readValue(2), readValue(4), readValue(6));
		readResult.maxValue = readValue(8);
		configured[0] = readResult.frame.width != 0 && readResult.frame.height != 0;
		return true;
	}

	private int readValue(int offset)
	{
		return (handle[offset] & 0xff) | (handle[offset + 1] & 0xff) << 8;
	}

	public byte[] getHandle()
	{
		return handle;
	}

	public ReadResult getReadResult()
	{
		return readResult;
	}
}
