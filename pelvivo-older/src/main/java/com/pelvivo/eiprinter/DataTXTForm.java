/*
 * Loads, edits, saves and validates a layout in which each field of an invoice data file gets a
 * line number and a checked flag, kept as UTF-8 text under ./bak/. Each field is a DataTXTItem
 * whose Swing text field holds its two-digit line number. The constructor fills the items from the
 * saved file or, when it is absent, from built-in defaults for the three required items. SaveForm
 * writes required and checked items back, each on the line its index names. Validators return
 * booleans and collect messages in DataTxt_err or in each item's own pool.
 */
package com.pelvivo.eiprinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataTXTForm {
	private final String config_path = "./bak/";
	private final String file_name = "data_form.txt";
	/**
	 * Line separator used for every saved line and as the blank padding line in SaveForm.
	 */
	private final  String nextline = "\r\n";
	
	// Print
	public DataTXTItem print_action = new DataTXTItem(false, 0, "列印狀態");
	public DataTXTItem invoice_title = new DataTXTItem(false, 0, "發票抬頭");
	public DataTXTItem tel = new DataTXTItem(false, 0, "電話");
	public DataTXTItem address = new DataTXTItem(false, 0, "地址");
	
	// Invoice Data
	public DataTXTItem branch = new DataTXTItem(false, 0, "店名");
	public DataTXTItem pos_num = new DataTXTItem(false, 0, "機號");
	public DataTXTItem carrier_id = new DataTXTItem(false, 0, "載具編號");
	public DataTXTItem pcode = new DataTXTItem(false, 0, "愛心碼");
	
	public DataTXTItem seller_id = new DataTXTItem(false, 0, "賣方統編");
	public DataTXTItem invoice_num = new DataTXTItem(false, 0, "發票號碼");
	public DataTXTItem random = new DataTXTItem(false, 0, "隨機碼");
	public DataTXTItem time = new DataTXTItem(false, 0, "日期時間");
	public DataTXTItem amount = new DataTXTItem(false, 0, "總金額");
	
	public DataTXTItem tax_total_sale = new DataTXTItem(false, 0, "應稅銷售額");
	public DataTXTItem tax_free_total_sale = new DataTXTItem(false, 0, "免稅銷售額");
	public DataTXTItem total_tax = new DataTXTItem(false, 0, "稅額");
	
	public DataTXTItem buyer_name = new DataTXTItem(false, 0, "買方名稱");
	public DataTXTItem credit_card_check = new DataTXTItem(false, 0, "信用卡後四碼");
	
	// Must
	public DataTXTItem serial_num = new DataTXTItem(true, 1, "交易序號");
	public DataTXTItem buyer_id = new DataTXTItem(true, 2, "買方統編");
	public DataTXTItem good_start = new DataTXTItem(true, 3, "商品起始");
	
	/**
	 * Rebuilt by each SortItem call and read only by SaveForm.
	 */
	private List<DataTXTItem> options;
	
	public ErrorHandle DataTxt_err = new ErrorHandle();
	
	/**
	 * Optional items keep their unchecked 00 state in both branches unless the saved file names
	 * them.
	 */
	public DataTXTForm() {
		if (isFormExist()) {
			DataTxt_err.DebugMsg(EIFunctions.DateTime(), "load data txt");
			getDataTxtForm();
		}
		else {
			DataTxt_err.DebugMsg(EIFunctions.DateTime(), "load default data txt form");
			default_form();
		}
	}
	
	private void default_form() {
		serial_num.setItem(true, 3);
		buyer_id.setItem(true, 11);
		good_start.setItem(true, 12);
	}
	
	private boolean isFormExist() {
		File checker = new File(config_path + file_name);
		System.out.println(config_path + file_name);
		return checker.exists();
	}
	
	/**
	 * A line starting with "v" is checked and any other first character, such as the "x" SaveForm
	 * writes, is not. An empty string would throw, but AnalyzeLine calls this only after a label
	 * matched.
	 */
	private boolean isOptionCheck(String context) {
		return context.substring(0, 1).equals("v");
	}
	
	/*
	 * check Label Name then run once
	 */
    private void AnalyzeLine(int line_num, String context) {
    	// The first label found anywhere in the line decides which item it sets, so the order of
    	// these tests settles a line holding several labels. Characters 2–3 are the two-digit line
    	// number: "v 03 交易序號" sets serial_num checked at index 3. Blank lines match no label and
    	// are skipped, which is how SaveForm's padding is read back.
    	if (context.contains(print_action.Label.getText()))
    		print_action.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(invoice_title.Label.getText()))
    		invoice_title.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(tel.Label.getText()))
    		tel.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(address.Label.getText()))
    		address.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(branch.Label.getText()))
    		branch.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(pos_num.Label.getText()))
    		pos_num.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(seller_id.Label.getText()))
    		seller_id.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(buyer_id.Label.getText())) 
    		buyer_id.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(serial_num.Label.getText()))
    		serial_num.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(invoice_num.Label.getText()))
    		invoice_num.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(random.Label.getText()))
    		random.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(time.Label.getText()))
    		time.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(amount.Label.getText()))
    		amount.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(carrier_id.Label.getText()))
    		carrier_id.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(pcode.Label.getText()))
    		pcode.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(good_start.Label.getText()))
    		good_start.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(tax_total_sale.Label.getText()))
    		tax_total_sale.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(tax_free_total_sale.Label.getText()))
    		tax_free_total_sale.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(total_tax.Label.getText()))
    		total_tax.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(buyer_name.Label.getText()))
    		buyer_name.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    	else if (context.contains(credit_card_check.Label.getText()))
    		credit_card_check.setItem(isOptionCheck(context), Integer.valueOf(context.substring(2, 4)));
    }
    
    private void getDataTxtForm() {
    	// Any failure while reading or parsing, such as a non-numeric index that makes
    	// Integer.valueOf throw, is caught below and resets the three required items. Items set by
    	// earlier lines keep those values.
    	try (FileInputStream fis = new FileInputStream(new File(config_path + file_name))) {

    		//Read File Line By Line
    		
    		String charset_name = "UTF-8";
    		
    		CharsetDecoder cs = Charset.forName(charset_name).newDecoder();
    		// Malformed UTF-8 bytes are skipped instead of raising an error, so a damaged file
    		// still yields its readable lines.
    		cs.onMalformedInput(CodingErrorAction.IGNORE);   		
    		InputStreamReader isr = new InputStreamReader(fis, cs);
    		
    		BufferedReader br = new BufferedReader(isr);
    		
    		// Read File Line By line
    		String strLine = "";
    		int line_num = 0;
    		while ((strLine = br.readLine()) != null)   {
    			System.out.println(strLine);
    			AnalyzeLine(line_num++, strLine);
    		}
    	}
        catch (Exception e){      	//Catch exception if any
        	e.printStackTrace();
        	default_form();
    	}
   
    }
    
    private void SortItem() {
    	// Required items go in unconditionally, optional ones only when checked. Unchecked items
    	// are therefore left out of the saved file and reload as unchecked 00.
    	options = new ArrayList<>();
    	
    	options.add(serial_num);		// default Checked
    	options.add(buyer_id);			// default Checked
    	options.add(good_start);		// default Checked
    	
    	if (print_action.CheckBox.isSelected())
    		options.add(print_action);
    	if (invoice_title.CheckBox.isSelected())
    		options.add(invoice_title);
    	if (tel.CheckBox.isSelected())
    		options.add(tel);
    	if (address.CheckBox.isSelected())
    		options.add(address);
    	if (branch.CheckBox.isSelected())
    		options.add(branch);
    	if (pos_num.CheckBox.isSelected())
    		options.add(pos_num);
    	if (carrier_id.CheckBox.isSelected())
    		options.add(carrier_id);
    	if (pcode.CheckBox.isSelected())
    		options.add(pcode);
    	if (seller_id.CheckBox.isSelected())
    		options.add(seller_id);
    	if (invoice_num.CheckBox.isSelected())
    		options.add(invoice_num);
    	if (random.CheckBox.isSelected())
    		options.add(random);
    	if (time.CheckBox.isSelected())
    		options.add(time);
    	if (amount.CheckBox.isSelected())
    		options.add(amount);
    	if (tax_total_sale.CheckBox.isSelected())
    		options.add(tax_total_sale);
    	if (tax_free_total_sale.CheckBox.isSelected())
    		options.add(tax_free_total_sale);
    	if (total_tax.CheckBox.isSelected())
    		options.add(total_tax);
    	if (buyer_name.CheckBox.isSelected())
    		options.add(buyer_name);
    	if (credit_card_check.CheckBox.isSelected())
    		options.add(credit_card_check);
    	
    	// Orders items by numeric index so SaveForm can write them from top to bottom.
    	Collections.sort(options, new Comparator<DataTXTItem>(){

			@Override
			public int compare(DataTXTItem option1, DataTXTItem option2) {
				if (Integer.valueOf(option1.Index.getText()) > Integer.valueOf(option2.Index.getText()))
					return 1;
				else if (option1.Index.getText().equals(option2.Index.getText()))
					return 0;
				return -1;
			}
    		
    	});
    }
	
    /**
     * Builds one saved line in the format AnalyzeLine reads: flag, space, two-digit index, space,
     * label, CRLF. For example, a checked tel at 5 gives "v 05 電話".
     */
    private String PrintLine(DataTXTItem option) {
    	return (option.CheckBox.isSelected() ? "v" : "x") +
			   " " +
			   String.format("%02d", option.getIndex()) +
			   " " +
			   option.Label.getText() +
			   nextline;
    }
    
	public void SaveForm() {
		SortItem();
		int line_num = 1;
		String save_form = "";
		for (DataTXTItem option : options) {
			while (line_num < Integer.valueOf(option.Index.getText())) {
				save_form += nextline;
				line_num++;
			}
			save_form += PrintLine(option);
			line_num++;
		}
		// Written as UTF-8 to the same path the constructor reads.
		EIFunctions.FileOutPut(save_form, config_path, file_name, "UTF-8");
	}
    
	public boolean isTimeFormOk(String time_string) {
		// Non-lenient, so an out-of-range field such as month 13 is rejected rather than rolled
		// over. The length test comes first because parse(String) does not require the whole text
		// to be used; the pattern is 15 characters long.
		SimpleDateFormat time_format = new SimpleDateFormat("yyyyMMdd-HHmmss");
		time_format.setLenient(false);
		
		if (time_string.length() != time_format.toPattern().length()) {
			DataTxt_err.ErrorCollect("時間格式不正確應為yyyymmdd-hhmmss格式");
			return false;
		}
		
		try {
			time_format.parse(time_string);
		} catch (ParseException e) {
			DataTxt_err.ErrorCollect("時間格式不正確應為yyyymmdd-hhmmss格式");
			return false;
		}	
		return true;
	}
	
	/**
	 * Fails on any character outside A–Z, then on length, where length 0 means any length. An
	 * empty context passes the letter test and fails only when a positive length is required.
	 */
	public boolean isAlphabetFormOk(String option, String context, int length) {
		boolean checker = false;
		for (char c : context.toCharArray()) {
			if (!( c >= 'A' && c <= 'Z')) {
				checker = true;
				break;
			}
		}
		
		if (checker) {
			DataTxt_err.ErrorCollect(option + "應為大寫英文");
			return false;
		}
		else if (!(context.length() == length || length == 0)) {
			DataTxt_err.ErrorCollect(option + "字數不符應有" + length + "大寫英文字, " + "實收" + context.length() + "字");
			return false;
		}
		return true;
	}
	
	public boolean isOptionEmpty(String option, String context) {
		if (context.length() == 0) {
			DataTxt_err.ErrorCollect(option + "不可空白");
			return true;
		}
		return false;
	}
	
	/**
	 * Buyer ID and love code may be blank; any other blank value fails. A length of 0 skips the
	 * length check.
	 */
	public boolean isNumberFormOk(String option, String context, int length) {
		try {
			// buyer_id and pcode can be empty
			if ((option.equals("買方統編") || 
				 option.equals("愛心碼")) 
				&& 
				context.length() == 0)
				return true;
			else if (isOptionEmpty(option, context))
				return false;
			
			
			// Values longer than 10 characters are parsed in two pieces, the first 10 and the
			// rest. A 14-digit value is read as 10 + 4 digits. The parsed numbers serve only to
			// reject non-digit text.
			if (context.length() > 10) {
				Long.valueOf(context.substring(0, 10));
				Long.valueOf(context.substring(10));
			}
			else
				Long.valueOf(context);
			
			if (context.length() == length || length == 0) {
				return true;
			}
			else {
				DataTxt_err.ErrorCollect(option + "字數不符應有" + length + "字, " + "實收" + context.length() + "字");
				return false;
			}
			
		} catch (NumberFormatException e) {
			DataTxt_err.ErrorCollect(option + "應為數字");
			return false;
		}
	}
	
	public boolean isInvoiceNumFormOk(String context) {
		boolean checker = true;
		if (context.length() == 10) {
			// Ten characters: two uppercase letters, then eight digits. The && short-circuits, so
			// when the letters fail the digits are not checked and only one message is collected.
			checker = checker && isAlphabetFormOk("發票編號前2碼", context.substring(0, 2), 2);
			checker = checker && isNumberFormOk("發票編號後8碼", context.substring(2), 8);
			return checker;
		}
		else {
			DataTxt_err.ErrorCollect("發票編號字數不符應有10字, " + "實收" + context.length() + "字");
			return false;
		}
	}
	
	/**
	 * Reports only through DataTxt_err and returns nothing. Accepted: empty, 8 characters starting
	 * with '/' (the rest is unchecked), or 16 characters of two uppercase letters plus 14 digits.
	 * Any other length is an error.
	 */
	public void isCarrierFormOk(String context) {
		if (context.length() == 8) {
			if (!context.substring(0, 1).equals("/"))
				DataTxt_err.ErrorCollect("不符合手機載具格式");
		}
		else if (context.length() == 16) {
			isAlphabetFormOk("自然人憑證前2碼", context.substring(0, 2), 2);
			isNumberFormOk("自然人憑證後14碼", context.substring(2), 14);
		}
		else if (context.length() != 0) {
			DataTxt_err.ErrorCollect("載具編號格式不符合自然人憑證格式, 亦不符合手機載具格式");
		}
	}
	
	/**
	 * True only when good_start's line is strictly after every other item's, including unchecked
	 * items at 0. Non-numeric index text reads as 0 through getIndex.
	 */
	private boolean isGoodMax() {
		if ((good_start.getIndex() > print_action.getIndex()) &&
		    (good_start.getIndex() > invoice_title.getIndex()) &&
		    (good_start.getIndex() > serial_num.getIndex()) &&
		    (good_start.getIndex() > tel.getIndex()) &&
		    (good_start.getIndex() > address.getIndex()) &&
		    (good_start.getIndex() > branch.getIndex()) &&
		    (good_start.getIndex() > pos_num.getIndex()) &&
		    (good_start.getIndex() > carrier_id.getIndex()) &&
		    (good_start.getIndex() > pcode.getIndex()) &&
		    (good_start.getIndex() > seller_id.getIndex()) &&
		    (good_start.getIndex() > buyer_id.getIndex()) &&
		    (good_start.getIndex() > invoice_num.getIndex()) &&
		    (good_start.getIndex() > random.getIndex()) &&
		    (good_start.getIndex() > time.getIndex()) &&
		    (good_start.getIndex() > amount.getIndex()) &&
		    (good_start.getIndex() > tax_total_sale.getIndex()) &&
		    (good_start.getIndex() > tax_free_total_sale.getIndex()) &&
		    (good_start.getIndex() > total_tax.getIndex()) &&
		    (good_start.getIndex() > buyer_name.getIndex()) &&
		    (good_start.getIndex() > credit_card_check.getIndex()))
			return true;
		return false;
	}
	
	private boolean isOptionConflict() {
		// The array is sized so good_start's own index is the last slot. An item indexed past it,
		// or below 0, throws and is reported as goods not being last. Slot 0 is skipped in the
		// scan, so several unchecked items at 00 do not conflict. If tel and address are both at
		// 05, counts[5] becomes 2 and the method returns true.
		int[] counts = new int [good_start.getIndex() + 1];
		Arrays.fill(counts, 0);
		try {
			counts[print_action.getIndex()]++;
			counts[invoice_title.getIndex()]++;
			counts[serial_num.getIndex()]++;
			counts[tel.getIndex()]++;
			counts[address.getIndex()]++;
			counts[branch.getIndex()]++;
			counts[pos_num.getIndex()]++;
			counts[carrier_id.getIndex()]++;
			counts[pcode.getIndex()]++;
			counts[seller_id.getIndex()]++;
			counts[buyer_id.getIndex()]++;
			counts[invoice_num.getIndex()]++;
			counts[random.getIndex()]++;
			counts[time.getIndex()]++;
			counts[amount.getIndex()]++;
			counts[good_start.getIndex()]++;
			counts[tax_total_sale.getIndex()]++;
			counts[tax_free_total_sale.getIndex()]++;
			counts[total_tax.getIndex()]++;
			counts[buyer_name.getIndex()]++;
			counts[credit_card_check.getIndex()]++;
	
			for (int i = 1; i < good_start.getIndex() + 1; i++) {
				if (counts[i] > 1)
					return true;
			}
			return false;
		} catch (ArrayIndexOutOfBoundsException e) {
			DataTxt_err.ErrorPop("商品起始行必須大於其他項目");
			return true;
		}
	}
	
	/**
	 * Each item validates itself and collects messages in its own err pool, not in DataTxt_err.
	 * Evaluation stops at the first failing item.
	 */
	private boolean isDataOptionNormal() {
		return (serial_num.isOptionNormal() &&
				buyer_id.isOptionNormal() &&
				good_start.isOptionNormal() &&
				print_action.isOptionNormal() &&
				invoice_title.isOptionNormal() &&
				tel.isOptionNormal() &&
				address.isOptionNormal() &&
				branch.isOptionNormal() &&
				pos_num.isOptionNormal() &&
				carrier_id.isOptionNormal() &&
				pcode.isOptionNormal() &&
				seller_id.isOptionNormal() &&
				invoice_num.isOptionNormal() &&
				random.isOptionNormal() &&
				time.isOptionNormal() &&
				amount.isOptionNormal() &&
				tax_total_sale.isOptionNormal() &&
				tax_free_total_sale.isOptionNormal() &&
				total_tax.isOptionNormal() &&
				buyer_name.isOptionNormal() &&
				credit_card_check.isOptionNormal());
	}
    
	public boolean isDataOptionsOk() {
		// isGoodMax runs first and && short-circuits, so when goods are not last, isOptionConflict
		// and its popup do not run.
		if ((isGoodMax() && !isOptionConflict() && isDataOptionNormal()))
			return true;
		return false;
	}
}
