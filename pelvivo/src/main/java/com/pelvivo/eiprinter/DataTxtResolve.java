/*
 * Turns a flat list of strings into Item records, reading fixed-size groups from the goods line
 * until the list ends.
 */
package com.pelvivo.eiprinter;

import java.util.ArrayList;
import java.util.List;

public class DataTxtResolve implements IResolve {
	
	public int firstItemName = 11;
	public final int itemCount = 1;
	public final int itemPrice = 2;
	public final int itemAmount = 3;
	public final int itemSeq = 4;
	public final int itemRemark = 5;
	
	public ErrorHandle err = new ErrorHandle();
	public List<Item> items;
	
	@Override
	public List<Item> resolveData(List<String> data, int first_good_index, boolean item_remark) {
		firstItemName = first_good_index;
		int i = firstItemName;
        items = new ArrayList<Item>();
        try {
            while (i < data.size()) {
                String name = data.get(i);
                // A bad number is recorded and read as -1 so the loop goes on and every error is
                // collected. The pool is checked once after the loop.
                float count = isFloatFormOk("商品數量", data.get(i + itemCount));
                float price = isFloatFormOk("商品單價", data.get(i + itemPrice));
                float amount = isFloatFormOk("商品小計", data.get(i + itemAmount));
                int seq = isNumberFormOk("商品序", data.get(i + itemSeq));
                Item item;
                if (item_remark) {
                    item = new Item(name, seq, count, price, amount, data.get(i + itemRemark));
                    i += 6;
                } else {
                    item = new Item(name, seq, count, price, amount);
                    i += 5;
                }
                items.add(item);
            }
            if (!err.isErrorPoolEmpty()) {
                err.ErrorPop();
                return null;
            }
        } catch (IndexOutOfBoundsException e) {
        	err.ErrorPop("商品敘述項目不足請確認內容");
        	return null;
        }
               
        return items;
	}
	
	public boolean isOptionEmpty(String option, String context) {
		if (context.length() == 0) {
			err.ErrorCollect(option + "不可空白");
			return true;
		}
		return false;
	}
	
	/**
	 * -1 marks failure, but resolveData decides by the error pool, not by this value.
	 */
	public float isFloatFormOk(String option, String context) {
		try {
			if (isOptionEmpty(option, context))
				return -1;
			
			return Float.parseFloat(context);
		} catch (NumberFormatException e) {
			err.ErrorCollect(option + "應為數字");
			return -1;
		}
	}
	
	public int isNumberFormOk(String option, String context) {
		try {
			if (isOptionEmpty(option, context))
				return -1;
			
			return Integer.valueOf(context);
		} catch (NumberFormatException e) {
			err.ErrorCollect(option + "應為數字");
			return -1;
		}
	}
}
