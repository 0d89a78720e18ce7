/*
 * Holds printer control sequences as byte arrays. Each build method fills and returns a new array,
 * and the fields at the bottom either call a builder or give the bytes as a literal. Interface
 * fields are implicitly public static final, so each field is one array shared by all users:
 * writing into it changes it for every user, while calling a builder again gives a fresh copy.
 * Model-specific variants differ in only a few bytes, and several fields are byte-for-byte equal.
 * The closing String fields are Chinese label texts rather than bytes.
 */
package com.pelvivo.receiptpter;

public interface MC {
	static byte[] buildLEFTMARGINSTANDARD() {
		byte[] bytes = new byte[4];
		bytes[0] = 29;
		bytes[1] = 76;
		bytes[2] = 30;
		bytes[3] = 0;
		return bytes;
	}

	/**
	 * ALIGNLEFT, ALIGNCENTER and ALIGNRIGHT share 27, 97 and differ only in the last byte: 0, 1
	 * and 2.
	 */
	static byte[] buildALIGNLEFT() {
		byte[] bytes = new byte[3];
		bytes[0] = 27;
		bytes[1] = 97;
		bytes[2] = 0;
		return bytes;
	}

	static byte[] buildCUTPAPER() {
		byte[] bytes = new byte[4];
		bytes[0] = 29;
		bytes[1] = 86;
		bytes[2] = 66;
		bytes[3] = 0;
		return bytes;
	}

	/**
	 * Java bytes are signed, so -53 is sent as 0xCB (203).
	 */
	static byte[] buildSETUNITS() {
		byte[] bytes = new byte[4];
		bytes[0] = 29;
		bytes[1] = 80;
		bytes[2] = 0;
		bytes[3] = -53;
		return bytes;
	}

	/**
	 * All INVOICESIZE and ALLOWANCESIZE arrays share bytes 0 to 5 and byte 7. Byte 6 is -96 (160
	 * unsigned) except for KP210H, and bytes 8 and 9 vary by model.
	 */
	static byte[] buildINVOICESIZE_HPRT_805() {
		byte[] bytes = new byte[10];
		bytes[0] = 27;
		bytes[1] = 87;
		bytes[2] = 0;
		bytes[3] = 0;
		bytes[4] = 0;
		bytes[5] = 0;
		bytes[6] = -96;
		bytes[7] = 1;
		bytes[8] = 69;
		bytes[9] = 2;
		return bytes;
	}

	/**
	 * Differs from INVOICESIZE_HPRT_805 only in byte 8: 48 instead of 69.
	 */
	static byte[] buildINVOICESIZE_HPRT_809() {
		byte[] bytes = new byte[10];
		bytes[0] = 27;
		bytes[1] = 87;
		bytes[2] = 0;
		bytes[3] = 0;
		bytes[4] = 0;
		bytes[5] = 0;
		bytes[6] = -96;
		bytes[7] = 1;
		bytes[8] = 48;
		bytes[9] = 2;
		return bytes;
	}

	/**
	 * The only size array whose byte 9 is 1 instead of 2; byte 8 is -5, which is sent as 251.
	 */
	static byte[] buildINVOICESIZE_QX3_Logo() {
		byte[] bytes = new byte[10];
		bytes[0] = 27;// 設定標籤大小
		bytes[1] = 87;// 設定標籤大小
		bytes[2] = 0;// 設定標籤大小
		bytes[3] = 0;// 設定標籤大小
		bytes[4] = 0;// 設定標籤大小
		bytes[5] = 0;// 設定標籤大小
		bytes[6] = -96;// 設定標籤大小
		bytes[7] = 1;// 設定標籤大小
		bytes[8] = -5;// 設定標籤大小
		bytes[9] = 1;// 設定標籤大小
		return bytes;
	}

	/**
	 * Byte-for-byte equal to INVOICESIZE_HPRT_805.
	 */
	static byte[] buildINVOICESIZE_QX3() {
		byte[] bytes = new byte[10];
		bytes[0] = 27;
		bytes[1] = 87;
		bytes[2] = 0;
		bytes[3] = 0;
		bytes[4] = 0;
		bytes[5] = 0;
		bytes[6] = -96;
		bytes[7] = 1;
		bytes[8] = 69;
		bytes[9] = 2;
		return bytes;
	}

	/**
	 * Byte 8 is 74; otherwise the same as INVOICESIZE_HPRT_805.
	 */
	static byte[] buildINVOICESIZE_EPSON() {
		byte[] bytes = new byte[10];
		bytes[0] = 27;
		bytes[1] = 87;
		bytes[2] = 0;
		bytes[3] = 0;
		bytes[4] = 0;
		bytes[5] = 0;
		bytes[6] = -96;
		bytes[7] = 1;
		bytes[8] = 74;
		bytes[9] = 2;
		return bytes;
	}

	/**
	 * Byte 8 is 54; otherwise the same as INVOICESIZE_HPRT_805.
	 */
	static byte[] buildINVOICESIZE_BPT3B() {
		byte[] bytes = new byte[10];
		bytes[0] = 27;// 設定標籤大小
		bytes[1] = 87;// 設定標籤大小
		bytes[2] = 0;// 設定標籤大小
		bytes[3] = 0;// 設定標籤大小
		bytes[4] = 0;// 設定標籤大小
		bytes[5] = 0;// 設定標籤大小
		bytes[6] = -96;// 設定標籤大小
		bytes[7] = 1;// 設定標籤大小
		bytes[8] = 54;// 設定標籤大小
		bytes[9] = 2;// 設定標籤大小
		return bytes;
	}

	/**
	 * Differs from INVOICESIZE_HPRT_805 only in byte 6, which is -80 rather than -96.
	 */
	static byte[] buildINVOICESIZE_KP210H() {
		byte[] bytes = new byte[10];
		bytes[0] = 27;// 設定標籤大小
		bytes[1] = 87;// 設定標籤大小
		bytes[2] = 0;// 設定標籤大小
		bytes[3] = 0;// 設定標籤大小
		bytes[4] = 0;// 設定標籤大小
		bytes[5] = 0;// 設定標籤大小
		bytes[6] = -80;// 設定標籤大小 176
		bytes[7] = 1;// 設定標籤大小 1
		bytes[8] = 69;// 設定標籤大小
		bytes[9] = 2;// 設定標籤大小
		return bytes;
	}

	/**
	 * Allowance arrays keep the invoice layout with a larger byte 8. For HPRT_805, HPRT_809, EPSON
	 * and BPT3B it is exactly 40 more, e.g. 109 here against 69.
	 */
	static byte[] buildALLOWANCESIZE_HPRT_805() {
		byte[] bytes = new byte[10];
		bytes[0] = 27;
		bytes[1] = 87;
		bytes[2] = 0;
		bytes[3] = 0;
		bytes[4] = 0;
		bytes[5] = 0;
		bytes[6] = -96;
		bytes[7] = 1;
		bytes[8] = 109;
		bytes[9] = 2;
		return bytes;
	}

	static byte[] buildALLOWANCESIZE_HPRT_809() {
		byte[] bytes = new byte[10];
		bytes[0] = 27;
		bytes[1] = 87;
		bytes[2] = 0;
		bytes[3] = 0;
		bytes[4] = 0;
		bytes[5] = 0;
		bytes[6] = -96;
		bytes[7] = 1;
		bytes[8] = 88;
		bytes[9] = 2;
		return bytes;
	}

	/**
	 * Byte-for-byte equal to ALLOWANCESIZE_HPRT_809, while the QX3 invoice arrays use 69 or -5 in
	 * byte 8.
	 */
	static byte[] buildALLOWANCESIZE_QX3() {
		byte[] bytes = new byte[10];
		bytes[0] = 27;// 設定標籤大小
		bytes[1] = 87;// 設定標籤大小
		bytes[2] = 0;// 設定標籤大小
		bytes[3] = 0;// 設定標籤大小
		bytes[4] = 0;// 設定標籤大小
		bytes[5] = 0;// 設定標籤大小
		bytes[6] = -96;// 設定標籤大小
		bytes[7] = 1;// 設定標籤大小
		bytes[8] = 88;// 設定標籤大小
		bytes[9] = 2;// 設定標籤大小
		return bytes;
	}

	static byte[] buildALLOWANCESIZE_EPSON() {
		byte[] bytes = new byte[10];
		bytes[0] = 27;
		bytes[1] = 87;
		bytes[2] = 0;
		bytes[3] = 0;
		bytes[4] = 0;
		bytes[5] = 0;
		bytes[6] = -96;
		bytes[7] = 1;
		bytes[8] = 114;
		bytes[9] = 2;
		return bytes;
	}

	static byte[] buildALLOWANCESIZE_BPT3B() {
		byte[] bytes = new byte[10];
		bytes[0] = 27;// 設定標籤大小
		bytes[1] = 87;// 設定標籤大小
		bytes[2] = 0;// 設定標籤大小
		bytes[3] = 0;// 設定標籤大小
		bytes[4] = 0;// 設定標籤大小
		bytes[5] = 0;// 設定標籤大小
		bytes[6] = -96;// 設定標籤大小
		bytes[7] = 1;// 設定標籤大小
		bytes[8] = 94;// 設定標籤大小
		bytes[9] = 2;// 設定標籤大小
		return bytes;
	}

	/**
	 * Takes byte 6 = -80 from INVOICESIZE_KP210H and byte 8 = 94 from ALLOWANCESIZE_BPT3B.
	 */
	static byte[] buildALLOWANCESIZE_KP210H() {
		byte[] bytes = new byte[10];
		bytes[0] = 27;// 設定標籤大小
		bytes[1] = 87;// 設定標籤大小
		bytes[2] = 0;// 設定標籤大小
		bytes[3] = 0;// 設定標籤大小
		bytes[4] = 0;// 設定標籤大小
		bytes[5] = 0;// 設定標籤大小
		bytes[6] = -80;// 設定標籤大小
		bytes[7] = 1;// 設定標籤大小
		bytes[8] = 94;// 設定標籤大小
		bytes[9] = 2;// 設定標籤大小
		return bytes;
	}

	static byte[] buildDIRECTION() {
		byte[] bytes = new byte[3];
		bytes[0] = 27;
		bytes[1] = 84;
		bytes[2] = 0;
		return bytes;
	}

	static byte[] buildNORMALSIZE() {
		byte[] bytes = new byte[3];
		bytes[0] = 29;
		bytes[1] = 104;
		bytes[2] = 0;
		return bytes;
	}

	/**
	 * Holds four groups, each opening with 29: 72, 0; then 104, 40; then 119, 1; then 107, 69, 19.
	 * Whatever is written next follows that last group.
	 */
	static byte[] buildBARCODE() {
		byte[] bytes = new byte[13];
		bytes[0] = 29;
		bytes[1] = 72;
		bytes[2] = 0;
		bytes[3] = 29;
		bytes[4] = 104;
		bytes[5] = 40;
		bytes[6] = 29;
		bytes[7] = 119;
		bytes[8] = 1;
		bytes[9] = 29;
		bytes[10] = 107;
		bytes[11] = 69;
		bytes[12] = 19;
		return bytes;
	}

	/**
	 * Each group opens with 29, 40, 107, and the next two bytes equal the count of bytes after
	 * them: 4, 0 is followed by four bytes (49, 65, 50, 0), and 3, 0 by three. The array ends on a
	 * bare 29, 40, 107 with no count, so the bytes written next complete that group.
	 */
	static byte[] buildQRCODE() {
		byte[] bytes = new byte[28];
		bytes[0] = 29;
		bytes[1] = 40;
		bytes[2] = 107;
		bytes[3] = 4;
		bytes[4] = 0;
		bytes[5] = 49;
		bytes[6] = 65;
		bytes[7] = 50;
		bytes[8] = 0;
		bytes[9] = 29;
		bytes[10] = 40;
		bytes[11] = 107;
		bytes[12] = 3;
		bytes[13] = 0;
		bytes[14] = 49;
		bytes[15] = 67;
		bytes[16] = 4;
		bytes[17] = 29;
		bytes[18] = 40;
		bytes[19] = 107;
		bytes[20] = 3;
		bytes[21] = 0;
		bytes[22] = 49;
		bytes[23] = 69;
		bytes[24] = 48;
		bytes[25] = 29;
		bytes[26] = 40;
		bytes[27] = 107;
		return bytes;
	}

	/**
	 * The count here says 3 but only 49, 67 follow, so one more byte must be written after it.
	 * buildQRCODE puts 4 in that slot and buildQRCODE_KP210 puts 3.
	 */
	static byte[] buildQRCODETSIZE() {
		byte[] bytes = new byte[7];
		bytes[0] = 29;
		bytes[1] = 40;
		bytes[2] = 107;
		bytes[3] = 3;
		bytes[4] = 0;
		bytes[5] = 49;
		bytes[6] = 67;
		return bytes;
	}

	/**
	 * A complete group: count 3, then 49, 81, 48. buildQRCODEEND_KP210 returns the same bytes.
	 */
	static byte[] buildQRCODEEND() {
		byte[] bytes = new byte[8];
		bytes[0] = 29;
		bytes[1] = 40;
		bytes[2] = 107;
		bytes[3] = 3;
		bytes[4] = 0;
		bytes[5] = 49;
		bytes[6] = 81;
		bytes[7] = 48;
		return bytes;
	}

	/**
	 * Identical to buildQRCODE except byte 16, which is 3 instead of 4.
	 */
	static byte[] buildQRCODE_KP210() {
		byte[] bytes = new byte[28];
		bytes[0] = 29;
		bytes[1] = 40;
		bytes[2] = 107;
		bytes[3] = 4;
		bytes[4] = 0;
		bytes[5] = 49;
		bytes[6] = 65;
		bytes[7] = 50;
		bytes[8] = 0;
		bytes[9] = 29;
		bytes[10] = 40;
		bytes[11] = 107;
		bytes[12] = 3;
		bytes[13] = 0;
		bytes[14] = 49;
		bytes[15] = 67;
		bytes[16] = 3;
		bytes[17] = 29;
		bytes[18] = 40;
		bytes[19] = 107;
		bytes[20] = 3;
		bytes[21] = 0;
		bytes[22] = 49;
		bytes[23] = 69;
		bytes[24] = 48;
		bytes[25] = 29;
		bytes[26] = 40;
		bytes[27] = 107;
		return bytes;
	}

	static byte[] buildQRCODEEND_KP210() {
		byte[] bytes = new byte[8];
		bytes[0] = 29;
		bytes[1] = 40;
		bytes[2] = 107;
		bytes[3] = 3;
		bytes[4] = 0;
		bytes[5] = 49;
		bytes[6] = 81;
		bytes[7] = 48;
		return bytes;
	}

	/**
	 * The KP247 pieces start with 31 rather than the 27 or 29 used elsewhere. They are split over
	 * QRCODE1_KP247_START, QRCODE2_KP247_START and QRCODE_KP247_MID, which nothing here joins.
	 */
	static byte[] buildQRCODE1_KP247_START() {
		byte[] bytes = new byte[6];
		bytes[0] = 31;
		bytes[1] = 81;
		bytes[2] = 2;
		bytes[3] = 4;
		bytes[4] = 0;
		bytes[5] = 18;
		return bytes;
	}

	/**
	 * -46 is sent as 0xD2 (210).
	 */
	static byte[] buildQRCODE2_KP247_START() {
		byte[] bytes = new byte[2];
		bytes[0] = 0;
		bytes[1] = -46;
		return bytes;
	}

	static byte[] buildCASHDRAW() {
		byte[] bytes = new byte[5];
		bytes[0] = 27;
		bytes[1] = 112;
		bytes[2] = 0;
		bytes[3] = 37;
		bytes[4] = 37;
		return bytes;
	}

	/**
	 * Same bytes as buildPrintLogo_hprt; each call still returns its own array.
	 */
	static byte[] buildDefineLogo_hprt() {
		byte[] bytes = new byte[11];
		bytes[0] = 29;
		bytes[1] = 40;
		bytes[2] = 76;
		bytes[3] = 6;
		bytes[4] = 0;
		bytes[5] = 48;
		bytes[6] = 69;
		bytes[7] = 48;
		bytes[8] = 49;
		bytes[9] = 1;
		bytes[10] = 1;
		return bytes;
	}

	static byte[] buildPrintLogo_hprt() {
		byte[] bytes = new byte[11];
		bytes[0] = 29;
		bytes[1] = 40;
		bytes[2] = 76;
		bytes[3] = 6;
		bytes[4] = 0;
		bytes[5] = 48;
		bytes[6] = 69;
		bytes[7] = 48;
		bytes[8] = 49;
		bytes[9] = 1;
		bytes[10] = 1;
		return bytes;
	}

	/**
	 * The KP210, KP247 and QX3 logo builders produce the same four bytes.
	 */
	static byte[] buildPrintLogo_KP210() {
		byte[] bytes = new byte[4];
		bytes[0] = 28;
		bytes[1] = 112;
		bytes[2] = 1;
		bytes[3] = 0;
		return bytes;
	}

	static byte[] buildPrintLogo_KP247() {
		byte[] bytes = new byte[4];
		bytes[0] = 28;
		bytes[1] = 112;
		bytes[2] = 1;
		bytes[3] = 0;
		return bytes;
	}

	static byte[] buildPrintLogo_QX3() {
		byte[] bytes = new byte[4];
		bytes[0] = 28;
		bytes[1] = 112;
		bytes[2] = 1;
		bytes[3] = 0;
		return bytes;
	}

	/**
	 * Differs from the hprt logo arrays only in bytes 7 and 8, which are 32, 32 instead of 48, 49.
	 * buildPrintLogo_epson and buildPrintLogo_bp3b return the same bytes.
	 */
	static byte[] buildDefineLogo_epson() {
		byte[] bytes = new byte[11];
		bytes[0] = 29;
		bytes[1] = 40;
		bytes[2] = 76;
		bytes[3] = 6;
		bytes[4] = 0;
		bytes[5] = 48;
		bytes[6] = 69;
		bytes[7] = 32;
		bytes[8] = 32;
		bytes[9] = 1;
		bytes[10] = 1;
		return bytes;
	}

	static byte[] buildPrintLogo_epson() {
		byte[] bytes = new byte[11];
		bytes[0] = 29;
		bytes[1] = 40;
		bytes[2] = 76;
		bytes[3] = 6;
		bytes[4] = 0;
		bytes[5] = 48;
		bytes[6] = 69;
		bytes[7] = 32;
		bytes[8] = 32;
		bytes[9] = 1;
		bytes[10] = 1;
		return bytes;
	}

	static byte[] buildPrintLogo_bp3b() {
		byte[] bytes = new byte[11];
		bytes[0] = 29;
		bytes[1] = 40;
		bytes[2] = 76;
		bytes[3] = 6;
		bytes[4] = 0;
		bytes[5] = 48;
		bytes[6] = 69;
		bytes[7] = 32;
		bytes[8] = 32;
		bytes[9] = 1;
		bytes[10] = 1;
		return bytes;
	}

	/**
	 * Same bytes as Init.
	 */
	byte[] INI = { 27, 64 };

	/**
	 * Same two bytes as FONTTYPE and the start of EMPHSIZE, which adds 56 as its third byte.
	 */
	byte[] CHAROFSTANDARD = { 27, 33 };

	/**
	 * Field initializers run once when the interface is initialized, so each builder here is
	 * called once and its array is then shared.
	 */
	byte[] LEFTMARGINSTANDARD = buildLEFTMARGINSTANDARD();

	byte[] HR = { 9 };

	byte[] LF = { 10 };

	/**
	 * PAGEMODEPRINT holds this same single byte.
	 */
	byte[] FF = { 12 };

	byte[] CR = { 13 };

	byte[] CAN = { 24 };

	byte[] REALTIMESTATUSTRANSMISSION = { 16, 4 };

	byte[] REALTIMEREQUESTTOPRINTER = { 16, 5 };

	byte[] Init = { 27, 64 };

	byte[] ALIGNLEFT = buildALIGNLEFT();

	byte[] ALIGNCENTER = { 27, 97, 1 };

	byte[] ALIGNRIGHT = { 27, 97, 2 };

	byte[] ESCV = { 27, 86 };

	byte[] PAGEMODEPRINT = { 12 };

	byte[] CUTPAPER = buildCUTPAPER();

	byte[] PAGEMODE = { 27, 76 };

	byte[] SETUNITS = buildSETUNITS();

	byte[] INVOICESIZE_HPRT_805 = buildINVOICESIZE_HPRT_805();

	byte[] INVOICESIZE_HPRT_809 = buildINVOICESIZE_HPRT_809();

	byte[] INVOICESIZE_QX3_Logo = buildINVOICESIZE_QX3_Logo();

	byte[] INVOICESIZE_QX3 = buildINVOICESIZE_QX3();

	byte[] INVOICESIZE_EPSON = buildINVOICESIZE_EPSON();

	byte[] INVOICESIZE_BPT3B = buildINVOICESIZE_BPT3B();

	byte[] INVOICESIZE_KP210H = buildINVOICESIZE_KP210H();

	byte[] ALLOWANCESIZE_HPRT_805 = buildALLOWANCESIZE_HPRT_805();

	byte[] ALLOWANCESIZE_HPRT_809 = buildALLOWANCESIZE_HPRT_809();

	byte[] ALLOWANCESIZE_QX3 = buildALLOWANCESIZE_QX3();

	byte[] ALLOWANCESIZE_EPSON = buildALLOWANCESIZE_EPSON();

	byte[] ALLOWANCESIZE_BPT3B = buildALLOWANCESIZE_BPT3B();

	byte[] ALLOWANCESIZE_KP210H = buildALLOWANCESIZE_KP210H();

	byte[] DIRECTION = buildDIRECTION();

	byte[] CHARSIZE = { 29, 33 };

	/**
	 * POSX and POSY differ only in the first byte, 27 against 29.
	 */
	byte[] POSX = { 27, 36 };

	byte[] POSY = { 29, 36 };

	byte[] SMOOTH = { 29, 98, 1 };

	byte[] EMPHSIZE = { 27, 33, 56 };

	byte[] FONTTYPE = { 27, 33 };

	byte[] NORMALSIZE = buildNORMALSIZE();

	byte[] BARCODE = buildBARCODE();

	/**
	 * A new byte[1] is zero-filled, so this is a single 0 byte.
	 */
	byte[] BARCODEEND = new byte[1];

	byte[] QRCODE = buildQRCODE();

	/**
	 * Same bytes as QRFN_KP210.
	 */
	byte[] QRFN = { 49, 80, 48 };

	byte[] QRCODETSIZE = buildQRCODETSIZE();

	byte[] QRCODEEND = buildQRCODEEND();

	byte[] QRCODE_KP210 = buildQRCODE_KP210();

	byte[] QRFN_KP210 = { 49, 80, 48 };

	byte[] QRCODEEND_KP210 = buildQRCODEEND_KP210();

	byte[] QRCODE1_KP247_START = buildQRCODE1_KP247_START();

	byte[] QRCODE2_KP247_START = buildQRCODE2_KP247_START();

	byte[] QRCODE_KP247_MID = { 1, 6 };

	byte[] CASHDRAW = buildCASHDRAW();

	byte[] ASB = { 29, 97, 15 };

	byte[] defineLogo_hprt = buildDefineLogo_hprt();

	byte[] printLogo_hprt = buildPrintLogo_hprt();

	byte[] printLogo_KP210 = buildPrintLogo_KP210();

	byte[] printLogo_KP247 = buildPrintLogo_KP247();

	byte[] printLogo_QX3 = buildPrintLogo_QX3();

	byte[] defineLogo_epson = buildDefineLogo_epson();

	byte[] printLogo_epson = buildPrintLogo_epson();

	byte[] printLogo_bp3b = buildPrintLogo_bp3b();

	/**
	 * The label texts read: electronic invoice proof copy, identification mark, year, month,
	 * random code, total and seller. As Strings, they need an encoding before they can join the
	 * byte arrays.
	 */
	String TESTINV = "電子發票證明聯";

	String TESTMARK = "識別標章";

	String TESTYEAR = "年";

	String TESTMON = "月";

	String TESTRANDOM = "隨機碼";

	String TESTTOTAL = "總計";

	String TESTSELL = "賣方";

	byte[] STANDARDMODEPRINT = { 27, 83 };
}
