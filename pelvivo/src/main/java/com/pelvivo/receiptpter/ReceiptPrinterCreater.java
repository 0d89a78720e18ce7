/*
 * Builds a ReceiptPrinter from a command-type name.
 */
package com.pelvivo.receiptpter;

public class ReceiptPrinterCreater {
	public ReceiptPrinterCreater() {
	}

	/**
	 * Has a return type, so it is a method that only shares the class name. A null commType throws
	 * NullPointerException at the String switch.
	 */
	public ReceiptPrinter ReceiptPrinterCreater(String commType) {
		byte type = -1;
		switch(commType) {
			case "ESC":
				type = 0;
				break;
			default:
				break;
		}

		// every command type currently falls back to ESC
		ReceiptPrinter printer;
		switch(type) {
			case 0:
				printer = new ReceiptPrinter(new CommandEsc());
				break;
			default:
				printer = new ReceiptPrinter(new CommandEsc());
		}

		return printer;
	}
}
