package com.pelvivo.eiprinter;

import java.util.ArrayList;

/**
 * Plain field holder; the detail list starts empty, not null. Amounts are strings, so parse them
 * before any arithmetic.
 */
public class AllowanceItem {
	// Invoice Basic Info
	public String	invoice_number;		// 註退單號碼
	public String	invoice_date;		// 註退單日期
	// Seller Info
	public String	seller_name;		// 營業人名稱
	public String	seller_id;			// 營業人統一編號
	public String	seller_address;		// 營業人地址
	public String	seller_tel;			// 營業人電話
	// Buyer Info
	public String	buyer_name;			// 買受人名稱
	public String	buyer_id;			// 買受人統編編號
	// Allowance Info
	ArrayList<Item> item				// 明細
		= new ArrayList<Item>();
	public String	tax_amount;			// 總計稅額
	public String	total_amount;		// 總計金額
	// Tool
	public boolean isAllowance = false;
			
}
