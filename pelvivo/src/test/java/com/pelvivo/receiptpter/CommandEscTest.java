package com.pelvivo.receiptpter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelvivo.eiprinter.EiprinterData;

class CommandEscTest {
	@TempDir
	File tmp;

	@Test
	void fImageUploadDefinesLogo() throws Exception {
		BufferedImage img = new BufferedImage(10, 9, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 10; x++) {
				img.setRGB(x, y, 0xFFFFFF);
			}
		}
		img.setRGB(0, 0, 0);
		img.setRGB(9, 0, 0);
		img.setRGB(1, 8, 0);
		File png = new File(tmp, "logo.png");
		ImageIO.write(img, "png", png);
		CommandEsc esc = new CommandEsc();

		// HPRT: GS ( L <Function 67>, 每列2位元組
		new EiprinterData().saveSetting("iPrinterType", "0");
		List<Byte> gs = esc.fImageUpload(png.getPath());
		assertEquals(16 + 2 * 9, gs.size());
		assertArrayEquals(new int[] { 29, 40, 76, 29, 0, 48, 67, 48, 48, 49, 1, 10, 0, 9, 0, 49, 0x80, 0x40 },
				u(gs, 0, 18));
		assertEquals(0x40, gs.get(32) & 0xFF);

		// KP210H: FS q 1, 2x2個8點單位, 逐行資料
		new EiprinterData().saveSetting("iPrinterType", "4");
		List<Byte> fs = esc.fImageUpload(png.getPath());
		assertEquals(7 + 16 * 2, fs.size());
		assertArrayEquals(new int[] { 28, 113, 1, 2, 0, 2, 0, 0x80, 0, 0, 0x80 }, u(fs, 0, 11));
		assertEquals(0x80, fs.get(7 + 9 * 2) & 0xFF);
	}

	@Test
	void encodeTextAndLogo() throws Exception {
		CommandEsc esc = new CommandEsc();
		String cut = s(MC.CUTPAPER);
		assertEquals("\u001b@HELLO PRINTER" + cut, s(esc.encode("&init#&<HELLO PRINTER>#&cut#")));
		// '&' and '#' inside printed text stay text
		assertEquals("A&B #1\n\r" + cut, s(esc.encode("&<A&B #1>#&nextline#&cut#")));
		assertEquals("#2 Tea" + cut, s(esc.encode("&<#2 Tea>#&cut#")));
		String qr = s(esc.encode("&qrcode1:AB12345678:Set #1:1:50#&cut#"));
		assertEquals(s(MC.QRCODE) + "\u0019\u0000" + s(MC.QRFN) + "AB12345678:Set #1:1:50" + s(MC.QRCODEEND) + cut, qr);

		// BPT3B: 列印以GS ( L定義的LOGO
		new EiprinterData().saveSetting("iPrinterType", "3");
		assertEquals(s(MC.printLogo_bp3b), s(esc.encode("&printlogo#")));
	}

	private static String s(List<Byte> l) {
		byte[] b = new byte[l.size()];
		for (int i = 0; i < b.length; i++) {
			b[i] = l.get(i);
		}
		return s(b);
	}

	private static String s(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	private static int[] u(List<Byte> l, int from, int to) {
		int[] r = new int[to - from];
		for (int i = from; i < to; i++) {
			r[i - from] = l.get(i) & 0xFF;
		}
		return r;
	}
}
