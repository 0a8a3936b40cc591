package ValdaTor.Driver;

/**
 * Stand-in for the USB fingerprint sensor. It keeps the registers written to it, answers the
 * finger status, holds device memory that starts with the configuration block, and streams the
 * 640x480 frame it shows over bulkRead. A closed device refuses every transfer.
 */
public class SimulatedDevice implements UsbPort {
	private static final int FRAME_SIZE = 640 * 480;
	private static final byte NO_FINGER_GREY = (byte)200;

	private final int productId;
	private final byte[] registers = new byte[256];
	private final byte[] memory = new byte[65536];
	private byte[] frame;
	private boolean fingerPlaced;
	private boolean opened;
	private int readPosition;

	public SimulatedDevice(int productId)
	{
		this.productId = productId;
		// Configuration block: frame x 0, y 0, 640 x 480, largest exposure 4095 (little-endian).
		byte[] block = {0, 0, 0, 0, (byte)(640 & 0xff), (byte)(640 >> 8), (byte)(480 & 0xff),
				(byte)(480 >> 8), (byte)(4095 & 0xff), (byte)(4095 >> 8)};
		System.arraycopy(block, 0, memory, 0, block.length);
		liftFinger();
	}

	public void placeFinger(byte[] frame)
	{
		this.frame = frame.clone();
		fingerPlaced = true;
	}

	public void liftFinger()
	{
		frame = new byte[FRAME_SIZE];
		java.util.Arrays.fill(frame, NO_FINGER_GREY);
		fingerPlaced = false;
	}

	public int getRegister(int reg)
	{
		return registers[reg] & 0xff;
	}

	@Override
	public long open()
	{
		opened = true;
		return 0;
	}

	@Override
	public void close()
	{
		opened = false;
	}

	@Override
	public long controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length)
	{
		if(!opened)
			return -1;
		if(requestType == 0x40 && request == 0x22 && value == 51 && index >= 0 && index < 256)
		{
			registers[index] = buffer[0];
			return 0;
		}
		if(request == 8 && (requestType == 0x40 || requestType == 0xc0))
		{
			int address = index - 8192;
			if(address < 0 || address + length > memory.length)
				return -1;
			if(requestType == 0x40)
				System.arraycopy(buffer, 0, memory, address, length);
			else
				System.arraycopy(memory, address, buffer, 0, length);
			return 0;
		}
		if(requestType == 0xc0 && request == 0x16 && value == 0 && index == 0)
		{
			buffer[0] = (byte)(fingerPlaced ? 0 : 1);
			return 0;
		}
		if(requestType != 0x40 || index != 0)
			return -1;
		if(request == 5)
			return value == 1 ? 0 : -1;
		if(value != 0)
			return -1;
		if(request == 1 || request == 3)
			readPosition = 0;
		return request == 1 || request == 2 || request == 3 || request == 20 ? 0 : -1;
	}

	@Override
	public long bulkRead(int length, byte[] buffer)
	{
		if(!opened)
			return -1;
		for(int i=0; i<length; i++, readPosition++)
			buffer[i] = readPosition < frame.length ? frame[readPosition] : 0;
		return length;
	}

	@Override
	public Device getDevice()
	{
		return new Device() {
			public int getVendorId()
			{
				// This stub always reports vendor ID 0, unlike a real USB device, which reports
				// the vendor ID from its device descriptor.
				return 0;
			}

			public int getProductId()
			{
				return productId;
			}
		};
	}
}
