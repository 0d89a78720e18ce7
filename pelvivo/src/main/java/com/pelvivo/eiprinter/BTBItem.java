/*
 * Holds one owner's blank invoice ranges under a single track, and answers whether a given invoice
 * number and track fall inside any of those ranges.
 */
package com.pelvivo.eiprinter;

import java.util.ArrayList;

public class BTBItem {
	public String					head_ban;
	public String					branch_ban;
	public String					invoice_type;
	public String					yearmonth;
	public String					invoice_track;
	public ArrayList<BTBDetailsItem>	DetailItems
		= new ArrayList<BTBDetailsItem>();
	
	public BTBItem() {
		
	}
	
	public BTBItem(ArrayList<BTBDetailsItem> DetailItem) {
		DetailItems = DetailItem;
	}
	
	public BTBItem(String yearmonth, String invoice_track, ArrayList<BTBDetailsItem> DetailItem) {
		this.yearmonth = yearmonth;
		this.invoice_track = invoice_track;
		DetailItems = DetailItem;
	}
	
	public void setDetailItem(ArrayList<BTBDetailsItem> DetailItem) {
		DetailItems = DetailItem;
	}
	
	/**
	 * Returns true at the first range where val lies between InvoiceBeginNo and InvoiceEndNo
	 * inclusive, compared as integers, and inv_word equals invoice_track. For example, with range
	 * 00000050 to 00000099 and track "AB", val "75" with "AB" matches. A non-numeric val or bound
	 * throws NumberFormatException.
	 */
	public boolean inBTB(String val, String inv_word) {
		for(BTBDetailsItem item : DetailItems) {
			if(Integer.valueOf(val) >= Integer.valueOf(item.InvoiceBeginNo) && Integer.valueOf(val) <= Integer.valueOf(item.InvoiceEndNo)) {
				if(WordInBTB(inv_word)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean WordInBTB(String inv_word) {
		if(inv_word.equals(invoice_track)) {
			return true;
		}
		return false;
	}
}
