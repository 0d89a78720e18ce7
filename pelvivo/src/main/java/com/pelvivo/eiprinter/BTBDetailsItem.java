/*
 * Plain record for one blank invoice number range: its owner IDs, period, track and bounds.
 */
package com.pelvivo.eiprinter;

public class BTBDetailsItem {
	public String	HeadBan;
	public String	BranchBan;
	public String	YearMonth;
	public String	InvoiceTrack;
	public String	InvoiceBeginNo;
	public String	InvoiceEndNo;
}
