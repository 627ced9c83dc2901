/*
 * Asks the device to shut down or reboot by writing a two-character command, a control code
 * followed by a comma, to a pipe file. The Context variants do the same write and then show a
 * spinner dialog. Any IOException from opening or writing is printed and rethrown as JAException
 * with a message naming the request that failed.
 */
package com.StarMicronics.jasura;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class JAPower extends Activity 
{
	/**
	 * Path written by all four methods; FileWriter opens or creates it and throws IOException when
	 * it cannot, which surfaces as JAException.
	 */
	private final static String pipe = "/data/data/com.StarMicronics.AsuraSettings/asurasettingspipe";

	public void shutdown() throws JAException 
	{
		try {
			
			File file = new File(pipe);
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter writter = new BufferedWriter(fw);
	        
			// Command layout: the char value 1 (not the digit '1') for shutdown, then a comma
			// separator.
			char[] buffer = new char[2];
			
			buffer[0] = 1;
			buffer[1] = ',';
			
			writter.write(buffer);
			// close flushes the buffered chars, so the command only reaches the pipe here.
			writter.close();
			
	    } catch (IOException e) {
	    	
	    	e.printStackTrace();
	    	throw new JAException("Failed to shutdown: " + e.getMessage());
	    	
	    }
	}
	
	public void shutdown(Context context) throws JAException
	{
		try {
			
			File file = new File(pipe);
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter writter = new BufferedWriter(fw);
	        
			char[] buffer = new char[2];
			
			buffer[0] = 1;
			buffer[1] = ',';
			
			writter.write(buffer);
			writter.close();
			
			// The dialog is created only after the write and close succeed, so a failed write
			// throws before any dialog appears; it cannot be cancelled by the user and is not
			// dismissed here.
			ProgressDialog waitDialog = new ProgressDialog(context);
			
			waitDialog.setMessage("Now shutdown...");
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setCancelable(false);
			waitDialog.show();
			
	    } catch (IOException e) {
	    	
	    	e.printStackTrace();
	    	throw new JAException("Failed to shutdown(Context): " + e.getMessage());
	    	
	    }
	}
	
	public void reboot() throws JAException 
	{
		try {
			
			File file = new File(pipe);
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter writter = new BufferedWriter(fw);
	        
			char[] buffer = new char[2];
			
			// Reboot differs from shutdown only in this first char, value 0 instead of 1.
			buffer[0] = 0;
			buffer[1] = ',';
			
			writter.write(buffer);
			writter.close();
			
	    } catch (IOException e) {
	    	
	    	e.printStackTrace();
	    	throw new JAException("Failed to reboot: " + e.getMessage());
	    }
	}
	
	public void reboot(Context context) throws JAException
	{
		try {
			
			File file = new File(pipe);
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter writter = new BufferedWriter(fw);
	        
			char[] buffer = new char[2];
			
			buffer[0] = 0;
			buffer[1] = ',';
			
			writter.write(buffer);
			writter.close();
			
			ProgressDialog waitDialog = new ProgressDialog(context);
			
			waitDialog.setMessage("Now reboot...");
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setCancelable(false);
			waitDialog.show();
			
	    } catch (IOException e) {
	    	
	    	e.printStackTrace();
	    	throw new JAException("Failed to reboot(Context): " + e.getMessage());
	    	
	    }
	}	
}
