/*
 * Builds E0402 BranchTrackBlank XML documents that report unused invoice number ranges, and writes
 * them through the inherited XMLFileCreate. In single mode the constructor's begin and end numbers
 * produce one file with one range. In combine mode a list of ranges is sorted, split into groups
 * sharing head ban, branch ban, year-month and track, and each group becomes one file with one
 * item per range. The form methods read the instance fields, so both write paths first load the
 * fields and then call BTBForm.
 */
package com.pelvivo.eiprinter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BranchTrackBlank extends XMLHandle {
	
	/**
	 * Root element opened with the E0402 3.1 namespace and schema location; BTBForm closes it.
	 */
	private final String xml_header2 = "<BranchTrackBlank xmlns=\"urn:GEINV:eInvoiceMessage:E0402:3.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:GEINV:eInvoiceMessage:E0402:3.1 E0402.xsd\">";
	
	private final String save_path = "./bak/xml/blank/";
	/**
	 * Appended to the inherited xml_path to form the output folder for both write paths.
	 */
	private final String local_path = "/blank/";
	private final String upload_path = "/E0402/SRC";

	private String	head_ban = "";
	private String	branch_ban = "";
	private String	invoice_type = "07";
	private String	yearmonth = "";
	private String	invoice_track = "";
	/**
	 * Read only in combine mode, by BTBIForm and the sort; BTBCombineFileCreate replaces it with
	 * each group in turn.
	 */
	private ArrayList<BTBDetailsItem>	BTBDIList;
	private String	invoice_begin_no = "";
	private String	invoice_end_no = "";
	private String time;
	
	/**
	 * Chooses between one range from the begin and end fields and one range per element of
	 * BTBDIList.
	 */
	private boolean isCombine = false;
	
	public BranchTrackBlank(String seller_id, String iv_word, String time, String sEndDate, String begin, String end) {
		this.head_ban = seller_id;
		this.branch_ban = seller_id;
		this.invoice_track = iv_word;
		this.time = time;
		
		String month;
		// The year-month is the ROC year (Gregorian minus 1911) plus an even month, with odd
		// months rounded up. For example, sEndDate "20230715" has month 07, which is odd, so it
		// becomes "08". The year 2023 becomes 112, giving "11208".
		if((Integer.valueOf(sEndDate.substring(4, 6)) % 2) == 0) {
			month = sEndDate.substring(4, 6);
		} else {
			month = String.format("%02d", Integer.valueOf(sEndDate.substring(4, 6)) + 1);
		}
		this.yearmonth = Integer.toString(Integer.valueOf(sEndDate.substring(0, 4)) - 1911) + month;
		
		this.invoice_begin_no = begin;
		this.invoice_end_no = end;
	}
	
	public BranchTrackBlank(String seller_id, String iv_word, String time, ArrayList<BTBDetailsItem> BTBDIList) {
		this.head_ban = seller_id;
		this.branch_ban = seller_id;
		this.invoice_track = iv_word;
		// Only the part of time after its first four characters is kept for the file name. The
		// year-month is still taken from the full string: "20230315123045" keeps "0315123045" and
		// yields "11204".
		this.time = time.substring(4);
		
		String month;
		if((Integer.valueOf(time.substring(4, 6)) % 2) == 0) {
			month = time.substring(4, 6);
		} else {
			month = String.format("%02d", Integer.valueOf(time.substring(4, 6)) + 1);
		}
		this.yearmonth = Integer.toString(Integer.valueOf(time.substring(0, 4)) - 1911) + month;
		
		this.BTBDIList = BTBDIList;
	}

	/**
	 * Used for combine mode; the header fields are filled per group by BTBCombineFileCreate.
	 */
	public BranchTrackBlank(ArrayList<BTBDetailsItem> BTBDIList) {
		this.BTBDIList = BTBDIList;
	}

	private String HeadBanLine() {
		return PrintLine("<HeadBan>" + head_ban + "</HeadBan>", 2);
	}
	
	private String BranchBanLine() {
		return PrintLine("<BranchBan>" + branch_ban + "</BranchBan>", 2);
	}
	
	/**
	 * Always writes 07, whatever the invoice_type field holds.
	 */
	private String InvoiceTypeLine() {
		return PrintLine("<InvoiceType>07</InvoiceType>", 2);
	}
	
	private String YearMonthLine() {
		return PrintLine("<YearMonth>" + yearmonth + "</YearMonth>", 2);
	}
	
	private String InvoiceTrackLine() {
		return PrintLine("<InvoiceTrack>" + invoice_track + "</InvoiceTrack>", 2);
	}
	
	private String MainForm() {
		String main_form = PrintLine("<Main>", 1);
		main_form += HeadBanLine();
		main_form += BranchBanLine();
		main_form += InvoiceTypeLine();
		main_form += YearMonthLine();
		main_form += InvoiceTrackLine();
		main_form += PrintLine("</Main>", 1);
		return main_form;
	}
	
	private String InvoiceBeginNoLine() {
		
		// Left-pads a numeric begin number to eight digits and stores the result back in the
		// field, so "123" becomes "00000123". Text that is not numeric throws
		// NumberFormatException.
		if(invoice_begin_no.length() < 8) {
			int tmpInt = Integer.parseInt(invoice_begin_no);
			invoice_begin_no = String.format("%08d", tmpInt);
		}
		
		return PrintLine("<InvoiceBeginNo>" + invoice_begin_no + "</InvoiceBeginNo>", 3);
	}
	
	private String InvoiceEndNoLine() {
		return PrintLine("<InvoiceEndNo>" + invoice_end_no + "</InvoiceEndNo>", 3);
	}
	
	private String BTBIForm() {
		String BTBI_form = "";
		// Each element overwrites the begin and end fields before the line builders read them, so
		// after the loop the fields hold the last range. An empty list yields no items.
		if(isCombine) {
			for(BTBDetailsItem item : BTBDIList) {
				invoice_begin_no = item.InvoiceBeginNo;
				invoice_end_no = item.InvoiceEndNo;
				
				BTBI_form += PrintLine("<BranchTrackBlankItem>", 2);			
				BTBI_form += InvoiceBeginNoLine();
				BTBI_form += InvoiceEndNoLine();
				BTBI_form += PrintLine("</BranchTrackBlankItem>", 2);
			}
		} else {
			BTBI_form += PrintLine("<BranchTrackBlankItem>", 2);
			BTBI_form += InvoiceBeginNoLine();
			BTBI_form += InvoiceEndNoLine();
			BTBI_form += PrintLine("</BranchTrackBlankItem>", 2);
		}
		return BTBI_form;
	}
	
	private String DetailForm() {
		String detail_form = PrintLine("<Details>", 1);
		detail_form += BTBIForm();
		detail_form += PrintLine("</Details>", 1);
		return detail_form;
	}
	
	private String BTBForm() {
		String BTB_form = PrintLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>", 0);
		BTB_form += PrintLine(xml_header2, 0);
		BTB_form += MainForm();
		BTB_form += DetailForm();
		BTB_form += PrintLine("</BranchTrackBlank>", 0);			
		return BTB_form;
	}
	
	/**
	 * The file name is E0402_, the head ban, an underscore, the year-month and track, an
	 * underscore, the stored time, then .xml. Java evaluates BTBForm() before reading
	 * invoice_begin_no, so XMLFileCreate receives the zero-padded begin number.
	 */
	public void BTBXMLFileCreate() {
		isCombine = false;
		
		String file_name = "E0402_" + head_ban + "_" + yearmonth + invoice_track
				+ "_" + time + ".xml";
		
		XMLFileCreate(BTBForm(), file_name, xml_path + local_path, invoice_begin_no, EIFunctions.DateTime("yyyyMMdd"));
	}
	
	/**
	 * Writes one file per distinct head ban, branch ban, year-month and track. Every file uses the
	 * same ITime stamp. The header fields and BTBDIList are left holding the last group.
	 */
	public void BTBCombineFileCreate(String xml_path) {
		this.xml_path = xml_path;
		isCombine = true;
		
		List<BTBDetailsItem> tmpList = fSortArrayList();
		ArrayList<BTBDetailsItem> tmpList2 = null;
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		Date today = new Date();
		String ITime = df.format(today);
		String tmpHeadBan = "";
		String tmpBranchBan = "";
		String tmpYearMonth = "";
		String tmpInvoiceTrack = "";
		
		for(BTBDetailsItem obj : tmpList)
		{
			// Because the list is sorted, items with the same key are adjacent. A key change
			// therefore ends the current group, which is written before a new group starts with
			// obj.
			if(obj.HeadBan.equals(tmpHeadBan) 
					&& obj.BranchBan.equals(tmpBranchBan) 
					&& obj.YearMonth.equals(tmpYearMonth) 
					&& obj.InvoiceTrack.equals(tmpInvoiceTrack)) {
				tmpList2.add(obj);
			} else {
				//儲存資料
				if(tmpList2 != null) {
					BTBDIList = tmpList2;
					
					head_ban = tmpHeadBan;
					branch_ban = tmpBranchBan;
					invoice_track = tmpInvoiceTrack;
					yearmonth = tmpYearMonth;
					
					String file_name = "E0402_" + tmpHeadBan + "_" + tmpYearMonth + tmpInvoiceTrack
							+ "_" + ITime + ".xml";
					
					XMLFileCreate(BTBForm(), 
							file_name, 
							xml_path + local_path, 
							invoice_begin_no, 
							EIFunctions.DateTime("yyyyMMdd"));
				}
				//重新初始化List
				tmpList2 = new ArrayList<BTBDetailsItem>();
				//將Obj加入List
				tmpList2.add(obj);
				//重新紀錄識別碼 
				tmpHeadBan = obj.HeadBan;
				tmpBranchBan = obj.BranchBan;
				tmpYearMonth = obj.YearMonth;
				tmpInvoiceTrack = obj.InvoiceTrack;
			}
		}
		// The last group is never followed by a key change inside the loop, so it is written here.
		BTBDIList = tmpList2;
		
		head_ban = tmpHeadBan;
		branch_ban = tmpBranchBan;
		invoice_track = tmpInvoiceTrack;
		yearmonth = tmpYearMonth;
		
		String file_name = "E0402_" + tmpHeadBan + "_" + tmpYearMonth + tmpInvoiceTrack
				+ "_" + ITime + ".xml";
		
		XMLFileCreate(BTBForm(), file_name, xml_path + local_path, invoice_begin_no, EIFunctions.DateTime("yyyyMMdd"));
	}
	
	public String getYearMonth() {
		return this.yearmonth;
	}
	
	/**
	 * Sorts a copy of BTBDIList by the six fields as strings. Bounds therefore order correctly
	 * only when they have equal width: "00000050" sorts before "00000100", but "50" would sort
	 * after "100".
	 */
	private List<BTBDetailsItem> fSortArrayList() {
		
		// 使用Comparator給BTBDetailsItem物件列表進行排序 
        // 排序依據：HeadBan > BranchBan > YearMonth > InvoiceTrack > InvoiceBeginNo > InvoiceEndNo
		Comparator<BTBDetailsItem> comparator = Comparator.comparing(i1 -> i1.HeadBan);
        comparator = comparator.thenComparing(Comparator.comparing(i1 -> i1.BranchBan));
        comparator = comparator.thenComparing(Comparator.comparing(i1 -> i1.YearMonth));
        comparator = comparator.thenComparing(Comparator.comparing(i1 -> i1.InvoiceTrack));
        comparator = comparator.thenComparing(Comparator.comparing(i1 -> i1.InvoiceBeginNo));
        comparator = comparator.thenComparing(Comparator.comparing(i1 -> i1.InvoiceEndNo));
        
        // 排序
        Stream<BTBDetailsItem> streamBTBDIList = BTBDIList.stream().sorted(comparator);
        return streamBTBDIList.collect(Collectors.toList());
    }
}
