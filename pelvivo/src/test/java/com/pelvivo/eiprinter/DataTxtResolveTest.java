/*
 * Feeds DataTxtResolve.resolveData data.txt lines together with an item count and a remark flag,
 * then checks the Item fields it fills or that it returns null.
 */
package com.pelvivo.eiprinter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class DataTxtResolveTest {
	@Test
	void itemsWithAndWithoutRemarks() {
		// Two leading fields come first, then two goods of five fields each; the second name
		// starts with '-'.
		List<Item> items = new DataTxtResolve().resolveData(
				List.of("S1", "", "咖啡", "2", "50", "100", "1", "-蛋糕", "1", "80", "80", "2"), 2, false);
		assertEquals(2, items.size());
		assertEquals(100, items.get(0).amount);
		assertEquals(80, items.get(1).sale);
		List<Item> remarked = new DataTxtResolve().resolveData(List.of("S1", "咖啡", "2", "50", "100", "1", "少糖"), 1, true);
		assertEquals("少糖", remarked.get(0).remark);
	}

	@Test
	void missingOrWrongItemLines() {
		assertNull(new DataTxtResolve().resolveData(List.of("咖啡", "2", "50", "100", "1", "少糖"), 0, false));
		// 兩杯 is not a number, yet it sits in the quantity field.
		assertNull(new DataTxtResolve().resolveData(List.of("咖啡", "兩杯", "50", "100", "1"), 0, false));
	}
}
