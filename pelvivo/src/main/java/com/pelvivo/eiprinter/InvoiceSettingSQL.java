/*
 * Keeps invoice number ranges in a SQLite table, invoice_setting, and moves each row between the
 * status codes 1, 0, -1, -2 and -3 as ranges are added, run past, outdated or removed. Every
 * method opens its own connection through fInitConnection with auto-commit off, so its writes land
 * only when that method commits. getInvoiceSetting and the list methods first create the table if
 * it is missing, then run queries whose rows fQueryTable turns into InvoiceSetting objects. An
 * insert goes through fCheckDuplicate before it and fModifyStatus2InvalidAndNotBlank after it,
 * while fGetCurrentSetting retires stale rows and promotes the next waiting row to status 1.
 */
package com.pelvivo.eiprinter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.stream.IntStream;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

/**
 * Holds no fields; the database file name is passed to each call, so nothing carries over between
 * calls.
 */
public class InvoiceSettingSQL {
	/**
	 * Builds a new data source on every call, with SQLite shared cache and recursive triggers on;
	 * the caller owns the returned connection and must close it.
	 */
	private Connection fInitConnection(String sSQLFileName) throws SQLException{
		SQLiteConfig config = new SQLiteConfig();
		config.setSharedCache(true);
		config.enableRecursiveTriggers(true);
		SQLiteDataSource ds = new SQLiteDataSource(config);
		ds.setUrl("jdbc:sqlite:" + sSQLFileName);
		return ds.getConnection();
	}
	/**
	 * Runs sSQLStatement[0] as an update, and runs sSQLStatement[1] only when it is non-empty,
	 * then commits both together; the array needs at least two entries or the indexing throws.
	 */
	public void fCheckAndCreateTable(String sSQLFileName, String[] sSQLStatement) throws SQLException{
		try (Connection oConnect = fInitConnection(sSQLFileName)) {
			oConnect.setAutoCommit(false);
			Statement stat = null;
			stat = oConnect.createStatement();
	        stat.executeUpdate(sSQLStatement[0]);
	        if (sSQLStatement[1].length() > 0){
	        	stat.execute(sSQLStatement[1]);
	        }
	        stat.close();
	        oConnect.commit();
			oConnect.close();
		}
	}
	/**
	 * Builds objects only when the table name is invoice_setting, and the query must return all
	 * nine columns read below; any other name falls out of the switch and returns null. It only
	 * reads, so it never commits.
	 */
	public ArrayList<InvoiceSetting> fQueryTable(String sSQLFileName, String sSQLStatement, String sTableName) throws SQLException{
		try (Connection oConnect = fInitConnection(sSQLFileName)) {
			oConnect.setAutoCommit(false);
			ResultSet rs;
			Statement stat = null;
			stat = oConnect.createStatement();
	        rs = stat.executeQuery(sSQLStatement);
	        switch (sTableName) {
				case "invoice_setting":{
					ArrayList<InvoiceSetting> lInvoiceSetting = new ArrayList<InvoiceSetting>();
					while (rs.next()) {
						lInvoiceSetting.add(
							new InvoiceSetting(
									rs.getString("id"), 
									rs.getString("sStDate"),
									rs.getString("sEdDate"),
									rs.getString("sInvWord"), 
									rs.getString("sStInvNum"),
									rs.getString("sEdInvNum"), 
									rs.getInt("iStatus"), 
									rs.getInt("iCurrentNum"),
									rs.getString("sCreate_date"))
							);
					}
					rs.close();
					stat.close();
					oConnect.close();
					return lInvoiceSetting;
				}
			}
	        rs.close();
	        stat.close();
			oConnect.close();
			return null;
		}
	}
	public ArrayList<InvoiceSetting> getInvoiceSetting() throws SQLException {
		String sSQLFileName = "eiprinter.dat";
		String[] sSQLStatement = new String[2];
		sSQLStatement[0] = "CREATE TABLE IF NOT EXISTS invoice_setting (id VARCHAR(14) PRIMARY KEY NOT NULL,sStDate VARCHAR(8) NOT NULL,sEdDate VARCHAR(8) NOT NULL,sInvWord VARCHAR(2) NOT NULL,sStInvNum VARCHAR(8) NOT NULL,sEdInvNum VARCHAR(8) NOT NULL,iCurrentNum  INTEGER NOT NULL DEFAULT 0,iStatus INTEGER NOT NULL DEFAULT 0,sCreate_date VARCHAR(14) NOT NULL);";
		// An empty second statement makes fCheckAndCreateTable skip it.
		sSQLStatement[1] = "";		
		// The fixed file eiprinter.dat gets the table before fGetCurrentSetting reads it, and that
		// call may also change row statuses.
		fCheckAndCreateTable(sSQLFileName, sSQLStatement);
		return fGetCurrentSetting(sSQLFileName, "invoice_setting");
	}	
	/**
	 * Commits the single statement and returns the number of rows SQLite reports it changed.
	 */
	public int fExcuteUpdateSQL(String sSQLFileName, String sUpdateSQL) throws SQLException {
		int iAffectRow = 0;
		try (Connection oConnect = fInitConnection(sSQLFileName)) {
			oConnect.setAutoCommit(false);
			Statement stat = null;
			stat = oConnect.createStatement();
			iAffectRow = stat.executeUpdate(sUpdateSQL);
			stat.close();
	        oConnect.commit();
			oConnect.close();		
			return iAffectRow;
		}
	}
	/**
	 * INSERT OR REPLACE replaces any row that has the same primary key id. Columns and values come
	 * as ready text from the object. Returns true when at least one row is reported affected.
	 */
	public boolean fUpdateData (String sSQLFileName, String sTableName, InvoiceSetting tmpObj) throws SQLException{
		boolean bResult = false;
		String sColumns = tmpObj.getColumnString();
		String sValues = tmpObj.getValueString();
		try (Connection oConnect = fInitConnection(sSQLFileName)) {
			oConnect.setAutoCommit(false);
			Statement stat = null;
			stat = oConnect.createStatement();
			String sUpdateString = new StringBuilder()
					.append("Insert or replace into ").append(sTableName)
					.append(" (").append(sColumns).append(")")
					.append(" values (").append(sValues).append(")")
					.append(";").toString();
	        int iAffectRow = stat.executeUpdate(sUpdateString);
	        stat.close();
	        oConnect.commit();
			oConnect.close();
			if (iAffectRow > 0) {
				bResult = true;
				System.out.println("檔案修改成功");
			} else {
				bResult = false;
				System.out.println("檔案修改失敗");
			}	
			return bResult;
		}
	}
	
	public boolean fInsertData (String sSQLFileName, String sTableName, InvoiceSetting tmpObj) throws SQLException{
		boolean bResult = false;
		// A null object inserts nothing and is reported as success.
		if (tmpObj == null) {
				return true;
		}
		String sColumns = tmpObj.getColumnString();
		String sValues = tmpObj.getValueString();
		// The overlap check runs on its own connection before this one opens; a range that
		// collides with any recorded one returns false without inserting.
		if (fCheckDuplicate(sSQLFileName, sTableName, tmpObj)) {
			return false;
		}
		try (Connection oConnect = fInitConnection(sSQLFileName)) {
			oConnect.setAutoCommit(false);
			Statement stat = null;
			stat = oConnect.createStatement();
	        String sUpdateString = new StringBuilder()
					.append("Insert into ").append(sTableName)
					.append(" (").append(sColumns).append(")")
					.append(" values (").append(sValues).append(")")
					.append(";").toString();
	        int iAffectRow = stat.executeUpdate(sUpdateString);

	        stat.close();
	        oConnect.commit();
			oConnect.close();
			if (iAffectRow > 0) {
				bResult = true;
				System.out.println("紀錄新增成功");
				// Runs only after the insert is committed, on a separate connection, to move rows
				// that fDeleteRecordByID set to -2 and that overlap the new range on to -3.
				fModifyStatus2InvalidAndNotBlank(sSQLFileName, sTableName, tmpObj);
			} else {
				bResult = false;
				System.out.println("紀錄新增失敗");
			}
			return bResult;
		}
	}
	/**
	 * Returns true when at least one row with the same start date, end date and word has a number
	 * range overlapping tmpObj's.
	 */
	public boolean fCheckDuplicate(String sSQLFileName, String sTableName, InvoiceSetting tmpObj) throws SQLException {
		boolean bResult = false;
		try (Connection oConnect = fInitConnection(sSQLFileName)) {
			oConnect.setAutoCommit(false);
			PreparedStatement stat = null;
			// Nine values in the order of the ? markers: the three equality keys, then start and
			// end for the two tests of a new bound inside a stored range, then start and end twice
			// for the two tests of a stored bound inside the new range.
			String[] sParams = { tmpObj.getStartDate(), tmpObj.getEndDate(), tmpObj.getInvWord(), tmpObj.getStartInvNum(), tmpObj.getEndInvNum(),
					tmpObj.getStartInvNum(), tmpObj.getEndInvNum(), tmpObj.getStartInvNum(), tmpObj.getEndInvNum() };
			// Invoice numbers are text here, so BETWEEN compares strings, and string order matches
			// numeric order only for numbers of equal width. Example: new range 00000050 to
			// 00000080 overlaps stored 00000001 to 00000060 because 00000050 lies inside it. New
			// range 00000001 to 00000100 overlaps stored 00000040 to 00000060 because the stored
			// start lies inside it. For rows in status 1, 0 or -1 the whole stored range counts.
			String sSearchSQL = new StringBuilder()
			        .append("SELECT ")
		            .append("	COUNT(*) AS rowcount ")
		            .append("FROM ")
			        .append("	`").append(sTableName).append("`")
			        .append("WHERE").append("	`sStDate` = ? AND")
			        .append("	`sEdDate` = ? AND")
			        .append("	`sInvWord` = ? AND")
			        .append("	(")
		            .append("		(")
		            .append("			(")
		            .append("				? BETWEEN `sStInvNum` AND `sEdInvNum`")
		            .append("			) OR (")
		            .append("				? BETWEEN `sStInvNum` AND `sEdInvNum`")
		            .append("			)")
		            .append("		) OR (")
		            .append("			(")
		            .append("				`sStInvNum` BETWEEN ? AND ?")
		            .append("			) OR (")
		            .append("				`sEdInvNum` BETWEEN ? AND ?")
		            .append("			)")
		            .append("		)")
		            .append("	) AND")
			        .append("	iStatus IN (\"1\", \"0\", \"-1\")")
			        .append(";").toString();
			stat = oConnect.prepareStatement(sSearchSQL);
			for (int i = 0; i < sParams.length; i++) {
				stat.setString(i + 1, sParams[i]);
			}
			ResultSet rsFetch = stat.executeQuery();
			// COUNT(*) always yields exactly one row, so a single next() is enough.
			rsFetch.next();
			int count = rsFetch.getInt("rowcount");
			System.out.println("已有 " + String.valueOf(count) + " 筆相關紀錄");
			// Only when nothing overlaps in the first pass does it check rows in status -2 or -3.
			// For those only the part below iCurrentNum counts, from sStInvNum to iCurrentNum - 1,
			// and printf('%08d') pads it to eight digits so it compares like the stored text;
			// iCurrentNum 12345680 gives '12345679'. The same nine parameters fit this query's
			// markers in the same order.
			if (count <=  0) {
				//比對剩餘號碼
				sSearchSQL = new StringBuilder()
		        .append("SELECT ")
	            .append("	COUNT(*) AS rowcount ")
	            .append("FROM ")
		        .append("	`").append(sTableName).append("`")
		        .append("WHERE").append("	`sStDate` = ? AND")
		        .append("	`sEdDate` = ? AND")
		        .append("	`sInvWord` = ? AND")
		        .append("	(")
		        .append("		(")
		        .append("			(")
		        .append("				? BETWEEN `sStInvNum` AND printf('%08d', `iCurrentNum` - 1)")
		        .append("			) OR (")
		        .append("				? BETWEEN `sStInvNum` AND printf('%08d', `iCurrentNum` - 1)")
		        .append("			)")
		        .append("		) OR (")
		        .append("			(")
		        .append("				`sStInvNum` BETWEEN ? AND ?")
		        .append("			) OR (")
		        .append("				printf('%08d', `iCurrentNum` - 1) BETWEEN ? AND ?")
		        .append("			)")
		        .append("		)")
		        .append("	) AND")
		        .append("	iStatus IN (\"-2\", \"-3\")")
		        .append(";").toString();
				stat.close();
				stat = oConnect.prepareStatement(sSearchSQL);
				for (int i = 0; i < sParams.length; i++) {
					stat.setString(i + 1, sParams[i]);
				}
				rsFetch = stat.executeQuery();
				rsFetch.next();
				count = rsFetch.getInt("rowcount");
			}
	        rsFetch.close();
	        stat.close();
	        // Nothing was written, so this commit only ends the read.
	        oConnect.commit();
			oConnect.close();
			if (count > 0) {
				//有重複
				bResult = true;
				System.out.println("有重複資料");
			} else {
				//無重複
				bResult = false;
				System.out.println("無重複資料");
			}
			return bResult;
		}
	}
	/**
	 * Returns a list with at most one setting: a row already in status 1, or else the row it
	 * promotes from status 0.
	 */
	public ArrayList<InvoiceSetting> fGetCurrentSetting(String sSQLFileName, String sTableName) throws SQLException{
		//1. 找到現在可用的發票設定
		String sQuerySQL = " SELECT"
				+ "	* "
				+ "FROM"
				+ "	invoice_setting "
				+ "WHERE"
				+ "	strftime('%Y%m%d', 'now', 'localtime') >= sStDate AND"
				+ "	strftime('%Y%m%d', 'now', 'localtime') <= sEdDate AND"
				+ "	iCurrentNum >= sStInvNum AND"
				+ "	iCurrentNum <= sEdInvNum AND"
				+ "	iStatus = 1 "
				+ "LIMIT 1;";
		
		// Matches a status 1 row whose date range holds today's local date as yyyyMMdd and whose
		// iCurrentNum lies within its number bounds.
		ArrayList<InvoiceSetting> alisCurrent = fQueryTable(sSQLFileName, sQuerySQL, sTableName);
		if (alisCurrent.size() != 1) {
			//若沒有找到，就將號碼已超出範圍的設定修改為無效
			String sUpdateString = " UPDATE"
					+ "	invoice_setting "
					+ "SET"
					+ "	iStatus = \"-1\" "
					+ "WHERE"
					+ "	strftime('%Y%m%d', 'now', 'localtime') >= sStDate AND"
					+ "	strftime('%Y%m%d', 'now', 'localtime') <= sEdDate AND"
					+ "	("
					+ "		iCurrentNum < sStInvNum OR"
					+ "		iCurrentNum > sEdInvNum "
					+ ");";
			// Any row in today's date range whose iCurrentNum is outside its bounds is set to -1,
			// whatever its current status.
			fExcuteUpdateSQL(sSQLFileName, sUpdateString);
			//2. 將過期的設定作廢
			sUpdateString = " UPDATE"
					+ "	invoice_setting "
					+ "SET"
					+ "	iStatus = \"-1\" "
					+ "WHERE"
					+ "	strftime('%Y%m%d', 'now', 'localtime') > sEdDate;";
			// After that, every row whose end date is before today is set to -1.
			fExcuteUpdateSQL(sSQLFileName, sUpdateString);				
			sQuerySQL = " SELECT"
					+ "	* "
					+ "FROM"
					+ "	invoice_setting "
					+ "WHERE"
					+ "	strftime('%Y%m%d', 'now', 'localtime') >= sStDate AND"
					+ "	strftime('%Y%m%d', 'now', 'localtime') <= sEdDate AND"
					+ "	iCurrentNum >= sStInvNum AND"
					+ "	iCurrentNum <= sEdInvNum AND"
					+ "	iStatus = 0 "
					+ "ORDER BY"
					+ "	id "
					+ "LIMIT 1;";
			// Picks the lowest id among status 0 rows that are valid today. The row is read before
			// the update below, so the returned object still carries status 0 while the stored row
			// becomes 1.
			alisCurrent = fQueryTable(sSQLFileName, sQuerySQL, sTableName);
			//3. 若有找到，就將新可用的iStatus修改為1
			if (alisCurrent.size() == 1){
				sUpdateString = new StringBuilder()
						.append(" UPDATE")
						.append("	invoice_setting ")
						.append("SET")
						.append("	iStatus = \"1\" ")
						.append("WHERE")
						.append("	id = '").append(alisCurrent.get(0).getID()).append("'")
						.append(";").toString();
				fExcuteUpdateSQL(sSQLFileName, sUpdateString);
			}
		}
		// Empty when no row qualified in either pass.
		return alisCurrent;
	}
	
	/**
	 * Creates the table if it is missing, then lists rows whose date range covers the whole
	 * previous two-month period and whose iCurrentNum has not passed sEdInvNum, in status -2, 1, 0
	 * or -1.
	 */
	public ArrayList<InvoiceSetting> fGetBlankTracker(String sSQLFileName, String sTableName) throws SQLException {
		String[] sSQLStatement = new String[2];
		sSQLStatement[0] = "CREATE TABLE IF NOT EXISTS invoice_setting (id VARCHAR(14) PRIMARY KEY NOT NULL,sStDate VARCHAR(8) NOT NULL,sEdDate VARCHAR(8) NOT NULL,sInvWord VARCHAR(2) NOT NULL,sStInvNum VARCHAR(8) NOT NULL,sEdInvNum VARCHAR(8) NOT NULL,iCurrentNum  INTEGER NOT NULL DEFAULT 0,iStatus INTEGER NOT NULL DEFAULT 0,sCreate_date VARCHAR(14) NOT NULL);";
		sSQLStatement[1] = "";
		fCheckAndCreateTable(sSQLFileName, sSQLStatement);
		Calendar calNow = Calendar.getInstance();
		calNow.setTime(new Date());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		int oddMonth[] = {1, 3, 5, 7, 9, 11};
		// Calendar.MONTH counts from 0, so the array picks February, April, June, August, October
		// and December. Going back 3 months from those and 2 from the others reaches the first
		// month of the previous pair: in March (2) back 2 gives January, and in April (3) back 3
		// also gives January.
		if (IntStream.of(oddMonth).anyMatch(x -> x == calNow.get(Calendar.MONTH))){
			calNow.add(Calendar.MONTH, -3);
		}else{
			calNow.add(Calendar.MONTH, -2);
		}
		// Day 1 is set after the month shift; Calendar.add has already moved the day down if the
		// target month is shorter.
		calNow.set(Calendar.DAY_OF_MONTH, 1);
		String sDateStart = dateFormat.format(calNow.getTime());
		calNow.add(Calendar.MONTH, (1));
		// One month later, the last actual day ends the period, so a January start pairs with
		// February 28 or 29.
		calNow.set(Calendar.DAY_OF_MONTH, calNow.getActualMaximum(Calendar.DAY_OF_MONTH));
		String sDateEnd = dateFormat.format(calNow.getTime());
		// yyyyMMdd strings have a fixed width, so comparing them as text follows date order; the
		// test keeps rows whose stored range contains the computed period.
		String sQuerySQL = new StringBuilder()
		.append(" SELECT")
		.append("	* ")
		.append("FROM")
		.append("	invoice_setting ")
		.append("WHERE")
		.append("	'").append(sDateStart).append("' >= sStDate AND")
		.append("	'").append(sDateEnd).append("' <= sEdDate AND")
		.append("	iCurrentNum <= sEdInvNum AND")
		.append("	iStatus in (\"-2\", \"1\", \"0\", \"-1\");")
		.toString();
		return fQueryTable(sSQLFileName, sQuerySQL, sTableName);
	}
	/**
	 * Creates the table in eiprinter.dat if it is missing, then lists rows not yet past their end
	 * date in status 1, 0, -2 or -3, sorted by dates, word, numbers, current number and status.
	 */
	public ArrayList<InvoiceSetting> fGetInoviceRecordsList() throws SQLException{
		String sSQLFileName = "eiprinter.dat";
		String[] sSQLStatement = new String[2];
		sSQLStatement[0] = "CREATE TABLE IF NOT EXISTS invoice_setting (id VARCHAR(14) PRIMARY KEY NOT NULL,sStDate VARCHAR(8) NOT NULL,sEdDate VARCHAR(8) NOT NULL,sInvWord VARCHAR(2) NOT NULL,sStInvNum VARCHAR(8) NOT NULL,sEdInvNum VARCHAR(8) NOT NULL,iCurrentNum  INTEGER NOT NULL DEFAULT 0,iStatus INTEGER NOT NULL DEFAULT 0,sCreate_date VARCHAR(14) NOT NULL);";
		sSQLStatement[1] = "";		
		fCheckAndCreateTable(sSQLFileName, sSQLStatement);
		String sQuerySQL = " SELECT"
				+ "	* "
				+ "FROM"
				+ "	invoice_setting "
				+ "WHERE"
				+ "	strftime('%Y%m%d', 'now', 'localtime') <= sEdDate AND"
				+ "	iStatus in (1, 0 , -2, -3) "
				+ "ORDER BY"
				+ "	sStDate, "
				+ "sEdDate, "
				+ "sInvWord, "
				+ "sStInvNum, "
				+ "sEdInvNum, "
				+ "iCurrentNum, "
				+ "iStatus";	
		return fQueryTable(sSQLFileName, sQuerySQL, "invoice_setting");
	}
	
	public int fDeleteRecordByID(String sISID, String sSQLFileName) throws SQLException {
		//1.找到原本iStatus值，然後將資料改為iStatus = -2
		//2.若原本iStatus = 1，則回傳1
		int iResult = -1;
		// Stays 0 when the id is not found; the update then touches no row and the result is -1.
		int iOldStatus = 0;
		try (Connection oConnect = fInitConnection(sSQLFileName)) {
			oConnect.setAutoCommit(false);
			PreparedStatement stat = null;
			String sSelectString = "SELECT `iStatus` FROM invoice_setting WHERE `id` = ?;";
			stat = oConnect.prepareStatement(sSelectString);
			stat.setString(1, sISID);
	        ResultSet rs = stat.executeQuery();
	        // id is the primary key, so at most one row comes back.
	        while (rs.next()) {
	        	iOldStatus = rs.getInt("iStatus");
			}
	        rs.close();
	        stat.close();
			String sUpdateString = "UPDATE invoice_setting SET `iStatus` = -2 WHERE `id` = ?;";
			stat = oConnect.prepareStatement(sUpdateString);
			stat.setString(1, sISID);
		
	        int iAffectRow = stat.executeUpdate();
	        stat.close();
	        // The status read and the change to -2 commit together on this one connection.
	        oConnect.commit();
			oConnect.close();
			if (iAffectRow > 0) {
				iResult = 0;
				System.out.println("紀錄刪除成功");
				if (iOldStatus == 1){
					iResult = 1;
				}
			} else {
				iResult = -1;
				System.out.println("紀錄刪除失敗");
			}	
			// 0 means any other found row was marked.
			return iResult;
		}
	}
	
	/**
	 * Finds status -2 rows with the same start date, end date and word whose range overlaps
	 * tmpObj's, using the overlap test and parameter order of fCheckDuplicate's first query, and
	 * sets each one to -3. All the updates commit together at the end.
	 */
	public void fModifyStatus2InvalidAndNotBlank(String sSQLFileName, String sTableName, InvoiceSetting tmpObj) throws SQLException {
		try (Connection oConnect = fInitConnection(sSQLFileName)) {
			oConnect.setAutoCommit(false);
			PreparedStatement stat = null;
			String[] sParams = { tmpObj.getStartDate(), tmpObj.getEndDate(), tmpObj.getInvWord(), tmpObj.getStartInvNum(), tmpObj.getEndInvNum(),
					tmpObj.getStartInvNum(), tmpObj.getEndInvNum(), tmpObj.getStartInvNum(), tmpObj.getEndInvNum() };
			String sSearchSQL = new StringBuilder()
			        .append("SELECT ")
		            .append("	`").append(sTableName).append("`.`id`")
		            .append("FROM ")
			        .append("	`").append(sTableName).append("`")
			        .append("WHERE").append("	`sStDate` = ? AND")
			        .append("	`sEdDate` = ? AND")
			        .append("	`sInvWord` = ? AND")
			        .append("	(")
		            .append("		(")
		            .append("			(")
		            .append("				? BETWEEN `sStInvNum` AND `sEdInvNum`")
		            .append("			) OR (")
		            .append("				? BETWEEN `sStInvNum` AND `sEdInvNum`")
		            .append("			)")
		            .append("		) OR (")
		            .append("			(")
		            .append("				`sStInvNum` BETWEEN ? AND ?")
		            .append("			) OR (")
		            .append("				`sEdInvNum` BETWEEN ? AND ?")
		            .append("			)")
		            .append("		)")
		            .append("	) AND")
			        .append("	iStatus IN (\"-2\")")
			        .append(";").toString();
			stat = oConnect.prepareStatement(sSearchSQL);
			for (int i = 0; i < sParams.length; i++) {
				stat.setString(i + 1, sParams[i]);
			}
			ResultSet rsFetch = stat.executeQuery();
		
			// Each id is updated through a second statement on the same connection while this
			// result set is still open.
			while (rsFetch.next()) {
				 String id = rsFetch.getString("id");
				 Statement statUpdate = null;
				 statUpdate = oConnect.createStatement();
				 String sUpdateString = new StringBuilder()
							.append("UPDATE invoice_setting SET `iStatus` = -3 WHERE `id` = '").append(id).append("'")
							.append(";").toString();
				 statUpdate.executeUpdate(sUpdateString);
				 statUpdate.close();
			}
	       stat.close();
	       oConnect.commit();
	       oConnect.close();
		}
	}
	/**
	 * Uses the same previous-period calculation as fGetBlankTracker, but does not create the table
	 * and accepts any status except -1.
	 */
	public ArrayList<InvoiceSetting> fGetLastMonthInvalidBlankTracker(String sSQLFileName, String sTableName) throws SQLException {
		Calendar calNow = Calendar.getInstance();
		calNow.setTime(new Date());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		int oddMonth[] = {1, 3, 5, 7, 9, 11};
		if (IntStream.of(oddMonth).anyMatch(x -> x == calNow.get(Calendar.MONTH))){
			calNow.add(Calendar.MONTH, -3);
		}else{
			calNow.add(Calendar.MONTH, -2);
		}
		calNow.set(Calendar.DAY_OF_MONTH, 1);
		String sDateStart = dateFormat.format(calNow.getTime());
		calNow.add(Calendar.MONTH, (1));
		calNow.set(Calendar.DAY_OF_MONTH, calNow.getActualMaximum(Calendar.DAY_OF_MONTH));
		String sDateEnd = dateFormat.format(calNow.getTime());
		String sQuerySQL = new StringBuilder()
		.append(" SELECT")
		.append("	* ")
		.append("FROM")
		.append("	invoice_setting ")
		.append("WHERE")
		.append("	'").append(sDateStart).append("' >= sStDate AND")
		.append("	'").append(sDateEnd).append("' <= sEdDate AND")
		.append("	iCurrentNum <= sEdInvNum AND")
		.append("	iStatus <> -1;")
		.toString();
		return fQueryTable(sSQLFileName, sQuerySQL, sTableName);
	
	}

}
