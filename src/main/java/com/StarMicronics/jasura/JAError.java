package com.StarMicronics.jasura;

/**
 * Pairs an error code with a description. The no-argument form means NONE with an empty
 * description.
 */
public class JAError {
	JAException.ErrorCode errorCode;
	String errorDescription;
		
	/**
	 * Internal Constructor
	 * @param errorCode
	 * @param errorDescription
	 */
	public JAError(JAException.ErrorCode errorCode, String errorDescription){
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
	}
	
	/**
	 * Internal Constructor, stores no error
	 */
	public JAError(){
		this.errorCode = JAException.ErrorCode.NONE;
		this.errorDescription = "";
	}
	
	/**
	 * Sets the error internally
	 * @param errorCode
	 * @param errorDescription
	 */
	public void setQAError(JAException.ErrorCode errorCode, String errorDescription){
		// Overwrites both fields; nothing is kept from the earlier error.
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
	}
	
	/**
	 * Returns the integer error code
	 * @return int error code
	 */
	public int getErrorCode(){
		return convertErrorCode();
	}
	
	/**
	 * Returns the enum error code
	 * @return enum error code 
	 */
	public JAException.ErrorCode getErrorEnum(){
		return errorCode;
		
	}
	
	/**
	 * Returns the internally stored description of an error
	 * @return String description
	 */
	public String getErrorDescription(){
		return errorDescription;
	}
	
	/**
	 * Converts the enum code to an int
	 * @return int error code
	 */
	private int convertErrorCode() {
		// Integers are fixed per constant here, not taken from ordinal(), so reordering the enum
		// keeps these values. Any unmapped constant reads as 0, the same as NONE.
		switch(errorCode){
		case NONE:
			return 0;
		case CLAIMED:
			return 1;
		case NO_SERVICE:
			return 2;
		case ILLEGAL:
			return 3;
		case NO_HARDWARE:
			return 4;
		case FAILURE:
			return 5;
		case TIME_OUT:
			return 6;
		case BUSY:
			return 7;
		default:
			return 0;
		}
	}
	
	
}
