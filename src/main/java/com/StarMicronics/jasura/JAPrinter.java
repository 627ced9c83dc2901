package com.StarMicronics.jasura;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Drives the printer through the native port functions. Each command opens the port for its own
 * duration unless the caller has already claimed it.
 */
public class JAPrinter {
	
	public enum JAPrintSpeed {
		JAPRINT_SPEED_HIGH, JAPRINT_SPEED_MEDIUM, JAPRINT_SPEED_LOW
	}
	public enum JAPrintDithering {
		JAPRINT_DITHERING_NONE, JAPRINT_DITHERING_ERROR_DIFFUSION
	}
	public enum JAPrintCashDrawer {
		JAPRINT_CASHDRAWER_1, JAPRINT_CASHDRAWER_2
	}
	public enum JAPrintMarkFeed {
		JAPRINT_MARKFEED_NEXT_TOF, JAPRINT_MARKFEED_NEXT_TOF_AND_FULLCUT, JAPRINT_MARKFEED_NEXT_TOF_AND_PARTIALCUT
	}
	public enum BlackMarkSetting {
		BLACK_MARK_INVALID,
		BLACK_MARK_VALID,
		BLACK_MARK_VALID_DET_CUT
	}
	
	/**
	 * isClaimed tracks whether the port is open. internalClaim tracks whether it was opened
	 * implicitly by a command.
	 */
	private boolean isClaimed = false;
	private boolean internalClaim = false;
	/**
	 * Default level 1 selects one-bit rasters.
	 */
	private int currentGreyLevel = 1;
	private JAPrintDithering currentDithering = JAPrintDithering.JAPRINT_DITHERING_NONE;
	private int[] ditheringErrorBuffer = null;	
	private int[] ditheringErrorBuffer2 = null;	
	
	private static native int  OpenPort();
	private static native int  WritePort(byte[] buffer, int offset, int length);
	private static native byte[]  GetRawStatus();
	private static native int  ClosePort();

	static 
	{
		try {
			System.loadLibrary("spi-jni");
		} catch(Exception ignored) {}
	}
	
	/**
	 * <p>Claim the port
	 * <p>	if the port is already claimed, throw an exception
	 */
	public void claim () throws JAException
	{
		// A second claim is rejected rather than reopening the port.
		if (isClaimed)
		{
			throw new JAException("port is already claimed");
		}
		
		 if ( OpenPort() < 0 ) {
			 throw new JAException("Failed to open port");
		 }

		isClaimed = true;
	}
	
	/**
	 * <p>Release the port
	 * <p>if the port is not claimed, throw an exception
	 */
	public void release () throws JAException
	{
		// Releasing an unclaimed port is rejected, so release/claim calls must pair up.
		if (!isClaimed)
		{
			throw new JAException("Printer is not claimed");
		}
		
		if ( ClosePort() < 0 )
        {
            throw new JAException("Failed to close port");
        }
    
		isClaimed = false;
	}
	
	/**
	 * <p>Print an image using the current grey level and dithering
	 * @param image The bitmap image to print
	 */
	public void printBitmapImage(Bitmap image) throws JAException
	{	
		internalClaim();
		
		int numberOfLevels = 0;
		int pixelsPerByte = 0;
		byte commandSpecType = 0;		
		
		// The grey level picks one of four raster formats. Level 32 gives 5 bits with 1 pixel per
		// byte, 16–31 give 4 bits with 2 pixels per byte, 8–15 give 3 bits with 2 pixels per byte,
		// and 1–7 give 1 bit with 8 pixels per byte. feedDots picks the same type byte from the
		// same thresholds.
		if (currentGreyLevel >= 32)
		{
			numberOfLevels = 5;
			pixelsPerByte = 1;
			commandSpecType = 0x06;
		}
		else if (currentGreyLevel >= 16)
		{
			numberOfLevels = 4;
			pixelsPerByte = 2;
			commandSpecType = 0x05;			
		}
		else if (currentGreyLevel >= 8)
		{
			numberOfLevels = 3;
			pixelsPerByte = 2;
			commandSpecType = 0x04;
		}
		else if (currentGreyLevel >= 1)
		{
			numberOfLevels = 1;
			pixelsPerByte = 8;
			commandSpecType = 0x01;
		}
		
		// Row width in bytes, rounded up so a partial byte still gets sent. A width of 100 in
		// one-bit mode gives 13 bytes and a padded width of 104 pixels.
		int mWidth = (image.getWidth () / pixelsPerByte);
		if (image.getWidth () % pixelsPerByte != 0) mWidth ++;
		int bufferIndex = 0;
		int fullWidth = mWidth * pixelsPerByte;
		
		// Nine header bytes followed by mWidth bytes for every row.
		byte[] buffer = new byte[9 + ((mWidth) * (image.getHeight()))];
		
		buffer [bufferIndex ++] = 0x1B;
		buffer [bufferIndex ++] = 0x1D;
		buffer [bufferIndex ++] = 0x53;
		
		buffer [bufferIndex ++] = commandSpecType;
		// Width in bytes and height in rows are each sent as two bytes, low byte first, so both
		// must stay below 65536.
		buffer [bufferIndex ++] = (byte)(mWidth % 256);
		buffer [bufferIndex ++] = (byte)(mWidth / 256);
		
		buffer [bufferIndex ++] = (byte)(image.getHeight() % 256);
		buffer [bufferIndex ++] = (byte)(image.getHeight() / 256);
		
		buffer [bufferIndex ++] = 0x00;
		
		// Each new pixel shifts the previous ones left by this many bits. At 1 pixel per byte the
		// shift is 8, which clears the byte, so only the current pixel remains.
		int shiftAmount = 8 / pixelsPerByte;
		
		if (currentDithering == JAPrintDithering.JAPRINT_DITHERING_ERROR_DIFFUSION)
		{
			// Fresh, zeroed error rows for each image, so no error carries over from an earlier
			// print.
			ditheringErrorBuffer = new int [fullWidth];
			Arrays.fill(ditheringErrorBuffer, 0);
			
			ditheringErrorBuffer2 = new int [fullWidth];
			Arrays.fill(ditheringErrorBuffer2, 0);
		}
		
		int[] pixels = new int[fullWidth * image.getHeight()];
		// The stride is the padded width, so row y starts at y * fullWidth. The padding columns
		// are never filled by the bitmap.
		image.getPixels(pixels, 0, fullWidth, 0, 0, image.getWidth(), image.getHeight());
		
		for (int y=0;y<image.getHeight();y++)
		{
			byte pixel = 0;
			int pixelCounter = 0;				
			for (int x=0;x<fullWidth;x++)
			{
				pixel <<= shiftAmount;
				int color = 0;
				try
				{
					// Padding columns past the real image width are treated as white, so they
					// print no dots.
					if (x >= image.getWidth())
					{
						color = 0xFFFFFFFF;
					}
					else
					{
						color = pixels[(y * fullWidth) + x];
					}
				}
				catch (IllegalArgumentException e)
				{
					color = 0xFFFFFFFF;
				}
				
				if (currentDithering == JAPrintDithering.JAPRINT_DITHERING_ERROR_DIFFUSION)
				{
					pixel |= calculateGreyDithering (color, numberOfLevels, x, fullWidth);
				}
				else
				{
					pixel |= calculateGrey (color, numberOfLevels);
				}
				
				if (++pixelCounter >= pixelsPerByte)
				{
					pixelCounter = 0;					
					buffer [bufferIndex++] = pixel;					
					pixel = 0;
				}
			}
			
			// Rotates the buffers. Next row's error becomes the current row, and a new zeroed
			// buffer collects the row after that.
			if (currentDithering == JAPrintDithering.JAPRINT_DITHERING_ERROR_DIFFUSION)
			{
				ditheringErrorBuffer = ditheringErrorBuffer2;
				ditheringErrorBuffer2 = new int [fullWidth];
				Arrays.fill(ditheringErrorBuffer2, 0);
			}
		}
		
		// send the buffer we created
		long progressMadeAt = System.currentTimeMillis();
		int sizeCommunicated = 0;
		
		// The 60 second limit restarts whenever any bytes are accepted. Only a stall with no
		// progress for that long aborts the send.
		while (((System.currentTimeMillis() - progressMadeAt) < 60000) && (sizeCommunicated < buffer.length))
		{
			int partialSizeCommunicated = WritePort(buffer, sizeCommunicated, (buffer.length - sizeCommunicated));
			
			// A negative result is treated as a temporary failure and retried after 200 ms. A
			// zero-byte write is retried after 50 ms.
			if (partialSizeCommunicated < 0)
			{
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {	
				}
			}
			else if (partialSizeCommunicated > 0)
			{
				sizeCommunicated += partialSizeCommunicated;
				progressMadeAt = System.currentTimeMillis();
			}
			else
			{
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {					
				}
			}
		} 
		
		// The port is released before the size check, so a failed send still closes an implicitly
		// opened port.
		internalRelease();
		
		if (sizeCommunicated < buffer.length)
		{
			throw new JAException("Failed to send graphic command");
		}
	}
	
	/**
	 * <p>cut the paper, optionally feeding first
	 * @param feed True to feed before the cut, false otherwise
	 */
	public void cut (boolean feed) throws JAException
	{
		if (feed)
		{
			// 104 dots is 13 mm at the 8 dots per millimetre used by feedMM.
			feedDots (104);
		}
		
		internalClaim();
				
		byte[] cutCmd = new byte[] {0x1B, 0x64, 0x31};
		if (!writePortHelper (cutCmd))
		{
			internalRelease();
			throw new JAException("Failed to send a paper cut command");
		}
		
		internalRelease();
	}
	
	/**
	 * <p>feed a specific number of dots
	 * @param dots The number of dots to feed
	 */
	public void feedDots (int dots) throws JAException
	{
		internalClaim();
		
		while (dots > 0)
		{
			byte[] feedCmd;
			int feedLength;
			
			// Height is a two-byte field, so long feeds go out in chunks of at most 65535 rows.
			// For example, 70000 dots become 65535 and then 4465.
			if (dots > 0xFFFF)
			{
				feedCmd = new byte[9 + 0xFFFF];
				feedLength = 0xFFFF;
				dots -= 0xFFFF;
			}
			else
			{
				feedCmd = new byte[9 + dots];
				feedLength = dots;
				dots -= dots;
			}
			
			feedCmd[0] = 0x1B;
			feedCmd[1] = 0x1D;
			feedCmd[2] = 0x53;
			feedCmd[3] = 0x01;
			feedCmd[4] = 0x01;
			feedCmd[5] = 0x00;
			feedCmd[6] = (byte)(feedLength % 256);
			feedCmd[7] = (byte)(feedLength / 256);
			feedCmd[8] = 0x00;
			
			// The raster type follows the grey level, as in printBitmapImage. Levels 1–7 keep type
			// 0x01.
			if (currentGreyLevel >= 32)
			{
				feedCmd[3] = 0x06;
			}
			else if (currentGreyLevel >= 16)
			{
				feedCmd[3] = 0x05;		
			}
			else if (currentGreyLevel >= 8)
			{
				feedCmd[3] = 0x04;
			}		
			
			for (int index=9;index<(9+feedLength);index++)
			{
				feedCmd[index] = 0x00;
			}
	
			// A refused first write fails at once; whatever the port did not take goes through
			// writePortHelper's retry loop.
			int sizeCommunicated = WritePort(feedCmd, 0, (9+feedLength));
			if ( sizeCommunicated < 0 || !writePortHelper (Arrays.copyOfRange(feedCmd, sizeCommunicated, (9+feedLength))) )
			{
				internalRelease();
				throw new JAException("Failed to send paper feeding command");
			}
		}
		internalRelease();
	}
	
	/**
	 * <p>feed a specific displacement
	 * @param mm The length in millimeters to feed
	 */
	public void feedMM (int mm) throws JAException
	{
		// Assumes 8 dots per millimetre, so 13 mm becomes 104 dots, the same distance cut() feeds.
		feedDots (mm * 8);
	}
	
	/**
	 * <p>get the printers current status
	 * @return The printer status (JAPrinterStatus)
	 */
	public JAPrinterStatus status() throws JAException
	{	
		internalClaim();
		int rawByteStatusLength = 0;
        byte[] rawByteStatus = GetRawStatus();
        
		// A zero first byte is taken as "no status available".
		if ( rawByteStatus[0] == 0 )
		{			
			internalRelease();
			throw new JAException("Failed to get printer status");
		}
		
		internalRelease();
		
		// the first status byte encodes the length of the raw status
		if ((byte)(rawByteStatus[0] | (byte)0x0F) == (byte)0x0F)
		{
	        rawByteStatusLength = 7;
		}
		else if ((byte)(rawByteStatus[0] | (byte)0x21) == (byte)0x21)
		{
	        rawByteStatusLength = 8;
		}
		else if ((byte)(rawByteStatus[0] | (byte)0x23) == (byte)0x23)
		{
	        rawByteStatusLength = 9;
		}
		else if ((byte)(rawByteStatus[0] | (byte)0x25) == (byte)0x25)
		{
	        rawByteStatusLength = 10;
		}
		else if ((byte)(rawByteStatus[0] | (byte)0x27) == (byte)0x27)
		{
	        rawByteStatusLength = 11;
		}
		else if ((byte)(rawByteStatus[0] | (byte)0x29) == (byte)0x29)
		{
	        rawByteStatusLength = 12;
		}
		else if ((byte)(rawByteStatus[0] | (byte)0x2B) == (byte)0x2B)
		{
	        rawByteStatusLength = 13;
		}
		else if ((byte)(rawByteStatus[0] | (byte)0x2D) == (byte)0x2D)
		{
	        rawByteStatusLength = 14;
		}
		else if ((byte)(rawByteStatus[0] | (byte)0x2F) == (byte)0x2F)
		{
	        rawByteStatusLength = 15;
		}
		else
		{
			rawByteStatusLength = 11;
		}
			
		JAPrinterStatus status = new JAPrinterStatus();
		
		status.coverOpen = (rawByteStatus[2] & 0x20) != 0;
		status.offline = (rawByteStatus [2] & 0x08) != 0;
		status.compulsionSwitchPressed = (rawByteStatus[2] & 0x04) != 0;
		
		status.overTemp = (rawByteStatus [3] & 0x40) != 0;
		status.unrecoverableError = (rawByteStatus [3] & 0x20) != 0;
		
		status.cutterError = (rawByteStatus [3] & 0x08) != 0;
		status.mechError = (rawByteStatus [3] & 0x04) != 0;
		
		status.headThermistorError = (rawByteStatus [3] & 0x04) != 0;

		status.receiveBufferOverflow = (rawByteStatus [4] & 0x40) != 0;
		status.pageModeCmdError = (rawByteStatus [4] & 0x20) != 0;
		status.blackMarkError = (rawByteStatus [4] & 0x08) != 0;
		status.presenterPaperJamError = (rawByteStatus [4] & 0x04) != 0;
		status.headUpError = (rawByteStatus[4] & 0x02) != 0;
		
		status.voltageError = status.receiptBlackMarkDetection = (rawByteStatus[5] & 0x20) != 0;	
		status.receiptPaperEmpty = (rawByteStatus[5] & 0x08) != 0;
		status.receiptPaperLow = (rawByteStatus[5] & 0x04) != 0;

		// Bytes 7 and 8 are part of the status only when its first byte gives 9 bytes or more.
		status.etbAvailable = rawByteStatusLength >= 9;
		
		if (status.etbAvailable)
		{
			// Packs bits 6, 5, 3, 2 and 1 of byte 7 into a 5-bit counter, 0..31. For example, 0x6E
			// gives 31.
			status.etbCounter = (short)(((rawByteStatus[7] & 0x40) >> 2) | ((rawByteStatus[7] & 0x20) >> 2) | ((rawByteStatus[7] & 0x08) >> 1) | ((rawByteStatus[7] & 0x04) >> 1) | ((rawByteStatus[7] & 0x02) >> 1));
			
			status.receiptPaperJam = (rawByteStatus[8] & 0x40) > 0;
			status.powerButtonPressed = (rawByteStatus[8] & 0x04) > 0;
		}
		
		int counter;
		// Only rawByteStatusLength bytes are copied, and rawLength records that count.
		for (counter=0;counter<rawByteStatusLength;counter++)
		{
			status.raw[counter] = rawByteStatus[counter];
		}		
			
		status.rawLength = rawByteStatusLength;
			
		return status;
	}
	
	/**
	 * <p>lock or unlock the cover
	 * @param locked True to set as locked, false to set as unlocked
	 */
	public void setCoverLock (boolean locked) throws JAException
	{
		internalClaim();
		
		byte[] lockCommand = new byte [7];
		lockCommand [0] = 0x1B;
		lockCommand [1] = 0x1D;
		lockCommand [2] = 0x19;
		lockCommand [3] = 0x02;
		lockCommand [4] = 0x30;
		// The fifth parameter byte selects the mode: 0x31 locks the cover and 0x30 unlocks it.
		if (locked)
		{
			lockCommand [5] = 0x31;
		}
		else
		{
			lockCommand [5] = 0x30;
		}
		lockCommand [6] = 0x00;
		
		if (!writePortHelper (lockCommand))
		{
			internalRelease();
			throw new JAException("Failed to send lock command");
		}
		
		internalRelease();
	}
	
	/**
	 * <p>sets the print speed of the printer
	 * @param printSpeed The print speed to set
	 */
	public void setPrintSpeed(JAPrintSpeed printSpeed) throws JAException
	{
		internalClaim();
		
		byte[] printSpeedCommand = new byte [4];
		printSpeedCommand [0] = 0x1B;
		printSpeedCommand [1] = 0x1E;
		printSpeedCommand [2] = 0x72;
		
		// Switching on a null enum throws NullPointerException before any bytes are sent. Unknown
		// values fall back to high speed.
		switch (printSpeed)
		{
		case JAPRINT_SPEED_HIGH :
		default :
			printSpeedCommand [3] = 0x00;
			break;
		case JAPRINT_SPEED_MEDIUM :
			printSpeedCommand [3] = 0x01;
			break;
		case JAPRINT_SPEED_LOW :
			printSpeedCommand [3] = 0x02;
			break;
		}
		
		if (!writePortHelper (printSpeedCommand))
		{
			internalRelease();
			throw new JAException("Failed to send print speed setting command");
		}
		
		internalRelease();
	}
	
	/**
	 * <p>sets the print density
	 * @param density The density, clamped to -3..+3
	 */
	public void setDensity(int density) throws JAException
	{
		internalClaim();
				
		byte[] densityCommand = new byte [4];
		densityCommand [0] = 0x1B;
		densityCommand [1] = 0x1E;
		densityCommand [2] = 0x64;
		
		// Out-of-range densities are clamped rather than rejected. The parameter byte decreases as
		// density rises, so +2 sends 0x31 and -2 sends 0x35.
		if (density > 3)
		{
			density = 3;
		}
		else if (density < -3)
		{
			density = -3;
		}
		
		switch (density)
		{
		case -3 :
			densityCommand [3] = 0x36;
			break;
		case -2 :
			densityCommand [3] = 0x35;
			break;
		case -1 :
			densityCommand [3] = 0x34;
			break;
		case 0 :
			densityCommand [3] = 0x33;
			break;
		case 1 :
			densityCommand [3] = 0x32;
			break;
		case 2 :
			densityCommand [3] = 0x31;
			break;
		case 3 :
			densityCommand [3] = 0x30;
			break;
		default :
			densityCommand [3] = 0x33;
			break;
		}
		
		if (!writePortHelper (densityCommand))
		{
			internalRelease();
			throw new JAException("Failed to send ETB clear command");
		}
		
		internalRelease();
	}
	
	/**
	 * <p>sets the dithering mode used on any graphics sent to the printer
	 * @param setDithering the dithering mode to use
	 */
	public void setDithering(JAPrintDithering setDithering)
	{
		this.currentDithering = setDithering;
	}
	
	/**
	 * <p>Sets the gray level
	 * <p>Note, value passed must be between 1 and 32
	 * @param greyLevel The grey level to use
	 */
	public void setGrayLevel (int greyLevel) throws JAException
	{
		// Valid range is 1..32. Any value in it maps to one of the four raster formats chosen in
		// printBitmapImage.
		if (greyLevel <= 0)
		{
			throw new JAException("Invalid grey level");
		}
		if (greyLevel > 32)
		{
			throw new JAException("Invalid grey level");
		}
		
		currentGreyLevel = greyLevel;
	}
	
	/**
	 * <p>resets the current job properties to default (dithering, grey level, print speed, density)
	 */
	public void resetToDefault() throws JAException
	{
		// Turns dithering on and sets the lowest grey level. Only these two fields change locally;
		// speed and density are sent to the printer, and each send claims and releases the port
		// itself.
		currentDithering = JAPrintDithering.JAPRINT_DITHERING_ERROR_DIFFUSION;
		currentGreyLevel = 1;
		setPrintSpeed(JAPrintSpeed.JAPRINT_SPEED_MEDIUM);
		setDensity(0);
	}
	
	
	/**
	 * <p>increment the ETB counter
	 */
	public void incrementEtb() throws JAException
	{
		internalClaim();
		
		byte[] etbCommand = new byte[]
		                             {
											(byte)0x17
		                             };
		
		// Same as feedDots: a refused first write fails at once, a short one is completed.
		int sizeCommunicated = WritePort(etbCommand, 0, etbCommand.length);
		if (sizeCommunicated < 0 || !writePortHelper (Arrays.copyOfRange(etbCommand, sizeCommunicated, etbCommand.length)) )
		{
			internalRelease();
			throw new JAException("Failed to send ETB clear command");	
		}
		
		internalRelease();
	}
	
	/**
	 * <p>Clears the ETB counter
	 */
	public void clearEtb() throws JAException
	{
		internalClaim();
		
		// The fourth byte stays 0 because new byte arrays are zero-filled.
		byte[] clearEtbBuffer = new byte [4];
		clearEtbBuffer [0] = 0x1B;
		clearEtbBuffer [1] = 0x1E;
		clearEtbBuffer [2] = 0x45;
		
		if (!writePortHelper (clearEtbBuffer))
		{
			internalRelease();
			throw new JAException("Failed to send ETB clear command");		
		}
		
		internalRelease();
	}
	
	/**
	 * 	ESC  BEL  Pulse Delay 
	 * 
	 * Control External Equipment  
     * 
	 * 
	 *   ASCII Hexadecimal  Decimal 
	 * 
	 *   [ASCII]  ESC  BEL  Pulse Delay 
	 *   [Hex] 1B  07  Pulse Delay 
	 *   [Dec]  27  7  Pulse Delay 
	 * 
	 * <p>Sends a control message to the peripheral device, using the specified energizing time and delay
	 * @param energizingTime Energize time (milliseconds), values range from 10 to 1270
	 * @param delay Delay time (milliseconds), values range from 10 to 1270
	 */
	public void controlPeripheral(int energizingTime, int delay) throws JAException
	{
		// Both times are sent in 10 ms units in one byte each. The upper limit 1270 gives 127.
		// Values are truncated, so 255 ms sends 25.
		if (energizingTime < 10 || energizingTime > 1270 || delay < 10 || delay > 1270)
			throw new JAException("The specified command parameter is unsupported : 10 <= pulse <= 1270, 10 <= delay <= 1270.");
		
		internalClaim();
		
		byte[] externalDeviceCommand = new byte []
		{
				0x1B,
				0x07,
				(byte) (energizingTime / 10),
				(byte) (delay / 10)
		};
		
		if (!writePortHelper (externalDeviceCommand))
		{
			internalRelease();
			throw new JAException("Failed to send Peripheral command");		
		}
		
		internalRelease();
	}
	
	/**
	 * <p>Opens a connected cash drawer
	 * @param cashDrawer the cash drawer to open
	 */
	public void openCashDrawer(JAPrintCashDrawer cashDrawer) throws JAException
	{
		internalClaim();

		byte[] openCashDrawerCommand = new byte [1];
		
		// A null drawer throws NullPointerException from the switch, after the port has been
		// claimed.
		switch (cashDrawer)
		{
		case JAPRINT_CASHDRAWER_1 :
			openCashDrawerCommand[0] = 0x07;
			break;
			
		case JAPRINT_CASHDRAWER_2 :
			openCashDrawerCommand[0] = 0x1A;
			break;			
		}

		if (!writePortHelper (openCashDrawerCommand))
		{
			internalRelease();
			throw new JAException("Failed to send Open CashDrawer command");		
		}
		
		internalRelease();
	}
	
	/**
	 * <p>Resets the LEDs
	 */
	public void ledReset() throws JAException
	{
		internalClaim();

		byte[] resetLedCommand = new byte[]
		                                  {
												0x1b,
												0x1d,
												0x19,
												0x07,
												0x7f,
												0x43,
												0x4c,
												0x52
		                                  };

		if (!writePortHelper (resetLedCommand))
		{
			internalRelease();
			throw new JAException("Failed to send Led Reset command");		
		}

		internalRelease();
	}
	
	/**
	 * <P>set the intensity (0-100) of the RGB lights
	 * @param red the intensity of the red light
	 * @param green the intensity of the green light
	 * @param blue the intensity of the blue light
	 */
	public void ledSet(byte red, byte green, byte blue) throws JAException
	{
		// The parameters are signed bytes, so the lower-bound check rejects negative values as
		// well as the range 101..127.
		if (red > 100 || red < 0)
			throw new JAException("Invalid red value.  It should be between 0 and 100");
		
		if (green > 100 || green < 0)
			throw new JAException("Invalid green value.  It should be between 0 and 100");
		
		if (blue > 100 || blue < 0)
			throw new JAException("Invalid blue value.  It should be between 0 and 100");
		
		internalClaim();
		
		byte[] setLedLights = new byte[]
		                               {
		                            		  0x1B,
		                            		  0x1D,
		                            		  0x19,
		                            		  0x07,
		                            		  0x30,
		                            		  red,
		                            		  green,
		                            		  blue
		                               };
		
		if (!writePortHelper (setLedLights))
		{
			internalRelease();
			throw new JAException("Failed to send Peripheral command");		
		}
		
		internalRelease();
	}
	
	/**
	 * <p>flash two colour at the specified intervals
	 * @param time the intervel of each color in milliseconds, values range from 50 to 10000
	 * @param red1 the intensity of the first red light
	 * @param green1 the intensity of the first green light
	 * @param blue1 the intensity of the first blue light
	 * @param red2 the intensity of the second red light
	 * @param green2 the intensity of the second green light
	 * @param blue2 the intensity of the second blue light
	 */
	public void ledFlash(int time, byte red1, byte green1, byte blue1, byte red2, byte green2, byte blue2) throws JAException
	{
		// The interval is sent as two bytes, low byte first. For example, 10000 becomes 0x10,
		// 0x27.
		if (time > 10000 || time < 50)
			throw new JAException ("Invalid time. It should be between 50 and 10000");
		
		if (red1 > 100 || red1 < 0)
			throw new JAException ("Inalid red1 value. It should be between 0 and 100");
		
		if (green1 > 100 || green1 < 0)
			throw new JAException ("Inalid green1 value. It should be between 0 and 100");
		
		if (blue1 > 100 || blue1 < 0)
			throw new JAException ("Inalid blue1 value. It should be between 0 and 100");
		
		if (red2 > 100 || red2 < 0)
			throw new JAException ("Inalid red2 value. It should be between 0 and 100");
		
		if (green2 > 100 || green2 < 0)
			throw new JAException ("Inalid green2 value. It should be between 0 and 100");
		
		if (blue2 > 100 || blue2 < 0)
			throw new JAException ("Inalid blue2 value. It should be between 0 and 100");
		
		internalClaim();
		
		byte[] ledFlash = new byte []
		                             {
		                            		 0x1B,
		                            		 0x1D,
		                            		 0x19,
		                            		 0x07,
		                            		 0x31,
		                            		 (byte)(time % 256),
		                            		 (byte)(time / 256),
		                            		 red1,
		                            		 green1,
		                            		 blue1,
		                            		 red2,
		                            		 green2,
		                            		 blue2
		                             };
		
		if (!writePortHelper (ledFlash))
		{
			internalRelease();
			throw new JAException("Failed to send Peripheral command");		
		}
		
		internalRelease();
	}
	
	/**
	 * <p>flash two colors for a number of time
	 * @param times how many times to flash
	 * @param red1 the intensity of the first red light
	 * @param green1 the intensity of the first green light
	 * @param blue1 the intensity of the first blue light
	 * @param red2 the intensity of the second red light
	 * @param green2 the intensity of the second green light
	 * @param blue2 the intensity of the second blue light
	 */
	public void ledFlashForANumberOfTime(int times, byte red1, byte green1, byte blue1, byte red2, byte green2, byte blue2) throws JAException
	{
		// The count is sent as one byte, range 1..10.
		if (times > 10 || times < 1)
			throw new JAException("Invalid time.  It should be between 1 and 10");
		
		if (red1 > 100 || red1 < 0)
			throw new JAException("Invalid red1 value.  It should be between 0 and 100");
		
		if (green1 > 100 || green1 < 0)
			throw new JAException("Invalid green1 value.  It should be between 0 and 100");
		
		if (blue1 > 100 || blue1 < 0)
			throw new JAException("Invalid blue1 value.  It should be between 0 and 100");
		
		if (red2 > 100 || red2 < 0)
			throw new JAException("Invalid red2 value.  It should be between 0 and 100");
		
		if (green2 > 100 || green2 < 0)
			throw new JAException("Invalid green2 value.  It should be between 0 and 100");
		
		if (blue2 > 100 || blue2 < 0)
			throw new JAException("Invalid blue2 value.  It should be between 0 and 100");
		
		internalClaim();
		
		byte[] ledIntervalCycle = new byte []
		                                     {
				0x1B,
				0x1D,
				0x19,
				0x07,
				0x32,
				(byte)times,
				red1,
				green1,
				blue1,
				red2,
				green2,
				blue2
		                                     };
		
		if (!writePortHelper (ledIntervalCycle))
		{
			internalRelease();
			throw new JAException("Failed to send Peripheral command");		
		}
		
		internalRelease();
	}

	/**
	 * <p>Causes the color to shift from the one set to another set
	 * @param time the time from one to other in milliseconds, values range from 50 to 10000
	 * @param red1 the intensity of the first red light
	 * @param green1 the intensity of the first green light
	 * @param blue1 the intensity of the first blue light
	 * @param red2 the intensity of the second red light
	 * @param green2 the intensity of the second green light
	 * @param blue2 the intensity of the second blue light
	 */
	public void ledGradualShift(int time, byte red1, byte green1, byte blue1, byte red2, byte green2, byte blue2) throws JAException
	{
		// Same two-byte, low-byte-first time field as ledFlash.
		if (time > 10000 || time < 50)
			throw new JAException("Invalid time.  It should be between 50 and 10000");
		
		if (red1 > 100 || red1 < 0)
			throw new JAException("Invalid red1 value.  It should be between 0 and 100");
		
		if (green1 > 100 || green1 < 0)
			throw new JAException("Invalid green1 value.  It should be between 0 and 100");
		
		if (blue1 > 100 || blue1 < 0)
			throw new JAException("Invalid blue1 value.  It should be between 0 and 100");
		
		if (red2 > 100 || red2 < 0)
			throw new JAException("Invalid red2 value.  It should be between 0 and 100");
		
		if (green2 > 100 || green2 < 0)
			throw new JAException("Invalid green2 value.  It should be between 0 and 100");
		
		if (blue2 > 100 || blue2 < 0)
			throw new JAException("Invalid blue2 value.  It should be between 0 and 100");
		
		internalClaim();
		
		byte[] ledGradianCommand = new byte []
		                                      {
				0x1B,
				0x1D,
				0x19,
				0x07,
				0x33,
				(byte)(time % 256),
				(byte)(time / 256),
				red1,
				green1,
				blue1,
				red2,
				green2,
				blue2
		                                      };
		
		if (!writePortHelper (ledGradianCommand))
		{
			internalRelease();
			throw new JAException("Failed to send Peripheral command");		
		}
		
		internalRelease();
	}

	/**
	 * <p>colors change from the first set to the second set, then flash
	 * @param time the time from one to other in milliseconds, values range from 50 to 10000
	 * @param red1 the intensity of the first red light
	 * @param green1 the intensity of the first green light
	 * @param blue1 the intensity of the first blue light
	 * @param red2 the intensity of the second red light
	 * @param green2 the intensity of the second green light
	 * @param blue2 the intensity of the second blue light
	 */
	public void ledGradualShiftThenFlash(int time, byte red1, byte green1, byte blue1, byte red2, byte green2, byte blue2) throws JAException
	{
		// Same layout as ledGradualShift, apart from the sub-command byte.
		if (time > 10000 || time < 50)
			throw new JAException("Invalid time.  It should be between 50 and 10000");
		
		if (red1 > 100 || red1 < 0)
			throw new JAException("Invalid red1 value.  It should be between 0 and 100");
		
		if (green1 > 100 || green1 < 0)
			throw new JAException("Invalid green1 value.  It should be between 0 and 100");
		
		if (blue1 > 100 || blue1 < 0)
			throw new JAException("Invalid blue1 value.  It should be between 0 and 100");
		
		if (red2 > 100 || red2 < 0)
			throw new JAException("Invalid red2 value.  It should be between 0 and 100");
		
		if (green2 > 100 || green2 < 0)
			throw new JAException("Invalid green2 value.  It should be between 0 and 100");
		
		if (blue2 > 100 || blue2 < 0)
			throw new JAException("Invalid blue2 value.  It should be between 0 and 100");
		
		internalClaim();
		
		byte[] ledGradianCommand = new byte []
		                                      {
				0x1B,
				0x1D,
				0x19,
				0x07,
				0x34,
				(byte)(time % 256),
				(byte)(time / 256),
				red1,
				green1,
				blue1,
				red2,
				green2,
				blue2
		                                      };
		
		if (!writePortHelper (ledGradianCommand))
		{
			internalRelease();
			throw new JAException("Failed to send Peripheral command");		
		}
		
		internalRelease();
		
	}
	
	/**
	 * <p>Sets the black mark setting of the printer
	 * 
	 * @param blackMark the black mark setting to send
	 */
	public void setBlackMark (BlackMarkSetting blackMark) throws JAException
	{
		internalClaim();
		
		byte[] blackMarkCommand = new byte [4];
		blackMarkCommand [0] = 0x1B;
		blackMarkCommand [1] = 0x1E;
		blackMarkCommand [2] = 0x6D;
		
		// Unknown settings fall back to BLACK_MARK_INVALID.
		switch (blackMark)
		{
		case BLACK_MARK_INVALID :
		default :
			blackMarkCommand [3] = 0x00;
			break;

		case BLACK_MARK_VALID :
			blackMarkCommand [3] = 0x01;
			break;
			
		case BLACK_MARK_VALID_DET_CUT :
			blackMarkCommand [3] = 0x02;
			break;
		}
				
		if (!writePortHelper (blackMarkCommand))
		{
			internalRelease();
			throw new JAException("Failed to send Peripheral command");		
		}
		
		internalRelease();
	}
	
	/**
	 * <p>Feeds paper to the next top of form
	 * <p>JAPRINT_MARKFEED_NEXT_TOF_AND_FULLCUT sends ESC d 2
	 * <p>JAPRINT_MARKFEED_NEXT_TOF_AND_PARTIALCUT sends ESC d 3
	 * <p>any other type sends FF
	 * 
	 * @param type the feed type
	 */
	public void markFeed (JAPrintMarkFeed type) throws JAException
	{
		internalClaim();
		
		byte[] blackMarkFeedCommand = null;
		if (type == JAPrintMarkFeed.JAPRINT_MARKFEED_NEXT_TOF_AND_FULLCUT)
		{
			blackMarkFeedCommand = new byte [3];
			blackMarkFeedCommand [0] = 0x1B;
			blackMarkFeedCommand [1] = 0x64;
			blackMarkFeedCommand [2] = 0x02;
		}
		else if (type == JAPrintMarkFeed.JAPRINT_MARKFEED_NEXT_TOF_AND_PARTIALCUT)
		{
			blackMarkFeedCommand = new byte [3];
			blackMarkFeedCommand [0] = 0x1B;
			blackMarkFeedCommand [1] = 0x64;
			blackMarkFeedCommand [2] = 0x03;	
		}
		else
		{
			blackMarkFeedCommand = new byte [1];
			blackMarkFeedCommand [0] = 0x0C;
		}
				
		if (!writePortHelper (blackMarkFeedCommand))
		{
			internalRelease();
			throw new JAException("Failed to send Peripheral command");		
		}
		
		internalRelease();
	}
	
	/**
	 * Same retry-and-timeout loop as the image send. Returns true only when every byte of command
	 * was accepted.
	 */
	private boolean writePortHelper (byte[] command)
	{
		long progressMadeAt = System.currentTimeMillis();
		int totalSizeCommunicated = 0;
		
		while (((System.currentTimeMillis() - progressMadeAt) < 60000) && (totalSizeCommunicated < command.length))
		{
			int partialSizeCommunicated = WritePort(command, totalSizeCommunicated, (command.length - totalSizeCommunicated));
			
			if (partialSizeCommunicated < 0)
			{
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {	
				}
			}
			else if (partialSizeCommunicated > 0)
			{
				totalSizeCommunicated += partialSizeCommunicated;
				progressMadeAt = System.currentTimeMillis();
			}
			else
			{
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {					
				}
			}
		} 
		
		if (totalSizeCommunicated < command.length)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Averages R, G and B and inverts, so dark pixels give large values. It then keeps the top
	 * numberOfSignigigantBits bits. For example, 0xFF404040 averages to 64, inverts to 191, and
	 * gives 191 >> 7 = 1 in one-bit mode. White always gives 0, which means no dot.
	 */
	private byte calculateGrey (int color, int numberOfSignigigantBits)
	{	
		int r = (color & 0x00FF0000) >> 16;
		int g = (color & 0x0000FF00) >> 8;
		int b = (color & 0x000000FF);
    	int grey = (r + g + b) / 3;		
		grey = 0xFF - grey;	
		int printerGrey = grey >> (8 - numberOfSignigigantBits);
		return (byte)(printerGrey);
	}
	
	/**
	 * Error diffusion over two row buffers. ditheringErrorBuffer holds the error already pushed
	 * into the current row and ditheringErrorBuffer2 the error for the next row. The weights are
	 * the Floyd–Steinberg ones: 7/16 to the right, 3/16 below-left, 5/16 below and 1/16
	 * below-right. Edge columns simply drop the share that would fall outside the row.
	 */
	private byte calculateGreyDithering(int color, int numberOfSignificantBits, int xValue, int width)
	{
		int r = (color >>> 16) & 0xFF;
		int g = (color >>> 8) & 0xFF;
		int b = (color) & 0xFF;

		int grey = (r + g + b) / 3;
        grey = 0xFF - grey;	    
        
        grey += ditheringErrorBuffer[xValue];
        
        // Every error term added here is never negative, so only the upper bound needs clamping.
        if (grey > 0xFF) grey = 0xFF;
        
        if (numberOfSignificantBits == 1)
        {
        	int printerGrey;
        	int errorTotal;
        	
            // One-bit mode uses a threshold of 200, not the midpoint. For example, grey 230 prints
            // a dot and leaves error 30, giving 13 to the right, 9 below, 5 below-left and 1
            // below-right.
            if (grey >= 200)
            {
            	printerGrey = 1;               	
            	errorTotal = grey - 200;
            }
            else
            {
            	printerGrey = 0;
            	errorTotal = grey - 0;
            }
            
        	if (xValue+1 < width)
        	{
        		ditheringErrorBuffer2[xValue + 1] += errorTotal / 16;
                // This goes into the current-row buffer, so the pixel at xValue+1 picks it up when
                // it is processed next in the same row.
                ditheringErrorBuffer[xValue + 1] += (errorTotal * 7) / 16;
        	}
        	ditheringErrorBuffer2[xValue] += (errorTotal * 5) / 16;
        	if (xValue > 0)
        	{
        		ditheringErrorBuffer2[xValue - 1] +=  (errorTotal * 3) / 16;
        	}
        	
            return (byte)printerGrey;
        }
        else
        {
	        // Multi-level mode keeps the top bits as the printed level and spreads the discarded
	        // low bits as error. With 4 bits, grey 171 (0xAB) prints level 10 and spreads 171 &
	        // 0x0F = 11.
	        int printerGrey = grey >> (8 - numberOfSignificantBits);
	        
	        // Error is spread at most once per pixel, and only if some bit of the level is 0. A
	        // pixel at the maximum level (all bits set) spreads nothing.
	        for (int bit=0;bit < numberOfSignificantBits;bit++)
	        {
	            int checkBit = (1 << bit);
	            if ((checkBit & printerGrey) != checkBit)
	            {
	            	int totalErrorvalue = grey & (0xFF >> numberOfSignificantBits);
	            	if (xValue+1 < width)
	            	{
		            	ditheringErrorBuffer2[xValue + 1] += totalErrorvalue / 16;
		                ditheringErrorBuffer[xValue + 1] += (totalErrorvalue * 7) / 16;
	            	}
	            	ditheringErrorBuffer2[xValue] += (totalErrorvalue * 5) / 16;
	            	if (xValue > 0)
	            	{
	            		ditheringErrorBuffer2[xValue - 1] +=  (totalErrorvalue * 3) / 16;
	            	}
	                break;
	            }
	        }
	        return (byte)printerGrey;
        }
	}
	
    /**
     * Opens the port only when the caller has not claimed it. The flag marks that the port was
     * opened implicitly.
     */
    private void internalClaim () throws JAException
    {
    	if (!isClaimed)
    	{
    		claim();
    		internalClaim = true;
    	}
    }
    
    /**
     * Closes the port only when the flag set by internalClaim is set. A port opened by the caller
     * through claim() stays open.
     */
    private void internalRelease () throws JAException
    {
    	if (internalClaim)
    	{
    		release();
    		internalClaim = false;
    	}
    }
    
    private byte[] getPixels(Bitmap b)
    {
    	int bytes = b.getRowBytes () * b.getHeight();
        ByteBuffer buffer = ByteBuffer.allocate(bytes);
        buffer.position(0);
        b.copyPixelsToBuffer(buffer);
        return buffer.array();
    }
}
