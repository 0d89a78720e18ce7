package com.pelvivo.eiprinter;

/**
 * 折讓單: 開立折讓時建立, 內容由InvoiceCreate的折讓證明單列印
 */
public class allowance {
	/**
	 * Has no fields or state; the constructor does nothing.
	 */
	public allowance() {
	}
}
