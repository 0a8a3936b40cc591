/*
 * Plain holder of sensor settings that applyImageParams fills in; the tests see width 260, height
 * 300, 500 dpi and deviceId 0x03BD.
 */
package ValdaTor.Driver;

public class SensorParams {
	public int deviceId;
	public int reserved;
	public int imageWidth;
	public int imageHeight;
	public int gain;
	public int brightness;
	public int threshold;
	public int timeout;
	public long imageDpi;
	public long status;
	public long exposure;
	public byte[] codeBook;
}
