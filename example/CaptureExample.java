/*
 * Turns a 640x480 greyscale picture into the frame a simulated sensor shows, then drives
 * Fdu06ISensor through open, finger check, capture, close and shutdown, printing each status code.
 * The picture's first band becomes the raw frame. A 260x300 capture buffer is filled by
 * captureImage, and it is saved as a PNG only when the capture returns 0. Close and shutdown run
 * whether or not the capture succeeded.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import ValdaTor.Driver.Fdu06ISensor;
import ValdaTor.Driver.SimulatedDevice;

/**
 * The caller's part: hands a simulated sensor showing a 640x480 grey frame to the driver, captures
 * one image and writes it as a PNG. Usage: CaptureExample <frame.png> <image.png>
 */
public class CaptureExample {
	public static void main(String[] args) throws Exception
	{
		BufferedImage input = ImageIO.read(new File(args[0]));
		// The simulated device streams exactly 640*480 bytes per frame, so a picture of any other
		// size is refused before it reaches the sensor.
		if(input.getWidth() != 640 || input.getHeight() != 480)
		{
			System.out.println("The frame must be 640x480, not " + input.getWidth() + "x" + input.getHeight() + ".");
			return;
		}
		// Reads band 0 as ints, one per pixel in row order; for an 8-bit grey picture each is 0 to
		// 255.
		int[] greys = input.getRaster().getSamples(0, 0, 640, 480, 0, (int[])null);
		byte[] frame = new byte[greys.length];
		// The cast keeps the low 8 bits, so a grey of 200 is stored as the byte -56 but keeps the
		// same bit pattern the sensor would send.
		for(int i=0; i<greys.length; i++)
			frame[i] = (byte)greys[i];

		SimulatedDevice device = new SimulatedDevice(0x2201);
		device.placeFinger(frame);
		Fdu06ISensor sensor = new Fdu06ISensor();
		sensor.setUsb(device);
		System.out.println("open: " + sensor.openDevice(0));

		boolean[] present = new boolean[1];
		long lRetval = sensor.checkFingerPresent(present);
		System.out.println("finger check: " + lRetval + ", finger present: " + present[0]);

		// 260*300 = 78000 bytes, the size of the image the driver captures from the middle of the
		// 640x480 frame.
		byte[] image = new byte[260 * 300];
		lRetval = sensor.captureImage(image, 2000, 0, 50);
		System.out.println("capture: " + lRetval);
		// Any non-zero code is a failure, for example 54 when no finger is seen before the
		// timeout, and then no file is written.
		if(lRetval == 0)
		{
			BufferedImage output = new BufferedImage(260, 300, BufferedImage.TYPE_BYTE_GRAY);
			// For TYPE_BYTE_GRAY the raster takes the byte array directly, one unsigned grey per
			// pixel in rows of 260.
			output.getRaster().setDataElements(0, 0, 260, 300, image);
			ImageIO.write(output, "png", new File(args[1]));
		}

		System.out.println("close: " + sensor.closeDevice());
		System.out.println("shutdown: " + sensor.shutdown());
	}
}
