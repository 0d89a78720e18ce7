/*
 * Keeps settings as key/value text in the ei_setting table of a local SQLite file. Every row is
 * loaded into a map once at construction, and saves write through to the table and then to the
 * map. Typed getters read the map with defaults, and integer getters fall back to the default on
 * unparsable text. Invoice-number methods instead query InvoiceSettingSQL on each call and use the
 * first range it returns.
 */
package com.pelvivo.eiprinter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.sqlite.SQLiteDataSource;

/**
 * 發票機設定與目前發票號碼, 設定存放於eiprinter.dat的ei_setting表
 */
public class EiprinterData {
	/**
	 * This is a relative path, so the database sits in the working directory. EiprinterUI uses the
	 * same name.
	 */
	private final String sSQLFileName = "eiprinter.dat";
	private HashMap<String, String> settings = new HashMap<String, String>();

	public EiprinterData() throws SQLException {
		try (Connection oConnect = fInitConnection(); Statement stat = oConnect.createStatement()) {
			// Creating the table when it is absent lets a first run start with an empty map, so
			// every getter returns its default.
			stat.executeUpdate("CREATE TABLE IF NOT EXISTS ei_setting (sKey VARCHAR(32) PRIMARY KEY NOT NULL, sValue TEXT);");
			ResultSet rs = stat.executeQuery("SELECT sKey, sValue FROM ei_setting;");
			while (rs.next()) {
				settings.put(rs.getString("sKey"), rs.getString("sValue"));
			}
			rs.close();
		}
	}

	private Connection fInitConnection() throws SQLException {
		SQLiteDataSource ds = new SQLiteDataSource();
		ds.setUrl("jdbc:sqlite:" + sSQLFileName);
		return ds.getConnection();
	}

	public String getSetting(String sKey, String sDefault) {
		String sValue = settings.get(sKey);
		// Only a missing key or a NULL value gives the default. A stored empty string is returned
		// as it is.
		return (sValue == null) ? sDefault : sValue;
	}

	public void saveSetting(String sKey, String sValue) throws SQLException {
		try (Connection oConnect = fInitConnection();
				PreparedStatement stat = oConnect.prepareStatement("INSERT OR REPLACE INTO ei_setting (sKey, sValue) VALUES (?, ?);")) {
			stat.setString(1, sKey);
			stat.setString(2, sValue);
			stat.executeUpdate();
		}
		// The map is updated only after the row is written, so a failed write leaves the cached
		// value unchanged.
		settings.put(sKey, sValue);
	}

	private int getIntSetting(String sKey, int iDefault) {
		try {
			// The default is passed through as text, so a missing key parses back to iDefault.
			// Stored text such as "abc" also ends up as iDefault.
			return Integer.parseInt(getSetting(sKey, String.valueOf(iDefault)));
		} catch (NumberFormatException e) {
			return iDefault;
		}
	}

	// Seller
	public String getSellerIdent() { return getSetting("sSellerIdent", ""); }
	public String getInvHeader() { return getSetting("sInvHeader", ""); }
	public String getInvShowName() { return getSetting("sInvShowName", ""); }
	public String getInvAddress() { return getSetting("sInvAddress", ""); }
	public String getTel() { return getSetting("sTel", ""); }
	public String getBranchNum() { return getSetting("sBranchNum", ""); }
	public String getPOSNum() { return getSetting("sPOSNum", ""); }
	public String getAesKey() { return getSetting("sAesKey", ""); }

	// Printer: 0 HPRT 805, 1 QX3, 2 EPSON, 3 BPT3B, 4 KP210H, 5 KP247
	public int getPrinterType() { return getIntSetting("iPrinterType", 0); }
	// LAN or COM
	public String getPrinterConnection() { return getSetting("sPrinterConnection", "LAN"); }
	public String getPrinterIP() { return getSetting("sPrinterIP", "127.0.0.1"); }
	public String getComPort() { return getSetting("sComPort", ""); }
	public int getComRate() { return getIntSetting("iComRate", 9600); }

	// data.txt: 0 Big5, 1 UTF-8, 2 UTF-16, 3 UTF-32
	public int getCharsetType() { return getIntSetting("iCharsetType", 0); }
	public String getWatchPath() { return getSetting("sWatchPath", "./pos"); }
	public String getXMLPath() { return getSetting("sXMLPath", "./xml"); }
	// data.txt未指定列印狀態時使用
	public String getReceiptPrint() { return getSetting("sReceiptPrint", "Y"); }
	// 1: 範本模式
	public int getSamplePrint() { return getIntSetting("iSamplePrint", 0); }
	public boolean getWarningMessage() { return getIntSetting("iWarningMessage", 1) == 1; }
	public boolean getPortDetect() { return getIntSetting("iPortDetect", 0) == 1; }

	// Date: 民國年, 月, 日(dd)
	public int getYear() { return Integer.valueOf(EIFunctions.DateTime("yyyy")) - 1911; }
	/**
	 * Integer.valueOf drops the leading zero, so "03" becomes 3, while getDay keeps its two-digit
	 * text.
	 */
	public int getMonth() { return Integer.valueOf(EIFunctions.DateTime("MM")); }
	public String getDay() { return EIFunctions.DateTime("dd"); }

	// 目前可用的發票設定, 沒有時為null
	private InvoiceSetting getCurrentSetting() throws SQLException {
		// The query is repeated on every call, so ranges written elsewhere show up without
		// reloading this object. Null means the query returned no range.
		ArrayList<InvoiceSetting> alisCurrent = new InvoiceSettingSQL().getInvoiceSetting();
		return alisCurrent.isEmpty() ? null : alisCurrent.get(0);
	}

	public String getInvoiceWord() throws SQLException {
		InvoiceSetting current = getCurrentSetting();
		return (current == null) ? "" : current.getInvWord();
	}

	public String getInvCurrentNum() throws SQLException {
		InvoiceSetting current = getCurrentSetting();
		// The number is padded to eight digits, so 123 becomes "00000123". With no range the
		// result is an empty string.
		return (current == null) ? "" : String.format("%08d", current.getCurrentNum());
	}

	public String getCurrentInvoiceNumberWithoutWord() throws SQLException {
		return getInvCurrentNum();
	}

	public String getCurrentInvoiceNumber() throws SQLException {
		InvoiceSetting current = getCurrentSetting();
		// The word is prefixed to the padded number, so word "AB" with number 123 gives
		// "AB00000123".
		return (current == null) ? "" : current.getInvWord() + String.format("%08d", current.getCurrentNum());
	}

	public int getRemindInvoiceNumber() throws SQLException {
		InvoiceSetting current = getCurrentSetting();
		return (current == null) ? 0 : current.getRemainInvNum();
	}

	public boolean checkCurrentInvoiceRemindValid() throws SQLException {
		return getRemindInvoiceNumber() > 0;
	}

	// 號碼由data.txt給定時不變更, 否則將目前號碼加一
	public boolean addInvCurrentNum(boolean numberCameFromDataTxt) throws SQLException {
		// Returns false without touching the database when the number came from data.txt or no
		// range exists. Otherwise it writes the incremented number back and returns the result of
		// that update.
		if (numberCameFromDataTxt) {
			return false;
		}
		InvoiceSetting current = getCurrentSetting();
		if (current == null) {
			return false;
		}
		current.setCurrentNum(current.getCurrentNum() + 1);
		return new InvoiceSettingSQL().fUpdateData(sSQLFileName, "invoice_setting", current);
	}
}
