package ValdaTor.Driver;

/**
 * The USB device of the sensor, handed in by the library's caller with SensorBase.setUsb.
 */
public interface UsbPort {
	// 0 when the device is open.
	long open();

	void close();

	// 0 when the transfer went through; a 0xc0 request fills buffer.
	long controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length);

	// The count of bytes read; negative on an error.
	long bulkRead(int length, byte[] buffer);

	Device getDevice();

	interface Device {
		int getVendorId();

		int getProductId();
	}
}
