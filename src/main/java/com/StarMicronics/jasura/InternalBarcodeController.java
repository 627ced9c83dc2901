/*
 * Runs a polling thread over a native barcode reader library: each read is copied into a queue
 * with its symbology, a beep is played and every registered listener is notified on its own
 * short-lived thread. openBarcodeReader opens the device and records its mode, then run() polls it
 * about every 100 ms until endThread clears continueThread or a read fails. Callers drain the
 * queue with getNextBarcodeData or getAllBarcodes; queue adds, removals and swaps all hold this
 * object's monitor. Mode changes are not sent to the device directly: setBarcodeMode leaves a
 * request in nextBarcodeType and editBarcodeReadType, and the thread applies it on its next pass.
 * Once errored is set, the mode and single-barcode getters throw.
 */
package com.StarMicronics.jasura;

import android.media.MediaPlayer;

import com.StarMicronics.jasura.BCRData.Symbology;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class manages the barcode unit
 *
 */
class InternalBarcodeController extends Thread {
	static {
		// libsm_bcr.so
		try {
			// A load failure is caught so class initialisation still completes; any native method
			// called afterwards then throws UnsatisfiedLinkError.
			System.loadLibrary("sm_bcr");
		} catch (Throwable e) {
		}
	}
	
	
	// Added to from the caller's thread while the reader thread notifies them.
	CopyOnWriteArrayList<IBarcodeListener> listeners;
	/**
	 * Besides data and error events, these listeners also get the claim-change event sent by
	 * closeBarcodeReader.
	 */
	CopyOnWriteArrayList<IBarcodeListener2> listeners2;
	/**
	 * Set when the first listener of either list is added, so run() also notifies for barcodes
	 * queued before anyone listened; cleared after each notification.
	 */
	volatile boolean barcodeAvalibleEvent;
	/**
	 * Written by openBarcodeReader, by run() after applying a requested mode and by its periodic
	 * refresh from the device.
	 */
	JABarcodeMode currentBarcodemode;

	//Class variables that will be maintained throughout the life of this object
	volatile ArrayList<BCRData> barcodeData;
	/**
	 * Checked only at the top of each pass, so the thread stops after finishing its current read
	 * and sleep.
	 */
	volatile boolean continueThread = true;//this will control the running state of the thread
	/**
	 * Request flag, set by setBarcodeMode and cleared by run() just before it applies
	 * nextBarcodeType.
	 */
	volatile boolean editBarcodeReadType;
	/**
	 * Set by run() on a failed read or an unrecognised mode from the device; nothing here clears
	 * it.
	 */
	volatile boolean errored = false;
	JABarcodeMode nextBarcodeType;

	public InternalBarcodeController() {
		barcodeData = new ArrayList<BCRData>();
		listeners = new CopyOnWriteArrayList<IBarcodeListener>();
		listeners2 = new CopyOnWriteArrayList<IBarcodeListener2>();
	}
	
	/**
	 * Opens the barcode reader and reads its current mode.
	 * @param deviceLocation is the device location string
	 * @throws JAException 
	 */
	public void openBarcodeReader(String deviceLocation) throws JAException {
		// The native calls report failure as a negative result.
		int res = SM_BCR_Open(deviceLocation);
		if(res < 0) throw new JAException("Failed to open barcode reader");
		//get the current barcode read type
		int currentBarcodeInt = SM_BCR_GetMode();
		
		// Device mode codes 0 to 5 map onto the six modes; run() uses the same table for its
		// refresh and the reverse one when applying a request.
		switch (currentBarcodeInt) {
		case 0:
			currentBarcodemode = JABarcodeMode.JABARCODE_MODE_OFF;
			break;

		case 1:
			currentBarcodemode = JABarcodeMode.JABARCODE_MODE_SCAN_ONCE;
			break;

		case 2:
			currentBarcodemode = JABarcodeMode.JABARCODE_MODE_AUTO;
			break;

		case 3:
			currentBarcodemode = JABarcodeMode.JABARCODE_MODE_CONTINUOUS;
			break;

		case 4:
			currentBarcodemode = JABarcodeMode.JABARCODE_MODE_MOBILE_PHONE;
			break;

		case 5:
			currentBarcodemode = JABarcodeMode.JABARCODE_MODE_MOBILE_CONTINUOUS;
			break;

		default:
			throw new JAException("Failed to get barcode reader settings");
		}
	}
	/**
	 * Turns the barcode reader off and closes it.
	 * @throws JAException 
	 */
	public void closeBarcodeReader() throws JAException {
		//turn off the barcode reader
		SM_BCR_SetMode(0);
		
		int res = SM_BCR_Close();
		if(res < 0) throw new JAException("Failed to close barcode reader");
		// Only IBarcodeListener2 listeners receive this event.
		sendClaimChangeEventToAllListener();
	}
	/**
	 * Ends the internal thread
	 *
	 */
	public void endThread() {
		continueThread = false;
	}
	
	public void addListener(IBarcodeListener newlistener) {
		listeners.add(newlistener);
		// Only the add that makes the list size 1 raises the flag; adding a second listener does
		// not.
		if (listeners.size() == 1) barcodeAvalibleEvent = true;
	}

	/**
	 * adds a listener
	 * @param newListener
	 */
	public void addListener2(IBarcodeListener2 newListener) {
		// A null listener is ignored rather than stored.
		if (newListener == null) return;
		listeners2.add(newListener);
		if (listeners2.size() == 1) barcodeAvalibleEvent = true;
	}
	

	/**
	 * Takes the oldest barcode from the queue.
	 * Returns null if no new barcode data is available.
	 * @return the barcode data as a byte array
	 * @throws JAException if something went wrong with the barcode
	 */
	public byte[] getNextBarcodeData() throws JAException {
		if (errored) throw new JAException("Barcode error");
		
		byte[] rdata = null;
		// The oldest barcode is at index 0 because run() appends; e.g. reads A then B give A
		// first, then B, then null.
		synchronized (this) {
			if (barcodeData.size() > 0) {
				rdata = barcodeData.get(0).getBarcode();
				barcodeData.remove(0);
			}
		}
		return rdata;
	}
	
	
	

	/**
	 *	Requests a new barcode reader mode; the reader thread applies it on its next pass.
	 *	@param nextMode the mode to switch to
	 *	@throws JAException if the barcode reader is in an error state
	 */
	public void setBarcodeMode(JABarcodeMode nextMode) throws JAException {
		if (errored) throw new JAException("Barcode error");
		
		// The mode is stored before the volatile flag is set, so when run() sees the flag it also
		// sees this mode.
		nextBarcodeType = nextMode;
		editBarcodeReadType = true;
	}
	
	public JABarcodeMode getBarcodeMode() throws JAException {
		if (errored) throw new JAException("Barcode error");
		return currentBarcodemode;
	}

	/**
	 * Polls the barcode reader, queues read barcodes and notifies the listeners.
	 */
	@Override
	public void run() {
		
		
		int refreshBarcodeTypeCounter = 0;
		
		while (continueThread) {
			
			// Covers data queued while no listener was registered; the flag is raised by the first
			// addListener call.
			if (barcodeAvalibleEvent && barcodeData.size() > 0) {
				sendEventToAllListeners();
				barcodeAvalibleEvent = false;
			}
			
			
			
			//edit the barcode reader mode if necessary
			if (editBarcodeReadType) {
				// Cleared before the mode is applied, so a request arriving during SetMode is
				// picked up on the next pass.
				editBarcodeReadType = false;
				// A mode matched by no case leaves 0, the code for JABARCODE_MODE_OFF.
				int barcodemode = 0;
				switch (nextBarcodeType) {
				case JABARCODE_MODE_OFF:
					barcodemode = 0;
					break;
	
				case JABARCODE_MODE_SCAN_ONCE:
					barcodemode = 1;
					break;
	
				case JABARCODE_MODE_AUTO:
					barcodemode = 2;
					break;
	
				case JABARCODE_MODE_CONTINUOUS:
					barcodemode = 3;
					break;
	
				case JABARCODE_MODE_MOBILE_PHONE:
					barcodemode = 4;
					break;
					
				case JABARCODE_MODE_MOBILE_CONTINUOUS:
					barcodemode = 5;
					break;
	
				default:
					break;
				}
				SM_BCR_SetMode(barcodemode);
				// The requested mode is recorded at once; the refresh every 15 passes replaces it
				// with what the device reports.
				currentBarcodemode = nextBarcodeType;
			}
			//read any waiting barcode
			
			byte[] data = new byte[8000];
			// The result is the number of bytes read: above 0 a barcode was read, 0 means nothing
			// waiting, below 0 is an error that ends the thread.
			int amountRead = SM_BCR_ReadBCR(data);
			if (amountRead > 0) {
				// put the data into byte array of just the amount read
				byte[] rightSizeData = new byte[amountRead];
				// Trims the 8000-byte buffer to the read length, e.g. a 13-byte read gives a
				// 13-byte array.
				System.arraycopy(data, 0, rightSizeData, 0, amountRead);
				// Queried right after the read so it belongs to this barcode; codes not in the
				// table become UNKNOWN.
				int symbology = SM_BCR_GetLastSymbology();
				BCRDataInternal internalBarcode = new BCRDataInternal(rightSizeData, convertSymbology(symbology));
				// Same monitor as the removals and the swap in getAllBarcodes, so no read is lost
				// or taken twice.
				synchronized (this) {
					barcodeData.add(internalBarcode);
				}
				
				
				
				
				//play the beep sound
				MediaPlayer mp = new MediaPlayer();
				// Each beep's player is released once it has played, or once it fails.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
		        
		        // Every failure path releases the player itself, as no completion callback will
		        // fire; a failed beep does not stop the notification below.
		        try {
					mp.setDataSource("/system/bin/beep.wav");
					mp.prepare();
					mp.start();
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
					mp.release();
				} catch (SecurityException e) {
					e.printStackTrace();
					mp.release();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					mp.release();
				} catch (IOException e) {
					e.printStackTrace();
					mp.release();
				}

				
				//notify the listeners
				sendEventToAllListeners();
				// Cleared so the check at the top of the loop does not notify again for this same
				// barcode.
				barcodeAvalibleEvent = false;
				
			} else if (amountRead < 0) {
				//handle our error
				errored = true;
				// Listeners hear of the error on their own threads; returning ends polling, so no
				// later reads or mode requests are handled.
				sendErrorEventToAllListeners();
				return;
			}

			refreshBarcodeTypeCounter++;
			// With the 100 ms sleep the device mode is re-read about every 1.5 seconds, plus the
			// time the reads take.
			if (refreshBarcodeTypeCounter >= 15) {
				//get the current barcode read type
				int currentBarcodeInt = SM_BCR_GetMode();
				
				switch (currentBarcodeInt) {
				case 0:
					currentBarcodemode = JABarcodeMode.JABARCODE_MODE_OFF;
					break;
	
				case 1:
					currentBarcodemode = JABarcodeMode.JABARCODE_MODE_SCAN_ONCE;
					break;
	
				case 2:
					currentBarcodemode = JABarcodeMode.JABARCODE_MODE_AUTO;
					break;
	
				case 3:
					currentBarcodemode = JABarcodeMode.JABARCODE_MODE_CONTINUOUS;
					break;
	
				case 4:
					currentBarcodemode = JABarcodeMode.JABARCODE_MODE_MOBILE_PHONE;
					break;
	
				case 5:
					currentBarcodemode = JABarcodeMode.JABARCODE_MODE_MOBILE_CONTINUOUS;
					break;
	
				default:
					// An unrecognised mode marks the error but, unlike a failed read, keeps the
					// loop running.
					errored = true;
					break;
				}
				
				refreshBarcodeTypeCounter = 0;
			}
			
			
			//sleep
			try {
				// An interrupt only cuts the sleep short; the loop goes on until continueThread is
				// false.
				sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}
	
	
	
	/**
	 * @return the number of barcodes in the queue
	 */
	public int getNumberOfBarcodes() {
		return barcodeData.size();
	}

	public void setScanOnceTimeout(int timeoutms) throws JAException {
		int res = SM_BCR_SetScanOnceTimeout(timeoutms);
		if (res < 0) throw new JAException("Failed to set scan once timeout");
	}
	
	public ArrayList<BCRData> getAllBarcodes() {
		// Hands the whole queue to the caller and leaves an empty one behind, under the same
		// monitor as the queue add in run().
		ArrayList<BCRData> rdata;
		synchronized (this) {
			rdata = barcodeData;
			barcodeData = new ArrayList<BCRData>();
		}
		return rdata;
	}

	public boolean checkSymbologyCapability(Symbology sym)
			throws JAException {
		int symbologyInt = convertSymbology(sym);
		// The native result is negative on failure, 0 if the symbology is not supported and
		// positive if it is.
		int returnVal = SM_BCR_CheckSymbologyCompatibility(symbologyInt);
		if (returnVal < 0) throw new JAException("Failed to check compatibility");
		if (returnVal == 0) return false;
		return true;
	}



	public void setEnabledSymbology(Symbology sym, boolean enabled)
			throws JAException {
		int symbologyInt = convertSymbology(sym);
		// The enabled flag is passed to the device as 1 or 0.
		if (enabled) {
			if (SM_BCR_SetSymbologyEnabled(symbologyInt, 1) < 0)
				throw new JAException("Failed to set symbology");
		} else {
			if (SM_BCR_SetSymbologyEnabled(symbologyInt, 0) < 0)
				throw new JAException("Failed to set symbology");
		}
		
	}
	
	public void setDuplicateScanDelay(int delayms) throws JAException {
		if (SM_BCR_SetDuplicateScanDelay(delayms) < 0)
			throw new JAException("Failed to set duplicate scan delay");
	}
	
	//below here is private methods
	private Symbology convertSymbology(int symbology) {
		// Maps native symbology codes 48 to 88 to the enum; codes with no case, such as 62 or
		// anything outside that range, give UNKNOWN.
		switch (symbology) {
		case 48:
			return Symbology.AUSTRALIAN_POST;
		case 49:
			return Symbology.AZTEC_CODE;
		case 50:
			return Symbology.BRITISH_POST;
		case 51:
			return Symbology.CANADIAN_POST;
		case 52:
			return Symbology.CHINA_POST;
		case 53:
			return Symbology.CHINESE_SENSIBLE_CODE;
		case 54:
			return Symbology.CODABAR;
		case 55:
			return Symbology.CODABLOCK_A;
		case 56:
			return Symbology.CODABLOCK_F;
		case 57:
			return Symbology.CODE_11;
		case 58:
			return Symbology.CODE_128;
		case 59:
			return Symbology.CODE_32;
		case 60:
			return Symbology.CODE_39;
		case 61:
			return Symbology.CODE_49;
		case 63:
			return Symbology.CODE_93;
		case 64:
			return Symbology.DATA_MATRIX;
		case 65:
			return Symbology.EAN_13;
		case 66:
			return Symbology.EAN_8;
		case 67:
			return Symbology.INFOMAIL;
		case 68:
			return Symbology.INTELLIGENT_MAIL_BARCODE;
		case 69:
			return Symbology.INTERLEAVED_2_OF_5;
		case 70:
			return Symbology.JAPANESE_POST;
		case 71:
			return Symbology.KIX_POST;
		case 72:
			return Symbology.KOREA_POST;
		case 73:
			return Symbology.MATRIX_2_OF_5;
		case 74:
			return Symbology.MAXICODE;
		case 75:
			return Symbology.MICROPDF417;
		case 76:
			return Symbology.MSI;
		case 77:
			return Symbology.NEC_2_OF_5;
		case 78:
			return Symbology.PDF417;
		case 79:
			return Symbology.PLANET_CODE;
		case 80:
			return Symbology.POSTAL_4I;
		case 81:
			return Symbology.POSTNET;
		case 82:
			return Symbology.QR_CODE;
		case 83:
			return Symbology.STRAIGHT_2_OF_5_IATA;
		case 84:
			return Symbology.STRAIGHT_2_OF_5_INDUSTRIAL;
		case 85:
			return Symbology.TLC39;
		case 86:
			return Symbology.TELEPEN;
		case 87:
			return Symbology.UPC_A;
		case 88:
			return Symbology.UPC_E;
		default:
			return Symbology.UNKNOWN;
		}
	}
	
	
	/**
	 * Inverse of the mapping above; UNKNOWN falls to the default and becomes 0, which maps back to
	 * UNKNOWN.
	 */
	private int convertSymbology(Symbology sym) {
		switch (sym) {
		case AUSTRALIAN_POST:
			return 48;
		case AZTEC_CODE:
			return 49;
		case BRITISH_POST:
			return 50;
		case CANADIAN_POST:
			return 51;
		case CHINA_POST:
			return 52;
		case CHINESE_SENSIBLE_CODE:
			return 53;
		case CODABAR:
			return 54;
		case CODABLOCK_A:
			return 55;
		case CODABLOCK_F:
			return 56;
		case CODE_11:
			return 57;
		case CODE_128:
			return 58;
		case CODE_32:
			return 59;
		case CODE_39:
			return 60;
		case CODE_49:
			return 61;
		case CODE_93:
			return 63;
		case DATA_MATRIX:
			return 64;
		case EAN_13:
			return 65;
		case EAN_8:
			return 66;
		case INFOMAIL:
			return 67;
		case INTELLIGENT_MAIL_BARCODE:
			return 68;
		case INTERLEAVED_2_OF_5:
			return 69;
		case JAPANESE_POST:
			return 70;
		case KIX_POST:
			return 71;
		case KOREA_POST:
			return 72;
		case MATRIX_2_OF_5:
			return 73;
		case MAXICODE:
			return 74;
		case MICROPDF417:
			return 75;
		case MSI:
			return 76;
		case NEC_2_OF_5:
			return 77;
		case PDF417:
			return 78;
		case PLANET_CODE:
			return 79;
		case POSTAL_4I:
			return 80;
		case POSTNET:
			return 81;
		case QR_CODE:
			return 82;
		case STRAIGHT_2_OF_5_IATA:
			return 83;
		case STRAIGHT_2_OF_5_INDUSTRIAL:
			return 84;
		case TLC39:
			return 85;
		case TELEPEN:
			return 86;
		case UPC_A:
			return 87;
		case UPC_E:
			return 88;
		default:
			return 0;
		}
	}
	
	
	/**
	 * Starts one thread per listener, so a slow listener neither delays the others nor blocks the
	 * polling loop.
	 */
	private void sendEventToAllListeners() {
		ListenerThreadObject listenerThread;
		for (int index = 0; index < listeners.size(); index++) {
			listenerThread = new ListenerThreadObject(listeners.get(index),
					ListenerThreadObject.EventToActivate.DATA_RECIEVED);
			listenerThread.start();
		}
		for (int index = 0; index < listeners2.size(); index++) {
			listenerThread = new ListenerThreadObject(listeners2.get(index),
					ListenerThreadObject.EventToActivate.DATA_RECIEVED);
			listenerThread.start();

		}
	}
	
	private void sendErrorEventToAllListeners() {
		ListenerThreadObject listenerThread;
		for (int index = 0; index < listeners.size(); index++) {
			listenerThread = new ListenerThreadObject(listeners.get(index),
					ListenerThreadObject.EventToActivate.ERROR);
			listenerThread.start();
		}
		for (int index = 0; index < listeners2.size(); index++) {
			listenerThread = new ListenerThreadObject(listeners2.get(index),
					ListenerThreadObject.EventToActivate.ERROR);
			listenerThread.start();

		}
	}
	
	/**
	 * Claim changes exist only for IBarcodeListener2, so the first listener list is skipped.
	 */
	private void sendClaimChangeEventToAllListener() {
		ListenerThreadObject listenerThread;
		
		for (int index = 0; index < listeners2.size(); index++) {
			listenerThread = new ListenerThreadObject(listeners2.get(index),
					ListenerThreadObject.EventToActivate.CLAIM_CHANGE);
			listenerThread.start();
		}
	}
	
	
	
	/**
	 * Static synchronized, so all native calls serialise on the class monitor; a call from a
	 * caller's thread, e.g. setScanOnceTimeout, waits for a ReadBCR in progress on the reader
	 * thread.
	 */
	private static final synchronized native int SM_BCR_Open(String deviceLocation);
	private static final synchronized native int SM_BCR_Close();
	private static final synchronized native int SM_BCR_ReadBCR(byte[] data);
	private static final synchronized native int SM_BCR_GetMode();
	private static final synchronized native int SM_BCR_SetMode(int mode);
	private static final synchronized native int SM_BCR_SetDuplicateScanDelay(int delayms);
	private static final synchronized native int SM_BCR_SetScanOnceTimeout(int timeoutms);
	private static final synchronized native int SM_BCR_GetLastSymbology();
	private static final synchronized native int SM_BCR_SetSymbologyEnabled(int symbology, int enabled);
	private static final synchronized native int SM_BCR_CheckSymbologyCompatibility(int symbology);
}
