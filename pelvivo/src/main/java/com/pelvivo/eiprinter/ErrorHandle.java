package com.pelvivo.eiprinter;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Keeps two pools: error_pool is printed and appended to the log file, msg_pool is shown in
 * dialogs. Timestamps go only to error_pool.
 */
public class ErrorHandle {
	/**
	 * A null parent leaves every dialog without an owner window.
	 */
	private static final Component frmv = null;
	
	// Record path
	private final String err_path = "./log/";
	private final String err_file_name = "log.txt";

	// Encode method (use for log file)
	public final String encode = "utf-8";

	private final String date_form = "yyyyMMdd";
	private final String nextline = "\n";

	// error type
	public String error_type = "";
	private String error_pool = "";

	private String exception_pool = "";

	private String msg_pool = "";

	// Get error text pool and clear it
	public String getErrorPool() {
		String out = error_pool;
		error_pool = "";
		return out;
	}

	// Pop up a message dialog
	public void showMsg(String message) {
		showDialog(message);
	}

	// Collect message to pop up
	public void MsgCollect(String message) {
		msg_pool += message + nextline;
	}

	// Pop up message
	public void MsgPop() {
		showDialog(msg_pool);
		msg_pool = "";
	}

	// Collect error report (with time)
	public void ErrorCollect(String time, String error_message) {
		// The time sits on its own line above the message. The dialog pool gets the message alone.
		error_pool += time + "\n" + error_message + nextline;
		msg_pool += error_message + nextline;
	}

	// Collect error report
	public void ErrorCollect(String error_message) {
		error_pool += error_message + nextline;
		msg_pool += error_message + nextline;
	}

	// ------------------------------------------------------------------
	// Print out error message
	// ------------------------------------------------------------------
	public void ErrorPop() {
		System.out.println(error_pool);
		// PoolOutput must run before CleanPool, because it writes error_pool as it stands.
		showDialog(error_pool);
		PoolOutput();
		CleanPool();
	}

	// Print out error message with time period
	public void ErrorPop(String error_message) {
		// Replaces rather than appends, so errors collected earlier are dropped.
		error_pool = EIFunctions.DateTime() + "\n" + error_message;
		System.out.println(error_pool);
		showDialog(error_pool);
		PoolOutput();
		CleanPool();
	}

	// ------------------------------------------------------------------
	// Debug with time period
	// ------------------------------------------------------------------

	// Debug method with time
	public void DebugMsg(String time, String error_message) {
		error_pool += time + "\n" + error_message + nextline;
		msg_pool += error_message + nextline;
		System.out.println(error_pool);
		PoolOutput();
		CleanPool();
	}

	// print collected error text and pop up collected messages
	public void PrintMsg() {
		// Does nothing while error_pool is empty, even when msg_pool holds messages; those stay
		// until the next pop.
		if (!error_pool.equals("")) {
			error_pool += nextline;
			System.out.println(error_pool);
			showDialog(msg_pool);
			PoolOutput();
			CleanPool();
		}
	}

	// ------------------------------------------------------------------
	// Pool Machinism
	// ------------------------------------------------------------------

	// Check pool empty status
	public boolean isErrorPoolEmpty() {
		if (error_pool.equals("")) {
			return true;
		}
		return false;
	}

	// Write error message to file
	public void PoolOutput() {
		File destDir = new File(err_path);
		if (!destDir.exists()) {
			try {
				// mkdir creates only the last directory and reports failure by returning false.
				// Only a SecurityException is recorded.
				destDir.mkdir();
			} catch (SecurityException se) {
				exception_pool += se.getMessage();
			}
		}

		String date = DateTime(date_form);

		// One file per day, ./log/<yyyyMMdd>log.txt, opened in append mode.
		File file = new File(err_path + date + err_file_name);
		try (FileOutputStream fileWriter = new FileOutputStream(file, true)) { // append to the existing log file
			fileWriter.write(error_pool.getBytes(encode));
			fileWriter.flush();
		} catch (IOException e) {
			// Write failures are not shown. CleanPool moves them into error_pool, so they are
			// logged by the next output.
			exception_pool += e.getMessage();
		}
	}

	// ------------------------------------------------------------------
	// Time Machinism
	// ------------------------------------------------------------------
	// Get date time
	public static String DateTime(String date_form) {
		DateFormat dateFormat = new SimpleDateFormat(date_form);
		Date date = new Date();
		return dateFormat.format(date);
	}
	
	// Clean and reset pool value
	private void CleanPool() {
		// Carries file errors into the next round instead of losing them.
		error_pool = exception_pool;
		exception_pool = "";
		msg_pool = "";
	}

	// Pop up dialog
	public void showDialog(final String msg) {
		// The dialog is queued on the event dispatch thread, so the caller never waits for the
		// user to close it.
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frmv, msg, "Warning", JOptionPane.WARNING_MESSAGE));
	}
	
}
