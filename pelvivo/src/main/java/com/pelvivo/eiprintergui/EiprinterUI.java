/*
 * Main Swing window and program entry point, built as three tabs: invoice, settings and number
 * ranges. connect loads settings into the fields and wires a PrinterObserver and printer, and one
 * background thread polls the watch folder every 500 ms and hands a new data.txt to the observer.
 * Other code reaches back into the window through show, showDialog and the carrier getters. Saving
 * settings writes every field back and reruns connect, which rebuilds the printer and observer but
 * keeps the polling thread. Buttons import, delete and blank out number ranges, upload XML and
 * upload a logo.
 */
package com.pelvivo.eiprintergui;

import com.dalverix.geinv.kms.dist.GenKeyUtil;
import com.pelvivo.eiprinter.BTBDetailsItem;
import com.pelvivo.eiprinter.BranchTrackBlank;
import com.pelvivo.eiprinter.CSVReader;
import com.pelvivo.eiprinter.DataTXTForm;
import com.pelvivo.eiprinter.DataTXTItem;
import com.pelvivo.eiprinter.DataTxtResolve;
import com.pelvivo.eiprinter.EiprinterData;
import com.pelvivo.eiprinter.ErrorHandle;
import com.pelvivo.eiprinter.InvoiceSetting;
import com.pelvivo.eiprinter.InvoiceSettingSQL;
import com.pelvivo.eiprinter.PrinterObserver;
import com.pelvivo.eiprinter.XMLHandle;
import com.pelvivo.hdif.CommPort;
import com.pelvivo.receiptpter.ReceiptPrinter;
import com.pelvivo.receiptpter.ReceiptPrinterCreater;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * 發票機主視窗與程式進入點
 */
public class EiprinterUI extends JFrame {
	/**
	 * The flag is held by reference, so code keeping a Setting sees the values that connect
	 * writes.
	 */
	public static class Option {
		public boolean checker;
	}

	public static class Setting {
		// 跳出警告視窗, 否則只寫入log
		public Option WarningMessage = new Option();
		// 列印前後查詢印表機狀態
		public Option portDetect = new Option();
	}

	/**
	 * Same database file name that EiprinterData uses, passed to the InvoiceSettingSQL calls.
	 */
	private final String sSQLFileName = "eiprinter.dat";
	/**
	 * The order must match the integer codes stored as iPrinterType and iCharsetType, because
	 * connect and fSaveSettings convert between them by list index.
	 */
	private final String[] printer_types = { "HPRT 805", "QX3", "EPSON", "BPT3B", "KP210H", "KP247" };
	private final String[] charsets = { "Big5", "UTF-8", "UTF-16", "UTF-32" };

	public Setting EI_setting = new Setting();
	public JLabel label_current_iv = new JLabel();
	public JLabel label_remainder = new JLabel();
	public JTextField txt_xml_path = new JTextField(20);

	private JComboBox<String> cb_carrier_type = new JComboBox<String>(new String[] { "手機條碼", "自然人憑證" });
	private JTextField txt_carrier = new JTextField(16);
	private JTextField txt_pcode = new JTextField(8);

	private JTextField txt_seller_id = new JTextField(20);
	private JTextField txt_inv_header = new JTextField(20);
	private JTextField txt_show_name = new JTextField(20);
	private JTextField txt_address = new JTextField(20);
	private JTextField txt_tel = new JTextField(20);
	private JTextField txt_branch = new JTextField(20);
	private JTextField txt_pos_num = new JTextField(20);
	private JTextField txt_aes_key = new JTextField(20);
	private JComboBox<String> cb_printer_type = new JComboBox<String>(printer_types);
	private JComboBox<String> cb_connection = new JComboBox<String>(new String[] { "LAN", "COM" });
	private JTextField txt_ip = new JTextField(20);
	private JComboBox<String> cb_com_port = new JComboBox<String>();
	private JTextField txt_com_rate = new JTextField(20);
	private JComboBox<String> cb_charset = new JComboBox<String>(charsets);
	private JTextField txt_watch_path = new JTextField(20);
	private JTextField txt_receipt_print = new JTextField(20);
	private JCheckBox chk_sample = new JCheckBox("範本模式");
	private JCheckBox chk_warning = new JCheckBox("跳出警告訊息");
	private JCheckBox chk_port_detect = new JCheckBox("偵測印表機狀態");

	/**
	 * Column 0 holds the range id that fDeleteRange reads back.
	 */
	private DefaultTableModel range_model = new DefaultTableModel(
			new String[] { "id", "期別", "字軌", "起號", "迄號", "目前號碼", "剩餘張數", "狀態" }, 0);
	JTable range_table = new JTable(range_model);

	private ErrorHandle err = new ErrorHandle();
	DataTXTForm data_txt_form = new DataTXTForm();
	/**
	 * Volatile because connect can replace the observer on one thread while the polling thread
	 * reads it.
	 */
	private volatile PrinterObserver observer;
	private ReceiptPrinter printer;
	private volatile String watch_path;
	private ScheduledExecutorService watcher;
	/**
	 * lastModified of data.txt as seen at the end of the previous poll. Only the polling thread
	 * touches it.
	 */
	private long left_behind = 0;

	public EiprinterUI() {
		super("EIPrinter 電子發票");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		cb_com_port.setEditable(true);
		try {
			// Available serial ports fill an editable combo box, so a port that is not listed can
			// still be typed in. A failure to list ports is logged and leaves the box empty.
			for (String port : new CommPort().portList) {
				cb_com_port.addItem(port);
			}
		} catch (Exception e) {
			err.DebugMsg("", "com port list " + e.getMessage());
		}
		JTabbedPane tabs = new JTabbedPane();
		JPanel main = new JPanel(new BorderLayout());
		main.add(MainPanel(), BorderLayout.NORTH);
		tabs.addTab("發票", main);
		tabs.addTab("設定", SettingPanel());
		tabs.addTab("字軌", RangePanel());
		// Switching tabs refreshes the invoice labels and the range table from the database.
		tabs.addChangeListener(e -> redraw());
		add(tabs);
		pack();
	}

	public static void main(String[] args) {
		start();
	}

	/**
	 * 建立主視窗, 連接印表機並開始監看data.txt
	 */
	public static EiprinterUI start() {
		EiprinterUI ui = new EiprinterUI();
		// connect fills the fields and starts polling before the window is shown.
		ui.connect();
		ui.setVisible(true);
		return ui;
	}

	private JPanel row(String label, JComponent field) {
		JPanel panel = new JPanel(new GridLayout(1, 2));
		panel.add(new JLabel(label));
		panel.add(field);
		return panel;
	}

	private JButton button(String text, Runnable action) {
		JButton button = new JButton(text);
		button.addActionListener(e -> action.run());
		return button;
	}

	private JPanel MainPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(label_current_iv);
		panel.add(label_remainder);
		DrawLine line = new DrawLine(5);
		line.setPreferredSize(new Dimension(485, 10));
		panel.add(line);
		panel.add(row("載具類別", cb_carrier_type));
		panel.add(row("載具條碼", txt_carrier));
		panel.add(row("愛心碼", txt_pcode));
		JPanel buttons = new JPanel(new GridLayout(0, 2));
		buttons.add(button("匯入發票號碼(CSV)", this::fImportCSV));
		buttons.add(button("data.txt格式", this::fDataTxtFormDialog));
		buttons.add(button("產生空白字軌", this::fBlankTrack));
		buttons.add(button("上傳XML", this::fUpload));
		buttons.add(button("上傳Logo", this::fLogoUpload));
		panel.add(buttons);
		return panel;
	}

	private JPanel SettingPanel() {
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.add(row("賣方統編", txt_seller_id));
		panel.add(row("營業人名稱", txt_inv_header));
		panel.add(row("發票顯示名稱", txt_show_name));
		panel.add(row("地址", txt_address));
		panel.add(row("電話", txt_tel));
		panel.add(row("店名", txt_branch));
		panel.add(row("機號", txt_pos_num));
		panel.add(row("AES金鑰", txt_aes_key));
		panel.add(button("以密碼產生AES金鑰", this::fGenAESKey));
		panel.add(row("印表機型號", cb_printer_type));
		panel.add(row("連線方式", cb_connection));
		panel.add(row("印表機IP", txt_ip));
		panel.add(row("COM port", cb_com_port));
		panel.add(row("COM速率", txt_com_rate));
		panel.add(row("data.txt編碼", cb_charset));
		panel.add(row("data.txt資料夾", txt_watch_path));
		panel.add(row("XML路徑", txt_xml_path));
		panel.add(row("預設列印狀態", txt_receipt_print));
		panel.add(chk_sample);
		panel.add(chk_warning);
		panel.add(chk_port_detect);
		panel.add(button("儲存", this::fSaveSettings));
		return panel;
	}

	private JPanel RangePanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(range_table), BorderLayout.CENTER);
		panel.add(button("刪除選取的字軌", this::fDeleteRange), BorderLayout.SOUTH);
		return panel;
	}

	public EiprinterData getData() {
		try {
			return new EiprinterData();
		} catch (SQLException e) {
			// The SQLException is wrapped unchecked, so callers need no throws clause, but a
			// failure to open the database escapes from button handlers and the poll.
			throw new IllegalStateException(e);
		}
	}

	// 讀取設定, 建立資料夾、印表機與data.txt觀察者
	public void connect() {
		// Every field is refilled from the database, which overwrites any unsaved edits.
		EiprinterData data = getData();
		txt_seller_id.setText(data.getSellerIdent());
		txt_inv_header.setText(data.getInvHeader());
		txt_show_name.setText(data.getInvShowName());
		txt_address.setText(data.getInvAddress());
		txt_tel.setText(data.getTel());
		txt_branch.setText(data.getBranchNum());
		txt_pos_num.setText(data.getPOSNum());
		txt_aes_key.setText(data.getAesKey());
		// The stored code must be a valid index into printer_types, or setSelectedIndex throws.
		cb_printer_type.setSelectedIndex(data.getPrinterType());
		cb_connection.setSelectedItem(data.getPrinterConnection());
		txt_ip.setText(data.getPrinterIP());
		cb_com_port.setSelectedItem(data.getComPort());
		txt_com_rate.setText(String.valueOf(data.getComRate()));
		cb_charset.setSelectedIndex(data.getCharsetType());
		txt_watch_path.setText(data.getWatchPath());
		txt_xml_path.setText(data.getXMLPath());
		txt_receipt_print.setText(data.getReceiptPrint());
		chk_sample.setSelected(data.getSamplePrint() == 1);
		chk_warning.setSelected(data.getWarningMessage());
		chk_port_detect.setSelected(data.getPortDetect());
		// Copies the two flags into EI_setting so other code holding this window reads the current
		// values.
		EI_setting.WarningMessage.checker = data.getWarningMessage();
		EI_setting.portDetect.checker = data.getPortDetect();

		watch_path = data.getWatchPath();
		String xml_path = data.getXMLPath();
		// The watch folder and every XML and backup folder are created up front. mkdirs does
		// nothing for folders that already exist.
		for (String folder : new String[] { watch_path, xml_path + "/invoice", xml_path + "/invalid",
				xml_path + "/blank", "./bak/xml/invoice", "./bak/xml/invalid", "./bak/xml/blank", "./error/invalid" }) {
			new File(folder).mkdirs();
		}

		PrinterObserver new_observer = new PrinterObserver(watch_path, data_txt_form);
		new_observer.setResolve(new DataTxtResolve());
		new_observer.setui(this);
		// The observer is fully configured, printer included, before it is published to the
		// volatile field, so the polling thread never sees a half-built one.
		printer = new ReceiptPrinterCreater().ReceiptPrinterCreater("ESC");
		if (data.getPrinterConnection().equals("COM")) {
			try {
				CommPort port = new CommPort();
				port.setSerialPort(data.getComPort(), data.getComRate());
				printer.setPort(port);
			} catch (Exception e) {
				// A serial setup error is only logged, and the observer still receives the
				// printer.
				err.DebugMsg("", "com port " + e.getMessage());
			}
			new_observer.setPrinter(printer, "COM");
		} else {
			printer.setIP(data.getPrinterIP());
			new_observer.setPrinter(printer, "LAN");
		}
		observer = new_observer;
		redraw();

		// The poller is started only once. Later connect calls reuse it, and it reads watch_path
		// and observer afresh on every poll.
		if (watcher == null) {
			watcher = Executors.newSingleThreadScheduledExecutor();
			watcher.scheduleWithFixedDelay(this::fWatch, 500, 500, TimeUnit.MILLISECONDS);
		}
	}

	// data.txt出現時交給觀察者處理, 處理後仍留在資料夾且未變更的檔案不再處理
	private void fWatch() {
		File data_txt = new File(watch_path, "data.txt");
		try {
			// A file whose lastModified equals left_behind is skipped, so a data.txt the observer
			// leaves in place unchanged is not handled twice, while a rewritten one is.
			if (data_txt.exists() && data_txt.lastModified() != left_behind) {
				observer.update();
			}
		} catch (Exception e) {
			err.DebugMsg("", "update " + e);
		}
		// Recorded even after a failed update. A missing file reports 0, which resets the marker
		// so the next data.txt is processed.
		left_behind = data_txt.lastModified();
	}

	public void redraw() {
		EiprinterData data = getData();
		try {
			label_current_iv.setText("下一張發票號碼: " + data.getCurrentInvoiceNumber());
			label_remainder.setText("可用發票張數: " + data.getRemindInvoiceNumber());
			// The table is cleared before refilling, so deleted or imported ranges show up
			// correctly.
			range_model.setRowCount(0);
			for (InvoiceSetting setting : new InvoiceSettingSQL().fGetInoviceRecordsList()) {
				range_model.addRow(new Object[] { setting.getID(), setting.getInvoicePeriod(), setting.getInvWord(),
						setting.getStartInvNum(), setting.getEndInvNum(), setting.getCurrentNum(),
						setting.getRemainInvNum(), setting.getStatus() });
			}
		} catch (SQLException e) {
			err.DebugMsg("", e.getMessage());
		}
	}

	// 將視窗帶到最前面, 可由監看data.txt的執行緒呼叫
	@Override
	@SuppressWarnings("deprecation")
	public void show() {
		// Swing calls are queued onto the event thread. super.show makes the frame visible before
		// toFront raises it.
		SwingUtilities.invokeLater(() -> {
			super.show();
			toFront();
		});
	}

	public void showDialog(String message) {
		// Queued without waiting, so the caller continues before the dialog is closed.
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, message));
	}

	public void clearCarrierAndPCode() {
		txt_carrier.setText("");
		txt_pcode.setText("");
	}

	public String getCarrierType() {
		return (String) cb_carrier_type.getSelectedItem();
	}

	public String getCarrierBarCode() {
		return txt_carrier.getText().trim();
	}

	public String getPCode() {
		return txt_pcode.getText().trim();
	}

	public String getTaxID() {
		return getData().getSellerIdent();
	}

	/**
	 * Each key is saved in its own statement. A failure partway leaves the earlier keys saved and
	 * skips connect.
	 */
	public void fSaveSettings() {
		EiprinterData data = getData();
		try {
			data.saveSetting("sSellerIdent", txt_seller_id.getText().trim());
			data.saveSetting("sInvHeader", txt_inv_header.getText().trim());
			data.saveSetting("sInvShowName", txt_show_name.getText().trim());
			data.saveSetting("sInvAddress", txt_address.getText().trim());
			data.saveSetting("sTel", txt_tel.getText().trim());
			data.saveSetting("sBranchNum", txt_branch.getText().trim());
			data.saveSetting("sPOSNum", txt_pos_num.getText().trim());
			data.saveSetting("sAesKey", txt_aes_key.getText().trim());
			data.saveSetting("iPrinterType", String.valueOf(cb_printer_type.getSelectedIndex()));
			data.saveSetting("sPrinterConnection", (String) cb_connection.getSelectedItem());
			data.saveSetting("sPrinterIP", txt_ip.getText().trim());
			data.saveSetting("sComPort", String.valueOf(cb_com_port.getSelectedItem()).trim());
			// The rate is stored as typed. A non-numeric value is later read back as 9600 by
			// getComRate.
			data.saveSetting("iComRate", txt_com_rate.getText().trim());
			data.saveSetting("iCharsetType", String.valueOf(cb_charset.getSelectedIndex()));
			data.saveSetting("sWatchPath", txt_watch_path.getText().trim());
			data.saveSetting("sXMLPath", txt_xml_path.getText().trim());
			data.saveSetting("sReceiptPrint", txt_receipt_print.getText().trim());
			data.saveSetting("iSamplePrint", chk_sample.isSelected() ? "1" : "0");
			data.saveSetting("iWarningMessage", chk_warning.isSelected() ? "1" : "0");
			data.saveSetting("iPortDetect", chk_port_detect.isSelected() ? "1" : "0");
		} catch (SQLException e) {
			showDialog("設定儲存失敗: " + e.getMessage());
			return;
		}
		// Reconnecting makes the new watch path, printer and flags take effect without a restart.
		connect();
	}

	private void fGenAESKey() {
		String password = JOptionPane.showInputDialog(this, "請輸入產生AES金鑰的密碼");
		// Cancel returns null, and both that and an empty password are ignored.
		if (password == null || password.isEmpty()) {
			return;
		}
		try {
			txt_aes_key.setText(new GenKeyUtil().genAES(password));
		} catch (Exception e) {
			showDialog("AES金鑰產生失敗: " + e.getMessage());
		}
	}

	private String chooseFile() {
		JFileChooser chooser = new JFileChooser(".");
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return chooser.getSelectedFile().getPath();
	}

	private void fImportCSV() {
		String path = chooseFile();
		if (path != null) {
			fImportCSV(path);
		}
	}

	// 匯入大平台下載的字軌號碼CSV
	public void fImportCSV(String path) {
		CSVReader reader = new CSVReader(path, ",", "invoice_setting");
		// After the reader is constructed, only the rejected row numbers in alErrRowNo are checked
		// before redrawing.
		if (!reader.alErrRowNo.isEmpty()) {
			showDialog("以下資料列重複或錯誤, 未匯入: " + String.join(", ", reader.alErrRowNo));
		}
		redraw();
	}

	public void fDeleteRange() {
		int row = range_table.getSelectedRow();
		if (row < 0) {
			showDialog("請選取要刪除的字軌");
			return;
		}
		try {
			// Deletes by the id in column 0 of the selected row. redraw runs afterwards even when
			// the delete fails.
			new InvoiceSettingSQL().fDeleteRecordByID((String) range_model.getValueAt(row, 0), sSQLFileName);
		} catch (SQLException e) {
			showDialog("刪除失敗: " + e.getMessage());
		}
		redraw();
	}

	// 上期未使用的號碼寫成E0402空白字軌XML
	public void fBlankTrack() {
		ArrayList<BTBDetailsItem> items = new ArrayList<BTBDetailsItem>();
		try {
			String seller_id = getData().getSellerIdent();
			for (InvoiceSetting setting : new InvoiceSettingSQL().fGetBlankTracker(sSQLFileName, "invoice_setting")) {
				BTBDetailsItem item = new BTBDetailsItem();
				item.HeadBan = seller_id;
				item.BranchBan = seller_id;
				// The four-digit end year has 1911 subtracted and is joined with its two-digit
				// month, so 2025 and 06 give "11406".
				item.YearMonth = (Integer.parseInt(setting.getEndDate().substring(0, 4)) - 1911)
						+ setting.getEndDate().substring(4, 6);
				item.InvoiceTrack = setting.getInvWord();
				// The blank range starts at the range's current number, padded to eight digits,
				// and ends at its end number.
				item.InvoiceBeginNo = String.format("%08d", setting.getCurrentNum());
				item.InvoiceEndNo = setting.getEndInvNum();
				items.add(item);
			}
		} catch (SQLException e) {
			showDialog("空白字軌查詢失敗: " + e.getMessage());
			return;
		}
		if (items.isEmpty()) {
			showDialog("上期沒有空白字軌");
			return;
		}
		// The files are written under the folder currently typed in the XML path field, not the
		// saved setting.
		new BranchTrackBlank(items).BTBCombineFileCreate(txt_xml_path.getText());
		showDialog("空白字軌已產生");
	}

	private ArrayList<File> xmlFiles(String folder) {
		// Subfolders are walked too. A folder that cannot be opened yields an empty list.
		try (Stream<java.nio.file.Path> walk = Files.walk(new File(folder).toPath())) {
			return walk.filter(p -> p.toString().endsWith(".xml")).map(java.nio.file.Path::toFile)
					.collect(Collectors.toCollection(ArrayList::new));
		} catch (IOException e) {
			return new ArrayList<File>();
		}
	}

	// 將待上傳的發票、作廢與空白字軌XML上傳到大平台
	public void fUpload() {
		String xml_path = txt_xml_path.getText();
		XMLHandle uploader = new XMLHandle();
		// Each folder is sent with its own backup folder and path argument, one after another on
		// the caller's thread.
		uploader.XMLMultiUploader(xmlFiles(xml_path + "/invoice"), "./bak/xml/invoice/", "/SRC");
		uploader.XMLMultiUploader(xmlFiles(xml_path + "/invalid"), "./bak/xml/invalid/", "/C0501/SRC");
		uploader.XMLMultiUploader(xmlFiles(xml_path + "/blank"), "./bak/xml/blank/", "/E0402/SRC");
		showDialog("上傳完成");
	}

	private void fLogoUpload() {
		String path = chooseFile();
		if (path != null) {
			fLogoUpload(path);
		}
	}

	public void fLogoUpload(String path) {
		try {
			// The connection is opened for the upload and closed in finally, whether the upload
			// succeeds, fails or throws.
			printer.connection();
			if (!printer.fImageUpload(path)) {
				showDialog("Logo上傳失敗");
			}
		} catch (Exception e) {
			showDialog("Logo上傳失敗: " + e.getMessage());
		} finally {
			printer.close();
		}
	}

	// data.txt格式: 各項目的勾選、名稱與行數
	private void fDataTxtFormDialog() {
		JDialog dialog = new JDialog(this, "data.txt格式", true);
		JPanel panel = new JPanel(new GridLayout(0, 3));
		// The form's items come in a fixed order, each shown as a check box, a label and a
		// line-number field. Items with no field get an empty label, which keeps the three-column
		// grid aligned.
		for (DataTXTItem item : new DataTXTItem[] { data_txt_form.serial_num, data_txt_form.buyer_id,
				data_txt_form.good_start, data_txt_form.print_action, data_txt_form.invoice_title, data_txt_form.tel,
				data_txt_form.address, data_txt_form.branch, data_txt_form.pos_num, data_txt_form.carrier_id,
				data_txt_form.pcode, data_txt_form.seller_id, data_txt_form.invoice_num, data_txt_form.random,
				data_txt_form.time, data_txt_form.amount, data_txt_form.tax_total_sale,
				data_txt_form.tax_free_total_sale, data_txt_form.total_tax, data_txt_form.buyer_name,
				data_txt_form.credit_card_check, data_txt_form.remark, data_txt_form.item_remark }) {
			panel.add(item.CheckBox);
			panel.add(item.Label);
			panel.add(item.Index != null ? item.Index : new JLabel());
		}
		panel.add(button("儲存", () -> {
			// The dialog closes only after validation passes, so the user can correct the entries
			// and try again.
			if (fSaveDataTxtForm()) {
				dialog.dispose();
			}
		}));
		dialog.add(new JScrollPane(panel));
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	public boolean fSaveDataTxtForm() {
		if (!data_txt_form.isDataOptionsOk()) {
			showDialog("data.txt格式錯誤: 勾選項目的行數不可空白、重複, 商品起始須在最後");
			return false;
		}
		data_txt_form.SaveForm();
		return true;
	}
}
