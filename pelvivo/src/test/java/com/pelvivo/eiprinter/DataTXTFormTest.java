/*
 * Checks DataTXTForm's rules for placing fields on data.txt lines. One field per line with the
 * goods starting last passes, and a shared line or goods before another field fails. DataTXTItem
 * and isNumberFormOk are checked on sample values.
 */
package com.pelvivo.eiprinter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DataTXTFormTest {
	@Test
	void layoutRules() {
		DataTXTForm form = new DataTXTForm();
		form.print_action.setItem(true, 1);
		form.serial_num.setItem(true, 2);
		form.buyer_id.setItem(true, 3);
		form.invoice_num.setItem(true, 4);
		form.good_start.setItem(true, 5);
		assertTrue(form.isDataOptionsOk());
		form.invoice_num.setItem(true, 3);
		assertFalse(form.isDataOptionsOk(), "two items on one line");
		form.invoice_num.setItem(true, 6);
		assertFalse(form.isDataOptionsOk(), "goods do not start last");

		DataTXTItem good_start = new DataTXTItem(true, 5, "商品起始");
		assertTrue(good_start.isOptionNormal());
		assertEquals(5, good_start.getIndex());

		assertTrue(form.isNumberFormOk("自然人憑證後14碼", "98765432101234", 14));
		assertTrue(form.isNumberFormOk("總金額", "3000000000", 0));
	}
}
