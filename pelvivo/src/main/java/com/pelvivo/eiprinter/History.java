/*
 * Finds an issued invoice through FileRecord, reads its fields from the matching XML file, and
 * marks whether a void record exists for the same number and date. searchAllowance first locates
 * the invoice in the current year's records, then calls searchInvoice with that record's date, so
 * both lookups share one reading path.
 */
package com.pelvivo.eiprinter;

import java.io.File;

/**
 * 查詢已開立的發票紀錄(data<yyyy>.dat)與其XML檔
 */
public class History {
	private String xml_path;
	private FileRecord file_record = new FileRecord();

	public History(String xml_path) {
		this.xml_path = xml_path;
	}

	/**
	 * 查詢發票
	 * @param invoice_num 發票號碼
	 * @param time 發票日期 yyyyMMdd
	 * @return [0]發票號碼 [1]發票日期 [2]買方統編 [3]賣方統編 [4]發票時間 [5]是否已作廢(Y/N), 查無發票時為null
	 */
	public String[] searchInvoice(String invoice_num, String time) {
		filelist record = file_record.Search("invoice", invoice_num, time, xml_path + "/");
		if (record == null) {
			return null;
		}
		String[] content = readInvoice(record.file);
		// readInvoice leaves slot 5 empty, and it is filled here: "Y" when a void record is found,
		// otherwise "N".
		content[5] = (file_record.SearchInvalid(invoice_num, time, xml_path + "/") == null) ? "N" : "Y";
		return content;
	}

	/**
	 * 查詢可折讓的發票
	 * @param invoice_num 發票號碼
	 * @return 發票資料, 已作廢時isAllowance為false, 查無發票時為null
	 */
	public AllowanceItem searchAllowance(String invoice_num) {
		String year = EIFunctions.DateTime("yyyy");
		String[] record = file_record.allowance_Search("invoice", invoice_num, year, xml_path + "/");
		if (record == null) {
			return null;
		}
		// Dashes are removed from the record's date so a yyyy-MM-dd value becomes the yyyyMMdd
		// form that searchInvoice expects.
		String[] content = searchInvoice(invoice_num, record[0].replace("-", ""));
		if (content == null) {
			return null;
		}
		AllowanceItem item = new AllowanceItem();
		item.invoice_number = content[0];
		item.invoice_date = content[1];
		item.buyer_id = content[2];
		item.seller_id = content[3];
		item.isAllowance = content[5].equals("N");
		return item;
	}

	// XML檔不存在時丟出NullPointerException
	private String[] readInvoice(File file) {
		// Buyer and Seller are read as whole blocks first, because both contain an Identifier tag.
		// When a block is missing, null is passed on to getTagContext.
		String buyer = EIFunctions.getXMLtagContext(file, "Buyer");
		String seller = EIFunctions.getXMLtagContext(file, "Seller");
		String[] content = new String[6];
		content[0] = EIFunctions.getXMLtagContext(file, "InvoiceNumber");
		content[1] = EIFunctions.getXMLtagContext(file, "InvoiceDate");
		content[2] = EIFunctions.getTagContext(buyer, "Identifier");
		content[3] = EIFunctions.getTagContext(seller, "Identifier");
		content[4] = EIFunctions.getXMLtagContext(file, "InvoiceTime");
		return content;
	}
}
