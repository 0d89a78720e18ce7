/*
 * Builds electronic-invoice XML text from values set on the object, saves it into dated folders,
 * uploads saved files over FTP with a size check, and checks carrier barcodes through an HTTP
 * query. Callers fill the invoice fields and items through the setters, then InvoiceXMLFileCreate
 * renders XMLForm, which joins MainForm, DetailForm and AmountForm in that order. DetailForm
 * derives the taxable, tax-free, tax and total amounts into fields that AmountForm prints
 * afterwards, so the amount section depends on the detail pass running first. XMLFileCreate writes
 * the text and records it through FileRecord; the uploaders later send saved files, update their
 * status and move them with moveFile.
 */
package com.pelvivo.eiprinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class XMLHandle{
	
	private final String MobileFormErr = "手機條碼格式錯誤, 應有8碼且第1碼為'/', 例:/XXXXXXX";
	/**
	 * Collected through err.MsgCollect by BCFormCheck when a citizen certificate barcode has a
	 * non-digit anywhere after its first two letters.
	 */
	private final String CPCFormErr = "自然人憑證格式錯誤, 應有16碼, 前2碼為大寫英文後14碼為數字, 例:AA11223344556677";
	private final String sEIICCheckUrl = "http://check.example/checkEI_new.php?";
	private final String save_path = ".bak/xml/invoice/";
	private final String local_path = "/invoice/";
	private final String upload_path = "/SRC";
	private final String account = "ftp_user";
	private final String PW = "PASSWORD_PLACEHOLDER";
	
	/**
	 * Public and mutable; InvoiceXMLFileCreate reads it at each call and appends /invoice/ to it.
	 */
	public String xml_path = "./temp";	
	
	/**
	 * Charset name XMLFileCreate uses to turn the XML text into bytes, matching the encoding
	 * declared in xmlHeader1.
	 */
	public final String encode = "utf-8";
	private final String nextline = "\n";
	/**
	 * One indent level for PrintLine, so each level adds two spaces.
	 */
	private final String tabspace = "  ";
	/**
	 * Carrier type code CarrierPart writes when the carrier id starts with '/'; carrier_NPC below
	 * is written for any other non-empty id.
	 */
	private final String carrier_phone = "3J0002";
	private final String carrier_NPC = "CQ0001";
	/**
	 * Printed as-is by TaxRateLine, giving 0.05 in the XML; the tax amount itself is summed from
	 * the items, not computed from this rate.
	 */
	private final double tax_rate = 0.05;
	/**
	 * Written as both Identifier and Name when the buyer is empty; CheckBuyerEmpty treats this
	 * value as empty too, because it parses to 0.
	 */
	private final String default_buyer = "0000000000";
	
	public final String xmlHeader1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	private final String xmlHeader2= "<Invoice xmlns=\"urn:GEINV:eInvoiceMessage:C0401:3.1\" "
									+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
									+ "xsi:schemaLocation=\"urn:GEINV:eInvoiceMessage:C0401:3.1 C0401.xsd\">";

	/**
	 * Header XMLForm(String) picks for C0401; the A0401 variant below differs only in namespace
	 * and schema file name.
	 */
	private final String xmlHeader2_C0401= "<Invoice xmlns=\"urn:GEINV:eInvoiceMessage:C0401:3.1\" "
										+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
										+ "xsi:schemaLocation=\"urn:GEINV:eInvoiceMessage:C0401:3.1 C0401.xsd\">";
	private final String xmlHeader2_A0401= "<Invoice xmlns=\"urn:GEINV:eInvoiceMessage:A0401:3.1\" "
									+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
									+ "xsi:schemaLocation=\"urn:GEINV:eInvoiceMessage:A0401:3.1 A0401.xsd\">";	
	//Main
	private String invoice_number = "";
	private String year = "";
	private String month = "";
	private String day = "";
	/**
	 * Joined from year, month and day by setInvoiceDate; FolderHandle and XMLFileCreate read it as
	 * a four-digit year followed by two-digit month and day.
	 */
	private String invoice_date = "";
	private String invoice_time = "";
	private String seller_identifier = "";
	private String seller_name = "";
	private String seller_address = "";
	private String buyer_identifier = "";
	/**
	 * Passed to InvoiceTypeLine, which writes the fixed code 07 whatever this holds.
	 */
	private String invoice_type = "1";
	/**
	 * Set to 0 or 1 by setNPOBan; if that setter is never called it stays empty and DonateMarkLine
	 * writes 0.
	 */
	private String donate_mark = "";
	private String carrier_id1 = "";
	private String carrier_id2 = "";
	private String print_mark = "Y";
	private String NPOBan = "";
	private String random_number = "";
	
	//Detail
	private List<Item> items;
	
	//Amount
	private int total_amount = 0;	//發票上的總計金額
	/**
	 * Amount section values: either pinned by the String setters with checked true, or derived
	 * from the items in DetailForm, which also clamps them to at least 0.
	 */
	private int tax_total_sale = 0;
	private int tax_free_total_sale = 0;
	private int totalTax = 0;
	
	//Amount checked
	public boolean total_amount_checked = false;
	/**
	 * When true, DetailForm keeps the matching amount supplied by a setter instead of recomputing
	 * it from the items.
	 */
	public boolean tax_sale_amount_checked = false;
	public boolean tax_free_total_sale_amount_checked = false;
	public boolean total_tax_checked = false;
	
	public ErrorHandle err = new ErrorHandle();
	
	//XML setting
	public String getInvoiceNumber(){
		return invoice_number;
	}
	
	public void setInvoiceNumber(String number){
		invoice_number = number;
	}
	
	/**
	 * Keeps the parts separately because InvoiceXMLFileCreate puts month and day into the file
	 * name, and joins them into invoice_date for the XML and the folder path.
	 */
	public void setInvoiceDate(String year, String month, String day){
		this.year = year;
		this.month = month;
		this.day = day;
		invoice_date = this.year + this.month + this.day;
	}
	
	public void setInvoiceTime(String time){
		invoice_time = time;
	}
	
	public void setSellerIdentifier(String identifier){
		seller_identifier = identifier;
	}
	
	public void setSellerName(String name){
		seller_name = name;
	}
	
	public void setSellerAddress(String address){
		seller_address = address;
	}
	
	public void setBuyerIdentifier(String identifier){
		buyer_identifier = identifier;
	}
	
	/**
	 * The display and hidden carrier ids always receive the same value.
	 */
	public void setCarrierID(String id){
		carrier_id1 = id;
		carrier_id2 = id;
	}
	
	public void setPrintMark(String mark){
		print_mark = mark;
	}
	
	/**
	 * A non-empty code marks the invoice as donated (1), which makes NPOBANLine emit it; an empty
	 * code gives 0.
	 */
	public void setNPOBan(String ban){
		NPOBan = ban;
		if(NPOBan.equals("")){
			donate_mark = "0";
		}else{
			donate_mark = "1";
		}
	}
	
	public void setRandomNumber(String number){
		random_number = number;
	}
	
	/**
	 * When checked, parses value and pins total_amount so DetailForm leaves it alone;
	 * Integer.valueOf throws NumberFormatException on non-numeric text. When unchecked the value
	 * is ignored and DetailForm may recompute the total.
	 */
	public void setTotalAmount(String value, boolean checked){
		if(checked){
			err.DebugMsg("", "xml Data.txt total amount checked");
			total_amount = Integer.valueOf(value);
		}
		total_amount_checked = checked;
	}
	
	public void setTaxTotalSale(String value, boolean checked){
		if(checked){
			err.DebugMsg("", "xml Data.txt tax sale amount checked");
			tax_total_sale = Integer.valueOf(value);
		}
		tax_sale_amount_checked = checked;
	}
	
	public void setTaxFreeTotalSale(String value, boolean checked){
		if(checked){
			err.DebugMsg("", "xml Data.txt tax free sale amount checked");
			tax_free_total_sale = Integer.valueOf(value);
		}
		tax_free_total_sale_amount_checked = checked;
	}
	
	public void setTotalTax(String value, boolean checked){
		if(checked){
			err.DebugMsg("", "xml Data.txt tax amount checked");
			totalTax = Integer.valueOf(value);
		}
		total_tax_checked = checked;
	}
	
	public void setDetailItem(List<Item> items){
		this.items = items;
	}
	
	/**
	 * Sets the total without touching total_amount_checked, so DetailForm still overwrites it when
	 * the flag is false and the item sum is positive.
	 */
	public void setTotalAmount(int amount){
		total_amount = amount;
	}
	
	/**
	 * Prefixes tab_count copies of tabspace and appends a newline; for example ("<Main>", 1) gives
	 * two spaces, <Main>, then a newline. Zero or negative counts give no indent.
	 */
	public String PrintLine(String line, int tab_count){
		String TS="";
		while(tab_count>0){
			TS += tabspace;
			tab_count--;
		}
		return TS + line + nextline;
	}
	
	/**
	 * Treats "" and any all-zero digit string as no buyer, so default_buyer counts as empty.
	 * Non-numeric text, or digits above Integer.MAX_VALUE such as 3000000000, make Integer.valueOf
	 * throw NumberFormatException.
	 */
	public boolean CheckBuyerEmpty(String buyerId){
		if(buyerId.equals("") || Integer.valueOf(buyerId) == 0){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean CheckCarrierEmpty(){
		return carrier_id1.equals("");
	}
	
	public boolean CheckPCodeEmpty(){
		return NPOBan.equals("");
	}
	
	//Main Form
	private String InvoiceNumberLine(String number){
		return PrintLine("<InvoiceNumber>" + number + "</InvoiceNumber>", 2);
	}
	
	private String InvoiceDateLine(String date){
		return PrintLine("<InvoiceDate>" + date + "</InvoiceDate>", 2);
	}
	
	private String InvoiceTimeLine(String time){
		return PrintLine("<InvoiceTime>" + time + "</InvoiceTime>", 2);
	}
	
	private String IdentifierLine(String identifier){
		return PrintLine("<Identifier>" + identifier + "</Identifier>", 3);
	}
	
	private String NameLine(String name){
		return PrintLine("<Name>" + XMLTextEscape(name) + "</Name>", 3);
	}
	
	private String AddressLine(String address){
		return PrintLine("<Address>" + XMLTextEscape(address) + "</Address>", 3);
	}
	
	//文字內容的XML特殊字元跳脫
	private String XMLTextEscape(String text){
		// Replaces & first so the ampersands inside the later &lt; and &gt; are not escaped again;
		// for example A&B<1> becomes A&amp;B&lt;1&gt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Seller block at indent 2, with identifier, escaped name and escaped address at indent 3.
	 */
	private String SellerPart() throws UnsupportedEncodingException{
		String Seller_part = "";
		Seller_part += PrintLine("<Seller>", 2);
        //身分證字號、統一編號
		Seller_part += IdentifierLine(seller_identifier);
		//公司名稱
		Seller_part += NameLine(seller_name);
		//公司地址
		Seller_part += AddressLine(seller_address);
		Seller_part += PrintLine("</Seller>", 2);
		return Seller_part;
	}
	
	private String BuyerPart(){
		String buyer_part = "";
		//買受人資料
        buyer_part += PrintLine("<Buyer>", 2);
        // The buyer identifier also fills the Name element; an empty buyer gets default_buyer in
        // both.
        if(CheckBuyerEmpty(buyer_identifier)){
        	buyer_part += IdentifierLine(default_buyer);
        	buyer_part += NameLine(default_buyer);
        }else{
        	buyer_part += IdentifierLine(buyer_identifier);
        	buyer_part += NameLine(buyer_identifier);
        }
		buyer_part += PrintLine("</Buyer>", 2);
		return buyer_part;
	}
	
	private String InvoiceTypeLine(String type){
		// 發票類別
		return PrintLine("<InvoiceType>07</InvoiceType>", 2);
	}
	
	/**
	 * A blank or whitespace-only mark falls back to 0.
	 */
	private String DonateMarkLine(String mark){
		//捐贈註記 捐贈註記[0:否/1:是]
		if(mark.trim().isEmpty()){
			mark="0";
		}
		return PrintLine("<DonateMark>" + mark + "</DonateMark>", 2);
	}
	
	private String CarrierTypeLine(String type){
		//載具類別
		return PrintLine("<CarrierType>" + type + "</CarrierType>", 2);
	}
	
	private String CarrierId1Line(String id){
		//載具顯碼
		return PrintLine("<CarrierId1>" + id + "</CarrierId1>", 2);
	}
	
	private String CarrierId2Line(String id){
		//載具隱碼
		return PrintLine("<CarrierId2>" + id + "</CarrierId2>", 2);
	}

	/**
	 * An empty carrier adds no CarrierType or id elements at all. Otherwise carrier_id1 has at
	 * least one character, so index 0 exists, and that first character picks the type code.
	 */
	private String CarrierPart(){
		if(carrier_id1.equals("")){
			return "";
		}else{
			String carrier_part = "";
			//載具類別[3J0002:手機條碼/CQ0001:自然人憑證]
			if(carrier_id1.toCharArray()[0] == '/'){
				carrier_part += CarrierTypeLine(carrier_phone);	
			}else{
				carrier_part += CarrierTypeLine(carrier_NPC);	
			}
			carrier_part += CarrierId1Line(carrier_id1);	//載具1
			carrier_part += CarrierId2Line(carrier_id2);
			return carrier_part;
		}
	}
	
	/**
	 * Emitted only when donate_mark is 1, that is after setNPOBan received a non-empty code.
	 */
	private String NPOBANLine(){
		//捐贈註記為0時(即非捐贈)，則不會有捐贈碼
		if(donate_mark.equals("1")){
			return PrintLine("<NPOBAN>" + NPOBan + "</NPOBAN>", 2);
		}else{
			return "";
		}
		
	}
	
	private String PrintMarkLine(String mark){
		//列印註記[Y:是/N:否]
		return PrintLine("<PrintMark>" + mark + "</PrintMark>", 2);
	}
	
	private String RandomNumberLine(String number){
		//隨機碼
		return PrintLine("<RandomNumber>" + number + "</RandomNumber>", 2);
	}	
	
	/**
	 * Fixes the element order inside Main: NPOBAN comes after PrintMark and before RandomNumber,
	 * and an empty carrier or an undonated invoice adds nothing at those points.
	 */
	private String MainForm() throws UnsupportedEncodingException{
		String main_form = "";
		main_form += PrintLine("<Main>", 1);
		main_form += InvoiceNumberLine(invoice_number);
		main_form += InvoiceDateLine(invoice_date);
		main_form += InvoiceTimeLine(invoice_time);
		main_form += SellerPart();
		main_form += BuyerPart();
		main_form += InvoiceTypeLine(invoice_type);
		main_form += DonateMarkLine(donate_mark);		
		main_form += CarrierPart();
		main_form += PrintMarkLine(print_mark);
		main_form += NPOBANLine();
		main_form += RandomNumberLine(random_number);
		main_form += PrintLine("</Main>", 1);
		return main_form;
	}
	/**
	 * Shares the common fields with MainForm; carrier, print mark, NPOBAN and random number are
	 * added only in the C0401 branch, so other types close Main right after DonateMark.
	 */
	private String MainForm(String sType)  throws UnsupportedEncodingException{
		String main_form = "";
		main_form += PrintLine("<Main>", 1);
		main_form += InvoiceNumberLine(invoice_number);
		main_form += InvoiceDateLine(invoice_date);
		main_form += InvoiceTimeLine(invoice_time);
		main_form += SellerPart();
		main_form += BuyerPart();
		main_form += InvoiceTypeLine(invoice_type);
		main_form += DonateMarkLine(donate_mark);		
		if (sType == "C0401") {
			main_form += CarrierPart();
			main_form += PrintMarkLine(print_mark);
			main_form += NPOBANLine();		
			main_form += RandomNumberLine(random_number);
		}
		main_form += PrintLine("</Main>", 1);
		return main_form;
	}	
	//Detail Form
	private String PIDescriptionLine(String description){
		return PrintLine("<Description>" + XMLTextEscape(description) + "</Description>", 3);
	}
	
	/**
	 * Floats print through Java's float-to-string conversion, so 2 becomes 2.0 and values of ten
	 * million or more use exponent form.
	 */
	private String PIQuantityLine(float quantity){
		return PrintLine("<Quantity>" + quantity + "</Quantity>", 3);
	}
	
	private String PIUnitPriceLine(float price){
		return PrintLine("<UnitPrice>" + price + "</UnitPrice>", 3);
	}
	
	private String PIAmountLine(float amount){
		return PrintLine("<Amount>" + amount + "</Amount>", 3);
	}
	
	private String PISequenceNumberLine(int sequence){
		// Zero-pads to three digits, so 7 becomes 007; values above 999 keep all their digits.
		return PrintLine("<SequenceNumber>" + String.format("%03d", sequence) + "</SequenceNumber>", 3);
	}
	
	/**
	 * 取得真正的商品名稱
	 * @param name modifier+name
	 * @return name
	 */
	private String getItemName(String name){
		// name must be non-empty, because substring(0, 1) throws otherwise; a leading + or - is a
		// marker and is dropped, so -Milk becomes Milk.
		String checker = name.substring(0, 1);
		//若為加項或是免稅則去掉第一個字元
		if(checker.equals("+") || checker.equals("-")){
			return name.substring(1);
		}
		return name;
	}
	
	/**
	 * Writes one ProductItem per item and, as a side effect, derives the amount fields AmountForm
	 * prints later. Items whose name starts with '-' add their sale to the tax-free sum; all
	 * others add to the taxable sum, using amount when the buyer is empty and sale plus tax
	 * otherwise. Each sum replaces its field only when the matching checked flag is false.
	 */
	private String DetailForm() throws UnsupportedEncodingException{
		String detail_form = "";
		float temp_totalAmount = 0;
		float temp_tax_free_total_sale = 0;
		float temp_tax_total_sale = 0;
		float temp_totalTax = 0;
		// Assignment rather than += starts the text fresh.
		detail_form = PrintLine("<Details>", 1);
		
        // 商品明細項目
        for (Item item : items) {
        	// The same first-character test getItemName uses, so '+' items count as taxable.
        	String checker = item.name.substring(0, 1);
        	String name = getItemName(item.name);
        	// 計算總金額必須將免稅、應稅區分開來
        	if(checker.equals("-")){
        		//免稅
        		if(!tax_free_total_sale_amount_checked){
        			temp_tax_free_total_sale += item.sale;
        		}
        	}else{
        		//應稅
        		if(!tax_sale_amount_checked){
        			if(CheckBuyerEmpty(buyer_identifier)){
        				temp_tax_total_sale += item.amount;
        			}else{
        				temp_tax_total_sale += item.sale;
        				temp_totalTax += item.tax;
        			}
        			
        		}
        	}
        	detail_form += PrintLine("<ProductItem>", 2);
        	detail_form += PIDescriptionLine(name);
        	detail_form += PIQuantityLine(item.count);
        	detail_form += PIUnitPriceLine(item.price);
        	detail_form += PIAmountLine(item.amount);
        	detail_form += PISequenceNumberLine(item.seq);
        	detail_form += PrintLine("</ProductItem>", 2);
            // Every item, taxable or not, adds its amount to the invoice total.
            temp_totalAmount += item.amount;
        }
        // A zero or negative item total keeps the earlier total_amount. Math.round rounds half up,
        // so items of 10.4 and 10.4 sum to 20.8 and give 21.
        if(!total_amount_checked && temp_totalAmount > 0){
        	total_amount = Math.round(temp_totalAmount);
		}
        if(!tax_free_total_sale_amount_checked){
        	tax_free_total_sale = Math.round(temp_tax_free_total_sale);
		}
		// totalTax is recomputed here only when a buyer is present and the taxable sum is not
		// pinned by a setter.
		if(!tax_sale_amount_checked){
			if(CheckBuyerEmpty(buyer_identifier)){
				tax_total_sale = Math.round(temp_tax_total_sale);
			}else{
				totalTax = Math.round(temp_totalTax);
				tax_total_sale = Math.round(temp_tax_total_sale);
			}
		}
		
		// Negative sums and tax are clamped to 0.
		if(tax_total_sale < 0){
			tax_total_sale = 0;
		}
		if(tax_free_total_sale < 0){
			tax_free_total_sale = 0;
		}
		if(totalTax < 0){
			totalTax = 0;
		}
		// An empty buyer always gets tax 0, including a value set through setTotalTax.
		if(CheckBuyerEmpty(buyer_identifier)){
			totalTax = 0;
		}
		detail_form += PrintLine("</Details>", 1);
        return detail_form;
	}
	
	//Amount
	private String SalesAmountLine(){
		return PrintLine("<SalesAmount>" + tax_total_sale + "</SalesAmount>", 2);
	}
	
	private String FreeTaxSalesAmountLine(){
		return PrintLine("<FreeTaxSalesAmount>" + tax_free_total_sale + "</FreeTaxSalesAmount>", 2);
	}
	
	private String ZeroTaxSalesAmountLine(){
		return PrintLine("<ZeroTaxSalesAmount>0</ZeroTaxSalesAmount>", 2);
	}
	
	/**
	 * Picks 1 when there are no tax-free sales (including when both sums are 0), 3 when only
	 * tax-free sales exist, and 9 for a mix. The 3 branch also zeroes totalTax, which reaches the
	 * output only because AmountForm calls this before TaxAmountLine.
	 */
	private String TaxTypeLine(){
		if(tax_free_total_sale == 0){
			return PrintLine("<TaxType>1</TaxType>", 2);
		}else if(tax_total_sale == 0){
			//沒有應稅銷售額時稅額為0
			totalTax = 0;
			return PrintLine("<TaxType>3</TaxType>", 2);
		}else{
			return PrintLine("<TaxType>9</TaxType>", 2);
		}
	}
	
	private String TaxRateLine(){
		return PrintLine("<TaxRate>" + tax_rate + "</TaxRate>", 2);
	}
	
	private String TaxAmountLine(){
		return PrintLine("<TaxAmount>" + totalTax + "</TaxAmount>", 2);
	}
	
	private String TotalAmountLine(){
		return PrintLine("<TotalAmount>" + total_amount + "</TotalAmount>", 2);
	}
	
	/**
	 * Reads fields DetailForm sets, so DetailForm must run first; TaxTypeLine must stay ahead of
	 * TaxAmountLine.
	 */
	private String AmountForm(){
		String amount_form = "";
		amount_form += PrintLine("<Amount>", 1);
		amount_form += SalesAmountLine();
		amount_form += FreeTaxSalesAmountLine();
		amount_form += ZeroTaxSalesAmountLine();
		amount_form += TaxTypeLine();
		amount_form += TaxRateLine();
		amount_form += TaxAmountLine();
		amount_form += TotalAmountLine();
		amount_form += PrintLine("</Amount>", 1);
		return amount_form;
	}
	/**
	 * FreeTaxSalesAmount and ZeroTaxSalesAmount are written only in the C0401 branch; the zero-tax
	 * amount is always 0.
	 */
	private String AmountForm(String sType){
		String amount_form = "";
		amount_form += PrintLine("<Amount>", 1);
		amount_form += SalesAmountLine();
		if (sType == "C0401") {
			amount_form += FreeTaxSalesAmountLine();
			amount_form += ZeroTaxSalesAmountLine();
		}
		amount_form += TaxTypeLine();
		amount_form += TaxRateLine();
		amount_form += TaxAmountLine();
		amount_form += TotalAmountLine();
		amount_form += PrintLine("</Amount>", 1);
		return amount_form;
	}	
	/**
	 * Always uses the C0401 namespace header and the full MainForm and AmountForm.
	 */
	private String XMLForm() throws UnsupportedEncodingException{
		String xml_form = "";
		xml_form += PrintLine(xmlHeader1, 0);
		xml_form += PrintLine(xmlHeader2, 0);
		xml_form += MainForm();
		xml_form += DetailForm();
		xml_form += AmountForm();
		xml_form += PrintLine("</Invoice>", 0);
		return xml_form;
	}
	
	private String XMLForm(String sType) throws UnsupportedEncodingException{
		String xml_form = "";
		xml_form += PrintLine(xmlHeader1, 0);
		// Chooses the Invoice start tag by sType, and the same sType then steers MainForm and
		// AmountForm.
		if (sType == "A0401") {
			xml_form += PrintLine(xmlHeader2_A0401, 0);
		}else if(sType == "C0401"){
			xml_form += PrintLine(xmlHeader2_C0401, 0);
		}
		xml_form += MainForm(sType);
		xml_form += DetailForm();
		xml_form += AmountForm(sType);
		xml_form += PrintLine("</Invoice>", 0);
		return xml_form;
	}	
	
	/**
	 * Creates base/YYYY/, then MM/, then DD/, one level per mkdir, from the first eight characters
	 * of time read as YYYYMMDD; shorter time throws StringIndexOutOfBoundsException. base_folder
	 * must end with a separator, and the returned day folder ends with '/'.
	 */
	public String FolderHandle(String base_folder, String time){
		File checker;
		String year = time.substring(0, 4);
		String month = time.substring(4, 6);
		String day = time.substring(6, 8);
		String folder = base_folder + year + "/";
		checker = new File(folder);
		//檢查資料夾是否存在
		if (!checker.exists()) {
			try {
				//建立資料夾
				checker.mkdir();
			} catch (SecurityException se) {
				err.DebugMsg(EIFunctions.DateTime(), se.getMessage());
			}
		} 
		
		folder += month + "/";
		checker = new File(folder);
		//檢查資料夾是否存在
		if (!checker.exists()) {
			try {
				//建立資料夾
				checker.mkdir();
			} catch (SecurityException se) {
				err.DebugMsg(EIFunctions.DateTime(), se.getMessage());
			}
		} 

		folder += day + "/";
		checker = new File(folder);
		//檢查資料夾是否存在
		if (!checker.exists()) {
			try {
				//建立資料夾
				checker.mkdir();
			} catch (SecurityException se) {
				err.DebugMsg(EIFunctions.DateTime(), se.getMessage());
			}
		} 
		return folder;
	}
	
	public boolean XMLFileCreate(String XMLbody, String filename, String local_path, String invoice_num, String time){
		String header="";
		String year = time.substring(0, 4);
		String month = time.substring(4, 6);
		String date = time.substring(6, 8);

		// Picks the record category from local_path; only invoice and invalid folders descend into
		// the dated folder FolderHandle builds, and time supplies YYYYMMDD for both the folder and
		// the record.
		if(local_path.contains("invoice")){
			header = "invoice";
			//若為發票資料夾，建立年月日資料夾
			local_path = FolderHandle(local_path, time);
		}else if(local_path.contains("invalid_allowance")){
			header = "invalid_allowance";
		}else if(local_path.contains("invalid")){
			header = "invalid";
			//若為作廢資料夾，建立年月日資料夾
			local_path = FolderHandle(local_path, time);
		}else if(local_path.contains("allowance")){
			header = "allowance";
		}else if(local_path.contains("blank")){
			header = "blank";
		}
		String file_name = filename;
		try {
			File file = new File(local_path + file_name);
			err.DebugMsg("", "xml create path: " + file.getPath());
			// try-with-resources closes the stream even if the write fails; a file with the same
			// name is overwritten.
			try (FileOutputStream  fileWriter = new FileOutputStream(file)) {
				fileWriter.write(XMLbody.getBytes(encode));
				fileWriter.flush();
			}
			// The record is saved only after the file is written; a SQLException here is logged
			// and the method still returns true, while an IOException returns false.
			FileRecord file_record = new FileRecord();
			file_record.savepath(header, invoice_num, year, month, date, filename);
		} catch (IOException e) {
			err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
			return false;
		} catch (SQLException e) {
			err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
			e.printStackTrace();
		}		
		return true;
	}
	
	/**
	 * Sends one file over its own FTP session, verifies its size, then updates its status and
	 * moves it to save_path. A failed size check after all attempts returns without a status
	 * update or move.
	 */
	public void XMLUploader(String file_name, String src_path, String save_path, String upload_path){
		FTPClient client = new FTPClient();
		FileInputStream file_src = null;
		try {
			File srcFile = new File(src_path + file_name);
			file_src = new FileInputStream(srcFile);
			client.connect("upload.example");
			client.login(account, PW);
			client.changeWorkingDirectory(upload_path);
			client.setBufferSize(1024);
			client.setControlEncoding("GBK");
			client.setFileType(FTPClient.BINARY_FILE_TYPE);
			client.enterLocalPassiveMode();
			// 上傳檔案
			client.storeFile(file_name, file_src);
			// retry_count starts at 1 and the loop stops at 3, so there are at most three uploads
			// and three size checks: the first store plus two retries. Each retry reopens the
			// stream because storeFile consumed the previous one.
			int retry_count=1;
			boolean uploaded;
			while(!(uploaded = isUploadFileOK(client, srcFile)) && (retry_count<3)){
				file_src.close();
				file_src = new FileInputStream(srcFile);
				client.storeFile(file_name, file_src);
				retry_count++;
				err.DebugMsg(EIFunctions.DateTime(), srcFile.getName() + "retry times: " + retry_count);
			}
			client.logout();
			client.disconnect();	
			file_src.close();
			if(!uploaded){
				return;
			}
			
			// Each later match overrides earlier ones, so an invalid_allowance path ends as
			// invalid_allowance and any path containing blank ends as blank.
			String header="";
			//依路徑判斷檔案類別
			if(srcFile.getPath().contains("invoice")){
				header = "invoice";
			}
			if(srcFile.getPath().contains("invalid")){
				header = "invalid";
			}
			if(srcFile.getPath().contains("allowance")){
				header = "allowance";
			}
			if(srcFile.getPath().contains("invalid_allowance")){
				header = "invalid_allowance";
			}
			if(srcFile.getPath().contains("blank")){
				header = "blank";
			}
			
			//更新上傳狀態
			FileRecord checker = new FileRecord();
			// The status year comes from the first four characters of the uploaded file's own
			// InvoiceDate element.
			String xml_invoice_date = EIFunctions.getXMLtagContext(srcFile, "InvoiceDate");
			String invoice_year = xml_invoice_date.substring(0, 4);
			checker.ChangeStatus(header, invoice_year, srcFile.getName());
			
			// Reached only after a verified upload and a successful status update; a SQLException
			// above leaves the file in place.
			moveFile(srcFile, save_path);

		} catch (IOException | SQLException e) {
			err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
		} finally {
			try {
				if(file_src != null) file_src.close();
				if(client.isConnected()) client.disconnect();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Asks the server for the remote size and passes when the reply text contains the local byte
	 * count as digits, for example a 512-byte file passes on reply 213 512. Any exception counts
	 * as not uploaded.
	 */
	private boolean isUploadFileOK(FTPClient client, File file){
        try {
            String file_size=String.valueOf(file.length());
            client.sendCommand("SIZE", file.getName());
            String ftp_file_size = client.getReplyString();
            return ftp_file_size.contains(file_size);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
	}
	
	/**
	 * Returns true whenever STAT can be sent and logs the reply; the reply content is not
	 * examined.
	 */
	private boolean isFTPOK(FTPClient client){
		try{
			client.sendCommand("STAT");
			String ftp_response = client.getReplyString();
			err.DebugMsg("", ftp_response);
			return true;
		}catch(IOException e){
		}
		return false;
	}
	
	/**
	 * Uploads a list over one FTP session, skipping directories. Each file gets the same
	 * three-attempt size check as XMLUploader, then a status update and move; a file failing
	 * verification or the status update stays in place and the loop continues. An IOException ends
	 * the whole batch.
	 */
	public void XMLMultiUploader(ArrayList<File> files, String save_path, String upload_path){
		FTPClient client = new FTPClient();
		FileInputStream file_src = null;
		try {
			// 連線遠端主機
			client.connect("upload.example");
			client.login(account, PW);
			client.changeWorkingDirectory(upload_path);
			client.setBufferSize(1024*10);
			client.setControlEncoding("GBK");
			client.setFileType(FTPClient.BINARY_FILE_TYPE);
			client.enterLocalPassiveMode();
			for(File file : files){
					err.DebugMsg("", file.getPath());
					if(!file.isDirectory()){
						File srcFile = new File(file.getPath());
						// file_src is reopened per file and closed before the next one; the
						// finally block closes the last stream if an exception interrupts.
						file_src = new FileInputStream(srcFile);
						// 上傳檔案
						client.storeFile(file.getName(), file_src);
						String ftp_response = client.getReplyString();
						err.DebugMsg("", ftp_response);
						
						int retry_count=1;
						boolean uploaded;
						while(!(uploaded = isUploadFileOK(client, file)) && retry_count<3){
							file_src.close();
							file_src = new FileInputStream(srcFile);
							client.storeFile(file.getName(), file_src);
							retry_count++;
							err.DebugMsg(EIFunctions.DateTime(), srcFile.getName() + "retry times: " + retry_count);
						}
						file_src.close();
						if(uploaded){
							err.DebugMsg(EIFunctions.DateTime(), "src " + srcFile.getName() + " ftp " + file.getName());
						}else{
							continue;
						}
						
						// Same override order as in XMLUploader: later matches win, and blank
						// takes priority over all.
						String header="";
						//依路徑判斷檔案類別
						if(file.getPath().contains("invoice")){
							header = "invoice";
						}
						if(file.getPath().contains("invalid")){
							header = "invalid";
						}						
						if(srcFile.getPath().contains("allowance")){
							header = "allowance";
						}
						if(srcFile.getPath().contains("invalid_allowance")){
							header = "invalid_allowance";
						}
						if(file.getPath().contains("blank")){
							header = "blank";
						}
						//更新上傳狀態
						try {
							String year = "";
							// Blank records carry a YearMonth element instead of InvoiceDate; its
							// first three characters are read as a number and 1911 is added to get
							// the year for the status record.
							if(header == "blank"){
								year = EIFunctions.getXMLtagContext(file, "YearMonth").substring(0, 3);
								year = Integer.toString(Integer.parseInt(year) + 1911);
							}else{
								String xml_invoice_date = EIFunctions.getXMLtagContext(file, "InvoiceDate");
								year = xml_invoice_date.substring(0, 4);
							}
							FileRecord checker = new FileRecord();
							checker.ChangeStatus(header, year, file.getName());
						} catch (SQLException e) {
							err.DebugMsg(EIFunctions.DateTime(), "status " + e.getMessage());
							continue;
						}
						//移動原始文件
						moveFile(file, save_path);
				}
			}
			client.logout();
			client.disconnect();
		} catch (IOException e) {
			err.DebugMsg(EIFunctions.DateTime(), "upload fail " + e.getMessage());
		} finally {
			try {
				if(file_src != null) file_src.close();
				if(client.isConnected()) client.disconnect();
			} catch (IOException e) {
			}
		}
	}
	
	 /**
	  * For non-blank files the date is read back from the source path: with the last separator at
	  * position p, characters p-10 to p-6, p-5 to p-3 and p-2 to p give YYYY, MM and DD. The file
	  * must therefore sit in a YYYY/MM/DD tree like the one FolderHandle builds, and the same tree
	  * is rebuilt under dest_path. Blank files go straight into dest_path.
	  */
	 public boolean moveFile(File srcFile, String dest_path)
	    {	
		 if(!srcFile.getPath().contains("blank")){
			int dayeof = srcFile.getPath().length() - 40;
			int iLastPos = srcFile.getPath().lastIndexOf(File.separator);
			String sXML_InvoiceDate = srcFile.getPath().substring(iLastPos-10,iLastPos-6) + srcFile.getPath().substring(iLastPos-5,iLastPos-3) + srcFile.getPath().substring(iLastPos-2,iLastPos);
			dest_path = FolderHandle(dest_path, sXML_InvoiceDate);
		 }
        // mkdir creates only the last level; for non-blank files FolderHandle has already made it.
        File destDir = new File(dest_path);
          
        if (!destDir.exists()) {
            try{
                destDir.mkdir();
            }catch(SecurityException se){
				err.DebugMsg(EIFunctions.DateTime(), "mkdir " + se.getMessage());
            } 
        }
          
        Path src = srcFile.toPath();
        Path dest = new File(destDir, srcFile.getName()).toPath();
        try 
        {
            // REPLACE_EXISTING overwrites a same-named file in the destination; failures are
            // logged and reported as false.
            Files.move(src, dest, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) 
        {
        	err.DebugMsg(EIFunctions.DateTime(), "file move " + e.getMessage());
            return false;
        }
    }
	
	/**
	 * File name is sAction, seller id and invoice number, then month, day and the time with colons
	 * removed, so time 12:30:45 ends the name in MMDD123045.xml. Output goes under
	 * xml_path/invoice/ inside the dated folders from invoice_date.
	 */
	public void InvoiceXMLFileCreate(String sAction) throws UnsupportedEncodingException{
		String ITime = month + day + invoice_time.replace(":", "");
		String file_name = sAction +"_" + seller_identifier + "_" + invoice_number + "_" + ITime + ".xml";
		XMLFileCreate(XMLForm(sAction), file_name, xml_path + "/invoice/", invoice_number, invoice_date);
		
	}
	/**
	 * % is replaced first so the percent signs added by later replacements are not escaped again;
	 * for example a b/c becomes a%20b%2Fc. Only these eight characters are encoded.
	 */
	private String URLSPConvert(String text){
		text = text.replace("%", "%25");
		text = text.replace("+", "%2B");
		text = text.replace(" ", "%20");
		text = text.replace("/", "%2F");
		text = text.replace("?", "%3F");
		text = text.replace("#", "%23");
		text = text.replace("&", "%26");
		text = text.replace("=", "%3D");
		return text;
	}
	
	/**
	 * Mobile barcodes need exactly eight characters starting with '/'; citizen certificates need
	 * sixteen, two uppercase A to Z letters then fourteen digits. Any other barcode_type fails.
	 */
	private boolean BCFormCheck(String barcode, String barcode_type){
		//檢查條碼格式
		if(barcode_type.equals("手機條碼")){
			if(barcode.length() != 8 ){
				return false;
			}
			if(barcode.charAt(0) != '/'){
				return false;
			}
		}else if(barcode_type.equals("自然人憑證")){
			if(barcode.length() != 16){
				return false;
			}
			if((barcode.charAt(0) >= 'A') && (barcode.charAt(0) <= 'Z')){
				//正常
			}else{
				return false;
			}
			if((barcode.charAt(1) >= 'A') && (barcode.charAt(1) <= 'Z')){
				//正常
			}else{
				return false;
			}
			for(int index = 2 ; index < barcode.length() ; index ++){
				if((barcode.charAt(index) >= '0') && (barcode.charAt(index) <= '9')){
					//正常
				}else{
					// Only this digit check collects CPCFormErr; every other failure returns false
					// without a message.
					err.MsgCollect(CPCFormErr);
					return false;
				}
			}
		}else{
			return false;
		}
		return true;		
	}
	
	/**
	 * Sends tax id, barcode and code as query parameters to the check URL and reads the whole
	 * reply as UTF-8. A reply of [] means no error and yields an empty object; anything else is
	 * parsed as a JSON object of error details. Network and parse failures print a console message
	 * and also return an empty object, so an empty result alone does not show the check passed.
	 */
	public JSONObject fCheckVehicleFromEIIC(String sVehicleType, String sVehicleBarCode, String sPCode, String sTaxID){
		JSONObject oResult = new JSONObject();
		@SuppressWarnings("unused")
		int checkIndex = 12;
		try{
			String sURL = sEIICCheckUrl + "cusid=" + sTaxID;
			sURL += "&carrierid=" + URLSPConvert(sVehicleBarCode);
			sURL += "&pcode=" + URLSPConvert(sPCode);
			URL url;
			url = new URL(sURL);
			URLConnection con = url.openConnection();
			String sJSONResult;
			try (InputStream in = con.getInputStream()) {
				sJSONResult = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			//回傳錯誤訊息
			if(!sJSONResult.trim().equals("[]")){
				JSONParser parser = new JSONParser();
				oResult = (JSONObject) parser.parse(sJSONResult.trim());
			}
		}catch(UnknownHostException e){
			System.out.println("請確認網路連線是否正常!!");
		}catch(ConnectException e){
			System.out.println("已逾時!!請確認網路IP是否為固定IP!!");
		}catch(IOException e){
			System.out.println("未知錯誤");
		}catch(ParseException e){
			System.out.println("JSON轉換失敗");
		}
		return oResult;
	}
	
	public String getPrintMark(){
		return print_mark;
	}
}
