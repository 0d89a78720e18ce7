/*
 * Turns data.txt lines, starting at a given item index, into Item objects.
 */
package com.pelvivo.eiprinter;

import java.util.List;

/**
 * 將data.txt的商品訊息轉成商品清單的剖析器
 */
public interface IResolve {
	public List<Item> resolveData(List<String> data, int first_good_index, boolean item_remark);
}
