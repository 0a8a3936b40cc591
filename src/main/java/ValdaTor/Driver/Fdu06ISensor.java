/*
 * Drives a USB fingerprint sensor through control and bulk transfers, and uses native helpers for
 * exposure tables, image conversion, quality scoring and fake detection. openDevice checks the
 * product ID and then runs connectSensor. That loads a fixed register table, builds an image
 * reader and initializes the native device. It then times a frame read to derive a 101-entry
 * brightness-to-exposure table, sets up fake detection and the capture session, writes the frame
 * window and applies the starting brightness. Captures repeat through the session until a frame
 * meets the minimum quality or the timeout passes. shutdown closes the device and drops all state.
 */
package ValdaTor.Driver;

public class Fdu06ISensor extends SensorBase {
	
    /**
     * Runs as a field initializer, so the native sensor state exists before the constructor body
     * runs. The static block has already loaded the library at class initialization.
     */
    public long sensorHandle = createHandle();
    
	static {
    	System.loadLibrary("jnisgfdu06");
    }
	
	private native long jniBrightnessUtilGetDefaultExposure(int nImageWidth,
			int nImageHeight);
	private native boolean jniBrightnessUtilGetBrightnessRange(int nImageWidth,
			int nImageHeight, int nDefaultExposure, int nSensorMaxValue, int[] nBrightnessTable);
	private native long jniInitDevice(byte[] pHandle, int deviceMode, long timeout,
			int gain, int brightness, long exposure, int threshold, long frameX,
			long frameY, int frameSize, int frameWidth, int frameHeight, int imageSize, int imageWidth,
			int imageHeight, int useRaw, int useScratch);
	private native long jniDoModify(byte[] buffer, byte[] modBuffer);
	private native int IprocUtilCheckImageQuality2(int nImageWidth, int nImageHeight, byte[] fingerImage);
	private native long jniIsensor_Terminate();
	private native long jniIsensor_Create();

	
	private CaptureSession session;
	/**
	 * Set by command 5 and passed to each session capture.
	 */
	private boolean qualityCheck;
	SensorParams params;
	ImageReader reader;
	byte[] buffer;
	private FakeDetectFdu06 fakeDetect;
	CaptureSession.CaptureHeader frameHeader;
	
	private UsbInfo usbInfo;
	/**
	 * When false, quality scoring uses the frame dimensions instead of the image dimensions.
	 */
	private boolean useSensorSize;
	private ImageParams imageParams;
	private boolean ready;
	/**
	 * Maps a brightness level from 0 to 100 to an exposure value. autoExposure fills it; until
	 * then it is all zeros, so brightness changes made before connecting write exposure 0.
	 */
	private int[] brightnessTable;
	/**
	 * Read time in milliseconds from the last measureExposureTime, copied into the frame header.
	 */
	private long exposure;
	/**
	 * brightnessX and brightnessY are passed to the native default-exposure and brightness-range
	 * calls and to fake-detection setup. The constructor sets 7 and 6 after initFields, so those
	 * values win.
	 */
	private int brightnessX;
	private int brightnessY;
	/**
	 * Retry count for capture sessions, capped at 9 by setRetryCount.
	 */
	private int retryCount;
	
	/**
	 * bufferSize is the bulk-read packet size, 600*128 = 76800 bytes.
	 */
	private class SizeInfo{
		int bufferSize;
	}
	/**
	 * subCommand is sent as the value field of every register write.
	 */
	Command command;
	SizeInfo sizeInfo;
	
    public long createHandle() {
        return jniIsensor_Create();
    }

	@Override
	public long shutdown() {
		closeDevice();
		releaseBuffers();
		releaseResources();
		command = null;
		sizeInfo = null;
		return jniIsensor_Terminate();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Builds defaults of a 260x300 image (78000 bytes) inside a 640x480 frame (307200 bytes), with
	 * brightness 50 and timeout 500, and allocates buffers for them. No USB traffic happens until
	 * openDevice.
	 */
	public Fdu06ISensor() {
		initFields();
		brightnessX = 7;
		brightnessY = 6;
		
        command = new Command();
        command.subCommand = 51;
		sizeInfo = new SizeInfo();
		sizeInfo.bufferSize = 600*128;
        ImageParams defaults = new ImageParams();
        defaults.brightness = 50;
        defaults.gain = 0;
        defaults.timeout = 500;
        defaults.frameBuffer = null;
        defaults.rawBuffer = null;
        defaults.frameWidth = 640;
        defaults.frameHeight = 480;
        defaults.imageWidth = 260;
        defaults.imageHeight = 300;
        applyImageParams(defaults);
        initialized = true;
	}

	/**
	 * Puts every field in its starting state; brightnessTable starts all zero. Creating
	 * FakeDetectFdu06 here also creates its native state.
	 */
	private void initFields() {
        usbInfo = new UsbInfo();
        usbInfo.state = -1;
        imageParams = new ImageParams();
		params = new SensorParams();
		brightnessTable = new int[101];
        for(int i=0; i<101; i++ )
        	brightnessTable[i] = 0;
		useSensorSize = true;
		ready = false;
		brightnessX = 7;
		brightnessY = 0;
		exposure = 0;
		fakeDetect = new FakeDetectFdu06();
		session = null;
		retryCount = 1;
		qualityCheck = true;
		lastError = 0;
		reader = null;
		frameHeader = null;
	}

    /**
     * Releases the session and terminates fake detection before dropping their references, then
     * requests a garbage collection.
     */
    private void releaseResources()
    {
        usbInfo = null;
        imageParams = null;
        params = null;
        brightnessTable = null;
        buffer = null;
        if(session != null) session.release();
        session = null;
        if(fakeDetect != null) fakeDetect.terminate();
        fakeDetect = null;
        sizeInfo = null;
        System.gc();
    }
	
    private void releaseBuffers()
    {
        if(imageParams != null)
        {
        	imageParams.scratchBuffer = null;
        	imageParams.rawBuffer = null;
        	imageParams.frameBuffer = null;
        }
        System.gc();
    }
    
    /**
     * Copies every field, then recomputes imageSize and frameSize from the widths and heights, so
     * any copied sizes are ignored. It then allocates fresh raw and frame buffers of those sizes;
     * 260x300 gives a 78000-byte raw buffer. Null input returns 3 and changes nothing.
     */
    private long applyImageParams(ImageParams params)
    {
        if(params == null) return 3;
        	
        //copy params.
        imageParams.mode = params.mode;
        imageParams.timeout = params.timeout;
        imageParams.gain = params.gain;
        imageParams.brightness = params.brightness;
        imageParams.exposure = params.exposure;
        imageParams.threshold = params.threshold;
        imageParams.frameX = params.frameX;
        imageParams.frameY = params.frameY;
        imageParams.frameSize = params.frameSize;
        imageParams.frameWidth = params.frameWidth;
        imageParams.frameHeight = params.frameHeight;
        imageParams.imageSize = params.imageSize;
        imageParams.imageWidth = params.imageWidth;
        imageParams.imageHeight = params.imageHeight;
        imageParams.useRaw = params.useRaw;
        imageParams.useScratch = params.useScratch;
        
        imageParams.imageSize = imageParams.imageWidth * imageParams.imageHeight;
        imageParams.rawBuffer = new byte[imageParams.imageSize];

        imageParams.frameSize = imageParams.frameWidth * imageParams.frameHeight;
        
        imageParams.frameBuffer = new byte[imageParams.frameSize];

        return 0;
    }

    /**
     * Each step runs only if every earlier step returned 0, and the first nonzero code is
     * returned. The results of applyImageParams and selectBrightness are not checked. The reader
     * must exist before jniInitDevice and updateFromReader. prepareSession must fill the
     * brightness table before selectBrightness reads it.
     */
    private long connectSensor()
    {
        //** before connecting, initialize device
    	long lRetval = initRegisters();
    	// params is a SensorParams, so this resolves to the public applyImageParams(SensorParams)
    	// overload. That overload fills params from imageParams and writes params.exposure;
    	// imageParams itself is not reloaded.
    	if(lRetval == 0) applyImageParams(params);

		if(lRetval == 0)
	    {
			lRetval = createReader();
			if(lRetval == 0) lRetval = jniInitDevice(reader.getHandle(),
			imageParams.mode, imageParams.timeout, imageParams.gain,
			imageParams.brightness, imageParams.exposure, imageParams.threshold,
			imageParams.frameX, imageParams.frameY, imageParams.frameSize,
			imageParams.frameWidth, imageParams.frameHeight, imageParams.imageSize,
			imageParams.imageWidth, imageParams.imageHeight,
			imageParams.useRaw, imageParams.useScratch);
	    }
	    
	    if(lRetval == 0)
	    {
	    	updateFromReader(reader.getReadResult());
	    	onReaderReady(reader.getReadResult());
	    }
	    
	    if(lRetval == 0)
	    {
	        lRetval = prepareSession();
	    }
	    
	    if(lRetval == 0)
	    {
	        lRetval = configureFrame();
	    }
	    if(lRetval == 0) onIdle();
	    if(lRetval == 0)
	    {
	        selectBrightness();
	    }
	    return lRetval;
    }

    /**
     * Levels below 50 use the exposure for level 50. setBrightnessLevel first writes the table
     * value for the actual level, then setExposure overwrites registers 0x30 and 0x31 with the
     * chosen value. With fixed true it writes the high byte, then the low byte, so 1300 = 0x0514
     * writes 0x05 and then 0x14. Always returns 0.
     */
    private long selectBrightness()
    {
        long exposureTime = 0;
        int brightness = imageParams.brightness;
        if(brightness < 50)
        	exposureTime = brightnessTable[50];
        else
        	exposureTime = brightnessTable[brightness];

        setBrightnessLevel(brightness, false);
        
        setExposure(exposureTime, true);
        return 0;
    }
    
    private long createReader()
    {
        // Returns 2 when the reader fails to initialize. The configured flag it reports is not
        // used.
        reader = new ImageReader(this, params.codeBook, 4096);
        boolean[] configured = new boolean[]{false};
        boolean bResult = reader.initialize(configured, false);
        return bResult ? 0 : 2;
    }
    
    private long prepareSession()
    {
        // autoExposure fills brightnessTable and exposure, which setup and buildFrameHeader both
        // read, so it runs first.
        long lRetval = autoExposure(brightnessX, brightnessY);

        if(lRetval == 0)
        {
    		// Fake detection is set up after autoExposure has filled the table; setup returns
    		// Initialize's result.
    		lRetval = fakeDetect.setup(this, 
    				brightnessX, brightnessY, 
    				imageParams.imageWidth, imageParams.imageHeight,
    				retryCount, params.codeBook, false);
        }

        if(lRetval == 0)
        {
        	lRetval = buildFrameHeader();
        }
        
        if(lRetval == 0)
        {
	        // The session is created only once and is reused on later connects.
	        if(session == null)
	        	session = new CaptureSession(fakeDetect, frameHeader);
        }
        
        return lRetval;
    }
    
    /**
     * The header data holds three image-sized buffers, and totalLength is the header size plus
     * that length minus one. For a 78000-byte image the data is 234000 bytes. The intensity table
     * samples every tenth brightness entry, levels 0, 10 through 100, giving 11 values.
     */
    private long buildFrameHeader()
    {
        int requiredFramelen = CaptureSession.CaptureHeader.headerSize() + imageParams.imageSize * 3 - 1;

        frameHeader = new CaptureSession.CaptureHeader();
        frameHeader.data = new byte[imageParams.imageSize * 3];
        frameHeader.totalLength = requiredFramelen;
        frameHeader.version = 2;
        frameHeader.exposure = exposure;
        frameHeader.tableSize = 11;
        
        for(int i=0; i<frameHeader.tableSize; i++)
            frameHeader.intensityTable[i] = brightnessTable[i*10];

    	frameHeader.imageHeight = imageParams.imageHeight;
    	frameHeader.imageWidth = imageParams.imageWidth;
        frameHeader.imageSize = imageParams.imageSize;
        frameHeader.usedTimes = 3;
        
        return 0;
    }
    
    /**
     * The frame geometry comes from the reader's read result and replaces the constructor
     * defaults; frameSize is recomputed from the new width and height.
     */
    private void updateFromReader(ImageReader.ReadResult result)
    {
        imageParams.frameX = result.frame.x;
        imageParams.frameY = result.frame.y;
        imageParams.frameWidth = result.frame.width;
        imageParams.frameHeight = result.frame.height;
        imageParams.frameSize = imageParams.frameWidth * imageParams.frameHeight;
    }
    
    private void onReaderReady(ImageReader.ReadResult result)
    {
    	return;
    }
    
    /**
     * Writes the window to the sensor and wakes it. Always returns 0.
     */
    private long configureFrame()
    {
        setFrameWindow((int)imageParams.frameX,
    			(int)imageParams.frameY,
    			imageParams.frameWidth,
    			imageParams.frameHeight);
        return 0;
    }
    
    /**
     * Fills the caller's params from the current imageParams, a fixed device ID and the DPI from
     * getImageInfo. It returns the result of writing params.exposure to the registers; status is
     * set to 0 even when that write fails.
     */
    @Override
    public long applyImageParams(SensorParams params) {
        params.deviceId = 0x03BD;
        params.reserved = 0;
        params.imageWidth = imageParams.imageWidth;
        params.imageHeight = imageParams.imageHeight;
        params.gain = imageParams.gain;
        params.brightness = imageParams.brightness;
        params.threshold = imageParams.threshold;
        params.timeout = (int)imageParams.timeout;
        
        ImageInfo i = new ImageInfo();
        getImageInfo(i);
        params.imageDpi = i.imageDpi;
        
        // This writes the exposure already held in the caller's params. The getImageInfo result is
        // never checked.
        long lRetval = applyExposure(params.exposure);
        
        params.status = 0;
        return lRetval;
    }
    
    private long writeExposure(long exposure) {
        return applyExposure(exposure);
    }

    private long applyExposure(long exposure) {
        return writeExposureRegs(exposure);
    }
    
    /**
     * Writes the native default exposure, times one frame read, then asks the native code for the
     * 101 brightness exposures from that time and the reader's maximum value. The table is copied
     * only on success; a failed range call returns 3 and leaves the old table. exposure takes the
     * measured time even when a step fails, and stays 0 if no read happened.
     */
    private long autoExposure(int width, int height)
    {
        long time[] = new long[]{0};
        int brightness[] = new int[101];
    	long lRetval; 
    	
    	lRetval = applyExposure(jniBrightnessUtilGetDefaultExposure(width, height));

        if(lRetval == 0)
        {
            lRetval = measureExposureTime(time);
        }
        
        if(lRetval == 0)
        {
            if(jniBrightnessUtilGetBrightnessRange(width, height, (int)time[0], 
            		reader.getReadResult().maxValue, brightness))
            {
                for(int i=0; i<=100; i++ )
                	brightnessTable[i] = brightness[i];
            }
            else 
            {
                lRetval = 3;
			}
        }
        
        exposure = time[0];
    	return lRetval;
    }
    
    /**
     * Times each frame read in milliseconds. At most two reads happen; the second happens only
     * when fake detection exists and flags the first frame as lined. The time and status of the
     * last read are returned. A null output array returns 3.
     */
    private long measureExposureTime(long pExposure[])
    {
        long lRetval = 0;
        long exposure = 0;
        
    	if(pExposure == null)
    	{
    		return 3;
    	}
    	
    	wakeUp();
    	
    	boolean isOk = false;
    	int count = 0;
    	do
    	{
    		count++;
    		long startTime = System.currentTimeMillis();
    		lRetval = readFrameBlock(imageParams.frameBuffer, imageParams.frameSize, false);
    		long finishTime = System.currentTimeMillis();
    		exposure = (finishTime - startTime);
    		if(fakeDetect != null)
    		{
    			if(!fakeDetect.IsLinedImage(imageParams.frameWidth,
    					imageParams.frameHeight, imageParams.frameBuffer))
    				isOk = true;
    		}
    		else
    			isOk = true;
    	}
    	while(!isOk && count < 2);
    	pExposure[0] = exposure;

    	return lRetval;
    }
    
    @Override
    public long setExposureTime(long exposure, long gain) {
        long lRetval = writeExposure(exposure);
        if(lRetval == 0)
        	imageParams.exposure = exposure;

		return lRetval;
    }
    
    @Override
    public long setBrightnessLevel(int nLevel, boolean setParams)
    {
        long lRetval = setExposureTime(brightnessFor(nLevel), -1);
        if(lRetval == 0 && setParams)
            imageParams.brightness = nLevel;
        return lRetval;
    }
    
    private long brightnessFor(int r)
    {
        return brightnessTable[r];
    }

	@Override
	public long readFrame(byte[] frameBuffer, 
						boolean convert, boolean modify,
						int[] w, int[] h,
						boolean[] p) {
	    if(frameBuffer == null)
	    {
	        return 3;
	    }

	    if(readBuffer(imageParams.frameBuffer, modify, false) != 0)
	    {
	    	return 52;
	    }

    	int width = 0, height = 0;
        if(!convert)
        {
        	width = imageParams.frameWidth;
        	height = imageParams.frameHeight;
        	int size = imageParams.frameSize;
        	if(frameBuffer.length < imageParams.frameSize)
        		size = frameBuffer.length;
        	for(int i=0; i<size; i++ )
        		frameBuffer[i] = imageParams.frameBuffer[i];
        }
        else
        {
        	width = imageParams.imageWidth;
        	height = imageParams.imageHeight;
			modifyImage(imageParams.frameBuffer, frameBuffer);
        }
    	if(w!=null) w[0] = width;
    	if(h!= null) h[0] = height;
    	if(p!=null) p[0] = convert;
		return 0;
	}

	@Override
	public long readFrameDefault(byte[] frameBuffer, boolean modify, 
			int[] w, int[] h,
			boolean[] p) {
	    return readFrame(frameBuffer, modify, false, w, h, p);
	}

	void onIdle()
	{
	}
	
	/**
	 * Values above 9 become 9. Lower values, including zero or negative ones, are stored as given.
	 */
	public long setRetryCount(int nCount) {
		if(nCount > 9) nCount = 9;
		retryCount = nCount;
		return 0;
	}

	@Override
	public long openDevice(long sign) {
		if(getUsb() == null)
		{
			this.lastError = 2;
			return this.lastError;
		}
		
		this.lastError = getUsb().open();
		if(lastError == 0)
		{
			// Only product 0x2201 is accepted; any other product is closed again and gets 61.
			if(getUsb().getDevice().getProductId() != 0x2201)
			{
				closeDevice();
				this.lastError = 61;
				return this.lastError;
			}
			
			usbInfo.handle = getDeviceHandle();
			usbInfo.vendorId = getUsb().getDevice().getVendorId();
			usbInfo.productId = getUsb().getDevice().getProductId();
			this.lastError = connectSensor();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			wakeUp();
			
			if(lastError != 0)
			{
				closeDevice();
			}
		}
		else closeDevice();
		
		// This runs only while the device is open and connected; a failed wake reloads the
		// registers and rewrites the window.
		if(lastError == 0 && wakeUp() != 0)
        {
            resetSensor();
        }

        return this.lastError;
	}

	@Override
	public long closeDevice() {
		if(getUsb() == null)
		{
			this.lastError = 2;
			return this.lastError;
		}

		// lastError is kept, so that openDevice returns the error that made it close.
		setOpened(false);
		getUsb().close();
		return 0;
	}

	@Override
	public long wakeUp()
	{
		return enableSensor();
	}

	@Override
	public long resetSensor()
	{
		checkSensorStatus();
		
		initRegisters();

        return configureFrame();
	}

	@Override
	public void handleCommand(byte cmd, byte param) {
	    switch(cmd)
	    {
	    case 0:
            setRetryCount(param);
	        break;
	    case 119:
	    	resetSensor();
	        break;
	    case 5:
		    qualityCheck = param != 0;
		    break;
	    default:
	    	break;
	    }
	}

	@Override
	public long captureImage(byte[] buffer, long timeout, long forceCalibration, 
			long minQuality)
	{
		return captureWithRetry(buffer, timeout, forceCalibration, minQuality, qualityCheck);
	}
	
	/**
	 * minQuality is clamped to 0 to 100. Capturing repeats until a frame scores at least
	 * minQuality or the timeout in milliseconds has passed. The timeout is checked after each
	 * attempt, so at least one capture runs. A timeout returns 54 whatever the last capture
	 * returned, and a quality pass returns 0. begin and end always pair around the loop.
	 */
	private long captureWithRetry(byte[] buffer, long timeout, long forceCalibration, 
			long minQuality, boolean qualityCheck)
	{
		SensorParams params = new SensorParams();
        
		if(minQuality > 100) minQuality = 100;
		if(minQuality < 0) minQuality = 0;
		    
		// Fills a local SensorParams to get the image dimensions for the quality check; this also
		// performs that overload's exposure register write.
		applyImageParams(params);
		long width = params.imageWidth;
		long height = params.imageHeight;
		if(!useSensorSize)
		{
		    width = imageParams.frameWidth;
		    height = imageParams.frameHeight;
		}
		    
		session.begin(retryCount, false);
		    
		long lRetval = 0;
	    long startTime = System.currentTimeMillis();
	    int quality;

	    boolean isTimeOut = false;
	    do
	    {
	    	lRetval = session.capture(buffer, retryCount, imageParams.brightness, 
	    			imageParams.exposure, false, useSensorSize, qualityCheck);
	    	if(lRetval == 0)
	    	{
	    		quality = IprocUtilCheckImageQuality2((int)width, (int)height, buffer);
	    		if(quality >= minQuality)
	    		{
	    			break;
	    		}
	    	}
	    	long endTime = System.currentTimeMillis();
	    	isTimeOut = endTime - startTime >= timeout;
	    }
	    while(!isTimeOut);

		session.end();

		if(isTimeOut)
			lRetval = 54;

		return lRetval;
	}
	
	private long initRegisters()
	{
		return loadRegisterTable();
	}

	private long modifyImage(byte[] imageBuffer, byte[] modifiedBuffer)
	{
		return jniDoModify(imageBuffer, modifiedBuffer);
	}

	/**
	 * Preview mode is used unless exposure is above 500 and modify is false. On success the frame
	 * is copied into buffer when convert is false, and otherwise converted by the native modifier.
	 * Read errors are returned unchanged.
	 */
	private long readBuffer(byte[] buffer, boolean modify, boolean convert)
	{
		boolean preview = true;
		if(imageParams.exposure > 500 && !modify)
			preview = false;

		long lRetval = readImage(imageParams.frameBuffer, imageParams.frameSize, preview);

		if(lRetval == 0)
		{
			if(!convert)
			{
				for(int i = 0; i < imageParams.frameSize; i++)
					buffer[i] = imageParams.frameBuffer[i];
				return lRetval;
			}
			jniDoModify(imageParams.frameBuffer, buffer);
		}
		return lRetval;
	}

	private long readImage(byte[] imageBuffer, long imageBufferSize, boolean preview)
	{
		return readFrameBlock(imageBuffer, imageBufferSize, preview);
	}

	public void setFrameWindow(int x, int y, int width, int height)
	{
		writeWindowRegisters(x, y, width, height);
		wakeUp();
	}

	void writeWindowRegisters(int x, int y, int width, int height)
	{
		// Example for x 0, y 0, width 640, height 480: rows 482 is capped to 480, whose bit 8
		// gives 4, and width 640 (0x280) gives 2 shifted to 0x20, so 0xf0 gets 0x24. 0xf1 gets 0,
		// 0xf2 gets 0x80 and 0xf3 gets 0. 0xf4 gets (480 + 3) & 0xff = 0xe3, since + binds tighter
		// than &.
		int rows = 2 + height;
		// register 0xf0 holds the high bits of x, width, y and the row count
		writeRegister(0xf0, ((rows <= 480 ? rows : 480) & 0x1ff) >> 8 << 2
				| (x & 0x3ff) >> 8 << 6 | (width & 0x3ff) >> 8 << 4 | (y & 0x1ff) >> 8 << 3);
		writeRegister(0xf1, x & 0xff);
		writeRegister(0xf2, width & 0xff);
		writeRegister(0xf3, y & 0xff);
		writeRegister(0xf4, height + 3 & 0xff);
	}

	private long checkSensorStatus()
	{
		// Any nonzero transfer result maps to 2.
		return getUsb().controlTransfer(0x40, 20, 0, 0, null, 0) != 0 ? 2 : 0;
	}

	private long readFrameBlock(byte[] imageBuffer, long imageBufferSize, boolean preview)
	{
	    // The read length is rounded up to a whole number of 512-byte blocks: 1000 + 511 = 1511,
	    // minus 1511 % 512 (487), gives 1024, while 307200 stays 307200. finishCapture always
	    // follows the read, and its error takes precedence over the read's result. A null buffer
	    // gives 3 before any transfer.
	    long readSize = imageBufferSize + 512 - 1;
	    
		if(imageBuffer == null) return 3;

		long lRetval = setCaptureMode(preview);

		if(lRetval == 0)
		{
		    long readResult = readSensorData(imageBuffer, (int)(readSize - readSize % 512), sizeInfo.bufferSize);
		    lRetval = finishCapture();
		    if(lRetval == 0)
		        lRetval = readResult;
		}
		
		return lRetval;
	}
		
	protected long setCaptureMode(boolean preview)
	{
		// Request 3 selects preview and 1 is used otherwise. A nonzero result gives 2.
		int mode = 0x1;
		
		if(preview)
		    mode = 0x3;
		        
		return getUsb().controlTransfer(0x40, mode, 0, 0, null, 0) != 0 ? 2 : 0;
	}

	protected long finishCapture()
	{
		return getUsb().controlTransfer(0x40, 2, 0, 0, null, 0) != 0 ? 2 : 0;
	}

	private long readSensorData(byte[] imgBuffer, int imgSize, int packetSize)
	{
	    // Reads in packets of at most packetSize, shrinking the last request to what remains, and
	    // copies each packet in at the running offset. A negative read returns 53, and a zero-byte
	    // read leaves imgSize unchanged, so the loop reads again. The buffer must hold imgSize
	    // bytes.
	    byte packet[] = new byte[packetSize];
	    int index = 0;
	    int offset = 0;
	    int lastPacketSize = 0;
	    while(imgSize > 0)
	    {
	    	if(imgSize < packetSize) packetSize = imgSize;
	    	lastPacketSize = (int)getUsb().bulkRead(packetSize, packet);
	    	if(lastPacketSize < 0) return 53;
	    	for(index=0; index<lastPacketSize; index++)
	    		imgBuffer[offset+index] = packet[index];

	    	imgSize -= lastPacketSize;
	    	offset += lastPacketSize;
	    }

	    return 0;
	}

	private long readFingerStatus(boolean[] fingerStatus)
	{
		// Status byte 0 means a finger is present and 1 means none; any other value leaves
		// fingerStatus unchanged. The raw transfer result is stored in lastError and returned.
		byte[] sensorStatus = new byte[4];
		
		this.lastError = getUsb().controlTransfer(0xc0, 0x16, 0, 0, sensorStatus, 4);
		
		if(sensorStatus[0] == 0)
			fingerStatus[0] = true;
		else if(sensorStatus[0] == 1)
			fingerStatus[0] = false;
		
		return lastError;
	}
	
    private long setExposure(long nExptime, boolean fixed)
    {
        // Both branches write the low 16 bits as a high byte to 0x30 and a low byte to 0x31. fixed
        // true always takes the direct writes.
        long lRetval = 0;
        int expTime = (int)nExptime;
        
        byte highByte = 0;
        byte lowByte = (byte)(expTime & 0xFF);
        
        if(!fixed && usbInfo.handle >= 0x2203)
        {
        	lRetval = writeExposureRegs(nExptime);
        }
        else
        {
            highByte = (byte)((expTime & 0xffff) >> 8);
        	
        	lRetval = writeRegister(0x30, highByte);

            if(lRetval == 0)
            	lRetval = writeRegister(0x31, lowByte);
        }

        return lRetval;
    }
    
    @Override
    protected long writeExposureRegs(long exposure)
    {
    	// The low byte is written only if the high-byte write returned 0.
    	long lRetval = writeRegister(0x30, (byte)((exposure&0xFFFF) >> 8));
    	if(lRetval == 0)
    		lRetval = writeRegister(0x31, (byte)(exposure&0xFF));

    	return lRetval;
    }
	
	public long enableSensor()
	{
		// A nonzero result becomes 51.
		long lRetval = getUsb().controlTransfer(0x40, 5, 1, 0, null, 0);
	    return lRetval != 0 ? 51 : lRetval;
	}

	@Override
	public long transferMemory(byte[] buffer, int length, boolean write)
	{
		return transferMemory(0, buffer, length, write);
	}

	public long transferMemory(int address, byte[] buffer, int length, boolean write)
	{
		// Splits the transfer into blocks of at most 4096 bytes, each addressed by its position
		// plus address plus 8192 in the index field. For length 10000 at address 0, the blocks are
		// 4096, 4096 and 1808 bytes at indexes 8192, 12288 and 16384. Each block's data is copied
		// back into buffer after its transfer, also for writes. Any nonzero transfer result stops
		// with 51, and length 0 still sends one empty transfer.
		int offset = 0;
		int position = 0;
		int done = 0;
		while(done == 0)
		{
			int requestType = write ? 0x40 : 0xc0;
			int index = position + address + 8192;
			int chunkSize;
			// transfers are split into blocks of at most 4096 bytes
			if(length > 4096)
			{
				chunkSize = 4096;
				position += 4096;
				length -= 4096;
			}
			else
			{
				position += length;
				done = 1;
				chunkSize = length;
			}
			byte[] chunk = new byte[chunkSize];
			for(int i=0; write && i<chunkSize; i++)
				chunk[i] = buffer[offset+i];
			this.lastError = getUsb().controlTransfer(requestType, 8, 0, index, chunk, chunkSize);
			if(this.lastError != 0)
				return 51;
			for(int i=0; i<chunkSize; i++)
				buffer[offset+i] = chunk[i];
			offset += chunkSize;
		}
		return 0;
	}
	
	private long writeRegister(int reg, int data)
	{
		// Sends one data byte, with subCommand as the value and reg as the index. The transfer
		// result is stored in lastError and returned.
		this.lastError = 2;
		byte[] pData = new byte[4];
		pData[0] = (byte) data;
		
		this.lastError = getUsb().controlTransfer(0x40, 0x22, command.subCommand, reg, pData, 1);
		return lastError;
	}
	
	private long loadRegisterTable()
	{
        // Writes a fixed register table one byte at a time; write results are ignored and 0 is
        // always returned. The last writes to 0xf0 through 0xf4 set a default window that
        // configureFrame later replaces.
        writeRegister(0x04, 0x02);
        writeRegister(0x05, 0x07);
        writeRegister(0x11, 0x04);
        writeRegister(0x12, 0x0a);
        writeRegister(0x13, 0x1f);
        writeRegister(0x16, 0x89);
        writeRegister(0x1b, 0x90);
        writeRegister(0x1f, 0x52);
        writeRegister(0x22, 0x00);
        writeRegister(0x25, 0x00);
        writeRegister(0x30, 0x05);
        writeRegister(0x31, 0x14);
        writeRegister(0x32, 0x00);
        writeRegister(0x40, 0x00);
        writeRegister(0x43, 0xc0);
        writeRegister(0x44, 0x48);
        writeRegister(0x45, 0x28);
        writeRegister(0x46, 0x08);
        writeRegister(0x47, 0x15);
        writeRegister(0x48, 0x1e);
        writeRegister(0x49, 0x13);
        writeRegister(0x4a, 0x63);
        writeRegister(0x4b, 0xc4);
        writeRegister(0x4c, 0x3c);
        writeRegister(0x4e, 0x17);
        writeRegister(0x4f, 0x8a);
        writeRegister(0x50, 0x94);
        writeRegister(0x5a, 0x00);
        writeRegister(0x60, 0x00);
        writeRegister(0x61, 0x08);
        writeRegister(0x62, 0x01);
        writeRegister(0x63, 0x7f);
        writeRegister(0x64, 0x80);
        writeRegister(0x65, 0xd0);
        writeRegister(0x66, 0x8c);
        writeRegister(0x67, 0xc8);
        writeRegister(0x68, 0x8b);
        writeRegister(0x69, 0x8a);
        writeRegister(0x6a, 0x73);
        writeRegister(0x6b, 0x90);
        writeRegister(0x6c, 0x70);
        writeRegister(0x6d, 0x88);
        writeRegister(0x6e, 0x77);
        writeRegister(0x6f, 0x46);
        writeRegister(0x70, 0xea);
        writeRegister(0x71, 0x60);
        writeRegister(0x72, 0x05);
        writeRegister(0x73, 0x02);
        writeRegister(0x74, 0x0c);
        writeRegister(0x75, 0x0f);
        writeRegister(0x76, 0x20);
        writeRegister(0x77, 0xb7);
        writeRegister(0x78, 0x97);
        writeRegister(0x80, 0x8f);
        writeRegister(0x81, 0x0c);
        writeRegister(0x82, 0x3a);
        writeRegister(0x83, 0x00);
        writeRegister(0x84, 0x50);
        writeRegister(0x86, 0xa1);
        writeRegister(0x87, 0x04);
        writeRegister(0x88, 0x28);
        writeRegister(0x89, 0x0f);
        writeRegister(0x92, 0x00);
        writeRegister(0x93, 0x10);
        writeRegister(0x94, 0x1d);
        writeRegister(0x95, 0x40);
        writeRegister(0x96, 0x10);
        writeRegister(0x97, 0x1d);
        writeRegister(0x98, 0x40);
        writeRegister(0x99, 0x24);
        writeRegister(0x9a, 0x50);
        writeRegister(0xa4, 0xdd);
        writeRegister(0xa5, 0xdd);
        writeRegister(0xa6, 0xdd);
        writeRegister(0xa7, 0xdc);
        writeRegister(0xa8, 0xba);
        writeRegister(0xa9, 0x00);
        writeRegister(0xaa, 0x00);
        writeRegister(0xab, 0x00);
        writeRegister(0xac, 0x00);
        writeRegister(0xad, 0x00);
        writeRegister(0xae, 0x00);
        writeRegister(0xaf, 0x98);
        writeRegister(0xb0, 0x90);
        writeRegister(0xb1, 0x00);
        writeRegister(0xb2, 0x04);
        writeRegister(0xb3, 0x0c);
        writeRegister(0xb4, 0x22);
        writeRegister(0xb5, 0x42);
        writeRegister(0xb6, 0x5d);
        writeRegister(0xb7, 0x72);
        writeRegister(0xb8, 0x86);
        writeRegister(0xb9, 0x97);
        writeRegister(0xba, 0xa5);
        writeRegister(0xbb, 0xb2);
        writeRegister(0xbc, 0xc9);
        writeRegister(0xbd, 0xdd);
        writeRegister(0xbe, 0xf0);
        writeRegister(0xbf, 0xf8);
        writeRegister(0xc0, 0xff);
        writeRegister(0xc1, 0x20);
        writeRegister(0xc2, 0xe5);
        writeRegister(0xc3, 0xfb);
        writeRegister(0xc4, 0x13);
        writeRegister(0xc5, 0x25);
        writeRegister(0xc6, 0x07);
        writeRegister(0xc7, 0xf5);
        writeRegister(0xc8, 0xeb);
        writeRegister(0xc9, 0x20);
        writeRegister(0xca, 0xc0);
        writeRegister(0xcb, 0x08);
        writeRegister(0xcc, 0x08);
        writeRegister(0xcd, 0x05);
        writeRegister(0xce, 0x05);
        writeRegister(0xcf, 0x18);
        writeRegister(0xd0, 0x20);
        writeRegister(0xd1, 0x24);
        writeRegister(0xd2, 0x66);
        writeRegister(0xd3, 0x00);
        writeRegister(0xd4, 0x10);
        writeRegister(0xd5, 0x10);
        writeRegister(0xd6, 0x10);
        writeRegister(0xd7, 0x00);
        writeRegister(0xd8, 0x00);
        writeRegister(0xd9, 0x00);
        writeRegister(0xda, 0x00);
        writeRegister(0xdb, 0xff);
        writeRegister(0xdc, 0x0a);
        writeRegister(0xdd, 0xff);
        writeRegister(0xde, 0x00);
        writeRegister(0xdf, 0xff);
        writeRegister(0xe0, 0x00);
        writeRegister(0xe1, 0x28);
        writeRegister(0xe2, 0x46);
        writeRegister(0xf0, 0x24);
        writeRegister(0xf1, 0x00);
        writeRegister(0xf2, 0x80);
        writeRegister(0xf3, 0x00);
        writeRegister(0xf4, 0xe0);
        writeRegister(0x03, 0x05);
        writeRegister(0x7a, 0x90);
        writeRegister(0x7b, 0xb0);
        writeRegister(0x7c, 0x80);
		return 0;
	}

	@Override
	public long checkFingerPresent(boolean[] is_press) {
		// Any nonzero status from the read becomes 2.
		long lRetval = readFingerStatus(is_press);
		return lRetval != 0 ? 2 : 0;
	}
	
	private class Command
    {
		int subCommand;
    }
    	
	private class UsbInfo
    {
		/**
		 * handle is filled from getDeviceHandle on open and compared in setExposure. initFields
		 * sets state to -1.
		 */
		long handle;
		int state;
		long vendorId;
		long productId;
        byte buffer[] = new byte[16];
    }

    private class ImageParams
    {
        /**
         * Holds the current capture settings. The frame fields describe the raw sensor window and
         * its buffer, and the image fields the converted output. applyImageParams and
         * updateFromReader keep each size equal to width times height.
         */
        int mode;
        long timeout;
        int gain;
        int brightness;
        long exposure;
        int threshold;
        long frameX;
        long frameY;
        int frameSize;
        int frameWidth;
        int frameHeight;
        byte[] frameBuffer;
        byte[] rawBuffer;
        int imageSize;
        int imageWidth;
        int imageHeight;
        byte[] scratchBuffer;
        int useRaw;
    	int useScratch;
    }
}
