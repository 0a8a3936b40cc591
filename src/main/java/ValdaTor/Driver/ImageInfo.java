/*
 * Carries the image resolution; SensorBase.getImageInfo writes 500 dpi into it.
 */
package ValdaTor.Driver;

public class ImageInfo {
	public long imageDpi;
}
