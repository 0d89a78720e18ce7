/*
 * Builds a cancel-invoice XML document and writes it to a file through the inherited
 * XMLFileCreate. Callers set the invoice number, invoice date, buyer and seller with
 * setCancelContent and the cancel date and time with setCancelTime, then call
 * InvalidXMLFileCreate; initial() clears these fields for reuse. Each private *Line method wraps
 * one field in its element through PrintLine at depth 1, and the form methods join them in a fixed
 * order between the XML declaration and the root tag. The message type, A0501 or C0501, is picked
 * from the emitted buyer id and selects both the root namespace and the file-name prefix.
 */
package com.pelvivo.eiprinter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//Invalid Invoice
public class InvalidInvoice extends XMLHandle
{	
	//XML module
	private final String xml_header2 = "<CancelInvoice"
			+ " xmlns=\"urn:GEINV:eInvoiceMessage:C0501:3.1\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"urn:GEINV:eInvoiceMessage:C0501:3.1 C0501.xsd\">";
	private final String xml_header2_C0501 = "<CancelInvoice"
			+ " xmlns=\"urn:GEINV:eInvoiceMessage:C0501:3.1\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"urn:GEINV:eInvoiceMessage:C0501:3.1 C0501.xsd\">"; 	
	private final String xml_header2_A0501 = "<CancelInvoice"
			+ " xmlns=\"urn:GEINV:eInvoiceMessage:A0501:3.1\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"urn:GEINV:eInvoiceMessage:A0501:3.1 A0501.xsd\">";			
	private final String save_path = "./bak/xml/invalid/";
	/**
	 * Subfolder appended to the inherited xml_path when the file is written.
	 */
	private final String local_path = "/invalid/";
	private final String upload_path = "/C0501/SRC";
	private final String default_buyer = "0000000000";
	
	//Cancel Content:***Input
	private String cancel_invoice_number = "",
	cancel_invoice_date = "",
	buyer_id = "",
	seller_id = "",
	cancel_date = "",
	cancel_time = "",
	cancel_reason = "作廢";	
	
	private List<Item> items;
	
	public ErrorHandle iiv_err = new ErrorHandle();
	
	public void initial(){
		cancel_invoice_number = "";
		cancel_invoice_date = "";
		buyer_id = "";
		seller_id = "";
		cancel_date = "";
		cancel_time = "";
	}
	
	//Cancel Content:***Input
	public void setCancelContent(String[] invoice_inf){
		// Expects at least four entries in this order: invoice number, invoice date, buyer id,
		// seller id.
		cancel_invoice_number = invoice_inf[0];
		cancel_invoice_date = invoice_inf[1];
		buyer_id = invoice_inf[2];
		seller_id = invoice_inf[3];	
	}
	public void setCancelTime(String date ,String time){
		// Expects date as yyyyMMdd and stores it as yyyy-MM-dd; a value shorter than 6 characters
		// makes substring throw.
		cancel_date = date.substring(0, 4)+"-"+date.substring(4, 6)+"-"+date.substring(6);
		cancel_time = time;
	}
	//CancelInvoiceNumberLine
	private String CancelInvoiceNumberLine() { 
		String s = "<CancelInvoiceNumber>";
		s += cancel_invoice_number ;
		s += "</CancelInvoiceNumber>" ;		
		return PrintLine(s, 1);
	}
	
	private String InvoiceDateLine()
	{
		String s = "<InvoiceDate>";
		s += cancel_invoice_date;
		s += "</InvoiceDate>";
		return PrintLine(s, 1);
	}
	
	private String BuyerIdLine()
	{
		// When CheckBuyerEmpty reports the buyer id as empty, the default ten-zero id is written,
		// which later selects C0501.
		if(CheckBuyerEmpty(buyer_id))	return PrintLine("<BuyerId>0000000000</BuyerId>",1);
		
		String s = "<BuyerId>" ;		
		s += buyer_id ;
		s += "</BuyerId>";
		return PrintLine(s, 1);
	}
	
	private String SellerIdLine()
	{
		String s = "<SellerId>";
		s += seller_id ;
		s += "</SellerId>";
		return PrintLine(s, 1);
	}
	
	private String CancelDateLine()
	{
		String s = cancel_date;
		// Removes the dashes that setCancelTime inserted, so the element holds yyyyMMdd again.
		s = s.replace("-", "");
		return PrintLine("<CancelDate>"+s+"</CancelDate>", 1);
	}
	
	private String CancelTimeLine()
	{		
		String s = "<CancelTime>";		
		s += cancel_time ;
		s += "</CancelTime>";
		
		return PrintLine(s, 1);
	}
	
	private String CancelReason()
	{
		String s = "<CancelReason>";
		s += cancel_reason ;
		s += "</CancelReason>";
		return PrintLine(s, 1);
	}
	
	//Invalid
	public String InvalidInvoiceForm()
	{
		String invalid_invoice_form="";
		invalid_invoice_form += PrintLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>", 0);
		// This overload always uses the C0501 namespace, whatever the buyer is.
		invalid_invoice_form += PrintLine(xml_header2_C0501, 0);				
		invalid_invoice_form += CancelInvoiceNumberLine();
		invalid_invoice_form += InvoiceDateLine();
		invalid_invoice_form += BuyerIdLine();
		invalid_invoice_form += SellerIdLine();
		invalid_invoice_form += CancelDateLine();
		invalid_invoice_form += CancelTimeLine();
		invalid_invoice_form += CancelReason();
		invalid_invoice_form += PrintLine("</CancelInvoice>", 0);
		return invalid_invoice_form;
	}
	
	public String InvalidInvoiceForm(String sType)
	{
		String invalid_invoice_form="";		
		invalid_invoice_form += PrintLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>", 0);
		//running two tpye(A0501, C0501)
		if("A0501".equals(sType))
			invalid_invoice_form += PrintLine(xml_header2_A0501, 0);
		else if("C0501".equals(sType))
			invalid_invoice_form += PrintLine(xml_header2_C0501, 0);
		
		invalid_invoice_form += CancelInvoiceNumberLine();
		invalid_invoice_form += InvoiceDateLine();
		invalid_invoice_form += BuyerIdLine();
		invalid_invoice_form += SellerIdLine();
		invalid_invoice_form += CancelDateLine();
		invalid_invoice_form += CancelTimeLine();
		invalid_invoice_form += CancelReason();
		invalid_invoice_form += PrintLine("</CancelInvoice>", 0);
		return invalid_invoice_form;
	}

	public boolean InvalidXMLFileCreate()
	{
		// Takes the MMdd part of the cancel date plus the time without colons, so a time of
		// 13:45:10 contributes 134510.
		String ITime = cancel_date.replace("-", "").substring(4) + cancel_time.replace(":", "");
		//case test of CancelInvoice
		String sAction = "";
		//Define String format.
		Pattern p;
		Matcher m;
		p   = Pattern.compile( "<BuyerId>(\\d{8}|\\d{10})</BuyerId>" );
		// Matches the emitted BuyerId element instead of the raw buyer_id, so an empty id has
		// already become the default and gives C0501; an id that is not 8 or 10 digits leaves
		// sAction empty.
		m   = p.matcher(BuyerIdLine()); //Keep get the buyer id.
		//A real buyer id means A0501, the default buyer means C0501
		while(m.find())
		{			
			if(!m.group(1).equals(default_buyer))
			{
				sAction = "A0501";
			}
			else
			{
				sAction = "C0501";
			}
		}
		
		// The file name is type_seller_invoice_time.xml, for example
		// A0501_<seller>_<number>_<MMddHHmmss>.xml.
		String file_name = sAction + "_" + seller_id + "_" + cancel_invoice_number + "_" + ITime + ".xml";
		// Returns whatever XMLFileCreate reports, passing the document, the file name, the
		// directory, the invoice number and today's date as yyyyMMdd.
		return XMLFileCreate(InvalidInvoiceForm(sAction),file_name
				,xml_path+local_path,cancel_invoice_number,EIFunctions.DateTime("yyyyMMdd"));
	}

}
