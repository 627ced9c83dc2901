/*
 * Passed to JAMSRReader.claim; the tests show that an MSR_EXCLUSIVE claim blocks other readers.
 */
package com.StarMicronics.jasura;

/**
 * How the magstripe reader is claimed
 */
public enum MSRClaimMode {
	MSR_STANDARD,
	MSR_EXCLUSIVE
}
