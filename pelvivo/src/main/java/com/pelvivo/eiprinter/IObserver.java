/*
 * Contract for the object that handles a data.txt file. It is given a resolver, the main window
 * and a printer with its connection kind, and is then asked to update, to print, to void an
 * invoice from a given time and content, and to run an ESC command string.
 */
package com.pelvivo.eiprinter;

import com.pelvivo.eiprintergui.EiprinterUI;
import com.pelvivo.receiptpter.ReceiptPrinter;

import java.util.ArrayList;

/**
 * 監看data.txt並操作印表機的觀察者
 */
public interface IObserver {
	public void setResolve(IResolve resolve);

	public void setui(EiprinterUI ui);

	public void setPrinter(ReceiptPrinter printer, String printer_type);

	public void update();

	public boolean print();

	public void setInvalidInvoiceTime(String date, String time);

	public void setInvalidInvoiceContent(String[] content);

	public boolean InvalidInvoice(EiprinterUI ui);

	public boolean setASBon();

	public ArrayList<Byte> getMsg();

	public boolean executeESC(String code);
}
