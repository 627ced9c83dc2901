package com.StarMicronics.jasura;

import java.util.ArrayList;

/**
 * Thin wrapper over one InternalBarcodeController. Setup calls (mode, timeouts, listeners,
 * symbologies) throw unless claimed. The data getters (getNextBarcode, getNextBarcodeString,
 * numberOfBarcodes, getRecievedDataQueue) never check the claim.
 */
public class JABarcodeReader {
	
	/**
	 * Created up front so the unchecked getters and release() have a controller before the first
	 * claim. Each claim replaces it.
	 */
	InternalBarcodeController barcodeController = new InternalBarcodeController();

	
	/**
	 * Constructor, no other action is taken with this object until the claim is called
	 */
	public JABarcodeReader(){
		
	}

	/**
	 * Set only after the device opens and the thread starts, so a failed open leaves it false.
	 */
	private boolean isClaimed = false;
	
	/**
	 * Claim the barcode scanner so that you can setup and use it. This will claim the scanner at device location /dev/ttyACM0
	 * @throws JAException Exception is thrown if an error has occurred
	 */
	public void claim() throws JAException{
		//start up an instance of barcode controller
		claim("/dev/ttyACM0");
	}
	
	/**
	 * Claim the barcode scanner at the given device location
	 * @param deviceLocation the location of the barcode scanner. It's dependent on operating system and ID
	 * @throws JAException Exception is thrown if an error has occurred, or if the reader is already claimed
	 */
	public void claim(String deviceLocation) throws JAException {
		if (isClaimed) {
			// A second claim is refused rather than replacing a controller whose thread is still
			// running.
			throw new JAException("Barcode reader already claimed");
		}
		// A fresh controller on every claim, because a thread that has been started cannot be
		// started again after release.
		barcodeController = new InternalBarcodeController();
		// The device is opened before the thread starts. If opening throws, the thread is never
		// started and the reader stays unclaimed.
		barcodeController.openBarcodeReader(deviceLocation);
		barcodeController.start();
		isClaimed = true;
	}
	
	/**
	 * Release the barcode scanner. The scanner will no longer be accessible after this call
	 * @throws JAException Exception is thrown if an error has occurred
	 */
	public void release() throws JAException{
		// Ask the thread to stop, then interrupt it to wake it from any blocking wait.
		barcodeController.endThread();
		barcodeController.interrupt();
		try {
			// wait for the controller thread to finish
			while(barcodeController.getState() != Thread.State.TERMINATED && barcodeController.getState() != Thread.State.NEW){
				// The loop also exits on NEW, so releasing a reader that was never claimed does
				// not spin: join on an unstarted thread returns at once and its state never
				// changes.
				barcodeController.join(2000);
			}
		} catch (InterruptedException e) {
			// The thread may still be running, so the reader is left open and the interrupt kept.
			Thread.currentThread().interrupt();
			throw new JAException("Interrupted while waiting for the barcode reader to stop");
		}
		// Closed only once the thread has stopped or never ran.
		barcodeController.closeBarcodeReader();
		// Cleared even if the reader was not claimed, since release() does not check it.
		isClaimed = false;
	}
	
	/**
	 * Returns if the barcode reader is claimed
	 * @return true if reader is claimed and false if it is not
	 */
	public boolean  isClaimed(){
		return isClaimed;
	}

	/**
	 * allows for claiming and relasing of the barcode scanner
	 * if true is passed, this function runs claim()
	 * if false is passed, this function runs release()
	 * @param claim true to claim, false to release
	 * @throws JAException Exception is thrown if an error has occurred
	 */
	public void claim(boolean claim) throws JAException{
		if(claim){
			// claim(true) always uses the default device location.
			claim();
		} else{
			release();
		}
	}
	
	/**
	 * Returns the next scanned barcode. Returns null if no barcodes are stored. 
	 * @return returns the barcode data as bytes. Returns null if none exists
	 * @throws JAException Exception is thrown if an error has occurred
	 */
	public byte[] getNextBarcode() throws JAException {
		return barcodeController.getNextBarcodeData();
	}
	
	/**
	 * Returns the next scanned barcode. Returns null if no barcodes are stored. 
	 * @return returns the barcode data in a string format. Returns null if none exists
	 * @throws JAException Exception is thrown if an error has occurred
	 */
	public String getNextBarcodeString() throws JAException {
		byte[] barcodeData = barcodeController.getNextBarcodeData();
		if(barcodeData == null){
			return null;
		} else {
			// Decoded with the platform default charset.
			return new String(barcodeData);
		}
	}
	
	
	
	/**
	 * Total number of barcodes stored
	 * @return integer of number of stored barcodes
	 */
	public int numberOfBarcodes() {
		return barcodeController.getNumberOfBarcodes();
	}
	
	/**
	 * Set the barcode mode
	 * @param mode the mode to use
	 * @throws JAException Exception is thrown if an error has occurred, or if the reader is not claimed
	 */
	public void setMode(JABarcodeMode mode) throws JAException{
		if(!isClaimed){
			throw new JAException("barcode is not claimed");
		}
			barcodeController.setBarcodeMode(mode);
	}
	
	/**
	 * Returns the current barcode mode 
	 * @return returns the enum mode
	 * @throws JAException Exception is thrown if an error has occurred, or if the reader is not claimed
	 */
	public JABarcodeMode getMode() throws JAException{
		if(!isClaimed){
			throw new JAException("barcode is not claimed");
		}
		return barcodeController.getBarcodeMode();
	}
	
	/**
	 * Set the barcode timeout used for scan once mode. The timout is how long it will take before it stops scanning for a barcode. 
	 * @param timeoutms miliseconds for timout for scanning in scan once mode, from 0 to 300000
	 * @throws JAException Exception is thrown if an error has occurred, if the reader is not claimed or if the timeout is out of range
	 */
	public void setScanOnceTimeout(int timeoutms) throws JAException{
		if(!isClaimed){
			throw new JAException("barcode is not claimed");
		}
		// Inclusive range, so 300000 ms (5 minutes) is accepted and 300001 is rejected.
		if(timeoutms < 0 || timeoutms > 300000){
			throw new JAException("Invalid timout");
		}
			barcodeController.setScanOnceTimeout(timeoutms);
	}
	
	/**
	 * Set the ammount of time that will pass before a duplcate barcode can be read
	 * @param delayms miliseconds before the reader identifies that a new barcode was read if it is the same as the last read barcode, from 0 to 30000
	 * @throws JAException Exception is thrown if an error has occurred, if the reader is not claimed or if the delay is out of range
	 */
	public void setDuplicateScanDelay(int delayms) throws JAException{
		if(!isClaimed){
			throw new JAException("barcode is not claimed");
		}
		// Inclusive range, so 30000 ms (30 seconds) is the largest accepted delay.
		if(delayms < 0 || delayms > 30000){
			throw new JAException("Invalid delay");
		}
		barcodeController.setDuplicateScanDelay(delayms);
	}
	
	/**
	 * Add a listener to listen to events from the barcode reader. Null listeners are ignored.
	 * @param listener Listener class which implements the IBarcodeListener 
	 * @throws JAException Exception is thrown if an error has occurred, or if the reader is not claimed
	 */
	public void addBarCodeListener(IBarcodeListener listener) throws JAException{
		if(!isClaimed){
			throw new JAException("barcode is not claimed");
		}
		// A null listener passes the claim check and is silently dropped.
		if(listener != null)
			barcodeController.addListener(listener);
	}
	
	/**
	 * Add a listener to listen to events from the barcode reader. Null listeners are ignored.
	 * @param listener Listener class which implements the IBarcodeListener2 
	 * @throws JAException Exception is thrown if an error has occurred, or if the reader is not claimed
	 */
	public void addBarCodeListener2(IBarcodeListener2 listener) throws JAException{
		if(!isClaimed){
			throw new JAException("barcode is not claimed");
		}
		if(listener != null)
			barcodeController.addListener2(listener);
	}
	
	/**
	 * Get the array of data received from the barcode scanner.
	 * @return an array of all received data
	 */
	public BCRData[] getRecievedDataQueue(){
		ArrayList<BCRData> recievedBarcodes = barcodeController.getAllBarcodes();
		// The array is a snapshot; later scans do not appear in it.
		BCRData[] barcodeArray = recievedBarcodes.toArray(new BCRData[recievedBarcodes.size()]);
		return barcodeArray;
	}
	
	/**
	 * Checks the capability of the reader for a symbology
	 * @param symbology the symbology in question
	 * @throws JAException Exception is thrown if an error has occurred, or if the reader is not claimed
	 * @return the result reported by the barcode controller for the symbology
	 */
	public boolean checkSymbologyCapability(BCRData.Symbology symbology) throws JAException{
		if(!isClaimed){
			throw new JAException("barcode is not claimed");
		}
		return barcodeController.checkSymbologyCapability(symbology);
	}
	
	/**
	 * Active or deactivate a symbology
	 * @param symbol the symbology to activate / deactivate
	 * @param enabled true to activate a symbology
	 * @throws JAException Exception is thrown if an error has occurred, or if the reader is not claimed
	 */
	public void setSymbologyEnabled(BCRData.Symbology symbol, boolean enabled) throws JAException{
		if(!isClaimed){
			throw new JAException("barcode is not claimed");
		}
		barcodeController.setEnabledSymbology(symbol, enabled);

	}
	
}
