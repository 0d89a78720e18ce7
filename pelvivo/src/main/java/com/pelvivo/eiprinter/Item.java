/*
 * Holds one sale line and, when built, splits its amount into a sale part and tax; it also writes
 * the line as name:count:price text and measures that text in UTF-8 bytes.
 */
package com.pelvivo.eiprinter;

import java.io.UnsupportedEncodingException;

public class Item {
	/**
	 * The limit is in bytes, and only toQRcode1Item uses it.
	 */
	private final int max_item1_name_length = 18; 
    public String name;
	public int seq;
    public double count;
    public double price;
    public double amount;
    public double sale;
    public double tax;
    public String remark;

    public Item(String name, int seq, double count, double price, double amount) {
        this.name = name;
        this.count = count;
        this.price = price;
        this.amount = amount;
        this.seq = seq;
        // name must be non-empty or substring throws. A leading '-' keeps the whole amount as
        // sale, so tax is 0; otherwise amount 105 gives sale 100 and tax 5.
        if (name.substring(0,1).equals("-")) {
			this.sale = amount;
		} else {
			this.sale = amount / 1.05;
		}
        this.tax = this.amount - this.sale;
    }
    public Item(String name, int seq, double count, double price, double amount, String remark) {
        this.name = name;
        this.count = count;
        this.price = price;
        this.amount = amount;
        this.seq = seq;
        this.remark = remark;
        if (name.substring(0,1).equals("-")) {
			this.sale = amount;
		} else {
			this.sale = amount / 1.05;
		}
        this.tax = this.amount - this.sale;
    }
    public int seq() {
    	return this.seq;
    }
    public double tax() {
    	return this.tax;
    }
    public double sale() {
    	return this.sale;
    }
    public double total() {
    	return this.amount;
    }
    public String remark() {
    	return this.remark;
    }
    private String getItemName() {
    	String name = this.name;
    	String checker = name.substring(0, 1);
    	// Drops a single leading + or - sign.
    	if (checker.equals("+") || checker.equals("-") ) {
    		name = name.substring(1);
    	}
    	return name;
    }
    public String toQRcode1Item() throws UnsupportedEncodingException {
    	String name = getItemName();
    	// Names over 18 bytes keep their first 6 characters. %f prints six decimals, so name Tea,
    	// count 2 and price 30 give Tea:2.000000:30.000000.
    	if (name.getBytes("UTF-8").length <= max_item1_name_length) {
    		return name + ":" + String.format("%f", this.count) + ":" + String.format("%f", this.price);
    	} else {
    		return name.substring(0, 6) + ":" + String.format("%f", this.count) + ":" + String.format("%f", this.price);
    	}
    }
	
    public String toInvoceString() {  
		String name = getItemName();
		// Double.toString gives Tea:2.0:30.0 for the same line.
		return name + ":" + Double.toString(this.count) + ":" + Double.toString(this.price);
    }
    
    public int size() {
    	// Measures the raw name with its sign prefix, not the stripped name; it returns 0 only if
    	// UTF-8 is unsupported.
    	String str = this.name + ":" + Double.toString(this.count) + ":" + Double.toString(this.price);
    	try {
			return str.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	return 0;
    }
}
