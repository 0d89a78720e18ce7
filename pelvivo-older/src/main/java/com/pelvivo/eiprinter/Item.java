/*
 * Holds one invoice line item and, on construction, splits its tax-inclusive amount into a pre-tax
 * sale and a tax. Its name, count and price are joined as "name:count:price" text for QR-code and
 * invoice output, with any leading sign removed, and size() reports the UTF-8 byte length of that
 * text.
 */
package com.pelvivo.eiprinter;

import java.io.UnsupportedEncodingException;

public class Item
{
	/**
	 * Byte limit, counted in UTF-8, above which toQRcode1Item shortens the name.
	 */
	private final int max_item1_name_length = 24;

	public String name;
	public float count;
	public float price;	
	
	public int seq;
	public float tax;
	public float sale;
	public float amount;
	public String remark;
	
	public Item(String name, int seq, float count, float price, float amount)
	{
		this.name = name;
		this.count = count;
		this.price = price;		
		this.amount = amount;
		this.seq = seq;
		// The name must be non-empty, because substring(0, 1) throws on an empty string.
		String checker = name.substring(0, 1);
		// A leading "-" keeps the whole amount as sale with zero tax; otherwise the amount is
		// divided by 1.05, so 105 gives sale 100 and tax 5.
		if(checker.equals("-")){
			this.sale = amount;
		}
		else
		{
			this.sale = (float)(amount / 1.05);
		}
		this.tax=amount-sale;		
	}
	 
	public int seq()
	{
		return this.seq;
	}
	
	public float tax()
	{
		return this.tax;
	}
	
	public float sale()
	{
		return this.sale;
	}
	
	public float total()
	{
		return this.amount;
	}
	//去除品項內可能有+或- 號
	private String getItemName()
	{
		String checker = this.name.substring(0, 1);
		if(checker.equals("+") || checker.equals("-"))
			return name.substring(1);
		else
			return name;		
	}
	
	public String toQRcode1Item() throws UnsupportedEncodingException
	{
		String item = getItemName();
		//*UTF-8
		if(item.getBytes("UTF-8").length<=max_item1_name_length)
			return item + ":" + Float.toString(this.count) + ":"
				+ Float.toString(this.price);
		else
			return item.substring(0,8) + ":" + Float.toString(this.count) + ":"
			+ Float.toString(this.price);
	}
	
	public String toInvoceString()
	{
		String item = getItemName();
		return item + ":" + Float.toString(this.count) + ":"
			+ Float.toString(this.price);
	}
	
	
	public int size()
	{
		// Unlike the output methods, this measures the raw name, including any leading sign.
		String item = this.name + ":" + Float.toString(this.count) + ":"
				+ Float.toString(this.price);
		try {
			return item.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 0;
		}
		
	}
}
