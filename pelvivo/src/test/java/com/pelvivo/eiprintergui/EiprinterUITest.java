/*
 * Drives EiprinterUI end to end through files and sockets. The @BeforeAll method wipes earlier
 * output, seeds settings, starts a ReceiptPrinterStandIn on port 9100, starts the UI, imports
 * range AB for the current period and saves a data.txt layout. Each test writes data.txt into the
 * pos folder with drop, which waits until the file is taken and reads the out.txt answer. Tests
 * then check printer.bin, the XML folders and the current invoice number. The tests share ui,
 * printer and the database files and run by @Order, so each one relies on the numbers and settings
 * the earlier ones leave.
 */
package com.pelvivo.eiprintergui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalverix.geinv.kms.dist.GenKeyUtil;
import com.pelvivo.eiprinter.DataTXTForm;
import com.pelvivo.eiprinter.EIFunctions;
import com.pelvivo.eiprinter.EiprinterData;
import com.pelvivo.eiprinter.History;
import com.pelvivo.eiprinter.InvoiceSetting;
import com.pelvivo.eiprinter.InvoiceSettingSQL;
import com.pelvivo.standin.FtpStandIn;
import com.pelvivo.standin.ReceiptPrinterStandIn;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** EIPrinter from its start: data.txt in the watched folder, printer on TCP 9100, out.txt, XML. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EiprinterUITest {
	/**
	 * data.txt and out.txt are written and read in Big5.
	 */
	static final Charset BIG5 = Charset.forName("Big5");
	/**
	 * Two goods of five fields each; their amounts of 100 and 80 give the 180 total checked in the
	 * first test.
	 */
	static final String[] ITEMS = { "咖啡", "2", "50", "100", "1", "蛋糕", "1", "80", "80", "2" };
	/**
	 * Taken once at class load as yyyyMMdd; range periods, void dates and the expected QR and XML
	 * text are all built from it.
	 */
	static final String TODAY = EIFunctions.DateTime("yyyyMMdd");
	static final Path POS = Path.of("pos");
	/**
	 * ReceiptPrinterStandIn is built with this path, and printed() reads the received bytes back
	 * from it.
	 */
	static final Path PRINTED = Path.of("printer.bin");
	/**
	 * Shared by all ordered tests; printer is replaced inside the Order 60 test.
	 */
	static EiprinterUI ui;
	static ReceiptPrinterStandIn printer;

	@BeforeAll
	static void start() throws Exception {
		// Clears the database, the yearly history file, the output folders, the printer file and
		// the FTP root, so the first invoice number comes from the range imported below.
		for (String name : new String[] { "eiprinter.dat", "data" + TODAY.substring(0, 4) + ".dat", "bak", "error",
				"xml", "pos", "printer.bin", "ftp" }) {
			delete(Path.of(name));
		}
		// Settings are stored before the UI starts; the AES key matters because the first test
		// shows that an empty key makes issuing fail.
		EiprinterData data = new EiprinterData();
		data.saveSetting("sSellerIdent", "12345678");
		data.saveSetting("sInvHeader", "測試商行");
		data.saveSetting("sAesKey", new GenKeyUtil().genAES("secret"));
		data.saveSetting("iWarningMessage", "0");
		data.saveSetting("iPrinterType", "0");
		printer = new ReceiptPrinterStandIn(9100, PRINTED);
		printer.start();
		ui = EiprinterUI.start();
		// Fifty numbers, AB12345000 to AB12345049, for the current two-month period; the first
		// tests issue from this range.
		ui.fImportCSV(csv("AB", "12345000", "12345049"));
		ui.data_txt_form.print_action.setItem(true, 1);
		ui.data_txt_form.serial_num.setItem(true, 2);
		ui.data_txt_form.buyer_id.setItem(true, 3);
		ui.data_txt_form.invoice_num.setItem(false, 4);
		ui.data_txt_form.good_start.setItem(true, 5);
		assertTrue(ui.fSaveDataTxtForm());
	}

	@AfterAll
	static void stop() {
		printer.close();
	}

	/**
	 * Sorting the walk in reverse puts files before their folders, so each folder is already empty
	 * when its turn comes; File::delete failures are ignored.
	 */
	static void delete(Path path) throws Exception {
		if (Files.exists(path)) {
			try (Stream<Path> walk = Files.walk(path)) {
				walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	// number range CSV of the platform, for the current period unless months are given
	static String csv(String word, String start, String end) throws Exception {
		// An odd month opens a two-month period: month 8 gives first 7 and period 07 ~ 08, while
		// month 11 gives 11 ~ 12.
		int month = Integer.parseInt(TODAY.substring(4, 6));
		int first = (month % 2 == 1) ? month : month - 1;
		// Subtracting 1911 gives the ROC year that the platform CSV uses in its period column.
		String year = String.valueOf(Integer.parseInt(TODAY.substring(0, 4)) - 1911);
		Path csv = Files.createTempFile("range", ".csv");
		// A header row plus one row holding seller 12345678 (matching sSellerIdent), an empty
		// branch, category 07, the period, the word and the number range.
		Files.writeString(csv, "統編,分支,類別,期別,字軌,起號,迄號\n12345678,,07," + year + "/"
				+ String.format("%02d", first) + " ~ " + year + "/" + String.format("%02d", first + 1) + "," + word
				+ "," + start + "," + end + "\n");
		return csv.toString();
	}

	// writes a Big5 data.txt into the watched folder and waits until EIPrinter has taken it
	static String drop(String... lines) throws Exception {
		// A leftover out.txt would otherwise be read as this drop's answer.
		Files.deleteIfExists(POS.resolve("out.txt"));
		// Lines are joined with CRLF, end with one more CRLF, and are encoded in Big5.
		Files.write(POS.resolve("data.txt"), (String.join("\r\n", lines) + "\r\n").getBytes(BIG5));
		// Waits up to 30 s (300 × 100 ms) for data.txt to vanish, which means EIPrinter has taken
		// it.
		for (int i = 0; i < 300 && Files.exists(POS.resolve("data.txt")); i++) {
			Thread.sleep(100);
		}
		// Then waits up to 3 s for out.txt; commands that write no answer, as in the ESC test, use
		// up this wait and get "".
		for (int i = 0; i < 30 && !Files.exists(POS.resolve("out.txt")); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
		Path out = POS.resolve("out.txt");
		return Files.exists(out) ? new String(Files.readAllBytes(out), BIG5) : "";
	}

	static String[] invoice(String serial, String buyer) throws Exception {
		List<String> lines = new ArrayList<String>(List.of("Y", serial, buyer, ""));
		lines.addAll(List.of(ITEMS));
		// Tests read the first answer line as Y or N, the second as the invoice number, the third
		// as the echoed serial and the last as the message.
		return drop(lines.toArray(new String[0])).split("\r\n");
	}

	static String printed() throws Exception {
		// Decoded as UTF-8 because the checks look for Chinese text in the printed bytes.
		return new String(Files.readAllBytes(PRINTED), StandardCharsets.UTF_8);
	}

	static String xml(String folder, String number) throws Exception {
		try (Stream<Path> walk = Files.walk(Path.of(folder))) {
			// Exactly one path under the folder must contain the number, otherwise the assertion
			// fails naming both.
			List<Path> files = walk.filter(p -> p.toString().contains(number)).collect(Collectors.toList());
			assertEquals(1, files.size(), "XML of " + number + " in " + folder);
			return Files.readString(files.get(0));
		}
	}

	@Test
	@Order(1)
	void issuesInvoiceFromDataTxt() throws Exception {
		// Read before issuing; with the fresh range this is AB12345000.
		String number = ui.getData().getCurrentInvoiceNumber();
		// Header lines with no goods answer N without using up a number.
		String[] none = drop("Y", "S0000", "", "").split("\r\n");
		assertEquals("N", none[0]);
		assertEquals("無商品資訊或是商品資訊錯誤", none[none.length - 1]);
		// With an empty AES key, issuing fails; the key is restored before the asserts so a failed
		// assert cannot leave it empty for later tests.
		ui.getData().saveSetting("sAesKey", "");
		none = invoice("S0000", "");
		ui.getData().saveSetting("sAesKey", new GenKeyUtil().genAES("secret"));
		assertEquals("N", none[0]);
		assertEquals("發票處理異常", none[none.length - 1]);
		String[] out = invoice("S0001", "");
		assertEquals("Y", out[0]);
		assertEquals("S0001", out[2]);
		assertTrue(out[1].contains(number), out[1]);
		String bytes = printed();
		assertTrue(bytes.contains("電子發票證明聯"));
		// GS k is the ESC/POS barcode command, and the data after it is out[1].
		assertTrue(bytes.contains("\u001dkE\u0013" + out[1]), "1D barcode");
		// The left QR text carries the number followed by the ROC date, built as year − 1911 and
		// then MMdd from TODAY.
		assertTrue(bytes.contains("1P0" + number + (Integer.parseInt(TODAY.substring(0, 4)) - 1911) + TODAY.substring(4)),
				"left QR code");
		// The first good appears with quantity 2 and price 50, each written with six decimals.
		assertTrue(bytes.contains(":**********:2:2:1:咖啡:2.000000:50.000000"));
		assertTrue(bytes.contains("1P0**"), "right QR code");
		assertTrue(bytes.contains("蛋糕"), "details");
		String xml = xml("xml/invoice", number);
		// No buyer gives C0401; TotalAmount is 100 + 80 from ITEMS.
		assertTrue(xml.contains("C0401:3.1") && xml.contains("<TotalAmount>180</TotalAmount>"));
		// The issue is also recorded in the yearly history file, found by number and date.
		assertNotNull(new History("./xml").searchInvoice(number, TODAY), "data" + TODAY.substring(0, 4) + ".dat record");
		// The current number moves on by one, e.g. AB12345000 to AB12345001.
		assertEquals(number.substring(0, 2) + (Integer.parseInt(number.substring(2)) + 1),
				ui.getData().getCurrentInvoiceNumber());
		assertTrue(ui.label_current_iv.getText().contains(ui.getData().getCurrentInvoiceNumber()));
	}

	@Test
	@Order(2)
	void buyerIdentifierGivesA0401() throws Exception {
		String number = ui.getData().getCurrentInvoiceNumber();
		assertEquals("Y", invoice("S0002", "87654321")[0]);
		String xml = xml("xml/invoice", number);
		// A buyer identifier switches the XML to A0401 and carries the identifier.
		assertTrue(xml.contains("A0401:3.1") && xml.contains("<Identifier>87654321</Identifier>"));
		assertTrue(xml.contains("<TaxAmount>9</TaxAmount>"), xml);
	}

	@Test
	@Order(3)
	void emptyFieldAnswersN() throws Exception {
		String number = ui.getData().getCurrentInvoiceNumber();
		// An empty serial answers N with DATA.txt內容錯誤, the file goes to error/data.txt and no
		// number is used.
		String[] out = invoice("", "");
		assertEquals("N", out[0]);
		assertEquals("DATA.txt內容錯誤", out[out.length - 1]);
		assertTrue(Files.exists(Path.of("error/data.txt")));
		assertEquals(number, ui.getData().getCurrentInvoiceNumber());
		out = drop("Y", "S0003", "", "").split("\r\n");
		assertEquals("N", out[0]);
		assertEquals("無商品資訊或是商品資訊錯誤", out[out.length - 1]);
	}

	@Test
	@Order(4)
	void voidsInvoiceOfThisPeriod() throws Exception {
		String number = ui.getData().getCurrentInvoiceNumber();
		// Issues an invoice so there is one from this period to void.
		invoice("S0004", "");
		// the void XML can't be written while its folder is gone
		Files.move(Path.of("xml/invalid"), Path.of("xml/invalid.moved"));
		try {
			assertTrue(drop("D", TODAY, number).startsWith("N\r\n"));
		} finally {
			// Restored in finally so the next voids and later tests find the folder even if the
			// assert fails.
			Files.move(Path.of("xml/invalid.moved"), Path.of("xml/invalid"));
		}
		// The same void now succeeds and writes C0501 to xml/invalid.
		assertEquals("Y", drop("D", TODAY, number).split("\r\n")[0]);
		String xml = xml("xml/invalid", number);
		assertTrue(xml.contains("C0501:3.1") && xml.contains("<CancelInvoiceNumber>" + number));
		// Voiding again, voiding an unknown number and voiding with a date from an earlier period
		// each answer with their own message.
		assertTrue(drop("D", TODAY, number).endsWith("作廢失敗此項已作廢"));
		assertTrue(drop("D", TODAY, "ZZ00000000").endsWith("作廢失敗找不到sql紀錄"));
		assertTrue(drop("D", "20200105", number).endsWith("不可作廢非當期發票"));
	}

	@Test
	@Order(5)
	void printsAllowanceForEarlierInvoice() throws Exception {
		String number = ui.getData().getCurrentInvoiceNumber();
		// The original invoice that the allowance refers to.
		invoice("S0005", "");
		ui.data_txt_form.invoice_num.setItem(true, 4);
		try {
			// Emptied so the checks below see only the allowance print.
			Files.write(PRINTED, new byte[0]);
			List<String> lines = new ArrayList<String>(List.of("A", "S0006", "", number));
			lines.addAll(List.of(ITEMS));
			String[] data_txt = lines.toArray(new String[0]);
			assertEquals("Y", drop(data_txt).split("\r\n")[0]);
			String bytes = printed();
			// The allowance slip prints the number without its two-letter word.
			assertTrue(bytes.contains("營業人銷貨退回、進貨退出或折讓證明單") && bytes.contains(number.substring(2)));
			assertTrue(bytes.contains("發票開立日期 " + TODAY), bytes);
			assertFalse(bytes.contains("電子發票證明聯"));

			// Once the original is voided, the same allowance answers 此項已作廢.
			drop("D", TODAY, number);
			assertTrue(drop(data_txt).endsWith("作廢失敗此項已作廢"));
			// With iSamplePrint set to 1, the same allowance data answers Y and prints the slip
			// again.
			ui.getData().saveSetting("iSamplePrint", "1");
			Files.write(PRINTED, new byte[0]);
			assertEquals("Y", drop(data_txt).split("\r\n")[0]);
			assertTrue(printed().contains("營業人銷貨退回"));
		} finally {
			// Both settings go back so later tests issue plain invoices with the original layout.
			ui.getData().saveSetting("iSamplePrint", "0");
			ui.data_txt_form.invoice_num.setItem(false, 4);
		}
	}

	@Test
	@Order(6)
	void escCommandAndShow() throws Exception {
		// An "ESC command" line sends the script on the next line straight to the printer: init
		// becomes ESC @, the text follows, and cut becomes GS V B.
		drop("ESC command", "&init#&<HELLO PRINTER>#&cut#");
		assertFalse(Files.exists(POS.resolve("data.txt")));
		assertTrue(printed().contains("\u001b@HELLO PRINTER\u001dVB"));
		ui.setVisible(false);
		// Action C shows the hidden window again.
		drop("C");
		assertFalse(Files.exists(POS.resolve("data.txt")));
		assertTrue(ui.isVisible());
	}

	@Test
	@Order(7)
	void savedLayoutWithItemRemarks() throws Exception {
		// Turns on item remarks; saving below writes the layout so a new DataTXTForm reads it
		// back.
		ui.data_txt_form.item_remark.setItem(true, 0);
		try {
			assertTrue(ui.fSaveDataTxtForm());
			DataTXTForm saved = new DataTXTForm();
			assertTrue(saved.item_remark.getChecked());
			assertEquals(5, saved.good_start.getIndex());
			String number = ui.getData().getCurrentInvoiceNumber();
			// With remarks on, a sixth field per good becomes that good's Remark in the XML.
			assertEquals("Y", drop("Y", "S0007", "", "", "咖啡", "1", "50", "50", "1", "少糖").split("\r\n")[0]);
			assertTrue(xml("xml/invoice", number).contains("<Remark>少糖</Remark>"));
			number = ui.getData().getCurrentInvoiceNumber();
			// An '&' in the name: parsing with a DOM parser requires well-formed XML, and the
			// Description text reads back unchanged.
			assertEquals("Y", drop("Y", "S0071", "", "", "咖啡&奶", "1", "50", "50", "1", "少糖").split("\r\n")[0]);
			org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new java.io.ByteArrayInputStream(xml("xml/invoice", number).getBytes(StandardCharsets.UTF_8)));
			assertEquals("咖啡&奶", doc.getElementsByTagName("Description").item(0).getTextContent());
		} finally {
			// Remarks are turned off and saved again so later five-field goods still parse.
			ui.data_txt_form.item_remark.setItem(false, 0);
			ui.fSaveDataTxtForm();
		}
	}

	@Test
	@Order(8)
	void uploadsXmlThenVoidsUploadedInvoice() throws Exception {
		String number = ui.getData().getCurrentInvoiceNumber();
		invoice("S0008", "");
		// Serves the ftp folder on port 21 only while fUpload runs; it is stopped in finally.
		FtpStandIn ftp = new FtpStandIn(Path.of("ftp"), 21);
		ftp.start();
		try {
			ui.fUpload();
		} finally {
			ftp.stop();
		}
		// The uploaded file name starts with the message type, the seller identifier and the
		// number.
		String file = "C0401_12345678_" + number;
		try (Stream<Path> uploaded = Files.list(Path.of("ftp/SRC"))) {
			assertTrue(uploaded.anyMatch(p -> p.getFileName().toString().startsWith(file)));
		}
		// After upload, the XML sits under bak/xml/invoice/<year> and no longer under xml/invoice.
		assertTrue(xml("bak/xml/invoice/" + TODAY.substring(0, 4), number).contains(number));
		try (Stream<Path> waiting = Files.walk(Path.of("xml/invoice"))) {
			assertFalse(waiting.anyMatch(p -> p.toString().contains(number)));
		}
		// An uploaded invoice from this period can still be voided.
		assertEquals("Y", drop("D", TODAY, number).split("\r\n")[0]);
	}

	@Test
	@Order(9)
	void writesBlankTracksOfLastPeriod() throws Exception {
		int month = Integer.parseInt(TODAY.substring(4, 6));
		int year = Integer.parseInt(TODAY.substring(0, 4));
		// The last period's end month: an odd month steps back one, an even month two. Month 5 or
		// 6 gives 4; month 1 or 2 gives 0, which becomes December of the year before.
		int end = (month % 2 == 1) ? month - 1 : month - 2;
		if (end == 0) {
			end = 12;
			year--;
		}
		// Start is day 1 of the month before end; the end day comes from YearMonth, e.g. 28 or 29
		// for February.
		String start_date = String.format("%d%02d01", year, end - 1);
		String end_date = String.format("%d%02d%02d", year, end, java.time.YearMonth.of(year, end).lengthOfMonth());
		// XY runs 10000000 to 10000049 with 10000020 as the eighth argument; the blank XML below
		// runs from 10000020 to 10000049.
		new InvoiceSettingSQL().fInsertData("eiprinter.dat", "invoice_setting", new InvoiceSetting("1", start_date,
				end_date, "XY", "10000000", "10000049", 0, 10000020, "20200101000000"));
		// XZ's eighth argument equals its end number, 10000149.
		new InvoiceSettingSQL().fInsertData("eiprinter.dat", "invoice_setting", new InvoiceSetting("2", start_date,
				end_date, "XZ", "10000100", "10000149", 0, 10000149, "20200101000000"));
		// fBlankTrack writes E0402 XML under xml/blank, where one file each is found for XY and
		// XZ.
		ui.fBlankTrack();
		String xml = xml("xml/blank", "XY");
		// YearMonth is that period's ROC year followed by its end month.
		assertTrue(xml.contains("E0402:3.1") && xml.contains("<YearMonth>" + (year - 1911) + String.format("%02d", end)));
		assertTrue(xml.contains("<InvoiceBeginNo>10000020</InvoiceBeginNo>")
				&& xml.contains("<InvoiceEndNo>10000049</InvoiceEndNo>"));
		// only the last number of the range is left
		xml = xml("xml/blank", "XZ");
		assertTrue(xml.contains("<InvoiceBeginNo>10000149</InvoiceBeginNo>")
				&& xml.contains("<InvoiceEndNo>10000149</InvoiceEndNo>"));
	}

	@Test
	@Order(10)
	void printsThroughComPort() throws Exception {
		// socat links two pseudo-terminals as ttyEI0 and ttyEI1, so bytes written to one can be
		// read from the other; socat must be on the PATH.
		Path link = Path.of("ttyEI0").toAbsolutePath();
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link,
				"pty,raw,echo=0,link=" + Path.of("ttyEI1").toAbsolutePath()).start();
		try {
			// Waits up to 5 s for socat to create the links.
			for (int i = 0; i < 50 && !Files.exists(Path.of("ttyEI1")); i++) {
				Thread.sleep(100);
			}
			// The port path is given both as the javax.comm.ports property and as sComPort before
			// connect.
			System.setProperty("javax.comm.ports", link.toString());
			ui.getData().saveSetting("sPrinterConnection", "COM");
			ui.getData().saveSetting("sComPort", link.toString());
			ui.connect();
			// Reads the other end in the background while the invoice prints.
			ByteCollector serial = new ByteCollector(Files.newInputStream(Path.of("ttyEI1")));
			serial.start();
			String number = ui.getData().getCurrentInvoiceNumber();
			assertEquals("Y", invoice("S0010", "")[0]);
			// Gives the serial bytes 500 ms to arrive.
			Thread.sleep(500);
			assertTrue(serial.text().contains("1P0" + number), "QR code through the serial port");
		} finally {
			// Switches back to LAN and reconnects so later tests print to port 9100 again.
			ui.getData().saveSetting("sPrinterConnection", "LAN");
			ui.connect();
			socat.destroy();
		}
	}

	/**
	 * Order 60 puts this test after all the others, since it closes and replaces the shared
	 * printer.
	 */
	@Test
	@Order(60)
	void unreachableLanPrinterAnswersFalse() throws Exception {
		// An ESC script is encoded to bytes and sent to the printer IP through printers created
		// directly, not through the UI.
		ArrayList<Byte> hello = new com.pelvivo.receiptpter.CommandEsc().encode("&<HELLO AGAIN>#");
		com.pelvivo.receiptpter.ReceiptPrinter used = new com.pelvivo.receiptpter.ReceiptPrinterCreater().ReceiptPrinterCreater("ESC");
		used.setIP(ui.getData().getPrinterIP());
		// used connects and sends while the printer is listening.
		assertTrue(used.connection() && used.sendMsg(hello));
		used.close();
		// fresh never connects while the printer is up.
		com.pelvivo.receiptpter.ReceiptPrinter fresh = new com.pelvivo.receiptpter.ReceiptPrinterCreater().ReceiptPrinterCreater("ESC");
		fresh.setIP(ui.getData().getPrinterIP());
		printer.close();
		// the port refuses once the stand-in's accept has ended
		for (int i = 0; i < 50; i++) {
			// Each probe that connects is closed and followed by a 100 ms wait; the first refused
			// connect ends the loop, which lasts at most about 5 s.
			try (java.net.Socket probe = new java.net.Socket(ui.getData().getPrinterIP(), 9100)) {
				Thread.sleep(100);
			} catch (java.io.IOException refused) {
				break;
			}
		}
		try {
			// Once nothing listens, both objects answer false instead of throwing.
			assertFalse(used.sendMsg(hello), "printer reached before, now gone");
			assertFalse(fresh.connection());
			assertFalse(fresh.sendMsg(hello), "printer never reached");
		} finally {
			// Restarted in finally so port 9100 listens again for the checks below.
			printer = new ReceiptPrinterStandIn(9100, PRINTED);
			printer.start();
		}
		Files.write(PRINTED, new byte[0]);
		// The same fresh object now succeeds, so its earlier failures did not leave it unusable.
		assertTrue(fresh.sendMsg(hello));
		fresh.close();
		assertTrue(printed().contains("HELLO AGAIN"));
	}

	/**
	 * A daemon thread that collects everything read from a stream as text until the stream ends or
	 * fails.
	 */
	static class ByteCollector extends Thread {
		private final InputStream in;
		/**
		 * StringBuffer's synchronized methods let text() read while run is appending.
		 */
		private final StringBuffer text = new StringBuffer();

		ByteCollector(InputStream in) {
			this.in = in;
			setDaemon(true);
		}

		public void run() {
			byte[] buf = new byte[4096];
			try {
				// Stops when read returns -1 at end of stream; ISO-8859-1 maps each byte to one
				// char, so ASCII QR text stays searchable.
				for (int n; (n = in.read(buf)) > 0;) {
					text.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
				}
			} catch (Exception e) {
				// port closed
			}
		}

		String text() {
			return text.toString();
		}
	}

	@Test
	@Order(11)
	void listsAndDeletesRanges() throws Exception {
		// Redrawn so the table and the remainder label reflect the database.
		ui.redraw();
		List<String> words = new ArrayList<String>();
		// Only AB is listed, even though test 9 stored XY and XZ for the last period.
		for (InvoiceSetting setting : new InvoiceSettingSQL().fGetInoviceRecordsList()) {
			words.add(setting.getInvWord());
		}
		assertEquals(List.of("AB"), words);
		javax.swing.JTable table = ui.range_table;
		// Column 2 holds the word.
		assertEquals("AB", table.getValueAt(0, 2));
		table.setRowSelectionInterval(0, 0);
		// Deleting the selected range sets its column 7 to -2 and makes the remainder label end in
		// 0.
		ui.fDeleteRange();
		assertEquals(-2, table.getValueAt(0, 7));
		assertTrue(ui.label_remainder.getText().endsWith(" 0"));
		// the same range again or a range inside it is refused, numbers with leading zeros
		assertTrue(new com.pelvivo.eiprinter.CSVReader(csv("HA", "00000000", "00000099"), ",", "invoice_setting").alErrRowNo.isEmpty());
		assertEquals(List.of("1"), new com.pelvivo.eiprinter.CSVReader(csv("HA", "00000000", "00000099"), ",", "invoice_setting").alErrRowNo);
		assertEquals(List.of("1"), new com.pelvivo.eiprinter.CSVReader(csv("HA", "00000010", "00000019"), ",", "invoice_setting").alErrRowNo);
		// a row without period is reported with its own row number, the next row is taken
		Path rows = Path.of(csv("HA", "00000100", "00000199"));
		List<String> lines = Files.readAllLines(rows);
		// Header, then a row with an empty period, then the original row, so the bad row is row 1
		// and the good one is row 2.
		Files.write(rows, List.of(lines.get(0), "12345678,,07,,HA,00000200,00000299", lines.get(1)));
		assertEquals(List.of("1"), new com.pelvivo.eiprinter.CSVReader(rows.toString(), ",", "invoice_setting").alErrRowNo);
		words.clear();
		// Collects and deletes the HA ranges so later tests see none; 00000200 from the bad row
		// and the refused ranges are absent.
		for (InvoiceSetting setting : new InvoiceSettingSQL().fGetInoviceRecordsList()) {
			if (setting.getInvWord().equals("HA")) {
				words.add(setting.getStartInvNum());
				new InvoiceSettingSQL().fDeleteRecordByID(setting.getID(), "eiprinter.dat");
			}
		}
		// Start numbers keep their leading zeros.
		assertEquals(List.of("00000000", "00000100"), words);
	}

	@Test
	@Order(12)
	void lastNumberOfRange() throws Exception {
		// With AB deleted above, this one-number range supplies the current number.
		ui.fImportCSV(csv("CD", "00000007", "00000007"));
		assertEquals("CD00000007", ui.getData().getCurrentInvoiceNumber());
		assertEquals("Y", invoice("S0012", "")[0]);
		// Once the only number is used, the remind check is false and the next invoice answers
		// 發票開完.
		assertFalse(ui.getData().checkCurrentInvoiceRemindValid());
		String[] out = invoice("S0013", "");
		assertEquals("N", out[0]);
		assertEquals("發票開完", out[out.length - 1]);
		// a range is still taken on its last day
		new InvoiceSettingSQL().fInsertData("eiprinter.dat", "invoice_setting", new InvoiceSetting("30",
				TODAY.substring(0, 6) + "01", TODAY, "HB", "00000200", "00000209", 0, 200, "20200101000000"));
		assertEquals("HB00000200", ui.getData().getCurrentInvoiceNumber());
		new InvoiceSettingSQL().fDeleteRecordByID("30", "eiprinter.dat");
	}
}
