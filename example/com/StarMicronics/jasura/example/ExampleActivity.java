/*
 * Drives the printer and both readers from one screen. onCreate prints a Code 128 barcode, cuts,
 * shows the status, then claims both readers and registers this activity as their listener. Reader
 * callbacks arrive on other threads and reach the TextView only through show(), which posts to the
 * UI thread. onDestroy releases both readers. Any JAException is written to the screen instead of
 * propagating.
 */
package com.StarMicronics.jasura.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import com.StarMicronics.jasura.IBarcodeListener;
import com.StarMicronics.jasura.IMSRListener;
import com.StarMicronics.jasura.JABarcodeGenerator;
import com.StarMicronics.jasura.JABarcodeReader;
import com.StarMicronics.jasura.JAException;
import com.StarMicronics.jasura.JAMSRReader;
import com.StarMicronics.jasura.JAPrinter;
import com.StarMicronics.jasura.JAPrinterStatus;
import com.StarMicronics.jasura.MSRClaimMode;

/**
 * An app's screen: prints a barcode and shows the printer's status, then shows each barcode and
 * card that the readers deliver until it is closed.
 */
public class ExampleActivity extends Activity implements IBarcodeListener, IMSRListener {
	private final JAPrinter printer = new JAPrinter();
	private final JABarcodeReader barcodeReader = new JABarcodeReader();
	private final JAMSRReader msrReader = new JAMSRReader();
	private TextView log;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log = new TextView(this);
		setContentView(log);
		try {
			// Any JAException here skips every later step, so a failed print leaves both readers
			// unclaimed and no listener registered.
			Bitmap barcode = new JABarcodeGenerator().generateCode128("RECEIPT-0001", 2, 80);
			printer.printBitmapImage(barcode);
			printer.cut(true);
			JAPrinterStatus status = printer.status();
			// Paper empty wins over low, so a status with both flags set shows "paper empty".
			show("Printer: cover " + (status.coverOpen ? "open" : "closed") + ", paper "
					+ (status.receiptPaperEmpty ? "empty" : status.receiptPaperLow ? "low" : "ok")
					+ (status.offline ? ", offline" : ", online"));
			// Listeners are added after each claim because the barcode reader refuses them before
			// a claim, and JAMSRReader.claim swaps its controller, which drops earlier ones.
			barcodeReader.claim();
			barcodeReader.addBarCodeListener(this);
			msrReader.claim(MSRClaimMode.MSR_STANDARD);
			msrReader.addListener(this);
		} catch (JAException e) {
			show("Error: " + e.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		try {
			barcodeReader.release();
			msrReader.release();
		} catch (JAException e) {
			show("Error: " + e.getMessage());
		}
		super.onDestroy();
	}

	/** Listeners are called on their own threads; the screen is changed on the UI thread. */
	private void show(String line) {
		runOnUiThread(() -> log.append(line + "\n"));
	}

	@Override
	public void barcodeScanned() {
		try {
			// Drains the whole queue, so one callback may show several scans and a later callback
			// may find the queue already empty.
			for (String barcode; (barcode = barcodeReader.getNextBarcodeString()) != null; ) {
				show("Scanned: " + barcode);
			}
		} catch (JAException e) {
			show("Error: " + e.getMessage());
		}
	}

	@Override
	public void barcodeScannerError() {
		show("Barcode reader error");
	}

	@Override
	public void msrRead() {
		// getMSRData takes every stored swipe, and new String decodes it with the platform default
		// charset.
		for (byte[] card : msrReader.getMSRData()) {
			show("Swiped: " + new String(card));
		}
	}

	@Override
	public void msrError() {
		show("Magstripe reader error: " + msrReader.getError().getErrorDescription());
	}
}
