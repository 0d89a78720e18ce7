/*
 * Gathers one invoice's data through setters and renders it as a printer command string of &tag#
 * tokens, where &<text># prints text. Action "A" produces the allowance form. Otherwise the output
 * is the detail form, preceded by the proof form when printMark is "Y". Each total comes from its
 * explicit value when that value's flag is checked, and from the items otherwise. A buyer ID other
 * than "00000000" turns on the split into sales and tax.
 */
package com.pelvivo.eiprinter;

import com.pelvivo.receiptpter.InvoiceQRCreater;

import java.util.ArrayList;
import java.util.List;

/**
 * 產生發票證明聯、交易明細與折讓證明單的列印內容(CommandEsc的&tag#格式)
 */
public class InvoiceCreate {
	/**
	 * Width that center() uses to place text. qr_item_length caps how many bytes of items may join
	 * the left QR code beyond its header.
	 */
	private final int page_width = 416;
	private final int qr_item_length = 120;

	private String time;
	private String invoice_header = "";
	private String allowance_header = "";
	private String year = "";
	private int month;
	private String day = "";
	private String invoice_word = "";
	private String invoice_num = "";
	private String random = "";
	private String seller = "";
	private String buyer = "00000000";
	private String buyer_name = "";
	private String barcode = "";
	private List<Item> items = new ArrayList<Item>();
	private String branch = "";
	private String pos_num = "";
	private String tel = "";
	private String serial_num = "";
	private String action = "";
	private String address = "";
	private String aes_key = "";
	private InvoiceQRCreater qr;
	private String credit_card_check = "";
	private String remark = "";
	private String invoice_create_time = "";
	private String tax_total_sale = "";
	private String tax_free_total_sale = "";
	private String total_tax = "";
	private String amount = "";
	private boolean tax_total_sale_checked = false;
	private boolean tax_free_total_sale_checked = false;
	private boolean total_tax_checked = false;
	private boolean amount_checked = false;

	/**
	 * Produces the same yyyy-MM-dd HH:mm:ss shape as the parsing constructor, which QRCodeContent
	 * relies on when it takes the last eight characters.
	 */
	public InvoiceCreate() {
		time = EIFunctions.DateTime("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * @param time data.txt的日期時間 yyyyMMdd-HHmmss
	 */
	public InvoiceCreate(String time) {
		// The fixed offsets expect yyyyMMdd-HHmmss with the dash at index 8 and rearrange it into
		// yyyy-MM-dd HH:mm:ss. Shorter input throws StringIndexOutOfBoundsException.
		this.time = time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8) + " "
				+ time.substring(9, 11) + ":" + time.substring(11, 13) + ":" + time.substring(13, 15);
	}

	public void setCreditCardCheck(String val) { credit_card_check = val; }
	public void setRemark(String val) { remark = val; }
	public void setInvoiceHeader(String val) { invoice_header = val; }
	public void setAllowanceHeader(String val) { allowance_header = val; }
	public void setYear(String val) { year = val; }
	public void setMonth(int val) { month = val; }
	public void setDay(String val) { day = val; }
	public void setInvoiceWord(String val) { invoice_word = val; }
	public void setInvoiceNum(String val) { invoice_num = val; }
	public void setRandom(String val) { random = val; }
	public void setSeller(String val) { seller = val; }
	public void setBuyer(String val) { buyer = val; }
	public String getBuyer() { return buyer; }
	public void setBuyerName(String val) { buyer_name = val; }
	public void setBarCode(String val) { barcode = val; }
	public void setItems(List<Item> val) { items = val; }
	public void setBranchNum(String val) { branch = val; }
	public void setPOSNum(String val) { pos_num = val; }
	public void setTel(String val) { tel = val; }
	public void setSerialNum(String val) { serial_num = val; }
	public void setAction(String val) { action = val; }
	public void setInvAddress(String val) { address = val; }
	public void setAESKey(String val) { aes_key = val; }
	public void setQRCreatr(InvoiceQRCreater val) { qr = val; }
	public void setInvoiceCreateTime(String val) { invoice_create_time = val; }
	public String getTime() { return time; }

	public void setTaxTotalSale(String val, boolean checked) {
		tax_total_sale = val;
		tax_total_sale_checked = checked;
	}

	public void setTaxFreeTotalSale(String val, boolean checked) {
		tax_free_total_sale = val;
		tax_free_total_sale_checked = checked;
	}

	public void setTotalTax(String val, boolean checked) {
		total_tax = val;
		total_tax_checked = checked;
	}

	public void setTotalAmount(String val, boolean checked) {
		amount = val;
		amount_checked = checked;
	}

	public long getTotalAmount() {
		// A checked amount is parsed as a long and overrides the item sum. Otherwise item amounts
		// are added as doubles and rounded, so 10.4 and 20.3 give 31.
		if (amount_checked) {
			return Long.valueOf(amount.trim());
		}
		double total = 0;
		for (Item item : items) {
			total += item.amount;
		}
		return Math.round(total);
	}

	private boolean hasBuyer() {
		return !buyer.equals("00000000");
	}

	// 銷售額: 有買方統編時為未稅金額, 否則為含稅總額
	private long getSalesAmount() {
		if (tax_total_sale_checked) {
			return Long.valueOf(tax_total_sale.trim());
		}
		// With a buyer, the total is divided by 1.05, so a total of 105 gives sales of 100.
		// Without a buyer, sales equal the total.
		return hasBuyer() ? Math.round(getTotalAmount() / 1.05) : getTotalAmount();
	}

	private long getTaxAmount() {
		if (total_tax_checked) {
			return Long.valueOf(total_tax.trim());
		}
		// Tax is whatever remains after sales, so 105 minus 100 gives 5, and sales plus tax stay
		// equal to the total.
		return hasBuyer() ? getTotalAmount() - getSalesAmount() : 0;
	}

	/**
	 * 產生列印內容
	 * @param printMark Y: 證明聯與交易明細, N: 只印交易明細
	 * @return CommandEsc格式的列印內容
	 */
	public String create(String printMark) throws Exception {
		// The settings database is opened on every call only to pick the QR tag variant, so this
		// can throw SQLException.
		int printer_type = new EiprinterData().getPrinterType();
		if (action.equals("A")) {
			return AllowanceForm();
		}
		String form = "";
		if (printMark.equals("Y")) {
			form += ProofForm(printer_type);
		}
		return form + DetailForm();
	}

	private String text(String value) {
		return "&<" + value + ">#";
	}

	private String line(String value) {
		return text(value) + "&nextline#";
	}

	private int textWidth(String value) {
		int width = 0;
		for (char c : value.toCharArray()) {
			// ASCII characters count 12 and any other character counts 24, so "AB" measures 24 and
			// two CJK characters measure 48.
			width += (c < 128) ? 12 : 24;
		}
		return width;
	}

	// 頁模式下置中的一行, magnify為字體放大倍數
	private String center(int y, int magnify, String value) {
		// Magnify 1 gives charsize 0 and magnify 2 gives 17. x is half the space left over,
		// floored at 0 for text wider than the page. For example, 10 ASCII characters at magnify 2
		// take 240, so x = (416 - 240) / 2 = 88.
		int size = (magnify - 1) * 17;
		int x = Math.max(0, (page_width - textWidth(value) * magnify) / 2);
		return "&posx:" + x + "#&posy:" + y + "#&charsize:" + size + "#" + text(value);
	}

	private String amountString(double value) {
		// Whole values print without decimals, so 3.0 becomes "3" while 2.5 stays "2.5".
		if (value == Math.rint(value)) {
			return String.valueOf((long) value);
		}
		return String.valueOf(value);
	}

	private String qrTag(int index, int printer_type, String value) {
		String suffix = "";
		// Printer types 4 and 5 get their own tag suffix, and every other type uses the plain tag.
		if (printer_type == 4) {
			suffix = "_kp210";
		} else if (printer_type == 5) {
			suffix = "_kp247";
		}
		return "&qrcode" + index + suffix + ":" + value + "#";
	}

	// 左右兩個QR code的內容
	private String[] QRCodeContent() throws Exception {
		// The amounts are cast to int for the QR header, and the last eight characters of time are
		// HH:mm:ss.
		String head = qr.QRCodeINV(invoice_word + invoice_num, year + String.format("%02d", month) + day,
				time.substring(time.length() - 8), random, (int) getSalesAmount(), (int) getTaxAmount(),
				(int) getTotalAmount(), buyer, "", seller, "", aes_key);
		// The left code starts with the header, a fixed placeholder and the item count twice. It
		// then takes items while its UTF-8 size stays within the header length plus 120. The first
		// item that would overflow, and every item after it, goes to the right code, which starts
		// with "**", so item order is kept across the two codes.
		String left = head + ":**********:" + items.size() + ":" + items.size() + ":1";
		String right = "**";
		for (Item item : items) {
			String entry = item.toQRcode1Item();
			if (right.equals("**") && (left + ":" + entry).getBytes("UTF-8").length <= head.length() + qr_item_length) {
				left += ":" + entry;
			} else {
				right += (right.equals("**") ? "" : ":") + entry;
			}
		}
		return new String[] { left, right };
	}

	// 電子發票證明聯(頁模式)
	private String ProofForm(int printer_type) throws Exception {
		// An odd month is paired with the month after it, so months 3 and 4 both print the period
		// "03-04".
		int even_month = (month % 2 == 0) ? month : month + 1;
		String period = year + "年" + String.format("%02d-%02d", even_month - 1, even_month) + "月";
		String form = "&init#&pagemode#&setunits#&invoicesize#";
		form += center(50, 2, invoice_header);
		form += center(110, 2, "電子發票證明聯");
		form += center(165, 2, period);
		form += center(220, 2, invoice_word + "-" + invoice_num);
		form += center(255, 1, time + (hasBuyer() ? " 格式 25" : ""));
		form += center(285, 1, "隨機碼 " + random + "    總計 " + getTotalAmount());
		form += center(315, 1, "賣方 " + seller + (hasBuyer() ? "  買方 " + buyer : ""));
		form += "&posx:40#&posy:375#&barcode:" + barcode + "#";
		String[] qrcode = QRCodeContent();
		form += "&posx:10#&posy:570#" + qrTag(1, printer_type, qrcode[0]);
		form += "&posx:214#&posy:570#" + qrTag(2, printer_type, qrcode[1]);
		form += "&pmprint#&cut#";
		return form;
	}

	// 交易明細
	private String DetailForm() {
		String form = "&init#&aligncenter#" + line(invoice_header) + line("交易明細") + "&alignleft#";
		form += line(time);
		if (branch.length() > 0 || pos_num.length() > 0) {
			form += line("店名 " + branch + "  機號 " + pos_num);
		}
		form += line("序號 " + serial_num);
		if (tel.length() > 0) {
			form += line("電話 " + tel);
		}
		if (address.length() > 0) {
			form += line("地址 " + address);
		}
		for (Item item : items) {
			// Only the text before the first colon of toInvoceString is printed, as the item name.
			form += line(item.toInvoceString().split(":")[0]);
			form += line("  " + amountString(item.count) + " x " + amountString(item.price) + "    " + amountString(item.amount));
			if (item.remark != null && item.remark.length() > 0) {
				form += line("  " + item.remark);
			}
		}
		form += line("共 " + items.size() + " 項    總計 " + getTotalAmount());
		if (hasBuyer()) {
			form += line("銷售額 " + getSalesAmount() + "  稅額 " + getTaxAmount());
		}
		if (credit_card_check.length() > 0) {
			form += line("信用卡後四碼 " + credit_card_check);
		}
		if (remark.length() > 0) {
			form += line("備註 " + remark);
		}
		return form + "&nextline#&nextline#&cut#";
	}

	// 營業人銷貨退回、進貨退出或折讓證明單
	private String AllowanceForm() {
		String form = "&init#&aligncenter#" + line("營業人銷貨退回、進貨退出或折讓證明單");
		form += line("證明聯") + line(time) + "&alignleft#";
		form += line("賣方統編 " + seller);
		form += line("賣方名稱 " + allowance_header);
		form += line("發票開立日期 " + invoice_create_time);
		form += line("發票號碼 " + invoice_word + "-" + invoice_num);
		if (hasBuyer()) {
			form += line("買方統編 " + buyer);
		}
		if (buyer_name.length() > 0) {
			form += line("買方名稱 " + buyer_name);
		}
		// Per-item sale and tax are summed unrounded and rounded once at the end, so the printed
		// item figures may not add up exactly to the printed totals.
		double sale = 0;
		double tax = 0;
		for (Item item : items) {
			form += line(item.toInvoceString().split(":")[0]);
			form += line("  " + amountString(item.count) + " x " + amountString(item.price) + "  金額 "
					+ Math.round(item.sale) + "  稅額 " + Math.round(item.tax));
			sale += item.sale;
			tax += item.tax;
		}
		form += line("營業稅額合計 " + Math.round(tax));
		form += line("金額(不含稅之進貨額)合計 " + Math.round(sale));
		form += line("簽收人:");
		return form + "&nextline#&nextline#&cut#";
	}
}
