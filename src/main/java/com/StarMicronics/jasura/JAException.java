/*
 * Checked exception carrying only a message describing the failure.
 */
package com.StarMicronics.jasura;

public class JAException extends Exception {

	/**
	 * JAError maps these, in declared order, to integers 0 through 7.
	 */
	public enum ErrorCode{
		NONE,
		CLAIMED,
		NO_SERVICE,
		ILLEGAL,
		NO_HARDWARE,
		FAILURE,
		TIME_OUT,
		BUSY,
	}; 
	
	private static final long serialVersionUID = 6067651821196396759L;
    /**
     * Constructor
     * @param message description of the error
     */  
    public JAException(String message){
    	super(message);
    	
    }
    
    
    
 
}
