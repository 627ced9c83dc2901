/*
 * Thread that delivers one event to one listener. Each constructor stores a single listener kind
 * and nulls the other two, and run calls that listener's callback for the stored event.
 */
package com.StarMicronics.jasura;

class ListenerThreadObject extends Thread{

	IBarcodeListener listener;
	IBarcodeListener2 listener2;
	IMSRListener msrListener;
	EventToActivate event;
	enum EventToActivate{
		DATA_RECIEVED,
		ERROR,
		CLAIM_CHANGE,
	};
	
	
	
	ListenerThreadObject(IBarcodeListener listener, EventToActivate eventToAct){
		this.listener = listener;
		event = eventToAct; 
		this.listener2 = null;
		msrListener = null;
	}
	
	ListenerThreadObject(IBarcodeListener2 listener, EventToActivate eventToAct){
		this.listener =null;
		event = eventToAct; 
		this.listener2 = listener;
		msrListener = null;
	}
	
	ListenerThreadObject(IMSRListener listener, EventToActivate eventToAct){
		this.listener =null;
		this.listener2 = null;
		event = eventToAct; 
		msrListener = listener;
	}
	
	
	
	
	
	/**
	 * Runs the thread that will activate the listener in question for the given event
	 */
	public void run(){
		// Checks listener, then listener2, then msrListener; at most one is non-null, so only one
		// callback runs.
		switch(event){
		case DATA_RECIEVED:
			if(listener != null){
				listener.barcodeScanned();
			} else if (listener2 != null){
				listener2.barcodeScanned();
			} else if (msrListener != null){
				msrListener.msrRead();
			}
			break;
		case ERROR:
			if(listener != null){
				listener.barcodeScannerError();
			} else if (listener2 != null){
				listener2.barcodeScannerError();
			} else if (msrListener != null){
				msrListener.msrError();
			}
			break;
		case CLAIM_CHANGE:
			//only the second barcode listener handles claim changes
			if(listener2 != null){
				listener2.claimUpdated();
			}
		// CLAIM_CHANGE falls through into default, which only breaks, so the missing break has no
		// further effect.
		default:
			break;
		}
	}
}
