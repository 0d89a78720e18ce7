/*
 * When update is called, reads the data.txt order file in the configured folder and turns it into
 * one of four outcomes: a printed invoice with its XML record, a void of an earlier invoice, a raw
 * command sent to the receipt printer, or showing the UI. Decoded lines are mapped to invoice
 * fields by the 1-based indexes held in DataTXTForm. Values from the file override the defaults
 * kept in EiprinterData. Printing is split into createInvoice, which builds InvoiceCreate and
 * XMLHandle objects and sets invoiceRenew, followed by print, which renders, sends and records
 * them. Every path reports to out.txt through setOutTXTError or outTXTcreate and moves data.txt to
 * the bak or error folder.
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
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;


/**
 * Holds the parsed fields of the current data.txt as mutable instance state, so one instance
 * handles one file at a time. Fields whose option is switched off in the form are not reset and
 * keep their previous value.
 */
public class PrinterObserver implements IObserver{
	/* variable */
	/*
	 * bakPath: bak路徑
	 * errorPath: error路徑
	 * fileName: data.txt的檔案名稱
	 * resolve: 將商品訊息的內容轉成商品清單的剖析器
	 * ui: 使用者介面
	 * printer: 操作印表機功能
	 */
	private String path;
	/**
	 * Relative to the working directory rather than to path; successfully printed files are moved
	 * here, and voids go under xml/invalid/.
	 */
	private final String bakPath = "./bak/";
	/**
	 * Failed files land here; failed voids go under the invalid/ subfolder.
	 */
	private final String errorPath = "./error/";
	private String fileName = "data.txt";
	private IResolve resolve;
	private EiprinterUI ui;
	private ReceiptPrinter printer;
	/**
	 * Printer-ready text built by InvoiceHandle and queued to ReceiptPrinter in print.
	 */
	private String invoicePrintData = "";
	private String currentInvoice = "";
	/* data.txt */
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
    private String sRemark = "";
    /**
     * Total taken from InvoiceCreate in createInvoice; print refuses to continue when it is zero
     * or negative.
     */
    private long total_amount;
    /**
     * Barcode string (ROC year, even period month, invoice word, number, random code) written as
     * the second line of out.txt and cleared after each out.txt write.
     */
    private String OneDbarcode = "";
    /**
     * Built only by createInvoice for non-allowance actions; BarCodeCheck, InvoiceHandle and the
     * duplicate check read it afterwards.
     */
    private XMLHandle xml;
    private allowance Allowance;
    private InvalidInvoice invalid_invoice = new InvalidInvoice();
    public ErrorHandle err = new ErrorHandle();
    private DataTXTForm data_txt_form;
	/**
	 * Pending status code for out.txt. It is set by setOutTXTError or by setASBon's printer reply
	 * and consumed and reset by outTXTcreate.
	 */
	private String out_txt_error;
	private InvoiceCreate iv;
	/**
	 * True from a successful createInvoice until InvoiceHandle renders the invoice. print refuses
	 * to run while it is false, so each created invoice is printed at most once.
	 */
	private boolean invoiceRenew = false;
	/**
	 * Compared against "LAN" in print to decide whether to probe the connection first.
	 */
	private String printer_type;

    /**
     * 建構子，將所需要打印的路徑設定指定資料夾下，將取資料模版設定需要的規格
     * @param path 要取得資料所在的目標路徑
     * @param DTXTF 資料模版
     */
    public PrinterObserver(String path, DataTXTForm DTXTF) {
        // A trailing separator is appended so path + fileName and FileMove calls can concatenate
        // directly.
        this.path = path + "/";
        data_txt_form = DTXTF;
    }

    /**
     * 設置商品訊息的內容所需要的剖析器
     * @param resolve 設置剖析器來解讀data.txt
     * @see #resolve
     */
    @Override
    public void setResolve(IResolve resolve) {
        this.resolve = resolve;
    }

    @Override
    public void setui(EiprinterUI ui) {
        this.ui = ui;
    }

    /**
     * printer_type must be set before print runs, because print calls equals on it.
     */
    @Override
    public void setPrinter(ReceiptPrinter printer, String printer_type) {
        this.printer = printer;
        this.printer_type = printer_type;
    }

    /**
     * 取出模板中各項發票資訊，以便待會新增為發票使用
     * @param lines 要從lines中取出所需要的訂單資訊
     */
    private void getInfoFromDataTXT(List<String> lines) {
    	boolean checker = true;
        // Form indexes are 1-based, hence the -1. A line index past the end of the file throws
        // IndexOutOfBoundsException, which update turns into FF000001. The is...Ok checks do not
        // stop parsing; update inspects DataTxt_err's error pool after this method returns.
        serialNum = lines.get(data_txt_form.serial_num.getIndex() - 1).trim();
    	data_txt_form.isOptionEmpty(data_txt_form.serial_num.Label.getText().trim(), serialNum);
    	
        // The buyer ID is always read and checked against length 8, whatever its checkbox says.
        buyer_identify = lines.get(data_txt_form.buyer_id.getIndex() - 1).trim();
        data_txt_form.isNumberFormOk(data_txt_form.buyer_id.Label.getText().trim(), buyer_identify, 8);
        
        if(data_txt_form.print_action.getChecked()) {
        	print_action = lines.get(data_txt_form.print_action.getIndex() - 1).trim();
        }
        
        if(data_txt_form.invoice_title.getChecked()){
        	invoice_title = lines.get(data_txt_form.invoice_title.getIndex() - 1).trim();
        	data_txt_form.isOptionEmpty(data_txt_form.invoice_title.Label.getText(), invoice_title);
        }
        
        if(data_txt_form.tel.getChecked()) {
        	tel = lines.get(data_txt_form.tel.getIndex() - 1).trim();
        	data_txt_form.isOptionEmpty(data_txt_form.tel.Label.getText(), tel);
        }
        
        if(data_txt_form.address.getChecked()) {
        	address = lines.get(data_txt_form.address.getIndex() - 1).trim();
        	data_txt_form.isOptionEmpty(data_txt_form.address.Label.getText(), address);
        }
        
        if(data_txt_form.branch.getChecked()) {
        	branch = lines.get(data_txt_form.branch.getIndex() - 1).trim();
        	data_txt_form.isOptionEmpty(data_txt_form.branch.Label.getText(), branch);
        }
        
        if(data_txt_form.pos_num.getChecked()) {
        	pos_num = lines.get(data_txt_form.pos_num.getIndex() - 1).trim();
        	data_txt_form.isOptionEmpty(data_txt_form.pos_num.Label.getText(), pos_num);
        }
        
        // Carrier and donation code are only taken when the buyer ID is blank (spaces ignored).
        // With a buyer ID they are cleared, so an invoice never carries both.
        if(buyer_identify.replaceAll(" ", "").equals("")) {
        	if(data_txt_form.carrier_id.getChecked()) {
            	carrier_id = lines.get(data_txt_form.carrier_id.getIndex() - 1).trim();
            	
            	data_txt_form.isCarrierFormOk(carrier_id);
            }
        	
            if(data_txt_form.pcode.getChecked()) {
            	pcode = lines.get(data_txt_form.pcode.getIndex() - 1).trim();
            	data_txt_form.isNumberFormOk(data_txt_form.pcode.Label.getText(), pcode, 0);
            }
        }else {
        	carrier_id = "";
        	pcode = "";
        }
        
        if(data_txt_form.seller_id.getChecked()) {
        	seller_id = lines.get(data_txt_form.seller_id.getIndex() - 1).trim();
        	data_txt_form.isNumberFormOk(data_txt_form.seller_id.Label.getText(), seller_id, 8);
        }
        
        // A file-supplied invoice number is split later into a two-character word and the digits
        // (see createInvoice and setOutTXTError).
        if(data_txt_form.invoice_num.getChecked()) {
            invoice_num = lines.get(data_txt_form.invoice_num.getIndex() - 1).trim();
            data_txt_form.isInvoiceNumFormOk(invoice_num);
        }

        if(data_txt_form.random.getChecked()) {
            random = lines.get(data_txt_form.random.getIndex() - 1).trim();
            data_txt_form.isNumberFormOk(data_txt_form.random.Label.getText(), random, 4);
        }
        
        if(data_txt_form.time.getChecked()) {
            time = lines.get(data_txt_form.time.getIndex() - 1).trim();
            data_txt_form.isTimeFormOk(time);
        }
        
        if(data_txt_form.amount.getChecked()) {
        	amount = lines.get(data_txt_form.amount.getIndex() - 1).trim();
        	data_txt_form.isNumberFormOk(data_txt_form.amount.Label.getText(), amount, 0);
        }
        
        if(data_txt_form.tax_total_sale.getChecked()) {
        	tax_total_sale = lines.get(data_txt_form.tax_total_sale.getIndex() - 1).trim();
        	data_txt_form.isNumberFormOk(data_txt_form.tax_total_sale.Label.getText(), tax_total_sale, 0);
        }
        
        if(data_txt_form.tax_free_total_sale.getChecked()) {
            tax_free_total_sale = lines.get(data_txt_form.tax_free_total_sale.getIndex() - 1).trim();
            data_txt_form.isNumberFormOk(data_txt_form.tax_free_total_sale.Label.getText(), tax_free_total_sale, 0);
        }
        
        if(data_txt_form.total_tax.getChecked()) {
            total_tax = lines.get(data_txt_form.total_tax.getIndex() - 1).trim();
            data_txt_form.isNumberFormOk(data_txt_form.total_tax.Label.getText(), total_tax, 0);
        }
        
        if(data_txt_form.buyer_name.getChecked()) {
        	buyer_name = lines.get(data_txt_form.buyer_name.getIndex() - 1).trim();
        }
        
        if(data_txt_form.credit_card_check.getChecked()) {
	    	sCreditCardCheck = lines.get(data_txt_form.credit_card_check.getIndex() - 1).trim();
        }
    	
        if(data_txt_form.remark.getChecked()) {
        	sRemark = lines.get(data_txt_form.remark.getIndex() - 1).trim();
        }
    }

    /**
     * 檢查提供的日期是否在可作廢的發票期間
     * @param cancel_invoice_date 要去查詢此日期的發票期別
     * @return true 日期不在期別內 || false 日期在期別內
     */
    private boolean isOutOfPeriod(String cancel_invoice_date) {
        // Expects the date to start with yyyyMM. Shorter or non-numeric input throws, and search
        // turns that into a failure only if it is a NullPointerException.
        int cidy = Integer.valueOf(cancel_invoice_date.substring(0, 4));
        int cidm = Integer.valueOf(cancel_invoice_date.substring(4, 6));
        int current_month_start = 0;
        int current_month_end = 0;
        int pre_month_start = 0;
        int pre_month_end = 0;
        // Periods are two-month blocks starting at odd months: month 5 gives 5 to 6, and month 6
        // also gives 5 to 6.
        int temp_month = Integer.valueOf(EIFunctions.DateTime("MM"));
        if (temp_month % 2 == 1) {
            current_month_start = temp_month;
            current_month_end = temp_month + 1;
        } else {
            current_month_start = temp_month - 1;
            current_month_end = temp_month;
        }
        int year = Integer.valueOf(EIFunctions.DateTime("yyyy"));
        int day = Integer.valueOf(EIFunctions.DateTime("dd"));
        // During the first 15 days of an odd month the previous period is still accepted: in month
        // 5, day 10, months 3 to 4 of the same year pass. In January it is November to December of
        // the previous year.
        if (temp_month % 2 == 1 && day <= 15) {
            int pre_year = year;
            if (temp_month == 1) {
                pre_year = year - 1;
                pre_month_start = 11;
                pre_month_end = 12;
            } else {
                pre_month_start = temp_month - 2;
                pre_month_end = temp_month - 1;
            }
            if (cidy == pre_year) {
                if (pre_month_start <= cidm && cidm <= pre_month_end) {
                    return false;
                }
            }
        }
        if (cidy == year) {
            if (current_month_start <= cidm && cidm <= current_month_end) {
                return false;
            }
        }
        // Reached when the date matches neither the current period nor an allowed previous one.
        return true;
    }

    /**
     * 去歷史紀錄裡找尋相對應的發票，並完成作廢
     * @param invoice_num 要作廢的發票號碼
     * @param time 該發票被開立時的時間
     */
    public void search(String invoice_num, String time) {
        // Each outcome moves data.txt and writes out.txt: FF000023 outside the period, FF000021
        // not found, FF000020 already voided, FF000010 void XML failed, FF000022 on a
        // NullPointerException, and 20000000 on success.
        try {
            this.invoice_num = invoice_num;
            
            if (isOutOfPeriod(time))
            {
                if(ui.EI_setting.WarningMessage.checker)
                    err.ErrorPop("不可作廢非當期發票");
                else
                    err.DebugMsg("", "不可作廢非當期發票");
                
                EIFunctions.FileMove(fileName, path, errorPath + "invalid/");
                setOutTXTError("FF000023");
            }
            else
            {
                // History is looked up under the XML path typed in the UI. The returned row has at
                // least six columns, and column 5 is "N" while the invoice is still active.
                History find = new History(ui.txt_xml_path.getText());
                String[] content = find.searchInvoice(invoice_num, time);
                if (content != null) {
                    if (content[5].equals("N")) {
                        setInvalidInvoiceContent(content);
                        String date;
                        String now;
                        
                        date = EIFunctions.DateTime("yyyyMMdd");
                        now = EIFunctions.DateTime("HH:mm:ss");
                        // The cancel time is stamped with the current clock, not the invoice time;
                        // both setters must run before InvalidInvoice writes the file.
                        setInvalidInvoiceTime(date, now);
                        
                        if (!InvalidInvoice(ui)) {
                            if (ui.EI_setting.WarningMessage.checker) {
                                err.ErrorPop("作廢失敗");
                            } else {
                                err.DebugMsg("", "作廢失敗");
                            }
                            EIFunctions.FileMove(fileName, path, errorPath + "invalid/");
                            setOutTXTError("FF000010");
                            return;
                        }
                        
                        if (ui.EI_setting.WarningMessage.checker) {
                            err.ErrorPop("作廢完成");
                        } else {
                            err.DebugMsg("", "作廢完成");
                        }
                        EIFunctions.FileMove(fileName, path, bakPath + "xml/invalid/");
                        setOutTXTError("20000000");
                    } else {
                        if (ui.EI_setting.WarningMessage.checker) {
                            err.ErrorPop("此款項已經作廢!");
                        } else {
                            err.DebugMsg("", "此款項已經作廢!");
                        }
                        EIFunctions.FileMove(fileName, path, errorPath + "invalid/");
                        setOutTXTError("FF000020");
                    }
                } else {
                    if (ui.EI_setting.WarningMessage.checker) {
                        err.ErrorPop("找不到資料喔!!");
                    } else {
                        err.DebugMsg("", "找不到資料喔!!");
                    }
                    err.DebugMsg("", "找不到sql");
                    EIFunctions.FileMove(fileName, path, errorPath + "invalid/");
                    setOutTXTError("FF000021");
                }
            }
        }
        catch(NullPointerException e){
            // Any null met along the way (UI settings, history row, paths) ends here and is
            // reported as a missing file.
            e.printStackTrace();
            if(ui.EI_setting.WarningMessage.checker){
                err.ErrorPop("找不到資料喔!!");
            }else{
                err.DebugMsg("", "找不到資料喔!!");
            }
            err.DebugMsg("", "檔案缺失");
            EIFunctions.FileMove(fileName, path, errorPath + "invalid/");
            setOutTXTError("FF000022");
        }
    }

    private boolean isValidUTF8(FileInputStream fs){
        FileChannel channel = null;
        ByteBuffer byteBuffer = null;
        try {
            fs.getChannel();
            byteBuffer = ByteBuffer.allocate((int) channel.size());
            Charset charset = Charset.availableCharsets().get("UTF-8");
            CharsetDecoder decoder = charset.newDecoder();
            decoder.decode(byteBuffer);
            channel.close();
        }
        catch(Exception e){
            return false;
        }
        return true;
    }

    /**
     * 創建發票列印熱感發票資料並執行列印
     */
    @Override
    public void update() {
        // Order of work: decode the file, dispatch special actions, parse fields, validate, check
        // the invoice pool, resolve items, create the invoice, then print. Every early return has
        // already written out.txt.
        try {
            String line = null;
            List<String> lines = new ArrayList<String>();
            int count = 0;
            
        	EiprinterData eiData = ui.getData();
        	
            FileInputStream input = new FileInputStream(
            		new File(path + fileName));
            
            // Charset setting 0 to 3 picks Big5, UTF-8, UTF-16 or UTF-32; any other value keeps
            // Big5.
            String sCharset = "Big5";
            switch(eiData.getCharsetType()) {
	            case 0:
	            	sCharset = "Big5";
	            	break;
	            case 1:
	            	sCharset = "UTF-8";
	            	break;
	            case 2:
	            	sCharset = "UTF-16";
	            	break;
	            case 3:
	            	sCharset = "UTF-32";
	            	break;
            }
	        // Malformed byte sequences are dropped silently instead of throwing, so a file in the
	        // wrong encoding still yields lines, possibly with missing characters.
	        CharsetDecoder decoder = Charset.forName(sCharset).newDecoder();   
	        decoder.onMalformedInput(CodingErrorAction.IGNORE);
	        
            InputStreamReader reader = new InputStreamReader(input, decoder);
            try (BufferedReader bufferedReader = new BufferedReader(reader)) {
                while ((line = bufferedReader.readLine()) != null) {
                    lines.add(line);
                }
            }
            
            if(data_txt_form.print_action.getChecked()) {
            	print_action = lines.get(data_txt_form.print_action.getIndex() - 1).trim();
	            if (print_action.equals("C")) {
	                ui.show();
	                EIFunctions.FileDel(path + fileName);
	                return;
	            }else if(print_action.equals("D")) {
	            	err.DebugMsg("", "command D executing");
	            	// For D the second line is read as the invoice date and the third as its
	            	// number, regardless of the configured field indexes.
	            	String date = lines.get(1);
	            	String invoice_num = lines.get(2);
	            	search(invoice_num, date);
	            	return;
	            }else if(print_action.equals("ESC command")){
	            	String esc_commands = lines.get(1);
	            	System.out.println(esc_commands);
	            	executeESC(esc_commands);
	            	EIFunctions.FileDel(path + fileName);
	            	return;
	            }
            }
            
            // Missing lines for any enabled field abort with FF000001 before any validation
            // message is shown.
            try {
            	getInfoFromDataTXT(lines);
            }catch(IndexOutOfBoundsException e) {
            	data_txt_form.DataTxt_err.DebugMsg("", "error in catch");
            	setOutTXTError("FF000001");
            	return;
            }
            
            // Validation problems collected while parsing are either shown in a popup or logged,
            // depending on the warning setting, and the file is rejected as FF000001.
            if(!data_txt_form.DataTxt_err.isErrorPoolEmpty()) {
	        	if(ui.EI_setting.WarningMessage.checker) {
	        		data_txt_form.DataTxt_err.ErrorPop();
	        	}else {
	        		data_txt_form.DataTxt_err.DebugMsg("", data_txt_form.DataTxt_err.getErrorPool());
	        	}
        		setOutTXTError("FF000001");
        		return;
	        }
            
            // The local invoice pool is only consulted when the file does not supply its own
            // invoice number.
            if(!data_txt_form.invoice_num.getChecked()) {
            	EiprinterData data = ui.getData();
	            if (!data.checkCurrentInvoiceRemindValid()) {
	                ui.show();
	                ui.showDialog("發票號碼已開完");
	                setOutTXTError("FF000000");
	                return;
	            }
	            ui.redraw();
	            // Short pause after redraw, apparently to let the UI repaint; an interrupt is
	            // reported as FF0000FF.
	            Thread.sleep(100);
        	}
            
            List<Item> lists = new ArrayList<Item>();
            if (resolve != null) {
                // Items start at the good_start line (converted to 0-based). Without a resolver
                // the list stays empty and the file is rejected as FF000002.
                lists = resolve.resolveData(lines, data_txt_form.good_start.getIndex() - 1, data_txt_form.item_remark.CheckBox.isSelected());
            }
            if (lists == null || lists.size() == 0) {
                setOutTXTError("FF000002");
                return;
            }
            if (lists.size() > 0) {
                try {
                    // Continues to printing when createInvoice succeeds, or when it fails but
                    // leaves invoiceRenew set, which happens when AllowanceInvoice finds no
                    // history row.
                    if (!createInvoice(lists) && !invoiceRenew) {
                        return;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    setOutTXTError("FF0000FF");
                    return;
                }
            }
        } catch (IOException ioe) {
            // IOException covers both a missing file and a file held by another process.
            ui.show();
            ui.showDialog("檔案正由另一個程序使用。"+
					" 程序無法存取檔案, 或是檔案格式不符, 請使用windows ansi格式");
            ioe.printStackTrace();
            setOutTXTError("FF0000FF");
            return;
        } catch (InterruptedException | SQLException e1){
        	setOutTXTError("FF0000FF");
        	return;
        }
        
        // Printing is attempted here even if print fails; afterwards the carrier and donation code
        // inputs are cleared and the next number and remaining count are shown.
        EiprinterData data = ui.getData();
        err.DebugMsg(EIFunctions.DateTime(), "Always print mode");
        print();
        ui.clearCarrierAndPCode();
        try {
			ui.label_current_iv.setText("下一張發票號碼: " + data.getCurrentInvoiceNumber());
			ui.label_remainder.setText("可用發票張數: " + data.getRemindInvoiceNumber());
	}catch (SQLException e) {
	        e.printStackTrace();
	    }
    }
    
    /**
     * 查詢印表機狀態，失敗時每隔500ms重試
     * @param count 重試次數
     * @return 印表機是否可用
     */
    public boolean retry(int count) {
    	// Waits 500 ms before each of up to count status queries, so retry(5) waits at least 2.5 s
    	// before giving up. A count of zero or less returns false at once. A failed query leaves
    	// the printer's code in out_txt_error.
    	try {
    	for(int c = 1 ; c <= count ; c++) {
    		Thread.sleep(500);
	    	if(setASBon()) {
	    		return true;
	    	}
        	err.DebugMsg("", "retry time: " + c);
    	}
    	return false;
    	}catch(InterruptedException e) {
    		e.printStackTrace();
    		return false;
    	}
    }

    @Override
    public boolean print() {
        // For every action except A this fills the XML print mark, NPO code and carrier; A leaves
        // xml untouched because createInvoice builds none for allowances.
        if(!print_action.equals("A")){
            BarCodeCheck(ui.getCarrierType());
        }
        
        // Guards against printing without a fresh createInvoice, including a second print of the
        // same invoice after InvoiceHandle cleared the flag.
        if(!invoiceRenew){
        	if(ui.EI_setting.WarningMessage.checker)
        		err.ErrorPop("尚未給予發票內容");
        	else
        		err.DebugMsg("", "尚未給予發票內容");
        	return false;
        }
        
        try{
			// A LAN printer is only probed here: opened, held 500 ms and closed. An unreachable
			// printer yields FF000003 before anything is rendered.
			if (printer_type.equals("LAN")){
		        if(!printer.connection()) {
		        	return setOutTXTError("FF000003");
		        }
		        Thread.sleep(500);
		        printer.close();
			}
		}catch(InstantiationException | IllegalAccessException |InterruptedException | ClassNotFoundException e) {
			return setOutTXTError("FF0000FF");
		}
        
        try {
            // Renders the invoice and clears invoiceRenew; the total check comes after rendering,
            // so a zero total still consumes the flag.
            if (!InvoiceHandle()) {
                ui.show();
                ui.showDialog("發票列印錯誤, 請回傳log.txt");
                return setOutTXTError("FF000004");
            }
            if (total_amount <= 0) {
                return setOutTXTError("FF000005");
            }
        } catch (SQLException e) {
            return setOutTXTError("FF0000FF");
        }
        try{
            // A number already present in history for the same day stops the print with FF000007.
            if(isXMLInvoiceNumberConflict()){
                if(ui.EI_setting.WarningMessage.checker)
                    err.ErrorPop("重複的xml發票編號");
                else
                    err.DebugMsg(EIFunctions.DateTime(), "重複的xml發票編號");
                return setOutTXTError("FF000007");
            }
            // With port detection on, the printer status must be good both before and after
            // printing. On failure out.txt is written with the code setASBon captured, and
            // data.txt stays where it is.
            if (ui.EI_setting.portDetect.checker && !retry(5)) {
            	outTXTcreate(false);
	            return false;
	        }
            
    		printer.connection();
            // put is static, so the queued text is shared by the ReceiptPrinter class; connection
            // must be opened before run sends it.
            ReceiptPrinter.put(invoicePrintData);
            boolean printed = printer.run();
            Thread.sleep(500);
            printer.close();
            if (!printed) {
                return setOutTXTError("FF000004");
            }
            
            if (ui.EI_setting.portDetect.checker && !retry(5)) {
            	outTXTcreate(false);
	            return false;
	        }
            
            String sAction = "";
            // Chooses the XML message type: empty or Y gives 0401 (issue) and D gives 0501 (void),
            // with an A or C prefix by buyer. Any other action leaves it empty.
            if (print_action.equals("Y") || print_action.equals("")) {
                if (iv.getBuyer() != "00000000") {
                    sAction = "A0401";
                } else {
                    sAction = "C0401";
                }
            } else if (print_action.equals("D")) {
                if (iv.getBuyer() != "00000000") {
                    sAction = "A0501";
                } else {
                    sAction = "C0501";
                }
            }

            // The invoice XML is written and the pool advanced only for plain issues: never for A
            // or IA, and never for R, S or N when the action field is enabled.
            if((!data_txt_form.print_action.getChecked() ||
            			(!print_action.equals("R") && !print_action.equals("S") && !print_action.equals("N"))) &&
            			!print_action.equals("A") && !print_action.equals("IA")){
                XMLFileOutPut(sAction);
                EiprinterData data = ui.getData();
                // After the number is advanced, running out of numbers is reported as FF000000.
                // That call also moves data.txt to the error folder and writes out.txt before the
                // success move and write below.
                if (data.addInvCurrentNum(data_txt_form.invoice_num.getChecked()) && !data.checkCurrentInvoiceRemindValid()) {
                    ui.show();
                    ui.showDialog("發票號碼已開完");
                    setOutTXTError("FF000000");
                }
            }
            // Success archives data.txt under bak and writes a Y status line to out.txt.
            EIFunctions.FileMove(fileName, path, bakPath);
            outTXTcreate(true);
            return true;

        } catch (Exception e) {
            return setOutTXTError("FF0000FF");
        }
    }

    private boolean isXMLInvoiceNumberConflict()
    {
        // Only issue actions ("" or Y) are checked; the lookup date is the file's time or today's
        // yyyyMMdd date.
        if(print_action.equals("") || print_action.equals("Y"))
        {
            String xml_invoice_num = xml.getInvoiceNumber();
            String time = "";
            if(this.time.equals(""))
                time = EIFunctions.DateTime("yyyyMMdd");
            else
                time = this.time;
            History find = new History(ui.txt_xml_path.getText());
            String[] content = find.searchInvoice(xml_invoice_num, time);
            if(content != null)
                return true;
        }
        return false;
    }

    public boolean AllowanceInvoice(String invoice_num, String buyer_name) {
        // Allowance path: confirms through history that the invoice can take an allowance, copies
        // its creation time into iv, and sets the buyer name only for the ten-zero buyer ID.
        History find = new History(ui.txt_xml_path.getText());
        AllowanceItem data = find.searchAllowance(invoice_num);
        // In sample-print mode the history lookup result is not used and the file's own time is
        // taken instead.
        if(ui.getData().getSamplePrint() == 1){
            iv.setBuyerName(buyer_name);
            iv.setInvoiceCreateTime(time);
            new allowance();
            return true;
        }
        if (data != null) {
            // A row that is found but not allowable rejects with FF000020, moves the file and
            // clears invoiceRenew so update stops. A missing row returns false with invoiceRenew
            // still set.
            if (data.isAllowance) {
                if(data.buyer_id.equals("0000000000"))
                        iv.setBuyerName(buyer_name);
                iv.setInvoiceCreateTime(data.invoice_date);
                new allowance();
                return true;
            } else {
                if (ui.EI_setting.WarningMessage.checker) {
                    err.ErrorPop("此款項已經作廢!");
                } else {
                    err.DebugMsg("", "此款項已經作廢!");
                }
                setOutTXTError("FF000020");
                EIFunctions.FileMove(fileName, path, errorPath + "invalid/");
                invoiceRenew = false;
                return false;
            }
        }
        return false;
    }

    /**
     * 創建發票，設定發票與xml的資訊
     * @param items 創建發票商品訊息
     * @return 是否創建成功
     * @throws SQLException 不明的SQL資料庫錯誤
     */
    public boolean createInvoice(List<Item> items) throws SQLException {
        // Starts from the defaults stored in EiprinterData, overrides each one whose form checkbox
        // is on with the value parsed from data.txt, then loads the result into a new
        // InvoiceCreate and, except for allowance A, a new XMLHandle.
        EiprinterData data = ui.getData();
        String invoiceNum = data.getCurrentInvoiceNumberWithoutWord();
        Random ran = new SecureRandom();
        // Four-digit random code, zero-padded: a draw of 7 becomes "0007". A file-supplied random
        // code replaces it below.
        String random = String.format("%04d", ran.nextInt(10000));
        String aesKey = data.getAesKey();
        String chineseCode = "0";
        String invoice = data.getInvoiceWord();
        String year = String.valueOf(data.getYear());
        int month = data.getMonth();
        int iBarcodeMonth = 0;
        // The barcode carries the even month closing the two-month period: month 3 becomes 4, and
        // month 4 stays 4.
        if (month % 2 == 0) {
            iBarcodeMonth = month;
        } else {
            iBarcodeMonth = month + 1;
        }
        String day = data.getDay();
        int totalAmount = 0;
        int totalSale = 0;
        int qrCodeProductCount = 0;
        String qrStrlist1 = "";
        String qrStrlist2 = "";
        int qrCode2Len = 0;
        String invoice_title = (data.getInvShowName() != "" && data.getInvShowName().length() > 0) ? data.getInvShowName() : data.getInvHeader();
        // The seller name written into the XML has its spaces removed later; a file-supplied title
        // replaces both the printed title and this header.
        String invoice_head = data.getInvHeader();
        String seller_id = data.getSellerIdent();
        String branch = data.getBranchNum();
        String pos_num = data.getPOSNum();
        String tel = data.getTel();
        String address = data.getInvAddress();
        String action = String.valueOf(data.getReceiptPrint());
        String sCreditCardCheck = "";
        String sRemark = "";
        
        if(data_txt_form.invoice_title.getChecked()) {
        	invoice_title = this.invoice_title;
        	invoice_head = this.invoice_title;
        }
        // For example "AB12345678" splits into word "AB" and number "12345678". A value shorter
        // than two characters throws.
        if(data_txt_form.invoice_num.getChecked()) {
        	invoice = invoice_num.substring(0, 2);
        	invoiceNum = invoice_num.substring(2);
        }
        
        if(data_txt_form.time.getChecked()) {
        	// The file time is yyyyMMdd... Gregorian, so 1911 is subtracted to get the ROC year
        	// used on invoices: 2024 becomes "113".
        	year = String.valueOf(Integer.valueOf(time.substring(0, 4)) - 1911);
        	month = Integer.valueOf(time.substring(4, 6));
        	if (month % 2 == 0) {
                iBarcodeMonth = month;
            } else {
                iBarcodeMonth = month + 1;
            }
            day = time.substring(6, 8);
        	iv = new InvoiceCreate(time);
        }else {
        	iv = new InvoiceCreate();
        }
        if(data_txt_form.random.getChecked()) {
        	random = this.random;
        }
        if(data_txt_form.seller_id.getChecked()) {
    		seller_id = this.seller_id;
    	}
    	if(data_txt_form.branch.getChecked()) {
    		branch = this.branch;
    	}
    	if(data_txt_form.pos_num.getChecked()) {
    		pos_num = this.pos_num;
    	}
    	if(data_txt_form.tel.getChecked()) {
    		tel = this.tel;
    	}
    	if(data_txt_form.address.getChecked()) {
    		address = this.address;
    	}
    	if(data_txt_form.print_action.getChecked()) {
    		action = print_action;
    	}
    	if(data_txt_form.credit_card_check.getChecked()) {
    		sCreditCardCheck = this.sCreditCardCheck;
    	}
        iv.setCreditCardCheck(sCreditCardCheck);
    	if(data_txt_form.remark.getChecked()) {
    		sRemark = this.sRemark;
    	}
        iv.setRemark(sRemark);
    	iv.setTaxTotalSale(tax_total_sale, data_txt_form.tax_total_sale.getChecked());
    	iv.setTaxFreeTotalSale(tax_free_total_sale, data_txt_form.tax_free_total_sale.getChecked());
    	iv.setTotalTax(total_tax, data_txt_form.total_tax.getChecked());
    	iv.setTotalAmount(amount, data_txt_form.amount.getChecked());
    	
    	iv.setInvoiceHeader(invoice_title);
        iv.setAllowanceHeader(invoice_head);
        iv.setYear(year);
        iv.setMonth(month);
        iv.setDay(day);
        iv.setInvoiceWord(invoice);
        iv.setInvoiceNum(invoiceNum);
        iv.setRandom(random);
        iv.setSeller(seller_id);
    	
        // Set before the buyer, barcode and QR steps, so a later failure must clear it again, as
        // the QR branch does.
        invoiceRenew = true;
        
        // Without a buyer ID iv keeps whatever buyer default InvoiceCreate has.
        if(!buyer_identify.equals("")){
            iv.setBuyer(buyer_identify);
        }
        // Example: year "113", month 3, word "AB", number "12345678", random "0042" gives
        // "11304AB123456780042".
        iv.setBarCode(year + String.format("%02d", iBarcodeMonth) + invoice + invoiceNum + random);
        iv.setItems(items);
        total_amount = iv.getTotalAmount();
        iv.setBranchNum(branch);
        iv.setPOSNum(pos_num);
        iv.setTel(tel);
        iv.setSerialNum(serialNum);
        iv.setAction(action);
        iv.setInvAddress(address);
        iv.setAESKey(aesKey);
        try{
            iv.setQRCreatr(new InvoiceQRCreater(aesKey));
        }catch(Exception e){
            e.printStackTrace();
            // A QR creator that cannot be built from the AES key aborts with FF000004;
            // invoiceRenew is cleared first so print will not proceed.
            invoiceRenew = false;
            return setOutTXTError("FF000004");
        }
        // Saved for out.txt before year is converted back to Gregorian for the XML date.
        OneDbarcode = year + String.format("%02d", iBarcodeMonth) + invoice + invoiceNum + random;
        year = String.valueOf(Integer.valueOf(year)  + 1911);
        // Action A only validates the allowance and builds no XML; any other action fills a new
        // XMLHandle, which print later writes out.
        if(action.equals("A")){
            if(AllowanceInvoice(invoice + invoiceNum, buyer_name)){
                return true;
            }else{
                return false;
            }
        }else{
            xml = new XMLHandle();
            xml.xml_path = ui.txt_xml_path.getText();
            xml.setInvoiceNumber(invoice + invoiceNum);
            xml.setInvoiceDate(year, String.format("%02d", month), day);
            // Takes the last eight characters of iv's time string as the XML invoice time, i.e. an
            // HH:mm:ss tail.
            xml.setInvoiceTime(iv.getTime().substring(iv.getTime().length() - 8));
            xml.setSellerIdentifier(seller_id);
            xml.setSellerName(invoice_head.replace(" " , ""));
    		xml.setSellerAddress(address);
            xml.setBuyerIdentifier(buyer_identify);
            xml.setRandomNumber(random);
            xml.setDetailItem(items);
        	xml.setTaxTotalSale(tax_total_sale, data_txt_form.tax_total_sale.getChecked());
        	xml.setTaxFreeTotalSale(tax_free_total_sale, data_txt_form.tax_free_total_sale.getChecked());
        	xml.setTotalTax(total_tax, data_txt_form.total_tax.getChecked());
        	xml.setTotalAmount(amount, data_txt_form.amount.getChecked());
            return true;
        }
    }

    /**
     * 將發票轉為需要列印的格式
     * @return 是否轉換成功
     * @throws SQLException 不明的SQL資料庫錯誤
     */
    public boolean InvoiceHandle() throws SQLException {
        try {
            // Allowances are rendered with print mark "Y"; other invoices use the mark
            // BarCodeCheck stored in xml, so BarCodeCheck must run first.
            if (print_action.equals("A")) {
                invoicePrintData = iv.create("Y");
                
            } else {
                invoicePrintData = iv.create(xml.getPrintMark());
                
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Cleared only after a successful render, so a render exception leaves the invoice
        // pending.
        invoiceRenew = false;
        return true;
    }

    public boolean BarCodeCheck(String sVehicleType){

        // Always returns true; the result only comes through the XML fields it sets.
        boolean bResult = true;
        String sPCode = ui.getPCode();
        String sVehicleBarCode = ui.getCarrierBarCode();
        ui.getTaxID();
        
        // File-supplied donation code and carrier replace the values typed in the UI when their
        // fields are enabled.
        if(data_txt_form.pcode.getChecked()) {
        	sPCode = pcode;
        }
    	if(data_txt_form.carrier_id.getChecked()) {
    		sVehicleBarCode = carrier_id;
    	}
        boolean bVMark = true;
        boolean bPMark = true;

        // A non-empty carrier or donation code marks the invoice as not printed ("N").
        if(!sVehicleBarCode.equals("")){
          bVMark = false;
        }
        if(!sPCode.equals("")){
            bPMark = false;
        }
        // A carrier starting with '/' is ignored for the mark when a buyer ID is present: carrier
        // "/ABC1234", buyer "12345678", no code gives mark "Y".
        if(sVehicleBarCode.length() > 0 && sVehicleBarCode.charAt(0) == '/'){
            if(!buyer_identify.equals("")) {
                bVMark = true;
            }
        }

        // Carrier ID and NPO code are stored in the XML even when the mark ends up "Y".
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
     * 建立發票的xml檔案
     * @param sAction xml的訊息類別
     */
    public void XMLFileOutPut(String sAction) {
        // An encoding failure is only printed; callers get no signal that the XML file was not
        // written.
        try {
            xml.InvoiceXMLFileCreate(sAction);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void setInvalidInvoiceTime(String date, String time) {
        // Must be called, together with setInvalidInvoiceContent, before InvalidInvoice writes the
        // void XML.
        invalid_invoice.setCancelTime(date, time);
    }
    @Override
    public void setInvalidInvoiceContent(String[] content) {
        // Takes the history row found by search unchanged as the void record's content.
        invalid_invoice.setCancelContent(content);
    }
    @Override
    public boolean InvalidInvoice(EiprinterUI ui) {
        try {
            // Writes the void XML under the XML path stored in EiprinterData, which can differ
            // from the UI path used for the history lookup in search.
            EiprinterData data = ui.getData();
            invalid_invoice.xml_path = data.getXMLPath();
            if (!invalid_invoice.InvalidXMLFileCreate()) {
                return false;
            }
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    public void outTXTcreate(boolean isSuccess) {
    	// out.txt is written in Big5 with CRLF lines: Y or N, the barcode, the serial number and a
    	// message. Example: code FF000005 gives "N", barcode, serial number, then "總額異常<=0".
    	String nextline = "\r\n";
    	String outTXTForm = "";
    	String filename = "out.txt";
    	String encode = "big5";
    	ui.getData();
    	
    	String err_msg = "";
    	
    	try {
    		// A success call overrides any pending code with 20000000.
    		if(isSuccess) {
    			out_txt_error = "20000000";
    		}
    		// With no pending code (null) nothing is written and the stored barcode and serial
    		// number are kept.
    		if(out_txt_error != null) {
    			// Eight-character codes are translated into messages; codes of any other length
    			// produce N, two empty lines and the raw code.
    			if(out_txt_error.length() == 8) {
		    		err.DebugMsg("", "printer error code :" + out_txt_error);
		        	if(out_txt_error.equals("60000000")) {
		        		err_msg = "cover未蓋上";
		        		outTXTForm += "N" + nextline;
		        	}else if(out_txt_error.equals("28001200") || out_txt_error.equals("28001500")) {
		        		err_msg = "缺紙";
		        		outTXTForm += "N" + nextline;
		        	}else if(out_txt_error.equals("FF000000")) {
		        		err_msg = "發票開完";
		        		outTXTForm += "N" + nextline;
		        	}else if(out_txt_error.equals("FF000001")) {
		        		err_msg = "DATA.txt內容錯誤";
		        		outTXTForm += "N" + nextline;
		        		ui.show();
		        		ui.showDialog(err_msg);
		        	}else if(out_txt_error.equals("FF000002")) {
		        		err_msg = "無商品資訊或是商品資訊錯誤";
		        		outTXTForm += "N" + nextline;
		        	}else if(out_txt_error.equals("FF000003")) {
		        		err_msg = "LAN port異常";
		        		outTXTForm += "N" + nextline;
		        	}else if(out_txt_error.equals("FF000004")) {
		        		err_msg = "發票處理異常";
		        		outTXTForm += "N" + nextline;
		        	}else if(out_txt_error.equals("FF000005")) {
		        		err_msg = "總額異常<=0";
		        		outTXTForm += "N" + nextline;
		        	}else if(out_txt_error.equals("FF000006")) {
		        		err_msg = "載具愛心碼驗證異常";
		        		outTXTForm += "N" + nextline;
		        	}else if(out_txt_error.equals("FF000007")) {
		        		err_msg = "重複的xml發票編號";
		        		outTXTForm += "N" + nextline;
		        	}else if(out_txt_error.equals("FF000010")) {
		        		err_msg = "Exception異常";
		        		outTXTForm += "N" + nextline;
		        	}else if(out_txt_error.equals("FF000020")) {
		        		err_msg = "作廢失敗此項已作廢";
		        		outTXTForm += "N" + nextline;
		        	}else if(out_txt_error.equals("FF000021")) {
		        		err_msg = "作廢失敗找不到sql紀錄";
		        		outTXTForm += "N" + nextline;
		        	}else if(out_txt_error.equals("FF000022")) {
		        		err_msg = "作廢失敗找不到xml檔";
		        		outTXTForm += "N" + nextline;
		        	}else if(out_txt_error.equals("FF000023")) {
		        		err_msg = "不可作廢非當期發票";
		        		outTXTForm += "N" + nextline;
		        	}else if(out_txt_error.equals("20000000") || out_txt_error.equals("20000015")) {
		        		err_msg = "指令完成";
		        		outTXTForm += "Y" + nextline;
		        	}else {
		        		err_msg = "尚未定義的錯誤碼: " + out_txt_error;
		        		outTXTForm += "N" + nextline;
		        	}
		        	
		    		outTXTForm = outTXTForm + OneDbarcode + nextline;
		    		outTXTForm = outTXTForm + serialNum + nextline;
		    		outTXTForm += err_msg;

    			}else {
    				outTXTForm += "N" + nextline;
    				outTXTForm += nextline;
    				outTXTForm += nextline;
    				outTXTForm += out_txt_error;
    			}
	    		System.out.println("outTXTForm: \n" + outTXTForm);
	    		EIFunctions.FileOutPut(outTXTForm, path, filename, encode);
	    		// Reset after each write so the next file starts without a stale code, barcode or
	    		// serial number.
	    		out_txt_error = "";
	    		OneDbarcode = "";
	    		serialNum = "";
	    	}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    private boolean setOutTXTError(String err_code) {
    	try {
	    	// Records the code, rebuilds the barcode from pool data or valid file fields, moves
	    	// data.txt to the error folder and writes out.txt. It always returns false, so callers
	    	// can write return setOutTXTError(code).
	    	out_txt_error = err_code;
	    	EiprinterData data = ui.getData();
	    	String year = String.valueOf(data.getYear());
	        int month = data.getMonth();
	        String day = data.getDay();
	        String invoice = data.getInvoiceWord();
	        String invoiceNum = data.getInvCurrentNum();
	        
	    	// File values are used only when they pass the form's checks; otherwise the barcode
	    	// falls back to the pool's word, number and date.
	    	if(data_txt_form.invoice_num.getChecked()) {
	    		if(data_txt_form.isInvoiceNumFormOk(invoice_num)) {
	    			invoice = invoice_num.substring(0, 2);
		        	invoiceNum = invoice_num.substring(2);
	    		}
	        }
	    	if(data_txt_form.time.getChecked()) {
	    		if(data_txt_form.isTimeFormOk(time)) {
		        	year = String.valueOf(Integer.valueOf(time.substring(0, 4))
			                            - 1911);
		        	month = Integer.valueOf(time.substring(4, 6));
		            day = time.substring(6, 8);
	    		}
	    	}
	    	
	    	// Same layout as createInvoice's barcode, with the month rounded up to even: month 7
	    	// gives "08". The random part is the last parsed value, which may be empty.
	    	OneDbarcode = year + String.format("%02d", month % 2 == 0 ? month : month + 1)
	                + invoice + invoiceNum + random;
	    	
	    	data_txt_form.DataTxt_err.DebugMsg("", "pop_error");
	        EIFunctions.FileMove(fileName, path, errorPath);
    		outTXTcreate(false);
    	}catch(SQLException e) {
    		return false;
    	}
    	// Returns false on every path, including after a successful out.txt write.
    	return false;
    }

	/**
	 * Sends the "&asb#" status query and turns the reply bytes into a code string; each byte is
	 * printed with %02d, so bytes 28, 0, 12, 0 give "28001200". The cover-open and paper-out
	 * codes, an empty reply, no reply or any exception count as not ready. When the reply has at
	 * least eight characters, its first eight become the pending out.txt code.
	 */
	@Override
	public boolean setASBon() {
		// 查詢印表機狀態，缺紙或蓋子未蓋上時回傳false
		try {
		printer.connection();
        ReceiptPrinter.put("&asb#");
        printer.run();
        Thread.sleep(200);
        ArrayList<Byte> error = printer.getMsg();
        printer.close();
        String temp = "";
        if(error != null) {
	        for(byte b : error) {
	        	temp += String.format("%02d", b);
	        }
	        if(temp.length() >= 8) {
	        	temp = temp.substring(0,8);
	        	out_txt_error = temp;
	        }
	        err.DebugMsg(EIFunctions.DateTime(), "ASB response: " + temp + 
	        		" OTE " + out_txt_error);
	        // Uses contains, so a matching code anywhere in the reply counts; every other
	        // non-empty reply counts as ready.
	        if(temp.contains("60000000") || 
	        		temp.contains("28001200") || temp.contains("28001500")) {
	        	return false;
	        }
	    	else if(temp.equals("")) {
	    		return false;
	    	}
	    	else {
	    		return true;
	    	}
        }else {
        	return false;
        }
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns the last reply the printer collected, without sending anything.
	 */
	@Override
	public ArrayList<Byte> getMsg() {
		return printer.getMsg();
	}

	/**
	 * Sends the given command string to the printer unchanged and returns whether run reported it
	 * as sent; the 200 ms pause comes before closing the connection, and any exception gives
	 * false.
	 */
	@Override
	public boolean executeESC(String code) {
		try {
			printer.connection();
	        ReceiptPrinter.put(code);
	        boolean sent = printer.run();
	        Thread.sleep(200);
	        printer.close();
	        return sent;
		}catch(Exception e) { 
			return false;
		}
	}
}
