/*
 * Drives Fdu06ISensor against a SimulatedDevice with product 0x2201. JUnit builds a new instance
 * for each test, so every test gets a fresh device, sensor and counter. Before each test a ridged
 * finger frame is placed and the device is opened. An anonymous subclass counts frame starts,
 * which lets tests check how often a capture retried. The helpers build the expected raw frame and
 * its centre window.
 */
package ValdaTor.Driver;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class Fdu06ISensorTest {
	/**
	 * Reset by a test just before the capture it measures.
	 */
	private int frameStarts;
	// Counts the frames the driver starts (requests 1 and 3).
	private final SimulatedDevice device = new SimulatedDevice(0x2201) {
		@Override
		public long controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length)
		{
			if(requestType == 0x40 && (request == 1 || request == 3))
				frameStarts++;
			return super.controlTransfer(requestType, request, value, index, buffer, length);
		}
	};
	private final Fdu06ISensor sensor = new Fdu06ISensor();

	// Horizontal ridges four rows wide, plus x % 7 so that a window taken from the wrong place differs.
	private static byte[] ridgedFrame()
	{
		byte[] frame = new byte[640 * 480];
		for(int i=0; i<frame.length; i++)
			frame[i] = (byte)((i / 640 / 4 % 2 == 0 ? 40 : 200) + i % 640 % 7);
		return frame;
	}

	private static byte[] centre(byte[] frame)
	{
		byte[] image = new byte[260 * 300];
		for(int row=0; row<300; row++)
			System.arraycopy(frame, (row + 90) * 640 + 190, image, row * 260, 260);
		return image;
	}

	@Before
	public void open()
	{
		sensor.setUsb(device);
		device.placeFinger(ridgedFrame());
		assertEquals(0, sensor.openDevice(0));
	}

	@Test
	public void openWritesWindowAndExposure()
	{
		// Window registers 0xf0 and 0xf2, and exposure 0x0514 split high-byte-first across 0x30
		// and 0x31.
		assertEquals(0x24, device.getRegister(0xf0));
		assertEquals(0x80, device.getRegister(0xf2));
		assertEquals(0x05, device.getRegister(0x30));
		assertEquals(0x14, device.getRegister(0x31));

		Fdu06ISensor other = new Fdu06ISensor();
		// With no USB port set, open gives 2; with product 0x2202 it gives 61.
		assertEquals(2, other.openDevice(0));
		other.setUsb(new SimulatedDevice(0x2202));
		assertEquals(61, other.openDevice(0));
	}

	@Test
	public void captureGivesTheCentreOrTimesOutWithoutFinger()
	{
		byte[] image = new byte[260 * 300];
		assertEquals(0, sensor.captureImage(image, 2000, 0, 50));
		assertArrayEquals(centre(ridgedFrame()), image);
		// A minimum quality above 100 is taken as 100.
		assertEquals(0, sensor.captureImage(image, 2000, 0, 150));

		device.liftFinger();
		long start = System.currentTimeMillis();
		// With the finger lifted the capture keeps trying until the 200 ms timeout has passed,
		// then returns 54.
		assertEquals(54, sensor.captureImage(image, 200, 0, 50));
		assertTrue(System.currentTimeMillis() - start >= 200);
	}

	@Test
	public void readFrameRawOrConverted()
	{
		int[] w = new int[1], h = new int[1];
		boolean[] p = new boolean[1];
		byte[] frame = new byte[640 * 480];
		assertEquals(0, sensor.readFrame(frame, false, false, w, h, p));
		assertArrayEquals(ridgedFrame(), frame);
		assertEquals(640, w[0]);
		assertEquals(480, h[0]);
		assertFalse(p[0]);

		byte[] image = new byte[260 * 300];
		assertEquals(0, sensor.readFrameDefault(image, true, w, h, p));
		assertArrayEquals(centre(ridgedFrame()), image);
		assertEquals(260, w[0]);
		assertEquals(300, h[0]);

		// A null frame buffer is reported as status 3 rather than thrown.
		assertEquals(3, sensor.readFrame(null, false, false, w, h, p));
	}

	@Test
	public void brightnessLevelWritesItsExposure()
	{
		assertEquals(0, sensor.setBrightnessLevel(50, false));
		assertEquals(0x0514, device.getRegister(0x30) << 8 | device.getRegister(0x31));
		assertEquals(0, sensor.setBrightnessLevel(80, true));
		// Level 80 writes a longer exposure than level 50's 0x0514.
		assertTrue((device.getRegister(0x30) << 8 | device.getRegister(0x31)) > 0x0514);
		assertEquals(0, sensor.setExposureTime(0x1234, 0));
		assertEquals(0x12, device.getRegister(0x30));
		assertEquals(0x34, device.getRegister(0x31));
	}

	@Test
	public void imageParamsReportTheImage()
	{
		SensorParams params = new SensorParams();
		assertEquals(0, sensor.applyImageParams(params));
		assertEquals(260, params.imageWidth);
		assertEquals(300, params.imageHeight);
		assertEquals(500, params.imageDpi);
		assertEquals(0x03BD, params.deviceId);
	}

	@Test
	public void fingerPresent()
	{
		boolean[] present = new boolean[1];
		assertEquals(0, sensor.checkFingerPresent(present));
		assertTrue(present[0]);
		device.liftFinger();
		assertEquals(0, sensor.checkFingerPresent(present));
		assertFalse(present[0]);
	}

	@Test
	public void commandsSetRetriesResetAndLinedCheck()
	{
		byte[] lined = new byte[640 * 480];
		for(int i=0; i<lined.length; i++)
			lined[i] = (byte)(i / 640 % 2 == 0 ? 0 : 255);
		device.placeFinger(lined);
		byte[] image = new byte[260 * 300];

		// Retry count capped at 9: a lined image is read 10 times before the capture gives up.
		sensor.handleCommand((byte)0, (byte)20);
		frameStarts = 0;
		// Timeout 0 still allows the capped retries: 1 read plus 9 retries gives 10 frame starts,
		// then 54.
		assertEquals(54, sensor.captureImage(image, 0, 0, 0));
		assertEquals(10, frameStarts);

		// After command 5 the same lined frame is accepted on its first read.
		sensor.handleCommand((byte)5, (byte)0);
		frameStarts = 0;
		assertEquals(0, sensor.captureImage(image, 0, 0, 0));
		assertEquals(1, frameStarts);

		sensor.setBrightnessLevel(100, false);
		// Command 119 puts back level 50's exposure after level 100 had changed it.
		sensor.handleCommand((byte)119, (byte)0);
		assertEquals(0x05, device.getRegister(0x30));
		assertEquals(0x14, device.getRegister(0x31));
	}

	@Test
	public void memoryReadsBackWhatWasWritten()
	{
		byte[] data = new byte[10000];
		for(int i=0; i<data.length; i++)
			data[i] = (byte)(i * 31 + 7);
		// 10000 bytes span 4096 + 4096 + 1808, so three chunks are written.
		assertEquals(0, sensor.transferMemory(100, data.clone(), data.length, true));

		byte[] back = new byte[data.length];
		assertEquals(0, sensor.transferMemory(100, back, back.length, false));
		assertArrayEquals(data, back);
		// The second 4096-byte chunk lands at its own address.
		byte[] chunk = new byte[4096];
		// Reading from 100+4096 must return bytes 4096 to 8191 of what was written.
		assertEquals(0, sensor.transferMemory(100 + 4096, chunk, chunk.length, false));
		assertArrayEquals(Arrays.copyOfRange(data, 4096, 8192), chunk);
	}

	@Test
	public void wakeWindowAndReset()
	{
		assertEquals(0, sensor.wakeUp());
		sensor.setFrameWindow(0, 0, 256, 300);
		// setFrameWindow(0,0,256,300) rewrites the window registers, and resetSensor below must
		// restore the values openDevice wrote.
		assertEquals(0x14, device.getRegister(0xf0));
		assertEquals(0x00, device.getRegister(0xf2));
		assertEquals(0x2f, device.getRegister(0xf4));

		assertEquals(0, sensor.resetSensor());
		assertEquals(0x24, device.getRegister(0xf0));
		assertEquals(0x80, device.getRegister(0xf2));
	}

	@Test
	public void closeAndShutdown()
	{
		assertEquals(0, sensor.closeDevice());
		// After closing, device calls fail with 51, while the finger check gives 2; shutdown still
		// returns 0.
		assertEquals(51, sensor.wakeUp());
		assertEquals(2, sensor.checkFingerPresent(new boolean[1]));
		assertEquals(51, sensor.transferMemory(new byte[4], 4, false));
		assertEquals(0, sensor.shutdown());
	}

	@Test
	public void fakeFingerIsFlat()
	{
		FakeDetectFdu06 fakeDetect = new FakeDetectFdu06();
		int[] avg = new int[1], variance = new int[1], max = new int[1];
		// Before setup, isFakeFinger reports every finger as fake.
		assertTrue(fakeDetect.isFakeFinger(100, 50, avg, variance, max));

		fakeDetect.setup(sensor, 7, 6, 260, 300, 1, null, false);
		// The ridged frame varies enough to count as real.
		assertFalse(fakeDetect.isFakeFinger(100, 50, avg, variance, max));
		// An average below 2 is fake without measuring.
		assertTrue(fakeDetect.isFakeFinger(1, 50, avg, variance, max));
		byte[] flat = new byte[640 * 480];
		Arrays.fill(flat, (byte)120);
		device.placeFinger(flat);
		// A uniform grey of 120 has no variance, so it is judged fake.
		assertTrue(fakeDetect.isFakeFinger(100, 50, avg, variance, max));
		// After a fake, the sensor goes back to level 50's exposure.
		assertEquals(0x05, device.getRegister(0x30));
		assertEquals(0x14, device.getRegister(0x31));
	}
}
