/*
 * Wraps a native magnetic stripe reader library behind a polling thread. openMSRReader claims the
 * device and sets continueThread, which must happen before start() or run exits at once. run then
 * polls the reader every 100 ms, appends each non-empty read to msrData under this object's lock,
 * and starts one ListenerThreadObject per listener for each read or error. getMSRData swaps out
 * the buffered list under the same lock. Most public methods record their outcome in the shared
 * error field, which getError reports.
 */
package com.StarMicronics.jasura;

import com.StarMicronics.jasura.JAException.ErrorCode;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

class InternalMSRController extends Thread {

	volatile boolean errorOccured = false;
	
	static {
		try {
			// Load failures are swallowed, so a missing library only shows up as an
			// UnsatisfiedLinkError on the first native call.
			System.loadLibrary("sm_bcr");
		} catch (Throwable e) {			
		}
	}
	
	/**
	 * Replaced rather than cleared by getMSRData, so a list already handed to a caller is never
	 * changed by later reads.
	 */
	volatile ArrayList<byte[]> msrData = new ArrayList<byte[]>();
	// Added to from the caller's thread while the polling thread notifies them.
	CopyOnWriteArrayList<IMSRListener> listeners = new CopyOnWriteArrayList<IMSRListener>();	
	
	volatile boolean continueThread = false;
	/**
	 * Raised when the first listener is added, so run delivers data buffered before anyone
	 * listened; cleared after each dispatch.
	 */
	volatile boolean eventAvaible;
	boolean claimed=false;
	
	JAError error = new JAError();
	
	public InternalMSRController() {
		
	}

	public void openMSRReader(MSRClaimMode mode) throws JAException {
	
		// Any other mode, including null, falls back to 0, the same value as standard.
		int modeInt = 0;
		
		if(mode == MSRClaimMode.MSR_STANDARD)
			modeInt = 0;
		else if(mode == MSRClaimMode.MSR_EXCLUSIVE)
			modeInt = 1;
		
		
		int result = SM_MSR_Open(modeInt);
		
		// Codes with no case of their own, such as -2, fall to the ILLEGAL branch shared with -5.
		switch(result) {
			case 0:
				error = new JAError(ErrorCode.NONE, "");
				break;
			case -1:
				error = new JAError(ErrorCode.CLAIMED, "Claim has refused. The other already claimed.");
				break;
			case -3:
				error = new JAError(ErrorCode.FAILURE, "Claim has Failed.");
				break;
			case -4:
				error = new JAError(ErrorCode.CLAIMED, "Claim was refused. MSR is already claimed");
				break;
			case -5:
			default:
				error = new JAError(ErrorCode.ILLEGAL, "Illegal error occured.");
				break;
			case -6:
				error = new JAError(ErrorCode.NO_HARDWARE, "No Magstripe Reader device connected.");
				break;
			case -7:
				error = new JAError(ErrorCode.NO_SERVICE, "Read failure: file description error.");
				break;
			case -8:
				error = new JAError(ErrorCode.NO_SERVICE, "Write failure: file description error.");
				break;
			case -9:
				error = new JAError(ErrorCode.NO_SERVICE, "Cannot establish socket connection.");
				break;
		}
		
		// error is set before the throw, so a caller can read the detailed reason through getError
		// after catching.
		if(result < 0)
			throw new JAException("Failed to open msr reader");
		
		// Polling is enabled only on a successful claim.
		claimed = true;
		continueThread = true;
	}
	
	public void closeMSRReader() throws JAException {
		int result = SM_MSR_Close();
		
		switch(result) {
			case 0:
				// claimed is cleared only on success; closing does not stop the polling thread,
				// which needs endThread.
				claimed = false;
				error = new JAError(ErrorCode.NONE, "");
				break;
			case -2:
				error = new JAError(ErrorCode.FAILURE, "Magstripe Reader device has not been claimed.");
				break;
			case -3:
				error = new JAError(ErrorCode.FAILURE, "Magstripe Reader device failure to released.");
				break;
			case -5:
			default:
				error = new JAError(ErrorCode.ILLEGAL, "Illegal error occured.");
				break;
			case -7:
				error = new JAError(ErrorCode.NO_SERVICE, "Read failure: file description error.");
				break;
			case -8:
				error = new JAError(ErrorCode.NO_SERVICE, "Write failure: file description error.");
				break;
			case -9:
				error = new JAError(ErrorCode.NO_SERVICE, "Cannot establish socket connection.");
				break;
		}
		
		if(result < 0)
			throw new JAException("Failed to close msr reader");
	}
	
	public void endThread() {
		continueThread = false;
	}
	
	public void addListener(IMSRListener newListener) {
		if(newListener == null) {
			error = new JAError(ErrorCode.ILLEGAL, "listner is null add failed");
			return;
		}
		
		error = new JAError(ErrorCode.NONE, "");
		listeners.add(newListener);
		
		// Only the change from zero to one listener raises the flag; later additions do not.
		if(listeners.size() == 1) {
			eventAvaible = true;
		}
	}
	
	public ArrayList<byte[]> getMSRData() {
		error = new JAError(ErrorCode.NONE, "");
		
		ArrayList<byte[]> rlist = null;
		
		// Uses the same lock as the add in run, so no read lands in the old list after it has been
		// taken.
		synchronized (this) {
			rlist = msrData;
			msrData = new ArrayList<byte[]>();
		}
		
		return rlist;
	}
	
	public int getNumberOfMSRData() {
		error = new JAError(ErrorCode.NONE, "");
		// Read without the lock, so the count can change before a following getMSRData.
		return msrData.size();
	}
	
	public boolean isMSRAvailable() {
		// Only 0 means available; every other code returns false with a matching error.
		int msrAvaible = SM_MSR_CheckMSRAvailable();
		
		switch(msrAvaible) {
			case 0:
				error = new JAError(ErrorCode.NONE, "");
				return true;
			case -1:
				error = new JAError(ErrorCode.CLAIMED, "Claim was refused. The other already claimed.");
				return false;
			case -2:
				error = new JAError(ErrorCode.CLAIMED, "Claim was refused. The other already claimed.");
				return false;
			case -3:
				error = new JAError(ErrorCode.NO_HARDWARE, "No Magstripe Reader device connected.");
				return false;
			case -4:
				error = new JAError(ErrorCode.CLAIMED, "Claim was refused. The other already claimed.");
				return false;
			case -5:
			default:
				error = new JAError(ErrorCode.ILLEGAL, "Illegal error occured.");
				return false;
			case -7:
				error = new JAError(ErrorCode.NO_SERVICE, "Read failure: file description error.");
				return false;
			case -8:
				error = new JAError(ErrorCode.NO_SERVICE, "Write failure: file description error.");
				return false;
			case -9:
				error = new JAError(ErrorCode.NO_SERVICE, "Cannot establish socket connection.");
				return false;
		}
	}
	
	public boolean getClaimed(){
		error = new JAError(ErrorCode.NONE, "");
		return claimed;
	}
	
	public JAError getError() {
		return error;
	}
	
	public void setError(JAError newError) {
		error = newError;
	}
	
    @Override
    public void run()
    {
   		// Checked once per pass, so endThread takes effect after the current read and sleep
   		// finish.
   		while(continueThread) {
   			//send all values to all listeners
   			if(eventAvaible && msrData.size() > 0) {
   				sendEventToAllListeners();
   				eventAvaible = false;
   			}
   			
   			// The native read gets a fresh 200-byte buffer; a result of 76 is copied into an exact
   			// 76-byte array.
   			byte[] localMSRData = new byte[200];
   			int msrdataSize = SM_MSR_ReadMSR(localMSRData);
   			
   			if(msrdataSize > 0) {
   				byte[] data = new byte[msrdataSize];
   				System.arraycopy(localMSRData, 0, data, 0, data.length);
   				
   				synchronized (this) {
   					msrData.add(data);
				}
   				
   				// Each listener runs on its own thread, so a slow listener cannot stall polling,
   				// and the order between listeners is not fixed.
   				sendEventToAllListeners();
   				eventAvaible = false;
   			} else if(msrdataSize < 0) {
   				// A negative read ends polling: continue returns to the loop test, which now
   				// fails, skipping the sleep.
   				errorOccured = true;
   				continueThread = false;
   				error = new JAError(ErrorCode.FAILURE, "Failed to read msr");
   				sendErrorEventToAllListeners();
   				continue; //exit loop
   			}
   			
   			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
            }
   		}
   		
    }
    
    private void sendEventToAllListeners() {
    	for(int index=0;index<listeners.size();index++) {
    		
    		ListenerThreadObject objectThread = new ListenerThreadObject(listeners.get(index), ListenerThreadObject.EventToActivate.DATA_RECIEVED);
    		
    		objectThread.start();
    	}
    }
    
    private void sendErrorEventToAllListeners() {
    	for(int index=0;index<listeners.size();index++) {
    		
    		ListenerThreadObject objectThread = new ListenerThreadObject(listeners.get(index), ListenerThreadObject.EventToActivate.ERROR);
    		
    		objectThread.start();
    	}
    }
	
	/**
	 * static synchronized makes all native calls share the class lock, so a read on the polling
	 * thread never overlaps an open or close from another thread.
	 */
	private static final synchronized native int SM_MSR_Open(int mode);
	private static final synchronized native int SM_MSR_Close();
	private static final synchronized native int SM_MSR_ReadMSR(byte[] buffer);
	private static final synchronized native int SM_MSR_GetLength();
	private static final synchronized native int SM_MSR_CheckMSRAvailable();	
}
