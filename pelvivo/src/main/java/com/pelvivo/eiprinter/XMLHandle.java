/*
 * Builds an electronic invoice XML document from values loaded into this object's fields and a
 * list of Item rows, saves it under a year/month/day folder tree, sends saved files to an FTP
 * server and then moves them into an archive tree. The setters fill shared instance state, and
 * InvoiceXMLFileCreate then calls XMLForm, which joins the Main, Details and Amount sections in
 * that order. DetailForm must run before the Amount section because it computes the sale, tax and
 * total fields that section prints, unless an amount setter was called with checked true to lock a
 * value. After a file is written or uploaded, FileRecord is given its path or new status.
 * fCheckVehicleFromEIIC queries an HTTP checking service for carrier and donation codes and
 * returns the JSON reply.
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

/**
 * Holds the data for one invoice at a time, so the setters for an invoice should all be called
 * before InvoiceXMLFileCreate, and values left from an earlier invoice stay in place unless set
 * again.
 */
public class XMLHandle {
    // Private Parameters
    private final String MobileFormErr = "手機條碼格式錯誤, 應有8碼且第1碼為'/', 例:/XXXXXXX";
    /**
     * Added to err's message list by BCFormCheck when a character after the first two is not a
     * digit.
     */
    private final String CPCFormErr = "自然人憑證格式錯誤, 應有16碼, 前2碼為大寫英文後14碼為數字, 例:AA11223344556677";
    /**
     * Base of the query string: it ends in "?", so fCheckVehicleFromEIIC appends the name=value
     * pairs directly.
     */
    private final String sEIICCheckUrl = "http://einvoice-check.example/checkEI_new.php?";

    /**
     * The upload and move methods take parameters with the same names as these path fields, and
     * inside those methods the parameters shadow the fields.
     */
    private final String save_path = ".bak/xml/invoice/";
    private final String local_path = "/invoice/";
    private final String upload_path = "/SRC";
    private final String ftp_url = "ftp.invoice-upload.example";
    private final String account = "<FTP_USER>";
    private final String PW = "<FTP_PASSWORD>";
    // Public Parameters
    public String xml_path = "./temp";
    /**
     * Charset name passed to String.getBytes when the XML body is written, matching the encoding
     * declared in xmlHeader1.
     */
    public final String encode = "utf-8";
    // Constant
    private final String nextline = "\n";
    /**
     * One indent level in the generated XML is two spaces; PrintLine repeats this once per level.
     */
    private final String tabspace = "  ";
    /**
     * CarrierPart writes this carrier type when the carrier id starts with '/', and carrier_NPC
     * otherwise.
     */
    private final String carrier_phone = "3J0002";
    private final String carrier_NPC = "CQ0001";
    /**
     * Printed in the TaxRate element through double-to-string concatenation, which gives "0.05".
     */
    private final double tax_rate = 0.05;
    /**
     * Written as both Identifier and Name of the Buyer element when CheckBuyerEmpty reports no
     * usable buyer id.
     */
    private final String default_buyer = "0000000000";
    // xml format
    public final String xmlHeader1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    /**
     * Used by the no-argument XMLForm; its text is the same as xmlHeader2_C0401.
     */
    private final String xmlHeader2 = "<Invoice xmlns=\"urn:GEINV:eInvoiceMessage:C0401:3.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:GEINV:eInvoiceMessage:C0401:3.1 C0401.xsd\">";
    private final String xmlHeader2_C0401 = "<Invoice xmlns=\"urn:GEINV:eInvoiceMessage:C0401:3.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:GEINV:eInvoiceMessage:C0401:3.1 C0401.xsd\">";
    private final String xmlHeader2_A0401 = "<Invoice xmlns=\"urn:GEINV:eInvoiceMessage:A0401:3.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:GEINV:eInvoiceMessage:A0401:3.1 A0401.xsd\">";
    // for Main
    private String invoice_number = "";
    private String year = "";
    private String month = "";
    private String day = "";
    /**
     * Built by setInvoiceDate as year+month+day; XMLFileCreate and FolderHandle later cut it at
     * character positions 0-4, 4-6 and 6-8.
     */
    private String invoice_date = "";
    private String invoice_time = "";
    private String seller_identifier = "";
    private String seller_name = "";
    private String seller_address = "";
    private String buyer_identifier = "";
    private String invoice_type = "1";  // 1:一般稅額計算之電子發票
    /**
     * Stays "" until setNPOBan is called; DonateMarkLine then prints "0" for the blank value.
     */
    private String donate_mark = "";    // 1:捐贈
    /**
     * setCarrierID writes the same value into both carrier ids; an empty first id makes
     * CarrierPart emit no carrier elements.
     */
    private String carrier_id1 = "";
    private String carrier_id2 = "";
    private String print_mark = "Y";
    private String NPOBan = "";         // 捐贈的愛心碼
    private String random_number = "";
    // for Detail
    private List<Item> items;
    // for Amount
    private long total_amount = 0;
    /**
     * Each of these totals comes either from its setter with checked true or from the item sums
     * computed in DetailForm.
     */
    private long tax_total_sale = 0;
    private long tax_free_total_sale = 0;
    private long totalTax = 0;
    // for sum check flag
    public boolean total_amount_checked = false;
    /**
     * When a flag is true, DetailForm keeps the value given to the matching setter instead of
     * summing the items.
     */
    public boolean tax_sale_amount_checked = false;
    public boolean tax_free_total_sale_amount_checked = false;
    public boolean total_tax_checked = false;
    // for error message functions
    public ErrorHandle err = new ErrorHandle();

    public String getInvoiceNumber() {
        return invoice_number;
    }

    // Data input
    public void setInvoiceNumber(String value) {
        invoice_number = value;
    }

    /**
     * No padding is applied, so callers must pass a four-digit year and two-digit month and day;
     * "2024","03","07" gives "20240307", which the folder code can split correctly.
     */
    public void setInvoiceDate(String year, String month, String day) {
        this.year = year;
        this.month = month;
        this.day = day;
        invoice_date = this.year + this.month + this.day;
    }

    public void setInvoiceTime(String value) {
        invoice_time = value;
    }

    public void setSellerIdentifier(String value) {
        seller_identifier = value;
    }

    public void setSellerName(String value) {
        seller_name = value;
    }

    public void setSellerAddress(String value) {
        seller_address = value;
    }

    public void setBuyerIdentifier(String value) {
        buyer_identifier = value;
    }

    /**
     * Both carrier ids receive the same barcode, so CarrierId1 and CarrierId2 always match in the
     * output.
     */
    public void setCarrierID(String value) {
        carrier_id1 = value;
        carrier_id2 = value;
    }

    public void setPrintMark(String value) {
        print_mark = value;
    }

    public void setNPOBan(String value) {
        // The donation mark follows from whether a code was given: "" sets "0", anything else sets
        // "1", which NPOBANLine later reads. A null value throws NullPointerException at equals.
        NPOBan = value;
        if (NPOBan.equals(""))
            donate_mark = "0";
        else
            donate_mark = "1";
    }

    public void setRandomNumber(String value) {
        random_number = value;
    }

    // for Amount functions
    public void setTotalAmount(String value, boolean checked) {
        // The string is parsed only when checked is true, so with checked false any value, even a
        // non-numeric one, is ignored and the old total stays until DetailForm recomputes it. A
        // non-numeric value with checked true throws NumberFormatException.
        if (checked) {
            err.DebugMsg("", "xml Data.txt total amount checked");
            total_amount = Long.valueOf(value);
        }
        // The flag is updated even when false, which clears an earlier lock and lets DetailForm
        // sum the items again.
        total_amount_checked = checked;
    }

    public void setTaxTotalSale(String value, boolean checked) {
        if (checked) {
            err.DebugMsg("", "xml Data.txt tax sale amount checked");
            tax_total_sale = Long.valueOf(value);
        }
        tax_sale_amount_checked = checked;
    }

    public void setTaxFreeTotalSale(String value, boolean checked) {
        if (checked) {
            err.DebugMsg("", "xml Data.txt tax free sale amount checked");
            tax_free_total_sale = Long.valueOf(value);
        }
        tax_free_total_sale_amount_checked = checked;
    }

    public void setTotalTax(String value, boolean checked) {
        if (checked) {
            err.DebugMsg("", "xml Data.txt tax amount checked");
            totalTax = Long.valueOf(value);
        }
        total_tax_checked = checked;
    }

    // get Item object
    public void setDetailItem(List<Item> items) {
        this.items = items;
    }

    /**
     * Sets the total without touching total_amount_checked, so DetailForm replaces this value
     * whenever the flag is false and the item amounts sum to more than zero.
     */
    public void setTotalAmount(int val) {
        total_amount = val;
    }

    public boolean CheckBuyerEmpty(String buyerId) {
        // The empty test comes first so that "" never reaches Long.valueOf. A string of zeros such
        // as "0000000000" parses to 0 and also counts as empty, while a non-numeric id throws
        // NumberFormatException.
        if (buyerId.equals("") || Long.valueOf(buyerId) == 0)
            return true;

        return false;
    }

    public boolean CheckCarrierEmpty() {
        if (carrier_id1.equals(""))
            return true;
        return false;
    }

    public boolean CheckPCodeEmpty() {
        if (NPOBan.equals(""))
            return true;
        return false;
    }

    // Invoice functions
    public String PrintLine(String text, int tab_count) {
        // Adds tab_count copies of tabspace in front of the text and a newline after it; with 3
        // the prefix is six spaces, and zero or a negative count gives no indent.
        String TS = "";
        while (tab_count > 0) {
            TS = TS + tabspace;
            tab_count--;
        }

        return TS + text + nextline;
    }

    private String InvoiceNumberLine(String value) {
        return PrintLine("<InvoiceNumber>" + value + "</InvoiceNumber>", 2);
    }

    private String InvoiceDateLine(String value) {
        return PrintLine("<InvoiceDate>" + value + "</InvoiceDate>", 2);
    }

    private String InvoiceTimeLine(String value) {
        return PrintLine("<InvoiceTime>" + value + "</InvoiceTime>", 2);
    }

    private String IdentifierLine(String value) {
        return PrintLine("<Identifier>" + value + "</Identifier>", 3);
    }

    private String NameLine(String value) {
        return PrintLine("<Name>" + XMLTextEscape(value) + "</Name>", 3);
    }

    private String AddressLine(String value) {
        return PrintLine("<Address>" + XMLTextEscape(value) + "</Address>", 3);
    }

    // 文字內容的XML特殊字元跳脫
    private String XMLTextEscape(String value) {
        // The ampersand is replaced first; doing it later would turn the "&" of the "&lt;" and
        // "&gt;" just inserted into "&amp;". Quotes are left as they are, which is enough for
        // element text but not for attribute values.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String SellerPart() throws UnsupportedEncodingException {
        String Seller_part = "";
        // Seller elements sit one level deeper than the Main children; name and address pass
        // through XMLTextEscape, while the identifier is written as given.
        Seller_part += PrintLine("<Seller>", 2);
        Seller_part += IdentifierLine(seller_identifier);
        Seller_part += NameLine(seller_name);
        Seller_part += AddressLine(seller_address);
        Seller_part += PrintLine("</Seller>", 2);

        return Seller_part;
    }

    private String BuyerPart() {
        String buyer_part = "";
        buyer_part += PrintLine("<Buyer>", 2);
        // Either branch writes the same value as both Identifier and Name, so no buyer name is
        // stored on this object.
        if (CheckBuyerEmpty(buyer_identifier)) {
            buyer_part += IdentifierLine(default_buyer);
            buyer_part += NameLine(default_buyer);
        } else {
            buyer_part += IdentifierLine(buyer_identifier);
            buyer_part += NameLine(buyer_identifier);
        }
        buyer_part += PrintLine("</Buyer>", 2);

        return buyer_part;
    }

    private String InvoiceTypeLine(String value) {
        return PrintLine("<InvoiceType>07</InvoiceType>", 2);
    }

    private String DonateMarkLine(String value) {
        // Whitespace-only or empty marks become "0", which covers an invoice for which setNPOBan
        // was never called.
        if (value.trim().isEmpty()) {
            value = "0";
        }
        return PrintLine("<DonateMark>" + value + "</DonateMark>", 2);
    }

    private String CarrierTypeLine(String value) {
        return PrintLine("<CarrierType>" + value + "</CarrierType>", 2);
    }

    private String CarrierId1Line(String value) {
        return PrintLine("<CarrierId1>" + value + "</CarrierId1>", 2);
    }

    private String CarrierId2Line(String value) {
        return PrintLine("<CarrierId2>" + value + "</CarrierId2>", 2);
    }

    private String CarrierPart() {
        // No carrier id means no carrier elements at all, and the check also keeps
        // toCharArray()[0] below from indexing an empty array.
        if (carrier_id1.equals("")) {
            return "";
        }
        String carrier_part = "";
        // The first character picks the carrier type: "/ABC1234" gets carrier_phone, any other id
        // gets carrier_NPC.
        if (carrier_id1.toCharArray()[0] == '/') {
            carrier_part += CarrierTypeLine(carrier_phone);
        } else {
            carrier_part += CarrierTypeLine(carrier_NPC);
        }
        carrier_part += CarrierId1Line(carrier_id1);
        carrier_part += CarrierId2Line(carrier_id2);

        return carrier_part;
    }

    private String NPOBANLine() {
        // The NPOBAN element appears only when setNPOBan received a non-empty code, which set
        // donate_mark to "1".
        if (donate_mark.equals("1")) {
            return PrintLine("<NPOBAN>" + NPOBan + "</NPOBAN>", 2);
        }
        return "";
    }

    private String PrintMarkLine(String value) {
        return PrintLine("<PrintMark>" + value + "</PrintMark>", 2);
    }

    private String RandomNumberLine(String value) {
        return PrintLine("<RandomNumber>" + value + "</RandomNumber>", 2);
    }

    private String MainForm() throws UnsupportedEncodingException {
        // The child elements are appended in a fixed sequence, and the output order follows this
        // list, so inserting or moving a call changes the document's element order.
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

    private String MainForm(String sType) throws UnsupportedEncodingException {
        String main_form = "";
        main_form += PrintLine("<Main>", 1);
        main_form += InvoiceNumberLine(invoice_number);
        main_form += InvoiceDateLine(invoice_date);
        main_form += InvoiceTimeLine(invoice_time);
        main_form += SellerPart();
        main_form += BuyerPart();
        main_form += InvoiceTypeLine(invoice_type);
        main_form += DonateMarkLine(donate_mark);
        // Carrier, print mark, donation code and random number are appended only inside this sType
        // branch; other callers get a Main element holding just the header, party, type and
        // donation mark fields.
        if(sType == "C0401" || sType == "A0401") {
            main_form += CarrierPart();
            main_form += PrintMarkLine(print_mark);
            main_form += NPOBANLine();
            main_form += RandomNumberLine(random_number);
        }
        main_form += PrintLine("</Main>", 1);

        return main_form;
    }

    private String PIDescriptionLine(String value) {
        return PrintLine("<Description>" + XMLTextEscape(value) + "</Description>", 3);
    }

    private String PIQuantityLine(double val) {
        // Quantity, unit price and amount are formatted by fDouble2String, so 2.0 is written as
        // "2" and 2.5 as "2.5".
        return PrintLine("<Quantity>" + fDouble2String(val) + "</Quantity>", 3);
    }

    private String PIUnitPriceLine(double val) {
        return PrintLine("<UnitPrice>" + fDouble2String(val) + "</UnitPrice>", 3);
    }

    private String PIAmountLine(double val) {
        return PrintLine("<Amount>" + fDouble2String(val) + "</Amount>", 3);
    }

    private String PISequenceNumberLine(int val) {
        // Zero-pads to three digits: sequence 7 becomes "007", while 1234 keeps all four digits.
        return PrintLine("<SequenceNumber>" + String.format("%03d", val) + "</SequenceNumber>", 3);
    }

    private String PIRemarkLine(String val) {
        // A null or empty remark produces no Remark element. Longer text is cut to its first 40
        // characters before escaping, so an escaped remark can still be longer than 40 characters.
        if (val != null && !val.isEmpty()) {
            if (val.length() > 40) {
                val = val.substring(0, 40);
            }
            return PrintLine("<Remark>" + XMLTextEscape(val) + "</Remark>", 3);
        }
        return "";
    }

    // 商品名稱前冠「+」或「-」時去除該符號
    private String getItemName(String name) {
        // Only one leading sign is removed: "-Bag" gives "Bag" and "+-Bag" gives "-Bag". An empty
        // name makes substring(0, 1) throw StringIndexOutOfBoundsException.
        String checker = name.substring(0, 1);
        if (checker.equals("+") || checker.equals("-")) {
            return name.substring(1);
        } else {
            return name;
        }
    }

    /**
     * Emits one ProductItem per item and, in the same pass, sums the item values into the sale,
     * tax and total fields that AmountForm prints. Example with buyer "12345678", no locks: "+A"
     * with sale 100, tax 5, amount 105 and "-B" with sale 20, amount 20 give tax_total_sale 100,
     * totalTax 5, tax_free_total_sale 20 and total_amount 125.
     */
    private String DetailForm() throws UnsupportedEncodingException {
        String detail_form = "";
        String name;
        String checker;
        double temp_totalAmount = 0;
        double temp_tax_free_total_sale = 0;
        double temp_tax_total_sale = 0;
        double temp_totalTax = 0;

        // Plain assignment rather than +=, so the string starts fresh with the opening tag.
        detail_form = PrintLine("<Details>", 1);

        for (Item item : items) {
            // The sign is read from the raw name before getItemName strips it, so a leading '-'
            // decides the tax bucket while the printed description loses the sign.
            checker = item.name.substring(0, 1);
            name = getItemName(item.name);
            // platform use checker to skip tax calculate
            if (checker.equals("-")) {
                if (!tax_free_total_sale_amount_checked)
                    temp_tax_free_total_sale += item.sale;
            } else {
                if (!tax_sale_amount_checked) {
                    // With an empty buyer id the item amount is added to the taxed sale and no tax
                    // is summed; with a real buyer id the item sale and tax are summed separately.
                    if (CheckBuyerEmpty(buyer_identifier)) {
                        temp_tax_total_sale += item.amount;
                    } else {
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
            detail_form += PIRemarkLine(item.remark);
            detail_form += PrintLine("</ProductItem>", 2);

            temp_totalAmount += item.amount;
        }

        // A total of zero or below leaves total_amount as it was, either the setter's value or 0
        // from the field initializer.
        if (!total_amount_checked && temp_totalAmount > 0) {
            total_amount = Math.round(temp_totalAmount);
        }

        if (!tax_free_total_sale_amount_checked) {
            tax_free_total_sale = Math.round(temp_tax_free_total_sale);
        }

        // When tax_sale_amount_checked is true, neither the taxed sale nor the tax is replaced
        // here, so both keep the values from their setters.
        if (!tax_sale_amount_checked) {
            if (CheckBuyerEmpty(buyer_identifier)) {
                tax_total_sale = Math.round(temp_tax_total_sale);
            } else {
                totalTax = Math.round(temp_totalTax);
                tax_total_sale = Math.round(temp_tax_total_sale);
            }
        }

        // Negative sums, for example from returns, are floored at zero, so the Amount section
        // never prints a negative sale or tax.
        if (tax_total_sale < 0)
            tax_total_sale = 0;
        if (tax_free_total_sale < 0)
            tax_free_total_sale = 0;
        if (totalTax < 0)
            totalTax = 0;

        // 統編為10個0時稅額=0
        if (CheckBuyerEmpty(buyer_identifier)) {
            totalTax = 0;
        }

        detail_form += PrintLine("</Details>", 1);

        return detail_form;
    }

    private String SalesAmountLine() {
        // Prints whatever DetailForm left in the field, so this line is only meaningful after
        // DetailForm has run.
        return PrintLine("<SalesAmount>" + tax_total_sale + "</SalesAmount>", 2);
    }

    private String FreeTaxSalesAmountLine() {
        return PrintLine("<FreeTaxSalesAmount>" + tax_free_total_sale + "</FreeTaxSalesAmount>", 2);
    }

    private String ZeroTaxSalesAmountLine() {
        // Zero-rated sales are always written as 0; no field feeds this element.
        return PrintLine("<ZeroTaxSalesAmount>0</ZeroTaxSalesAmount>", 2);
    }
    /* 1	應稅
     * 2	零稅率
     * 3	免稅
     * 4	應稅(特種稅率)
     * 9	混合應稅與免稅或零稅率 */

    private String TaxTypeLine() {
        // Besides choosing the type, this method zeroes totalTax when only tax-free sales exist,
        // so it must run before TaxAmountLine. For example, tax-free 20 and taxed 0 gives type 3
        // and tax 0, while both zero falls into the first branch and gives type 1.
        if (tax_free_total_sale == 0)// all 5% tax count
            return PrintLine("<TaxType>1</TaxType>", 2);
        else if (tax_total_sale == 0) { // all tax free count
            totalTax = 0;
            return PrintLine("<TaxType>3</TaxType>", 2);
        } else
            // 混合應稅與免稅或零稅率
            return PrintLine("<TaxType>9</TaxType>", 2);
    }

    private String TaxRateLine() {
        return PrintLine("<TaxRate>" + tax_rate + "</TaxRate>", 2);
    }

    private String TaxAmountLine() {
        return PrintLine("<TaxAmount>" + totalTax + "</TaxAmount>", 2);
    }

    private String TotalAmountLine() {
        return PrintLine("<TotalAmount>" + total_amount + "</TotalAmount>", 2);
    }

    private String AmountForm() {
        // TaxTypeLine is called before TaxAmountLine because it can reset totalTax; swapping them
        // would print a tax amount that TaxTypeLine later cancels.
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

    private String AmountForm(String sType) {
        String amount_form = "";
        amount_form += PrintLine("<Amount>", 1);
        amount_form += SalesAmountLine();
        // The tax-free and zero-tax lines are added only inside this sType branch; TaxTypeLine
        // still runs for every type and can still reset totalTax.
        if(sType == "C0401" || sType == "A0401") {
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



    private String XMLForm() throws UnsupportedEncodingException {
        // DetailForm is called before AmountForm because it computes the totals that AmountForm
        // prints.
        String xml_form = "";
        xml_form += PrintLine(xmlHeader1, 0);
        xml_form += PrintLine(xmlHeader2, 0);
        xml_form += MainForm();
        xml_form += DetailForm();
        xml_form += AmountForm();
        xml_form += PrintLine("</Invoice>", 0);

        return xml_form;
    }

    private String XMLForm(String sType) throws UnsupportedEncodingException {
        String xml_form = "";
        xml_form += PrintLine(xmlHeader1, 0);

        // The namespace header line is chosen by sType; any other value adds no second header
        // line.
        if(sType == "A0401") {
            xml_form += PrintLine(xmlHeader2_A0401, 0);
        }
        else if(sType == "C0401"){
            xml_form += PrintLine(xmlHeader2_C0401, 0);
        }

        xml_form += MainForm(sType);
        xml_form += DetailForm();
        xml_form += AmountForm(sType);
        xml_form += PrintLine("</Invoice>", 0);

        return xml_form;
    }

    /**
     * 建立路徑資料夾
     *
     * @param base_folder
     *            最底層路徑
     * @param time
     *            用於切出年、月、日資料夾
     * @return time切出的最底層路徑
     */
    public String FolderHandle(String base_folder, String time) {
        //local + invoice/ or blank/ or invalid/
        String year = time.substring(0, 4);
        // Expects time to start with yyyyMMdd and base_folder to exist and end with a separator:
        // base "x/invoice/" with "20240307" returns "x/invoice/2024/03/07/". Each level is created
        // with mkdir only if it is missing, and mkdir's false return on failure is not checked;
        // only a SecurityException is logged.
        String month = time.substring(4, 6);
        String day = time.substring(6, 8);
        String folder = base_folder + year + "/";
        File checker;
        checker = new File(folder);
        if (!checker.exists()) {
            try {
                checker.mkdir();
            } catch (SecurityException se) {
                err.DebugMsg(EIFunctions.DateTime(), se.getMessage());
            }
        }
        folder += month + "/";
        checker = new File(folder);
        if (!checker.exists()) {
            try {
                checker.mkdir();
            } catch (SecurityException se) {
                err.DebugMsg(EIFunctions.DateTime(), se.getMessage());
            }
        }
        folder += day + "/";
        checker = new File(folder);
        if (!checker.exists()) {
            try {
                checker.mkdir();
            } catch (SecurityException se) {
                err.DebugMsg(EIFunctions.DateTime(), se.getMessage());
            }
        }

        return folder;
    }

    /**
     * 建立XML檔案
     *
     * @param XMLbody
     *            XML字串內容
     * @param filename
     *            XML檔案名稱
     * @param local_path
     *            XML檔案存放路徑
     * @param invoice_num
     *            單據號碼
     * @param time
     *            用於切出年、月、日
     * @return XML檔寫入完成時為true
     */
    public boolean XMLFileCreate(String XMLbody, String filename, String local_path, String invoice_num, String time) {
        // time must hold at least eight characters in yyyyMMdd form, or the substring calls throw
        // StringIndexOutOfBoundsException before any file is written.
        String header = "";
        String year = time.substring(0, 4);
        String month = time.substring(4, 6);
        String date = time.substring(6, 8);
        // Tests run in this order so that a path containing "invalid_allowance" is caught before
        // the plain "invalid" test, which it would also match. Only the invoice and invalid kinds
        // get year/month/day subfolders; the others are written straight into local_path.
        if (local_path.contains("invoice")) {
            header = "invoice";
            local_path = FolderHandle(local_path, time);
        } else if (local_path.contains("invalid_allowance")) {
            header = "invalid_allowance";
        } else if (local_path.contains("invalid")) {
            header = "invalid";
            local_path = FolderHandle(local_path, time);
        } else if (local_path.contains("allowance")) {
            header = "allowance";
        } else if (local_path.contains("blank")) {
            header = "blank";
        }
        String file_name = filename;

        //write file
        try {
            // FileOutputStream creates or truncates the file, so writing the same name twice
            // replaces the earlier content.
            File file = new File(local_path + file_name);
            err.DebugMsg("", "xml create path: " + file.getPath());
            try (FileOutputStream fileWriter = new FileOutputStream(file)) {
                fileWriter.write(XMLbody.getBytes(encode));
                fileWriter.flush();
            }

            // The save path is recorded only after the bytes are written and flushed, so a failed
            // write leaves no database record.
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
     * 上傳XML檔案
     *
     * @param file_name
     * @param src_path
     * @param save_path
     * @param upload_path
     */
    public void XMLUploader(String file_name, String src_path, String save_path, String upload_path) {
        FTPClient client = new FTPClient();
        FileInputStream file_src = null;
        try {
            File srcFile = new File(src_path + file_name);
            file_src = new FileInputStream(srcFile);
            // Connects and logs in with the class's fixed host and account, then switches to the
            // upload_path parameter, which shadows the field of the same name.
            client.connect(ftp_url);
            client.login(account, PW);
            client.changeWorkingDirectory(upload_path);
            client.setBufferSize(1024);
            client.setControlEncoding("GBK");
            client.setFileType(FTPClient.BINARY_FILE_TYPE);
            client.enterLocalPassiveMode();
            client.storeFile(file_name, file_src);

            // retry_count starts at 1 for the first store, so the loop allows two more stores and
            // three at most. The stream is reopened before each retry because storeFile has
            // already read the previous one to its end.
            int retry_count = 1;
            boolean uploaded;
            while (!(uploaded = isUploadFileOK(client, srcFile)) && retry_count < 3) {
                file_src.close();
                file_src = new FileInputStream(srcFile);
                client.storeFile(file_name, file_src);
                retry_count += 1;
                err.DebugMsg(EIFunctions.DateTime(), srcFile.getName() + "retry times: " + retry_count);
            }

            client.logout();
            client.disconnect();
            file_src.close();
            // A file still failing the size check after three tries is left in place with no
            // status change, so a later run can send it again.
            if (!uploaded) {
                return;
            }
            // Later tests overwrite earlier ones, so "invalid_allowance" must come after both
            // "invalid" and "allowance" to win, and a path containing "blank" ends as "blank".
            String header = "";
            if (srcFile.getPath().contains("invoice")) {
                header = "invoice";
            }
            if (srcFile.getPath().contains("invalid")) {
                header = "invalid";
            }
            if (srcFile.getPath().contains("allowance")) {
                header = "allowance";
            }
            if (srcFile.getPath().contains("invalid_allowance")) {
                header = "invalid_allowance";
            }
            if (srcFile.getPath().contains("blank")) {
                header = "blank";
            }
            //update invoice status to message uploaded
            FileRecord file_record = new FileRecord();
            // The year passed with the status change is the first four characters of the file's
            // InvoiceDate element.
            file_record.ChangeStatus(header, EIFunctions.getXMLtagContext(srcFile, "InvoiceDate").substring(0, 4),
                    srcFile.getName());
            // The move happens only after the status update succeeds; an SQLException skips it and
            // leaves the file in the source folder.
            moveFile(srcFile, save_path);
        } catch (IOException | SQLException e) {
            err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
        } finally {
            // Runs on every path, including after an exception mid-upload; closing the
            // FileInputStream again after the earlier close has no further effect.
            try {
                if (file_src != null)
                    file_src.close();
                if (client.isConnected())
                    client.disconnect();
            } catch (IOException e) {
            }
        }
    }

    /**
     * check upload file size
     * @param client ftp client
     * @param file checking file
     * @return boolean
     */
    private boolean isUploadFileOK(FTPClient client, File file) {

        try {
            // Checks the upload by comparing lengths: a local file of 1234 bytes passes when the
            // text of the server's SIZE reply contains "1234". Any exception, including a failed
            // command, counts as not uploaded.
            String file_size = String.valueOf(file.length());

            client.sendCommand("SIZE", file.getName());
            String ftp_file_size = client.getReplyString();

            return ftp_file_size.contains(file_size);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isFTPOK(FTPClient client) {
        try {
            String ftp_response;
            client.sendCommand("STAT");
            ftp_response = client.getReplyString();
            err.DebugMsg("", ftp_response);

        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * 多檔上傳，增進效能
     * @param files
     * @param save_path
     * @param upload_path
     */
    public void XMLMultiUploader(ArrayList<File> files, String save_path, String upload_path) {
        // One connection is opened for the whole list and reused for every file, instead of a
        // login per file as in XMLUploader.
        FTPClient client = new FTPClient();
        File srcFile;
        FileInputStream file_src = null;

        try {
            client.connect(ftp_url);
            client.login(account, PW);
            client.changeWorkingDirectory(upload_path);
            client.setBufferSize(10240);
            client.setControlEncoding("GBK");
            client.setFileType(FTPClient.BINARY_FILE_TYPE);
            client.enterLocalPassiveMode();
            for (File file : files) {
                err.DebugMsg("", file.getPath());
                // Directories in the list are skipped so that only regular files are stored and
                // moved.
                if (file.isDirectory())
                    continue;
                srcFile = new File(file.getPath());
                file_src = new FileInputStream(srcFile);
                client.storeFile(file.getName(), file_src);
                String ftp_response = client.getReplyString();
                err.DebugMsg("", ftp_response);
                int retry_count = 1;
                boolean uploaded;
                // Same retry rule as XMLUploader: one initial store plus up to two more, each on a
                // fresh stream, until the size check passes.
                while (!(uploaded = isUploadFileOK(client, file)) && retry_count < 3) {
                    file_src.close();
                    file_src = new FileInputStream(srcFile);
                    client.storeFile(file.getName(), file_src);
                    retry_count += 1;
                    err.DebugMsg(EIFunctions.DateTime(), srcFile.getName() + "retry times: " + retry_count);
                }
                file_src.close();
                // A file that never passes the size check is skipped and stays in its source
                // folder for a later run.
                if (!uploaded) {
                    continue;
                }

                err.DebugMsg(EIFunctions.DateTime(), "src " + srcFile.getName() + " ftp " + file.getName());
                String header = "";
                // Later tests overwrite earlier ones, so "invalid_allowance" after "invalid" and
                // "allowance" wins, and "blank" is checked last.
                if (file.getPath().contains("invoice")) {
                    header = "invoice";
                }
                if (file.getPath().contains("invalid")) {
                    header = "invalid";
                }
                if (srcFile.getPath().contains("allowance")) {
                    header = "allowance";
                }
                if (srcFile.getPath().contains("invalid_allowance")) {
                    header = "invalid_allowance";
                }
                if (file.getPath().contains("blank")) {
                    header = "blank";
                }

                try {
                    String year = "";
                    // Blank files take the year from their YearMonth element: the first three
                    // digits plus 1911, so "11303" gives 113 + 1911 = 2024. Other files use the
                    // first four characters of InvoiceDate.
                    if (header == "blank") {
                        year = EIFunctions.getXMLtagContext(file, "YearMonth").substring(0, 3);
                        year = Integer.toString(Integer.parseInt(year) + 1911);
                    } else {
                        year = EIFunctions.getXMLtagContext(file, "InvoiceDate").substring(0, 4);
                    }
                    //update invoice status to message uploaded
                    FileRecord file_record = new FileRecord();
                    file_record.ChangeStatus(header, year, file.getName());
                } catch (SQLException e) {
                    err.DebugMsg(EIFunctions.DateTime(), "status " + e.getMessage());
                    continue;
                }
                moveFile(file, save_path);
            }
            client.logout();
            client.disconnect();
        } catch (IOException e) {
            err.DebugMsg(EIFunctions.DateTime(), "upload fail " + e.getMessage());
        } finally {
            try {
                if (file_src != null)
                    file_src.close();
                if (client.isConnected())
                    client.disconnect();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 搬移檔案
     * <p>
     * 建立新路徑tree
     *
     * @param srcFile
     * @param dest_path
     */
    public boolean moveFile(File srcFile, String dest_path) {
        // Except for blank files, the date comes from the three folders above the file name: for
        // ".../2024/03/07/x.xml" the substrings just before the last separator give "2024", "03"
        // and "07", so sTime is "20240307" and the destination becomes dest_path/2024/03/07/.
        if (!srcFile.getPath().contains("blank")) {
            int dayeof = srcFile.getPath().length() - 40;
            int iLastPos = srcFile.getPath().lastIndexOf(File.separator);
            String sTime = srcFile.getPath().substring(iLastPos - 10, iLastPos - 6)
                    + srcFile.getPath().substring(iLastPos - 5, iLastPos - 3)
                    + srcFile.getPath().substring(iLastPos - 2, iLastPos);
            dest_path = FolderHandle(dest_path, sTime);
        }

        // Created only if missing, and only one level deep; a blank file's dest_path must
        // therefore already have an existing parent.
        File destDir = new File(dest_path);
        if (!destDir.exists()) {
            try {
                destDir.mkdir();
            } catch (SecurityException se) {
                err.DebugMsg(EIFunctions.DateTime(), "mkdir " + se.getMessage());
            }
        }
        Path src = srcFile.toPath();

        Path dest = new File(destDir, srcFile.getName()).toPath();

        try {
            // REPLACE_EXISTING lets a re-sent file overwrite an earlier copy with the same name in
            // the archive folder.
            Files.move(src, dest, StandardCopyOption.REPLACE_EXISTING);

            return true;
        } catch (IOException e) {
            err.DebugMsg(EIFunctions.DateTime(), "file move " + e.getMessage());
        }

        return false;
    }
    // end of Invoice functions

    /*
     * 建立電子發票並開立
     */
    public void InvoiceXMLFileCreate(String sAction) throws UnsupportedEncodingException {
        // The name's time part is month, day and the colon-free time: month "03", day "07" and
        // time "14:05:09" give "0307140509".
        String ITime = month + day + invoice_time.replace(":", "");
        // The name always starts with "C0401_", whatever sAction is.
        String file_name = "C0401_" + seller_identifier + "_" + invoice_number + "_" + ITime + ".xml";
        // The path passed in contains "invoice", so XMLFileCreate files the XML under
        // year/month/day folders built from invoice_date, and sAction picks the schema header and
        // optional sections.
        XMLFileCreate(XMLForm(sAction), file_name, this.xml_path + "/invoice/", invoice_number, invoice_date);
    }

    /*
     *  進行URL特殊字元編碼
     */
    private String URLSPConvert(String value) {
        // The percent sign is encoded first; doing it later would re-encode the "%" of every
        // escape already inserted. For example "/AB+C" becomes "%2FAB%2BC".
        value = value.replace("%", "%25");    	// 百分比
        value = value.replace("+", "%2B");    	// 加號
        value = value.replace(" ", "%20");    	// 空白
        value = value.replace("/", "%2F");    	// 斜線
        value = value.replace("?", "%3F");    	// 問號
        value = value.replace("#", "%23");    	// 井號
        value = value.replace("&", "%26");    	// and
        value = value.replace("=", "%3D");    	// 等於

        return value;
    }

    /*
     * 載具格式檢查
     */
    private boolean BCFormCheck(String barcode, String barcode_type) {
        if (barcode_type.equals("手機條碼")) {
            if (barcode.length() != 8) {

                return false;
            }

            if (barcode.charAt(0) != '/') {

                return false;
            }

            return true;
        } else if (barcode_type.equals("自然人憑證")) {
            if (barcode.length() != 16) {

                return false;
            }

            if (barcode.charAt(0) < 'A' || barcode.charAt(0) > 'Z') {

                return false;
            }

            if (barcode.charAt(1) < 'A' || barcode.charAt(1) > 'Z') {

                return false;
            }

            for (int index = 2; index < barcode.length(); index++) {
                if (barcode.charAt(index) < '0' || barcode.charAt(index) > '9') {
                    err.MsgCollect(CPCFormErr);

                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * 向檢查服務查詢載具條碼與捐贈碼
     *
     * @return 回傳的JSON物件；查無資料或失敗時為空物件
     */
    public JSONObject fCheckVehicleFromEIIC(String sVehicleType, String sVehicleBarCode, String sPCode, String sTaxID) {
        JSONObject oResult = new JSONObject();
        int checkIndex = 12;
        try {
            //取得URL
            String sURL = "";
            // The barcode and code go through URLSPConvert, while the tax id is appended as given.
            sURL = sEIICCheckUrl
                    + "cusid=" + sTaxID                // 店家營業登記號碼
                    + "&carrierid=" + this.URLSPConvert(sVehicleBarCode)    // 發票載具條碼
                    + "&pcode=" + this.URLSPConvert(sPCode);                // 捐贈碼

            URL url = new URL(sURL);
            URLConnection con = url.openConnection();
            //取得JSON回傳資料
            String sJSONResult;
            // The whole body is read and decoded as UTF-8, and try-with-resources closes the
            // stream even when reading fails.
            try (InputStream in = con.getInputStream()) {
                sJSONResult = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // A reply of "[]", even with surrounding whitespace, means no data, and the empty
            // JSONObject created above is returned.
            if (!sJSONResult.trim().equals("[]")) {
                //字串轉JSON
                JSONParser parser = new JSONParser();
                oResult = (JSONObject) parser.parse(sJSONResult.trim());
            }
        } catch (UnknownHostException e) {
            System.out.println("請確認網路連線是否正常!!");
        } catch (ConnectException e) {
            System.out.println("已逾時!!請確認網路IP是否為固定IP!!");
        } catch (IOException e) {
            System.out.println("未知錯誤");
        } catch (ParseException e) {
            System.out.println("JSON轉換失敗");
        }

        return oResult;
    }

    public String getPrintMark() {
        return print_mark;
    }

    /**
     * 將double變數轉成String<br>
     * 去除小數點後面多餘的0
     *
     * @param dValue
     * @return
     */
    private String fDouble2String(double dValue) {
        // "%f" always gives six decimals, and trailing zeros are then trimmed together with a bare
        // point: 2.5 gives "2.500000" and then "2.5", and 100.0 ends as "100" because the loop
        // stops once the point is gone. In a locale whose decimal mark is a comma, no "." is found
        // and the six-decimal string is returned unchanged.
        String sValue = String.format("%f", dValue);
        if (sValue.indexOf(".") != -1) {
            while (((sValue.charAt(sValue.length() - 1) == '0') || (sValue.charAt(sValue.length() - 1) == '.'))
                    && (sValue.indexOf(".") != -1)) {
                sValue = sValue.substring(0, sValue.length() - 1);
            }
        } else {
            return sValue;
        }

        return sValue;
    }
}
