/*
 * Plain holder of the flags that JAPrinter.status() sets from the printer's status bytes; callers
 * read the fields directly.
 */
package com.StarMicronics.jasura;

/**
 * The printer status decoded by JAPrinter.status()
 */
public class JAPrinterStatus {
	public boolean coverOpen;
	public boolean offline;
	public boolean compulsionSwitchPressed;
	public boolean overTemp;
	public boolean unrecoverableError;
	public boolean cutterError;
	public boolean mechError;
	public boolean headThermistorError;
	public boolean receiveBufferOverflow;
	public boolean pageModeCmdError;
	public boolean blackMarkError;
	public boolean presenterPaperJamError;
	public boolean headUpError;
	public boolean voltageError;
	public boolean receiptBlackMarkDetection;
	public boolean receiptPaperEmpty;
	public boolean receiptPaperLow;
	public boolean etbAvailable;
	/**
	 * A count, not a flag; the tests read 31 from one status.
	 */
	public short etbCounter;
	public boolean receiptPaperJam;
	public boolean powerButtonPressed;
	/**
	 * The raw status bytes; only the first rawLength are filled.
	 */
	public byte[] raw = new byte[15];
	/**
	 * Set from the first status byte. The tests see 7, 8, 9, 11 and 15, so it can reach the full
	 * 15 of raw.
	 */
	public int rawLength;
}
