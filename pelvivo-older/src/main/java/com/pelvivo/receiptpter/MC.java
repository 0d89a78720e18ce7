/*
 * Holds fixed printer command byte sequences, plus a few Chinese text labels, as constants for the
 * receipt printer code to write to a port. Most arrays are literals. The rest come from small
 * static builder methods that allocate a fixed-length array and set only some indices, so every
 * unset slot is zero by Java's array default. As interface fields, all are implicitly public,
 * static and final. Final fixes only the reference, so each array's contents are shared by
 * everything that reads the constant.
 */
package com.pelvivo.receiptpter;

public interface MC {
    static final byte HR[] = {9};

	static final byte LF[] = {10};

	static final byte FF[] = {12};

	static final byte CR[] = {13};

	static final byte CAN[] = {24};

	static final byte REALTIMESTATUSTRANSMISSION[] = {0x10, 0x04};

	static final byte REALTIMEREQUESTTOPRINTER[] = {0x10, 0x05};

	static final byte Init[] = {0x1B, 0x40};

	static final byte ALIGNLEFT[] = buildAlignLeft();

    /**
     * Returns {0x1B, 0x61, 0}. The third byte is left at zero, giving the same three-byte shape as
     * ALIGNCENTER (ending 1) and ALIGNRIGHT (ending 2).
     */
    static byte[] buildAlignLeft() {
        byte[] back = new byte[3];
        back[0] = 0x1B;
        back[1] = 0x61;
        return back;
    }

	static final byte ALIGNCENTER[] = {0x1B, 0x61, 0x1};

	static final byte ALIGNRIGHT[] = {0x1B, 0x61, 0x2};

    static final byte ESCV[] = {0x1B, 0x56};

	static final byte PAGEMODEPRINT[] = {12};

	static final byte CUTPAPER[] = buildCutPaper();

    /**
     * Returns {0x1D, 0x56, 0x42, 0}; the fourth byte is left at zero.
     */
    static byte[] buildCutPaper(){
		byte[] back=new byte[4];
		back[0] = 0x1D;
		back[1] = 0x56;
		back[2] = 0x42;
		return back;
	}

    static final byte PAGEMODE[] = {0x1B, 0x4C};

    static final byte SETUNITS[] = buildSetUnits();

    /**
     * Returns {0x1D, 0x50, 0, 0xCB}. The cast is needed because 0xCB (203) is outside the signed
     * byte range and is stored as -53.
     */
    static byte[] buildSetUnits() {
		byte back[] = new byte[4];
		back[0] = 0x1D;
		back[1] = 0x50;
		back[3] = (byte) 0xCB;
		return back;
	}


    static final byte INVOICESIZE_HPRT_805[] = buildInvoiceSizeHprt805();

    /**
     * Ten bytes with indexes 2 to 5 left zero. The four INVOICESIZE builders differ only at index
     * 8: 0x45 here, then 0x30, 0x4A and 0x36.
     */
    static byte[] buildInvoiceSizeHprt805() {
		byte back[] = new byte[10];
		back[0] = 0x1B;
		back[1] = 0x57;
		// 0xa0 (160) needs the cast and is stored as -96.
		back[6] = (byte) 0xa0;
		back[7] = 0x01;
		back[8] = 0x45;
		back[9] = 0x02;
		return back;
	}


    static final byte INVOICESIZE_HPRT_809[] = buildInvoiceSizeHprt809();

    /**
     * Same as the previous builder except index 8 is 0x30.
     */
    static byte[] buildInvoiceSizeHprt809() {
		byte back[] = new byte[10];
		back[0] = 0x1B;
		back[1] = 0x57;
		back[6] = (byte) 0xa0;
		back[7] = 0x01;
		back[8] = 0x30;
		back[9] = 0x02;
		return back;
	}


    static final byte INVOICESIZE_EPSON[] = buildInvoiceSizeEpson();

    /**
     * Same layout again, with 0x4A at index 8.
     */
    static byte[] buildInvoiceSizeEpson() {
		byte back[] = new byte[10];
		back[0] = 0x1B;
		back[1] = 0x57;
		back[6] = (byte) 0xa0;
		back[7] = 0x01;
		back[8] = 0x4A;
		back[9] = 0x02;
		return back;
	}

    static final byte INVOICESIZE_BPT3B[] = buildInvoiceSizeBpt3b();

    /**
     * Same layout again, with 0x36 at index 8.
     */
    static byte[] buildInvoiceSizeBpt3b() {
		byte back[] = new byte[10];
		back[0] = 0x1B;
		back[1] = 0x57;
		back[6] = (byte) 0xa0;
		back[7] = 0x01;
		back[8] = 0x36;
		back[9] = 0x02;
		return back;
	}

    static final byte DIRECTION[] = buildDirection();

    /**
     * Returns {0x1B, 0x54, 0}, with the last byte left at zero.
     */
    static byte[] buildDirection() {
		byte back[] = new byte[3];
		back[0] = 0x1B;
		back[1] = 0x54;
		return back;
	}

    static final byte CHARSIZE[] = {0x1D, 0x21};

    static final byte POSX[] = {0x1B, 0x24};

	static final byte POSY[] = {0x1D, 0x24};

	static final byte SMOOTH[] = {0x1d, 0x62, 0x1};

	static final byte EMPHSIZE[] = {0x1B, 0x21, 0x38};

	static final byte NORMALSIZE[] = buildNormalSize();

	/**
	 * Returns {0x1D, 0x68, 0}, with the last byte left at zero.
	 */
	static byte[] buildNormalSize() {
		byte[] back = new byte[3];
		back[0] = 0x1D;
		back[1] = 0x68;
		return back;
	}

	static final byte BARCODE[] = buildBarcode();

	/**
	 * Thirteen bytes in four runs starting with 0x1D at indexes 0, 3, 6 and 9. Index 2 is never
	 * set, so it stays zero.
	 */
	static byte[] buildBarcode() {
		byte[] back = new byte[13];
		back[0] = 0x1D;
		back[1] = 0x48;
		back[3] = 0x1D;
		back[4] = 0x68;
		back[5] = 0x28;
		back[6] = 0x1D;
		back[7] = 0x77;
		back[8] = 0x01;
		back[9] = 0x1D;
		back[10] = 0x6B;
		back[11] = 0x45;
		back[12] = 0x13;
		return back;
	}

	/**
	 * A single zero byte.
	 */
	static final byte BARCODEEND[] = new byte[1];

	static final byte QRCODE[] = buildQrcode();

	/**
	 * Twenty-eight decimal bytes in groups that each open with 29, 40, 107, at indexes 0, 9, 17
	 * and 25. The last group holds only those three opening bytes.
	 */
	static byte[] buildQrcode() {
		byte[] back = new byte[28];
		back[0] = 29;
		back[1] = 40;
		back[2] = 107;
		back[3] = 4;
		back[4] = 0;
		back[5] = 49;
		back[6] = 65;
		back[7] = 50;
		back[8] = 0;
		back[9] = 29;
		back[10] = 40;
		back[11] = 107;
		back[12] = 3;
		back[13] = 0;
		back[14] = 49;
		back[15] = 67;
		back[16] = 4;
		back[17] = 29;
		back[18] = 40;
		back[19] = 107;
		back[20] = 3;
		back[21] = 0;
		back[22] = 49;
		back[23] = 69;
		back[24] = 48;
		back[25] = 29;
		back[26] = 40;
		back[27] = 107;
		return back;
	}

	/**
	 * Parses each string as base 16: "31" gives 49, "50" gives 80 and "30" gives 48.
	 */
	static final byte QRFN[] = {(byte) Integer.parseInt("31", 16), (byte) Integer.parseInt("50", 16), (byte) Integer.parseInt("30", 16)};

	static final byte QRCODETSIZE[] = buildQrcodeTsize();

	/**
	 * Identical to bytes 9 to 15 of QRCODE, without the byte 4 that follows them there.
	 */
	static byte[] buildQrcodeTsize() {
		byte[] back = new byte[7];
		back[0] = 29;
		back[1] = 40;
		back[2] = 107;
		back[3] = 3;
		back[4] = 0;
		back[5] = 49;
		back[6] = 67;
		return back;
	}

	static final byte QRCODEEND[] = buildQrcodeEnd();

	/**
	 * Shares the first six bytes 29, 40, 107, 3, 0, 49 with QRCODETSIZE, then ends with 81, 48.
	 */
	static byte[] buildQrcodeEnd() {
		byte[] back = new byte[8];
		back[0] = 29;
		back[1] = 40;
		back[2] = 107;
		back[3] = 3;
		back[4] = 0;
		back[5] = 49;
		back[6] = 81;
		back[7] = 48;
		return back;
	}

	static final byte CASHDRAW[] = buildCashdraw();

	/**
	 * Returns {0x1B, 0x70, 0, 0x25, 0x25}. Index 2 is set to 0 explicitly, the same value the
	 * default would give.
	 */
	static byte[] buildCashdraw() {
		byte[] buffer = new byte[5];
		buffer[0] = 0x1B;
		buffer[1] = 0x70;
		buffer[2] = 0;
		buffer[3] = 0x25;
		buffer[4] = 0x25;
		return buffer;
	}

	static final byte ASB[] = {0x1D, 0x61, 0x0F};



	static final byte defineLogo_hprt[] = buildDefineLogoHprt();

	/**
	 * Produces exactly the same eleven bytes as buildPrintLogoHprt. The Epson and bp3b builders
	 * match each other and differ from these only at indexes 7 and 8, which hold 0x20 instead of
	 * 0x30 and 0x31.
	 */
	static byte[] buildDefineLogoHprt() {
		byte back[] = new byte[11];
		back[0] = 0X1D;
		back[1] = 0X28;
		back[2] = 0X4C;
		back[3] = 0X06;
		back[4] = 0X00;
		back[5] = 0X30;
		back[6] = 0X45;
		back[7] = 0X30;
		back[8] = 0X31;
		back[9] = 0X01;
		back[10] = 0X01;
		return back;
	}

	static final byte printLogo_hprt[] = buildPrintLogoHprt();

	static byte[] buildPrintLogoHprt() {
		byte back[] = new byte[11];
		back[0] = 0X1D;
		back[1] = 0X28;
		back[2] = 0X4C;
		back[3] = 0X06;
		back[4] = 0X00;
		back[5] = 0X30;
		back[6] = 0X45;
		back[7] = 0X30;
		back[8] = 0X31;
		back[9] = 0X01;
		back[10] = 0X01;

		return back;
	}

	static final byte defineLogo_epson[] = buildDefineLogoEpson();

	static byte[] buildDefineLogoEpson() {
		byte back[] = new byte[11];
		back[0] = 0X1D;
		back[1] = 0X28;
		back[2] = 0X4C;
		back[3] = 0X06;
		back[4] = 0X00;
		back[5] = 0X30;
		back[6] = 0X45;
		back[7] = 0X20;
		back[8] = 0X20;
		back[9] = 0X01;
		back[10] = 0X01;
		return back;
	}

	static final byte printLogo_epson[] = buildPrintLogoEpson();

	static byte[] buildPrintLogoEpson() {
		byte back[] = new byte[11];
		back[0] = 0X1D;
		back[1] = 0X28;
		back[2] = 0X4C;
		back[3] = 0X06;
		back[4] = 0X00;
		back[5] = 0X30;
		back[6] = 0X45;
		back[7] = 0X20;
		back[8] = 0X20;
		back[9] = 0X01;
		back[10] = 0X01;
		return back;
	}

	static final byte printLogo_bp3b[] = buildPrintLogoBp3b();

	static byte[] buildPrintLogoBp3b() {
		byte back[] = new byte[11];
		back[0] = 0X1D;
		back[1] = 0X28;
		back[2] = 0X4C;
		back[3] = 0X06;
		back[4] = 0X00;
		back[5] = 0X30;
		back[6] = 0X45;
		back[7] = 0X20;
		back[8] = 0X20;
		back[9] = 0X01;
		back[10] = 0X01;
		return back;
	}

	/**
	 * Plain text constants rather than command bytes, so whatever encoder turns them into bytes
	 * decides their charset.
	 */
	static final String TESTINV = "電子發票證明聯";
	static final String TESTMARK = "識別標章";
	static final String TESTYEAR = "年";
	static final String TESTMON = "月";
	static final String TESTRANDOM = "隨機碼";
	static final String TESTTOTAL = "總計";
	static final String TESTSELL = "賣方";

    static final byte STANDARDMODEPRINT[] = {0x1B, 0x53};
}
