/*
 * Checks that QRCodeINV builds a 77-character string made of a 53-character plain head and an
 * encrypted tail, and that decode turns the tail back into the invoice number followed by "1234".
 */
package com.pelvivo.receiptpter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalverix.geinv.kms.dist.GenKeyUtil;

import org.junit.jupiter.api.Test;

class InvoiceQRCreaterTest {
	@Test
	void headOfLeftQRCode() throws Exception {
		InvoiceQRCreater qr = new InvoiceQRCreater(new GenKeyUtil().genAES("secret"));
		String head = qr.QRCodeINV("AB12345678", "1151210", "10:00:00", "1234", 190, 10, 200, "", "", "12345678", "", "");
		assertEquals(77, head.length());
		// 190 and 200 appear as 8-digit hex (000000be, 000000c8). An empty eighth argument fills
		// offsets 37 to 45 with 00000000, and the last assertion shows "87654321" in that slot
		// when it is given.
		assertEquals("AB1234567811512101234000000be000000c80000000012345678", head.substring(0, 53));
		assertEquals("AB123456781234", qr.decode(head.substring(53)));
		assertEquals("87654321", qr.QRCodeINV("AB12345678", "1151210", "", "1234", 190, 10, 200, "87654321", "",
				"12345678", "", "").substring(37, 45));
	}
}
