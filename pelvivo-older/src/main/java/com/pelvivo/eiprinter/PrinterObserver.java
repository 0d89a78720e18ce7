/*
 * Watches a directory for a BIG5-encoded data file and turns each file into one receipt-printer
 * job, reporting the result in an out.txt file in the same directory. update() reads the lines and
 * branches on the action field: show the UI, cancel an issued invoice through search(), or send
 * raw printer commands. Otherwise it parses the configured fields into instance fields, resolves
 * the items and calls createInvoice(), which fills the shared iv and xml objects and sets
 * invoiceRenew. print() then depends on that state: it formats the invoice, sends it to the
 * printer, writes the XML record, advances the invoice number and moves the data file. Failures go
 * through setOutTXTError(), which records a code, moves the file to the error folder and writes
 * out.txt.
 */
package com.pelvivo.eiprinter;

import com.pelvivo.eiprintergui.EiprinterUI;
import com.pelvivo.receiptpter.InvoiceQRCreater;
import com.pelvivo.receiptpter.ReceiptPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.simple.JSONObject;

/*
 * receive the command from file DATA.TXT
 */

public class PrinterObserver implements IObserver{
	/**
	 * Directory holding the data file and out.txt; the constructor appends "/" so that names can
	 * be concatenated directly.
	 */
	private String path;
	/**
	 * Relative to the working directory; FileMove calls use it, or subfolders of it, as
	 * destinations after a job finishes.
	 */
	private final String bakPath = "./bak/";
	private final String errorPath = "./error/";
	/**
	 * The data file that update() reads, and that the various FileMove calls relocate once a job
	 * ends.
	 */
	private String fileName = "data.txt";
	private IResolve resolve;
	private EiprinterUI ui;
	private ReceiptPrinter printer;
	/**
	 * Filled by InvoiceHandle() from iv.create() and staged for the printer in print().
	 */
	private String invoicePrintData = "";
	private String currentInvoice = "";
	/**
	 * These file-derived fields are only overwritten when their form field is checked (carrier_id
	 * and pcode also need a blank buyer id), so otherwise they keep the previous job's value or
	 * the empty default.
	 */
	private String serialNum = "";
	private String buyer_identify = "";
	private String print_action = "";
	private String invoice_title = "";
	private String tel = "";
	private String address = "";
	private String branch = "";
	private String pos_num = "";
	private String carrier_id = "";
	private String pcode = "";
	private String seller_id = "";
	private String invoice_num = "";
	private String random = "";
	private String time = "";
	private String amount = "";
	private String tax_total_sale = "";
	private String tax_free_total_sale = "";
	private String total_tax = "";
	private String buyer_name = "";
	private String sCreditCardCheck = "";
	/**
	 * Copied from iv.getTotalAmount() in createInvoice(); print() rejects zero or negative totals
	 * with code FF000005.
	 */
	private int total_amount;
	/**
	 * Second line of out.txt; built by createInvoice() or setOutTXTError() and cleared by
	 * outTXTcreate() after each write.
	 */
	private String OneDbarcode = "";
	/**
	 * Rebuilt by createInvoice() only for non-"A" actions; BarCodeCheck(), InvoiceHandle() and
	 * isXMLInvoiceNumberConflict() read it afterwards.
	 */
	private XMLHandle xml; 
	private allowance Allowance;
	private InvalidInvoice invalid_invoice = new InvalidInvoice();
	public ErrorHandle err = new ErrorHandle();
	private DataTXTForm data_txt_form;
	/**
	 * Code that outTXTcreate() turns into the Y/N line and message; setOutTXTError() and
	 * setASBon() both write it. It starts as null, which makes outTXTcreate() write nothing.
	 */
	private String out_txt_error;
	private InvoiceCreate iv;
	/**
	 * Set true by createInvoice() once iv is filled and cleared by a successful InvoiceHandle() or
	 * a QR setup failure; print() refuses to run while it is false.
	 */
	private boolean invoiceRenew = false;
	/**
	 * Compared with "LAN" in print() to decide whether to probe the connection before printing.
	 */
	private String printer_type;
	
	public PrinterObserver(String path, DataTXTForm DTXTF){
		this.path = path + "/";	
		this.data_txt_form = DTXTF;
	}
	@Override
	public void setResolve(IResolve resolve) {
		this.resolve = resolve;
		
	}
	@Override
	public void setui(EiprinterUI ui) {
		this.ui = ui;
	}

	@Override
	public void setPrinter(ReceiptPrinter printer, String printer_type) {
		this.printer = printer;
		this.printer_type = printer_type;
	}

	/**
	 * Line indexes from the form are 1-based, hence the "- 1". A file shorter than a configured
	 * index makes lines.get throw IndexOutOfBoundsException, which update() maps to FF000001.
	 * Validation results are not returned; update() inspects the form's error pool afterwards.
	 */
	private void getInfoFromDataTXT(List<String> lines){
		boolean checker = true;
		// Serial number and buyer id are read whether or not their form fields are checked, unlike
		// every other field below.
		this.serialNum = lines.get(data_txt_form.serial_num.getIndex() - 1);
		data_txt_form.isOptionEmpty(data_txt_form.serial_num.Label.getText(), this.serialNum);
		
		this.buyer_identify = 
				lines.get(data_txt_form.buyer_id.getIndex() - 1); 
		data_txt_form.isNumberFormOk(data_txt_form.buyer_id.Label.getText(),
				this.buyer_identify, 8);
		
		if(data_txt_form.print_action.getChecked())
			this.print_action = 
					lines.get(data_txt_form.print_action.getIndex() - 1);
		
		if(data_txt_form.invoice_title.getChecked()){
			this.invoice_title = 
					lines.get(data_txt_form.invoice_title.getIndex() - 1);
			data_txt_form.isOptionEmpty(data_txt_form.invoice_title.Label.getText(), 
					this.invoice_title);
		}
		
		if(data_txt_form.tel.getChecked()){
			this.tel = 
					lines.get(data_txt_form.tel.getIndex() - 1);
			data_txt_form.isOptionEmpty(data_txt_form.tel.Label.getText(), this.tel);
		}
		
		if(data_txt_form.address.getChecked()){
			this.address = 
					lines.get(data_txt_form.address.getIndex() - 1);
			data_txt_form.isOptionEmpty(data_txt_form.address.Label.getText(), this.address);
		}
		
		if(data_txt_form.branch.getChecked()){
			this.branch = 
					lines.get(data_txt_form.branch.getIndex() - 1);
			data_txt_form.isOptionEmpty(data_txt_form.branch.Label.getText(), this.branch);
		}
		
		if(data_txt_form.pos_num.getChecked()){
			this.pos_num = 
					lines.get(data_txt_form.pos_num.getIndex() - 1);
			data_txt_form.isOptionEmpty(data_txt_form.pos_num.Label.getText(), this.pos_num);
		}
		
		// Carrier and pcode are only taken when the buyer id is blank after removing spaces, so "
		// " counts as blank.
		if(this.buyer_identify.replaceAll(" ", "").equals("")){
			if(data_txt_form.carrier_id.getChecked()){
				this.carrier_id = 
						lines.get(data_txt_form.carrier_id.getIndex() - 1);
				data_txt_form.isCarrierFormOk(this.carrier_id);
			}
			if(data_txt_form.pcode.getChecked()){
				this.pcode = 
						lines.get(data_txt_form.pcode.getIndex() - 1);
				data_txt_form.isNumberFormOk(data_txt_form.pcode.Label.getText(),
						this.pcode, 0);
			}
		}
		if(data_txt_form.seller_id.getChecked()){
			this.seller_id = 
					lines.get(data_txt_form.seller_id.getIndex() - 1);
			data_txt_form.isNumberFormOk(data_txt_form.seller_id.Label.getText(), 
					this.seller_id, 8);
		}
		
		if(data_txt_form.invoice_num.getChecked()){
			this.invoice_num = 
					lines.get(data_txt_form.invoice_num.getIndex() - 1);
			data_txt_form.isInvoiceNumFormOk(this.invoice_num);
		}
		
		if(data_txt_form.random.getChecked()){
			this.random = 
					lines.get(data_txt_form.random.getIndex() - 1);
			data_txt_form.isNumberFormOk(data_txt_form.random.Label.getText(), this.random, 4);
		}
		
		if(data_txt_form.time.getChecked()){
			this.time = 
					lines.get(data_txt_form.time.getIndex() - 1);
			data_txt_form.isTimeFormOk(this.time);
		}
		
		if(data_txt_form.amount.getChecked()){
			this.amount = 
					lines.get(data_txt_form.amount.getIndex() - 1);
			data_txt_form.isNumberFormOk(data_txt_form.amount.Label.getText(), this.amount, 0);
		}
		
		if(data_txt_form.tax_total_sale.getChecked()){
			this.tax_total_sale = 
					lines.get(data_txt_form.tax_total_sale.getIndex() - 1);
			data_txt_form.isNumberFormOk(data_txt_form.tax_total_sale.Label.getText(),
					this.tax_total_sale, 0);
		}
		
		if(data_txt_form.tax_free_total_sale.getChecked()){
			this.tax_free_total_sale = 
					lines.get(data_txt_form.tax_free_total_sale.getIndex() - 1);
			data_txt_form.isNumberFormOk(data_txt_form.tax_free_total_sale.Label.getText(), 
					this.tax_free_total_sale, 0);
		}
		
		if(data_txt_form.total_tax.getChecked()){
			this.total_tax = 
					lines.get(data_txt_form.total_tax.getIndex() - 1); 
			data_txt_form.isNumberFormOk(data_txt_form.total_tax.Label.getText(), this.total_tax, 0);
		}
		
		if(data_txt_form.buyer_name.getChecked())
			this.buyer_name = 
					lines.get(data_txt_form.buyer_name.getIndex() - 1);
		
		if(data_txt_form.credit_card_check.getChecked())
			this.sCreditCardCheck = 
					lines.get(data_txt_form.credit_card_check.getIndex() - 1);
	}
	
	
	
	/**
	 * Takes a yyyyMMdd string but uses only its first six characters. The accepted window is the
	 * two-month period holding today, plus the previous period up to the 15th of an odd month.
	 * Example: on 10 March 2024 the current period is months 3–4 and the previous is 1–2, so
	 * "20240215" returns false. On 10 January the previous period is November–December of the
	 * prior year.
	 */
	private boolean isOutOfPeriod(String cancel_invoice_date){
		int cidy = Integer.valueOf(cancel_invoice_date.substring(0, 4));
		int cidm = Integer.valueOf(cancel_invoice_date.substring(4, 6));
		int current_month_start = 0, current_month_end = 0, pre_month_start = 0,
				pre_month_end = 0;
		int temp_month = Integer.valueOf(EIFunctions.DateTime("MM"));
		
		// An odd month starts a period and an even month ends one, e.g. month 5 gives 5–6 and
		// month 6 gives 5–6.
		if(temp_month % 2 == 1){
			current_month_start = temp_month;
			current_month_end = temp_month + 1;
		}else{
			current_month_start = temp_month - 1;
			current_month_end = temp_month;
		}
		int year = Integer.valueOf(EIFunctions.DateTime("yyyy"));
		int day = Integer.valueOf(EIFunctions.DateTime("dd"));
		// up to the 15th of an odd month the previous two-month period still counts
		if(temp_month % 2 == 1 && day <= 15){
			int pre_year = year;
			if(temp_month == 1){
				pre_year = year - 1;
				pre_month_start = 11;
				pre_month_end = 12;
			}else{
				pre_month_start = temp_month - 2;
				pre_month_end = temp_month - 1;
			}
			if(cidy == pre_year && (pre_month_start <= cidm && cidm <= pre_month_end)){
				return false;
			}
			
		}
		if(cidy == year && (current_month_start <= cidm && cidm <= current_month_end)){
			return false;
		}
		
		return true;
	}
	
	/**
	 * 
	 * @param  invoice_num: 發票號碼
	 * @param  time: yyyyMMdd
	 */
	public void search(String invoice_num, String time){
		/**
		 * search the xml file by appending the time
		 */
		try {
			// Every outcome moves the data file and reports through setOutTXTError(). Even a
			// successful cancellation does so, with code 20000000, which outTXTcreate() writes as
			// "Y".
			this.invoice_num = invoice_num;
			if(isOutOfPeriod(time)){
				if(ui.EI_setting.WarningMessage.checker)
					err.ErrorPop("不可作廢非當期發票");
				else
					err.DebugMsg("", "不可作廢非當期發票");
				EIFunctions.FileMove(this.fileName, path, errorPath + "invalid/");
				setOutTXTError("FF000023");
			}else{
				History find = new History(ui.txt_xml_path.getText());
				String [] content = find.searchInvoice(invoice_num, time);
				if(content != null){
					/**
					 * ! cancelled : "N" 
					 */
					if(content[5].equals("N")){
						// The content and time must be stored in invalid_invoice before
						// InvalidInvoice() creates the cancellation file from them.
						setInvalidInvoiceContent(content);
						String date = EIFunctions.DateTime("yyyyMMdd");
						String now = EIFunctions.DateTime("HH:mm:ss");
						setInvalidInvoiceTime(date, now);
						if(!this.InvalidInvoice(ui)){
							if(ui.EI_setting.WarningMessage.checker)
								err.ErrorPop("作廢失敗");
							else
								err.DebugMsg("", "作廢失敗");
							EIFunctions.FileMove(this.fileName, path, errorPath + "invalid/");
							setOutTXTError("FF000010");
							return;
						}
						if(ui.EI_setting.WarningMessage.checker)
							err.ErrorPop("作廢完成");
						else
							err.DebugMsg("", "作廢完成");
						EIFunctions.FileMove(this.fileName, path,
								bakPath + "xml/invalid/");
						setOutTXTError("20000000");
					}else{
						if(ui.EI_setting.WarningMessage.checker)
							err.ErrorPop("此款項已經作廢!");
						else
							err.DebugMsg("", "此款項已經作廢!");
						EIFunctions.FileMove(this.fileName, path, errorPath + "invalid/");
						setOutTXTError("FF000020");
					}
				}else{
					if(ui.EI_setting.WarningMessage.checker)
						err.ErrorPop("找不到資料喔!!");
					else
						err.DebugMsg("", "找不到資料喔!!");

					err.DebugMsg("", "找不到sql");
					EIFunctions.FileMove(this.fileName, path, errorPath + "invalid/");
					setOutTXTError("FF000021");
				}
			}
		} catch (NullPointerException e){ // cannot find the file
			e.printStackTrace();
			if(ui.EI_setting.WarningMessage.checker)
				err.ErrorPop("找不到資料喔!!");
			else
				err.DebugMsg("", "找不到資料喔!!");
			err.DebugMsg("", "檔案缺失");
			EIFunctions.FileMove(this.fileName, path, errorPath + "invalid/");
			setOutTXTError("FF000022");
		}
	}
	
	/**
	 * Runs once per data file. Actions C, D and "ESC command" are handled before full parsing and
	 * return early. All other files go through parse, validation, number-availability check, item
	 * resolution, createInvoice() and then print(). The print() result is not checked here.
	 */
	@Override
	public void update(){
		try{
			FileInputStream input = new FileInputStream(
					new File(path + fileName));
			// Malformed BIG5 byte sequences are dropped rather than raising an error; other read
			// failures reach the IOException handler below.
			CharsetDecoder decoder = Charset.forName("BIG5").newDecoder();
			decoder.onMalformedInput(CodingErrorAction.IGNORE);
			InputStreamReader reader = new InputStreamReader(input, decoder);
			List<String> lines = new ArrayList<String>();
			String line = null;
			int count = 0;
			try (BufferedReader bufferedReader = new BufferedReader(reader)) {
				while ((line = bufferedReader.readLine()) != null) {
					lines.add(line);
				}
			}
			
			// These shortcuts need the action field enabled. D reads the date and invoice number
			// from the fixed second and third lines, whatever the form indexes say. C and "ESC
			// command" delete the file without writing out.txt.
			if (data_txt_form.print_action.getChecked()){
				this.print_action = 
						lines.get(data_txt_form.print_action.getIndex() - 1);
				if(print_action.equals("C")){
					this.ui.show();
					EIFunctions.FileDel(path + fileName);
					return;
				}else if(print_action.equals("D")){
					err.DebugMsg("", "command D executing");
					String date = lines.get(1);
					String invoice_num = lines.get(2);
					this.search(invoice_num, date);
					return;
				}else if(print_action.equals("ESC command")){
					String esc_commands = lines.get(1);
					System.out.println(esc_commands);
					this.executeESC(esc_commands);
					EIFunctions.FileDel(path + fileName);
					return;
				}
			}

			// Only an out-of-range index is caught here; it is reported as a content error,
			// FF000001.
			try{
				this.getInfoFromDataTXT(lines);
			}catch (IndexOutOfBoundsException e){
				data_txt_form.DataTxt_err.DebugMsg("","error in catch");
				setOutTXTError("FF000001");
				return;
			}

			// Problems found by the form's checks are collected in its error pool, and any entry
			// aborts the job with FF000001.
			if(!data_txt_form.DataTxt_err.isErrorPoolEmpty()){
				if(ui.EI_setting.WarningMessage.checker)
					data_txt_form.DataTxt_err.ErrorPop();
				else
				data_txt_form.DataTxt_err.DebugMsg("", 
						data_txt_form.DataTxt_err.getErrorPool());
				setOutTXTError("FF000001");
				return;
			}
			
				// check if any invoice numbers remain
			if(!data_txt_form.invoice_num.getChecked()){
				EiprinterData data = this.ui.getData();
				if(!data.checkCurrentInvoiceRemindValid()){
					this.ui.show();
					this.ui.showDialog("發票號碼已開完");
					setOutTXTError("FF000000");
					return;
				}
				ui.redraw();
				Thread.sleep(100);
			}

			// Defaults to an empty list, so with no resolver set the job ends as FF000002.
			List<Item> lists = new ArrayList<Item>();

			if (resolve != null){
				lists = resolve.resolveData(lines,
						data_txt_form.good_start.getIndex() - 1);
			}

			if (lists == null || lists.size() == 0) {
				setOutTXTError("FF000002");// error 02: 無商品資訊或是商品資訊錯誤
				return;
			}else if (lists.size() > 0) {
				try {
					// When createInvoice() returns false but invoiceRenew is still true, as when
					// AllowanceInvoice() finds no record, control still reaches print().
					if (!this.createInvoice(lists) && !invoiceRenew) {// creating the invoice with all
											// products in step fashion
						return;
					}
				} catch (SQLException e) {
					e.printStackTrace();
					setOutTXTError("FF0000FF");
					return;
				}
			}
			
		}catch (IOException e){
			this.ui.show();
			this.ui.showDialog("檔案正由另一個程序使用。 程序無法存取檔案, 或是檔案格式不符, 請使用windows ansi格式");
			e.printStackTrace();
			setOutTXTError("FF0000FF");
			return;
		}catch(InterruptedException | SQLException e){
			setOutTXTError("FF0000FF");
			return;
		}

		// Runs after a successful parse whatever print() returns; the labels show the number and
		// count from EiprinterData after any advance made in print().
		EiprinterData data = this.ui.getData();
		err.DebugMsg(EIFunctions.DateTime(), "Always print mode");
		print();
		this.ui.clearCarrierAndPCode();
		try {
			this.ui.label_current_iv.setText("下一張發票號碼: "
					+ data.getCurrentInvoiceNumber());
			this.ui.label_remainder.setText("可用發票張數: "
					+ data.getRemindInvoiceNumber());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Polls the printer status up to count times, sleeping 500 ms before each try, and stops at
	 * the first healthy reply. retry(5) therefore waits at least 2.5 s before giving up, and an
	 * interrupt counts as failure.
	 */
	public boolean retry(int count){
		try{
			for(int c = 1; c <= count; c++){
				Thread.sleep(500);
				if(this.setASBon())
					return true;
				err.DebugMsg("", "retry time: " + c);
			}
			return false;
		}catch(InterruptedException e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @info print out the invoice
	 */
	@Override
	public boolean print() {
		
		
		// Order in print(): carrier check, invoiceRenew guard, LAN probe, formatting and total
		// check, duplicate-XML check, status poll, printing, status poll, XML output and number
		// advance, then file move and success report. Action "A" skips the carrier check because
		// createInvoice() returns before building a new xml for it.
		if(!print_action.equals("A")){
			this.BarCodeCheck(this.ui.getCarrierType());
		}

		if(!invoiceRenew){
			if(ui.EI_setting.WarningMessage.checker)
				err.ErrorPop("尚未給予發票內容");
			else
				err.DebugMsg("", "尚未給予發票內容");
			return false;
		}
		
		try {
			// Opens and closes a LAN connection purely as a probe; failing to connect ends the job
			// with FF000003.
			if(this.printer_type.equals("LAN")){
				if(!printer.connection())
					return setOutTXTError("FF000003");
				Thread.sleep(500);
				printer.close();
			}
		} catch (InstantiationException | IllegalAccessException
				| InterruptedException | ClassNotFoundException e) {
			return setOutTXTError("FF0000FF");
		}
		
		try {
			// A successful InvoiceHandle() clears invoiceRenew, so calling print() again without a
			// new createInvoice() stops at the guard above.
			if (!this.InvoiceHandle()) { // check if the content of the invoice
								// is satisfied requirements
				this.ui.show();
				this.ui.showDialog("發票列印錯誤, 請回傳log.txt");
				return setOutTXTError("FF000004");// invoice exceptions
			}
			if (total_amount <= 0) {
				return setOutTXTError("FF000005");
			}
		} catch (SQLException e) {
			return setOutTXTError("FF0000FF");
		}
		
		try{
			if(isXMLInvoiceNumberConflict()){
				if(ui.EI_setting.WarningMessage.checker)
					err.ErrorPop("重複的xml發票編號");
				else
					err.DebugMsg(EIFunctions.DateTime(), "重複的xml發票編號");
				return setOutTXTError("FF000007");
			}
				
			
			// When port detection is on, the printer status is checked before and after printing.
			// On failure out.txt reports the status code that setASBon() left in out_txt_error,
			// and the data file is not moved.
			if(this.ui.EI_setting.portDetect.checker)
				if(!retry(5)){
					outTXTcreate(false);
					return false;
				}
			
			printer.connection();
			
			/*
			 * prints data
			 */
			ReceiptPrinter.put(invoicePrintData);
			boolean printed = printer.run();
			Thread.sleep(500);
			printer.close();
			if(!printed)
				return setOutTXTError("FF000004");
			
			if(this.ui.EI_setting.portDetect.checker)
				if(!retry(5)){
					outTXTcreate(false);
					return false;
				}
			
			// Chosen from the action and buyer: action "" or "Y" with buyer "12345678" gives
			// "A0401", and buyer "00000000" gives "C0401". Actions other than ""/Y/D leave sAction
			// empty.
			String sAction = "";
			if(print_action.equals("Y") || print_action.equals("")){
				if(!"00000000".equals(iv.getBuyer()))
					sAction = "A0401";
				else
					sAction = "C0401";
			}else if(print_action.equals("D")){
				if(!"00000000".equals(iv.getBuyer()))
					sAction = "A0501";
				else
					sAction = "C0501";
			}
			// XML is written and the number advanced only when the action is neither "A" nor "IA".
			// If the action field is enabled, R, S and N are also excluded.
			if((!data_txt_form.print_action.getChecked() || (
					!print_action.equals("R") && 
					!print_action.equals("S") &&
					!print_action.equals("N"))) &&
					!print_action.equals("A") && 
					!print_action.equals("IA")){
				XMLFileOutPut(sAction);
				// 當列印成功時, invCurreneNum + 1
				EiprinterData data = ui.getData();
				// addInvCurrentNum receives whether the number came from the file. The exhaustion
				// report does not return, so the move and success report below still run
				// afterwards.
				if (data.addInvCurrentNum(data_txt_form.invoice_num.getChecked())
						&& !data.checkCurrentInvoiceRemindValid()) {
					this.ui.show();
					this.ui.showDialog("發票號碼已開完");
					setOutTXTError("FF000000");
				}
			}
			
			EIFunctions.FileMove(this.fileName, path, bakPath);
			outTXTcreate(true);
		}catch(Exception e){
			return setOutTXTError("FF0000FF");
		}
		return true;
	}
	
	/**
	 * Only normal issue actions ("" or "Y") are checked. Any History record with the same number
	 * under the file's date, or today's date when none was given, counts as a conflict.
	 */
	private boolean isXMLInvoiceNumberConflict(){
		if(print_action.equals("") || print_action.equals("Y")){
			String xml_invoice_num = this.xml.getInvoiceNumber();
			String time = this.time.equals("")?EIFunctions.DateTime("yyyyMMdd"):this.time;
			History find = new History(this.ui.txt_xml_path.getText());
			String[] content = find.searchInvoice(xml_invoice_num, time);
			if(content != null)
				return true;
		}
		return false;
	}
	
	/**
	 * A found record with isAllowance set fills the buyer name (only for buyer id "0000000000")
	 * and the creation date, then returns true. A found record without it reports FF000020 and
	 * moves the file. No record returns false without writing out.txt.
	 */
	public boolean AllowanceInvoice(String invoice_num, String buyer_name){
		History find = new History(this.ui.txt_xml_path.getText());
		AllowanceItem data = find.searchAllowance(invoice_num);
		if(data != null){
			if(data.isAllowance){
				if(data.buyer_id.equals("0000000000"))
					iv.setBuyerName(buyer_name);
				iv.setInvoiceCreateTime(data.invoice_date);
				new allowance();
				return true;
			}else{
				if(ui.EI_setting.WarningMessage.checker)
					err.ErrorPop("此款項已經作廢!");
				else
					err.DebugMsg("", "此款項已經作廢!");
				setOutTXTError("FF000020");
				EIFunctions.FileMove(this.fileName, path, errorPath + "invalid/");
			}
		}
		return false;
	}
	
	/**
	 * Defaults come from EiprinterData, and each value the file supplies (checked form field)
	 * overrides them. The random code is nextInt(9999), 0–9998, zero-padded to four digits, so 42
	 * becomes "0042".
	 */
	public boolean createInvoice(List<Item> items) throws SQLException{
		EiprinterData data = this.ui.getData();
		String invoiceNum = data.getCurrentInvoiceNumberWithoutWord();
		Random ran = new SecureRandom();
		String random = String.format("%04d", ran.nextInt(9999));
		String aesKey = data.getAesKey();
		String chineseCode = "0";
		String invoice = data.getInvoiceWord();
		String year = String.valueOf(data.getYear());
		int month = data.getMonth();
		// The barcode month is the even month closing the period: 3 becomes 4 and 4 stays 4.
		int iBarcodeMonth = month%2 == 0?month:month + 1;
		String day = data.getDay();
		int totalAmount = 0;
		int totalSale = 0;
		int qrCodeProductCount = 0;
		String qrStrlist1 = "";
		String qrStrlist2 = "";
		int qrCode2Len = 0;
		// Falls back to the invoice header when the show name has zero length.
		String invoice_title = data.getInvShowName() == "" || 
							   data.getInvShowName().length() <= 0?
									data.getInvHeader():data.getInvShowName();
		String seller_id = data.getSellerIdent();
		String branch = data.getBranchNum();
		String pos_num = data.getPOSNum();
		String tel = data.getTel();
		String address = data.getInvAddress();
		String action = String.valueOf(data.getReceiptPrint());
		String sCreditCardCheck = "";

		if(data_txt_form.invoice_title.getChecked())
			invoice_title = this.invoice_title;
		if(data_txt_form.invoice_num.getChecked()){
			// Splits after two characters, e.g. "AB12345678" gives word "AB" and number
			// "12345678".
			invoice = invoice_num.substring(0, 2);
			invoiceNum = invoice_num.substring(2);
		}
		if(data_txt_form.time.getChecked()){
			// "20240315" gives year "113", month 3, barcode month 4 and day "15". Combined with
			// the example above, the barcode is "11304AB123456780042".
			year = String.valueOf(Integer.valueOf(time.substring(0, 4)) - 1911);
			month = Integer.valueOf(time.substring(4, 6));
			iBarcodeMonth = month%2 == 0?month:month + 1;
			day = time.substring(6, 8);
			iv = new InvoiceCreate(time);
		}else{
			iv = new InvoiceCreate();
		}	
		if(data_txt_form.random.getChecked()){
			random = this.random;
		}	
		if(data_txt_form.seller_id.getChecked())
			seller_id = this.seller_id;
		if(data_txt_form.branch.getChecked()){
			branch = this.branch;
		}
		if(data_txt_form.pos_num.getChecked()){
			pos_num = this.pos_num;
		}
		if(data_txt_form.tel.getChecked()){
			tel = this.tel;
		}
		if(data_txt_form.address.getChecked()){
			address = this.address;
		}
		if(data_txt_form.print_action.getChecked())
			action = this.print_action;
		
		if(data_txt_form.credit_card_check.getChecked())
			sCreditCardCheck = this.sCreditCardCheck;
		iv.setCreditCardCheck(sCreditCardCheck);
		iv.setTaxTotalSale(this.tax_total_sale, data_txt_form.tax_total_sale.getChecked());
		iv.setTaxFreeTotalSale(this.tax_free_total_sale, data_txt_form.tax_free_total_sale.getChecked());
		iv.setTotalTax(this.total_tax, data_txt_form.total_tax.getChecked());
		iv.setTotalAmount(this.amount, data_txt_form.amount.getChecked());
		iv.setInvoiceHeader(invoice_title);
		iv.setYear(year);
		iv.setMonth(month);
		iv.setDay(day);
		iv.setInvoiceWord(invoice);
		iv.setInvoiceNum(invoiceNum);
		iv.setRandom(random);
		iv.setSeller(seller_id);
		// Set before the QR step, so a QR failure must reset it, and it stays true on the
		// allowance path.
		invoiceRenew = true;
		if(!buyer_identify.equals(""))
			iv.setBuyer(buyer_identify);
		iv.setBarCode(year + String.format("%02d", iBarcodeMonth) + invoice + 
				invoiceNum + random);
		iv.setItems(items);
		// Must follow setItems, since the total is derived from the items.
		total_amount = iv.getTotalAmount();

		iv.setBranchNum(branch);
		iv.setPOSNum(pos_num);
		iv.setTel(tel);
		iv.setSerialNum(this.serialNum);
		iv.setAction(action);
		iv.setInvAddress(address);
        iv.setAESKey(aesKey);
        try {
			// QR creator setup failure resets invoiceRenew and reports FF000004; setOutTXTError()
			// returns false, which becomes this method's result.
			iv.setQRCreatr(new InvoiceQRCreater(aesKey));
		} catch (Exception e1) {
			e1.printStackTrace();
			invoiceRenew = false;
			return setOutTXTError("FF000004");
		}
		OneDbarcode = 
				year + String.format("%02d", iBarcodeMonth) + invoice + 
				invoiceNum + random;
		// Adds 1911 back for the XML date, e.g. "113" becomes "2024".
		year = String.valueOf(Integer.valueOf(year) + 1911); // translate to 4 digital year
		
		// Allowance jobs stop here, so xml keeps whatever the previous job built.
		if(action.equals("A")){
			if(AllowanceInvoice(invoice + invoiceNum, this.buyer_name))
				return true;
			else
				return false;
		}
		xml = new XMLHandle();
		xml.xml_path = this.ui.txt_xml_path.getText();
		xml.setInvoiceNumber(invoice + invoiceNum);
		xml.setInvoiceDate(year, String.format("%02d", month), day);
		// Uses the last eight characters of the time string held by iv.
		xml.setInvoiceTime(iv.getTime().substring(iv.getTime().length() - 8));
		xml.setSellerIdentifier(seller_id);
		xml.setSellerName(invoice_title.replace(" ", ""));
		xml.setSellerAddress(address);
		xml.setBuyerIdentifier(buyer_identify);
		xml.setRandomNumber(random);
		xml.setDetailItem(items);
		xml.setTaxTotalSale(this.tax_total_sale, data_txt_form.tax_total_sale.getChecked());
		xml.setTaxFreeTotalSale(this.tax_free_total_sale, data_txt_form.tax_free_total_sale.getChecked());
		xml.setTotalTax(this.total_tax, data_txt_form.total_tax.getChecked());
		xml.setTotalAmount(this.amount, data_txt_form.amount.getChecked());
		return true;
	}
	
	/**
	 * Action "A" passes print mark "Y" because xml was not rebuilt for it. Other actions use the
	 * mark set by BarCodeCheck(). Any exception returns false and leaves invoiceRenew true.
	 */
	public boolean InvoiceHandle() throws SQLException{// create invoice format

		try {
            if(print_action.equals("A")){
                invoicePrintData = iv.create("Y");
            }else{
                invoicePrintData = iv.create(this.xml.getPrintMark());
            }
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		invoiceRenew = false;
		return true;
	}
	
	/**
	 * UI values are the defaults and file values override them when checked. The print mark is "Y"
	 * only when both carrier and pcode are empty, or when the carrier starts with "/" with a buyer
	 * id present and pcode empty. Example: "/ABC1234", buyer "12345678", pcode "" gives "Y". It
	 * always returns true.
	 */
	public boolean BarCodeCheck(String sVehicleType){
		boolean bResult = true;
		String sPCode = this.ui.getPCode();
		String sVehicleBarCode = this.ui.getCarrierBarCode();
		String sTaxID = this.ui.getTaxID();
		JSONObject jObject = new JSONObject();
		if(data_txt_form.pcode.getChecked())
			sPCode = pcode;
		if(data_txt_form.carrier_id.getChecked())
			sVehicleBarCode = carrier_id;
		boolean bVMark = true, bPMark = true;
		if(!sVehicleBarCode.equals(""))
			bVMark = false;
		if(!sPCode.equals(""))
			bPMark = false;
		
		if(sVehicleBarCode.length() > 0 && sVehicleBarCode.charAt(0) == '/'){
			if(!this.buyer_identify.equals(""))
				bVMark = true;
		}
		if(bVMark && bPMark){
			xml.setPrintMark("Y");
		}else{
			xml.setPrintMark("N");
		}
		xml.setNPOBan(sPCode);
		xml.setCarrierID(sVehicleBarCode);
		
		return bResult;
	}
	
	/**
	 * An encoding failure is only logged, so print() still goes on to report success.
	 */
	public void XMLFileOutPut(String sAction){
		try {
			xml.InvoiceXMLFileCreate(sAction);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void setInvalidInvoiceTime(String date, String time) {
		this.invalid_invoice.setCancelTime(date, time);
	}
	@Override
	public void setInvalidInvoiceContent(String[] content) {
		this.invalid_invoice.setCancelContent(content);
	}
	@Override
	public boolean InvalidInvoice(EiprinterUI ui) {
		try{
			EiprinterData data = ui.getData();
			this.invalid_invoice.xml_path = data.getXMLPath();
			if(!this.invalid_invoice.InvalidXMLFileCreate())
				return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Writes four CRLF-separated lines in BIG5 for an 8-character code: Y/N, barcode, serial
	 * number and message. Any other non-null code gives "N", two blank lines and the raw code. A
	 * null code writes nothing. Afterwards the code, barcode and serial are cleared, so a later
	 * call without a new code takes the non-8-character branch.
	 */
	public void outTXTcreate(boolean isSuccess){
		String nextline = "\r\n";
		String outTXTForm = "";
		String filename = "out.txt";
		String encode = "big5";
		EiprinterData data = ui.getData();
		String err_msg = "";
		
		try{
			// isSuccess overrides whatever code was stored before, including a status code from
			// setASBon().
			if(isSuccess){
				out_txt_error = "20000000";
			}
			
			if(out_txt_error != null){
				if(out_txt_error.length() == 8){
					err.DebugMsg("", "printer error code :" + out_txt_error);
					if(out_txt_error.equals("60000000")){
						err_msg = "cover未蓋上";
						outTXTForm += "N" + nextline;
					}else if(out_txt_error.equals("28001200") || out_txt_error.equals("28001500")){
						err_msg = "缺紙";
						outTXTForm += "N" + nextline;
					}else if(out_txt_error.equals("FF000000")){
						err_msg = "發票開完";
						outTXTForm += "N" + nextline;
					}else if(out_txt_error.equals("FF000001")){
						err_msg = "DATA.txt內容錯誤";
						outTXTForm += "N" + nextline;
					}else if(out_txt_error.equals("FF000002")){
						err_msg = "無商品資訊或是商品資訊錯誤";
						outTXTForm += "N" + nextline;
					}else if(out_txt_error.equals("FF000003")){
						err_msg = "LAN port異常";
						outTXTForm += "N" + nextline;
					}else if(out_txt_error.equals("FF000004")){
						err_msg = "發票處理異常";
						outTXTForm += "N" + nextline;				
					}else if(out_txt_error.equals("FF000005")){
						err_msg = "總額異常<=0";
						outTXTForm += "N" + nextline;
					}else if(out_txt_error.equals("FF000006")){
						err_msg = "載具愛心碼驗證異常";
						outTXTForm += "N" + nextline;
					}else if(out_txt_error.equals("FF000007")){
						err_msg = "重複的xml發票編號";
						outTXTForm += "N" + nextline;
					}else if(out_txt_error.equals("FF000010")){
						err_msg = "Exception異常";
						outTXTForm += "N" + nextline;
					}else if(out_txt_error.equals("FF000020")){
						err_msg = "作廢失敗此項已作廢";
						outTXTForm += "N" + nextline;
					}else if(out_txt_error.equals("FF000021")){
						err_msg = "作廢失敗找不到sql紀錄";
						outTXTForm += "N" + nextline;
					}else if(out_txt_error.equals("FF000022")){
						err_msg = "作廢失敗找不到xml檔";
						outTXTForm += "N" + nextline;
					}else if(out_txt_error.equals("FF000023")){
						err_msg = "不可作廢非當期發票";
						outTXTForm += "N" + nextline;
					}else if(out_txt_error.equals("20000000") || 
							 out_txt_error.equals("20000015")){
						err_msg = "指令完成";
						outTXTForm += "Y" + nextline;
					}
					else{
						err_msg = err_msg + "尚未定義的錯誤碼: " + out_txt_error;
						outTXTForm += "N" + nextline;
					}
					outTXTForm += OneDbarcode + nextline;
					outTXTForm += serialNum + nextline;
					outTXTForm += err_msg;
				}
				else{
					outTXTForm += "N" + nextline;
					outTXTForm += nextline;
					outTXTForm += nextline;
					outTXTForm += out_txt_error;
				}
				
		    	System.out.println("outTXTForm: \n" + outTXTForm); // print the out.txt content
				
				EIFunctions.FileOutPut(outTXTForm, path,
						filename, encode);
				out_txt_error = "";
				OneDbarcode = "";
				serialNum = "";
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param err_code
	 * @return false: let the program know that the invoice procedure fails
	 */
	private boolean setOutTXTError(String err_code){
		// Rebuilds the barcode from the current EiprinterData number. File-supplied number and
		// date are used only when they pass the form checks again, and the suffix is the random
		// field, which stays "" unless the file supplied it. It then moves the file to the error
		// folder and writes out.txt. It always returns false, so callers can write "return
		// setOutTXTError(...)".
		try{
			out_txt_error = err_code;
			EiprinterData data = ui.getData();
			String year = String.valueOf(data.getYear());
			int month = data.getMonth();
			String day = data.getDay();
			String invoice = data.getInvoiceWord();
			String invoiceNum = data.getInvCurrentNum();
			
			if(data_txt_form.invoice_num.getChecked() && data_txt_form.
					isInvoiceNumFormOk(invoice_num)){
				invoice = invoice_num.substring(0, 2);
				invoiceNum = invoice_num.substring(2);
			}
			if(data_txt_form.time.getChecked() && data_txt_form.isTimeFormOk(time)){
				year = String.valueOf(Integer.valueOf(time.substring(0, 4)) - 1911);
				month = Integer.valueOf(time.substring(4, 6));
				day = time.substring(6, 8);
			}
			OneDbarcode = year + String.format("%02d", month%2 == 0?month:month + 1) +
					invoice + invoiceNum + random;
			data_txt_form.DataTxt_err.DebugMsg("", "pop_error");
			EIFunctions.FileMove(this.fileName, path, this.errorPath);
			outTXTcreate(false);
		}catch(SQLException e){
			return false;
		}
		return false;
	}
	
	/**
	 * 
	 * @return true if the printer status response reports no error
	 */
	@Override
	public boolean setASBon() {
		// Sends the status command and reads the reply bytes, each formatted as two decimal
		// digits; bytes 60,0,0,0 give "60000000". The first eight digits replace out_txt_error.
		// The three listed codes, an empty reply, a null reply or any exception return false;
		// anything else returns true.
		try{
			
			printer.connection();
			ReceiptPrinter.put("&asb#");
			printer.run();
			Thread.sleep(200);
			ArrayList<Byte> error = printer.getMsg();
			printer.close();
			String temp = "";
			if(error != null){
				for(byte b : error)
					temp += String.format("%02d", b);
				if(temp.length() >= 8){
					temp = temp.substring(0, 8);
					out_txt_error = temp;
				}
				err.DebugMsg(EIFunctions.DateTime(),
						"ASB response: " + temp + " OTE " + out_txt_error);
				if(temp.contains("60000000") || temp.contains("28001200") ||
						temp.contains("28001500")){
					return false;
				}else if(temp.equals("")){
					return false;
				}else{
					return true;
				}
			}
			return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	@Override
	public ArrayList<Byte> getMsg() {
		return printer.getMsg();
	}
	@Override
	public boolean executeESC(String code) {
		// Sends the string unchanged and returns run()'s result, or false on any exception.
		// update() ignores this result.
		boolean sent;
		try{
			printer.connection();
			ReceiptPrinter.put(code);
			sent = printer.run();
			Thread.sleep(200);
			printer.close();
		}
		catch(Exception e){
			return false;
		}
		return sent;
	}
}
