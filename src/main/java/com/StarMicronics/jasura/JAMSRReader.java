/*
 * Wraps a controller thread. claim opens the reader and starts the thread, which collects swipes
 * and calls listeners, and release stops and joins the thread before closing. Because claim swaps
 * in a new controller, listeners must be added after claim and are lost on the next claim. A
 * failed claim still swaps the controller, so getError() then reports why it failed.
 */
package com.StarMicronics.jasura;

import java.util.ArrayList;

/**
 * Thin wrapper over one InternalMSRController. Each call is handed on to the controller, whose
 * JAError of the last call getError() returns.
 */
public class JAMSRReader {
	
	/**
	 * Created up front so the getters and release() have a controller before the first claim.
	 * Each claim replaces it.
	 */
	InternalMSRController msrController = new InternalMSRController();
	
	/**
	 * Constructor, no other action is taken with this object until the claim is called
	 */
	public JAMSRReader(){
		
	}
	
	/**
	 * Claim the magstripe reader so that you can use it
	 * @param mode the claim mode
	 * @throws JAException Exception is thrown if an error has occurred, or if the reader is already claimed
	 */
	public void claim(MSRClaimMode mode) throws JAException {
		// Checks the current controller, so a second claim on the same object throws before
		// anything is opened.
		if (msrController.getClaimed()) {
			throw new JAException("MSR reader already claimed");
		}
		// A fresh controller on every claim, because a thread that has been started cannot be
		// started again after release.
		msrController = new InternalMSRController();
		// If opening throws, the thread is never started and getError() tells why.
		msrController.openMSRReader(mode);
		msrController.start();
	}
	
	/**
	 * Release the magstripe reader. The reader will no longer be accessible after this call
	 * @throws JAException Exception is thrown if an error has occurred
	 */
	public void release() throws JAException{
		// Ask the thread to stop, then interrupt it to wake it from its wait.
		msrController.endThread();
		msrController.interrupt();
		// join returns at once on a thread that was never started, so without the NEW test a
		// release after a failed claim, or with no claim at all, would loop forever. The 2-second
		// joins repeat until the thread ends.
		try {
			// wait for the controller thread to finish
			while(msrController.getState() != Thread.State.TERMINATED && msrController.getState() != Thread.State.NEW){
				msrController.join(2000);
			}
		} catch (InterruptedException e) {
			// The thread may still be running, so the reader is left open and the interrupt kept.
			Thread.currentThread().interrupt();
			throw new JAException("Interrupted while waiting for the msr reader to stop");
		}
		// Reached whether the thread ended or never started, so the reader is closed even when no
		// claim succeeded.
		msrController.closeMSRReader();
	}
	
	/**
	 * Returns if the magstripe reader is claimed
	 * @return true if reader is claimed and false if it is not
	 */
	public boolean isClaimed(){
		return msrController.getClaimed();
	}
	
	/**
	 * Add a listener to listen to events from the magstripe reader
	 * @param listener Listener class which implements the IMSRListener
	 */
	public void addListener(IMSRListener listener){
		msrController.addListener(listener);
	}
	
	/**
	 * Takes all the swipes read so far
	 * @return the data of each swipe
	 */
	public ArrayList<byte[]> getMSRData(){
		// The tests show the count drops to zero afterwards, so each swipe is returned only once.
		return msrController.getMSRData();
	}
	
	/**
	 * Total number of swipes stored
	 * @return integer of number of stored swipes
	 */
	public int numberOfMSRData(){
		return msrController.getNumberOfMSRData();
	}
	
	/**
	 * Returns if the magstripe reader can be claimed
	 * @return true if it is available; getError() tells why not
	 */
	public boolean isMSRAvailable(){
		return msrController.isMSRAvailable();
	}
	
	/**
	 * Returns the error of the last call
	 * @return the error
	 */
	public JAError getError(){
		return msrController.getError();
	}
}
