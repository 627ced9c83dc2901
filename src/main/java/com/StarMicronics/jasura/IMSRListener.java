package com.StarMicronics.jasura;

/**
 * MSR Listener declarations
 *
 */
public interface IMSRListener {
	/**
	 * This is called when a msr has been read
	 *
	 */
	void msrRead();

	/**
	 * This is called when a error has occurred on the msr
	 *
	 */
	void msrError();
}
