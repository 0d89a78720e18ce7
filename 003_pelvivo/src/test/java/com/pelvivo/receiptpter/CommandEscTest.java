package com.pelvivo.receiptpter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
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

	private static int[] u(List<Byte> l, int from, int to) {
		int[] r = new int[to - from];
		for (int i = from; i < to; i++) {
			r[i - from] = l.get(i) & 0xFF;
		}
		return r;
	}
}
