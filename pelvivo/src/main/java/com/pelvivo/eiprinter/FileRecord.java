/*
 * Stores and looks up records of generated files in per-year SQLite files named "data" plus the
 * year plus ".dat", using a file_list table and a file_uploaded table. The writing and search
 * methods first run fCheckAndCreateTable so both tables and their unique indexes exist. Each
 * operation then opens its own short-lived connection through fInitConnection, with autocommit off
 * and an explicit commit after each write. Reads go through fQueryTable, which turns rows into
 * cFileList or cFileUploaded objects according to the table name. The search methods catch
 * SQLException, print the stack trace and return null or -1 instead of throwing.
 */
package com.pelvivo.eiprinter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

public class FileRecord {
	public ErrorHandle err = new ErrorHandle();
	
	/**
	 * One file_list row, with fields in the same order as the table's columns; fQueryTable creates
	 * these from the "file_list" branch.
	 */
	public class cFileList { 
		private int id;
		private String header;
		private String invoice_num;
		private String month;
		private String date;
		private String file_name;
		
		public cFileList(int id, String header, String invoice_num, String month, String date, String file_name) {
			this.id = id;
			this.header = header;
			this.invoice_num = invoice_num;
			this.month = month;
			this.date = date;
			this.file_name = file_name;
		}
		
		public int getID(){
			return id;
		}
		
		public String getHeader(){
			return header;
		}
		
		public String getInvoice_num(){
			return invoice_num;
		}
		
		public String getMonth(){
			return month;
		}
		
		public String getDate(){
			return date;
		}
		
		public String getFileName(){
			return file_name;
		}
	}
	
	/**
	 * One file_uploaded row; iFileID holds the file_list id of the file that was marked uploaded,
	 * and sFileName holds its file name.
	 */
	public class cFileUploaded { 
		private int id;
		private int iFileID;
		private String sFileName;
		
		public cFileUploaded(int id, int iFileID, String sFileName) {
			this.id = id;
			this.iFileID = iFileID;
			this.sFileName = sFileName;
		}
		
		public int getID(){
			return id;
		}
		
		public int getFileID(){
			return iFileID;
		}
		
		public String getFileName(){
			return sFileName;
		}
	}
	
	/**
	 * Builds a new data source on every call, so callers own the returned connection and must
	 * close it; the URL is a bare file name, so the database file is resolved against the working
	 * directory.
	 */
	private Connection fInitConnection(String sSQLFileName) throws SQLException {
		
		SQLiteConfig config = new SQLiteConfig();
		config.setSharedCache(true);
		config.enableRecursiveTriggers(true);

		SQLiteDataSource ds = new SQLiteDataSource(config);
		ds.setUrl("jdbc:sqlite:" + sSQLFileName);
		
		return ds.getConnection();
	}
	
	/**
	 * Runs exactly entries 0 and 1 of sSQLStatement in one transaction, so the array needs at
	 * least two entries; if either statement fails, commit is skipped and the connection is still
	 * closed in finally.
	 */
	public void fCheckAndCreateTable(String sSQLFileName, String[] sSQLStatement) throws SQLException {
		
		Connection oConnect;
		
		oConnect = fInitConnection(sSQLFileName);
		oConnect.setAutoCommit(false);
		Statement stat = null;
		
		try {
			stat = oConnect.createStatement();
			stat.executeUpdate(sSQLStatement[0]);
			stat.execute(sSQLStatement[1]);
			stat.close();
			
			oConnect.commit();
		} finally {
			oConnect.close();
		}
	}
	
	/**
	 * Binds no parameters, so any SQL passed here must carry its values inline rather than as ?
	 * placeholders.
	 */
	public ArrayList fQueryTable(String sSQLFileName, String sSQLStatement, String sTableName) throws SQLException {
		return fQueryTable(sSQLFileName, sSQLStatement, sTableName, new Object[0]);
	}

	// Runs a query whose ? placeholders are bound to params in order
	private ArrayList fQueryTable(String sSQLFileName, String sSQLStatement, String sTableName, Object... params) throws SQLException {
		
		Connection oConnect;
		
		oConnect = fInitConnection(sSQLFileName);
		oConnect.setAutoCommit(false);
		PreparedStatement stat = null;
		ResultSet rs;

		try {
			stat = oConnect.prepareStatement(sSQLStatement);
			for (int i = 0; i < params.length; i++) {
				stat.setObject(i + 1, params[i]);
			}
			rs = stat.executeQuery();
		} catch (SQLException e) {
			oConnect.close();
			throw e;
		}
		
		// sTableName selects which row mapper reads the result, and the column names read below
		// must match that table's schema; an unknown name closes everything and returns null
		// rather than an empty list.
		switch(sTableName) {
		case "file_list":
			ArrayList<cFileList> lFileList = new ArrayList<cFileList>();
			while (rs.next()) {
				lFileList.add(
				new cFileList(
						rs.getInt("id")
					,	rs.getString("header")
					,	rs.getString("invoice_num")
					,	rs.getString("month")
					,	rs.getString("date")
					,	rs.getString("file_name")
				));
			}
			rs.close();
			stat.close();
			oConnect.close();
			return lFileList;
		case "file_uploaded":
			ArrayList<cFileUploaded> lFileUploaded = new ArrayList<cFileUploaded>();
			while (rs.next()) {
				lFileUploaded.add(
				new cFileUploaded(
						rs.getInt("id")
					,	rs.getInt("iFileID")
					,	rs.getString("sFileName")
				));
			}
			rs.close();
			stat.close();
			oConnect.close();
			return lFileUploaded;
		default:
			break;
		}
		
		rs.close();
		stat.close();
		
		oConnect.close();
		
		return null;
	}

	/**
	 * The year only selects the database file; month and date are stored exactly as given. Because
	 * file_name has a unique index, "insert or replace" turns a repeat save of the same file name
	 * into a delete and a fresh insert with a new id, so earlier file_uploaded rows holding the
	 * old id no longer match Search.
	 */
	public void savepath(String header, String invoice_num, String year, String month, String date, String file_name ) throws SQLException {

		String[] sSQLStatement = new String[2];
		
		String sSQLFileName = "data" + year + ".dat";
		
		sSQLStatement[0] =	"CREATE TABLE IF NOT EXISTS file_list (id INTEGER PRIMARY KEY, header string, invoice_num string, month string, date string, file_name string);" ;
		sSQLStatement[1] =	"CREATE UNIQUE INDEX IF NOT EXISTS file_index on file_list (file_name);" ;
		
		// Table creation commits on its own connection before the insert connection is opened.
		fCheckAndCreateTable(sSQLFileName, sSQLStatement);
		
		Connection oConnect;
		
		oConnect = fInitConnection(sSQLFileName);
		oConnect.setAutoCommit(false);
		
		//Use to insert
		String sInsertSQL = "Insert or replace into file_list (header, invoice_num, month, date, file_name) values (?,?,?,?,?);";
		try {
			PreparedStatement stat = oConnect.prepareStatement(sInsertSQL);
			stat.setString(1, header);
			stat.setString(2, invoice_num);
			stat.setString(3, month);
			stat.setString(4, date);
			stat.setString(5, file_name);
			stat.execute();
			stat.close();

			oConnect.commit();
		} finally {
			oConnect.close();
		}
	}
	
	/**
	 * Marks a saved file as uploaded by copying its file_list id and file name into file_uploaded.
	 * The unique index on sFileName, combined with "insert or replace", keeps at most one upload
	 * row per file name.
	 */
	public void ChangeStatus(String header, String year,String file_name ) throws SQLException {
		// Single-element arrays are used because the forEach lambda can only capture effectively
		// final locals, and the array lets it write results back.
		int[] iListID = new int[1];
		iListID[0] = 0;
		String[] sFileName = new String[1];
		sFileName[0] = null;

		String[] sSQLStatement = new String[2];
		
		String sSQLFileName = "data" + year + ".dat";
		
		sSQLStatement[0] =	"CREATE TABLE IF NOT EXISTS file_list (id INTEGER PRIMARY KEY, header string, invoice_num string, month string, date string, file_name string);" ;
		sSQLStatement[1] =	"CREATE UNIQUE INDEX IF NOT EXISTS file_index on file_list (file_name);" ;
		
		fCheckAndCreateTable(sSQLFileName, sSQLStatement);

		sSQLStatement[0] =	"CREATE TABLE IF NOT EXISTS file_uploaded (id INTEGER PRIMARY KEY, iFileID int, sFileName string);" ;
		sSQLStatement[1] =	"CREATE UNIQUE INDEX IF NOT EXISTS file_uploaded_index on file_uploaded (sFileName);" ;
		
		fCheckAndCreateTable(sSQLFileName, sSQLStatement);

		String sQuerySQL = "SELECT * FROM file_list Where header = ? and "
				+ "file_name = ?;";
		
		ArrayList<cFileList> lFileList = fQueryTable(sSQLFileName, sQuerySQL, "file_list", header, file_name);
		
		// With no matching file_list row, nothing is inserted and the caller gets no signal.
		if (lFileList.isEmpty()) {
			return ;
		}else{
			// keep the last matching record
			lFileList.forEach(obj -> {
				System.out.println("Get Record");
				iListID[0] = obj.getID();
				sFileName[0] = obj.getFileName();
			
				System.out.println("ID: " + String.valueOf(iListID[0]) );
				System.out.println("sFileName: " + sFileName[0] );
			});
		}

		// 0 is the initial value set above, so the insert only runs once a row id has been copied
		// in.
		if (iListID[0] == 0) {
			return;
		}
		
		Connection oConnect;
		
		oConnect = fInitConnection(sSQLFileName);
		oConnect.setAutoCommit(false);
		
		//Use to insert
		String sInsertSQL = "Insert or replace into file_uploaded (iFileID, sFileName) values (?,?);";
		try {
			PreparedStatement stat = oConnect.prepareStatement(sInsertSQL);
			stat.setInt(1, iListID[0]);
			stat.setString(2, sFileName[0]);
			stat.execute();
			stat.close();

			oConnect.commit();
		} finally {
			oConnect.close();
		}
	}

	/**
	 * Parses a decimal string and zero-pads it to two digits, for example "3" becomes "03" and
	 * "12" stays "12"; null or non-numeric input throws NumberFormatException, which the
	 * SQLException handlers in the callers do not catch.
	 */
	private String TwoDString(String value) {
		return String.format("%02d", Integer.valueOf(value) );
	}

	//count today's allowance records
	public int get_allowance_serials() {
		// Counts today's "allowance" rows. Characters 0 to 4 of the formatted time give the year,
		// which picks the file; characters 4 to 6 and 6 to 8 give two-digit month and day strings.
		// Rows saved with unpadded values such as "3" therefore do not match. The method returns
		// -1 on an SQL failure, which keeps it distinct from a count of 0.
		try {
			String time = EIFunctions.DateTime("yyyyMMdd") ;
			String year = time.substring(0, 4);
			String month = time.substring(4, 6);
			String date = time.substring(6, 8);

			String[] sSQLStatement = new String[2];
			String sSQLFileName = "data" + year + ".dat";

			sSQLStatement[0] =	"CREATE TABLE IF NOT EXISTS file_list (id INTEGER PRIMARY KEY, header string, invoice_num string, month string, date string, file_name string);" ;
			sSQLStatement[1] =	"CREATE UNIQUE INDEX IF NOT EXISTS file_index on file_list (file_name);" ;

			fCheckAndCreateTable(sSQLFileName, sSQLStatement);
			// The values are written into the SQL text because this call uses the overload that
			// binds no parameters.
			String sQuerySQL = "SELECT * FROM file_list Where header = \"allowance\" and "
					+ " month = \"" + month + "\" and "
					+ " date = \"" + date + "\";";

			ArrayList<cFileList> lFileList = fQueryTable(sSQLFileName, sQuerySQL, "file_list");

			return lFileList.size();
		}catch(SQLException e) {
			e.printStackTrace();
			return -1;
		}
	}

	//key in the invoice number and find out the date and file name of the allowance
	public String[] allowance_Search(String header, String invoice_num, String year, String xml_path) {
		try{

			String[] sTime = new String[1];
			sTime[0] = null;			
			String[] sFileName = new String[1];
			sFileName[0] = null;

			String[] sSQLStatement = new String[2];
			String sSQLFileName = "data" + year + ".dat";

			sSQLStatement[0] =	"CREATE TABLE IF NOT EXISTS file_list (id INTEGER PRIMARY KEY, header string, invoice_num string, month string, date string, file_name string);" ;
			sSQLStatement[1] =	"CREATE UNIQUE INDEX IF NOT EXISTS file_index on file_list (file_name);" ;

			fCheckAndCreateTable(sSQLFileName, sSQLStatement);
			String sQuerySQL = "SELECT * FROM file_list Where header = ? and "
					+ "invoice_num = ?;";

			ArrayList<cFileList> lFileList = fQueryTable(sSQLFileName, sQuerySQL, "file_list", header, invoice_num);
			String[] sql_records = null ;

			if (lFileList.isEmpty()) {
				return null;
			}else{
				// keep the last matching record
				lFileList.forEach(obj -> {
					sTime[0] = year + "-" + TwoDString(obj.getMonth()) + "-" + TwoDString(obj.getDate());
					sFileName[0] = obj.getFileName(); 

				});
			}

			if (sTime[0] != null && sFileName[0] != null) {
				sql_records = new String[2];
				sql_records[0] = sTime[0];
				sql_records[1] = sFileName[0];
			}

			return sql_records;
		}catch(SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	//key in the date and find out the file name of the the invoice which the reader read
	public filelist Search(String header, String invoice_num, String time, String xml_path) {
		try{
			String year = time.substring(0, 4);
			String month = time.substring(4, 6);
			String date = time.substring(6, 8);

			int[] iListID = new int[1];
			String[] sHeader = new String[1];
			String[] sFileName = new String[1];
			String[] sMonth = new String[1];
			String[] sDate = new String[1];
			String[] sTime = new String[1];
			boolean[] bIsUpload = new boolean[1];
			iListID[0] = 0;
			sHeader[0] = null;
			sFileName[0] = null;
			sMonth[0] = null;
			sDate[0] = null;
			sTime[0] = null;
			bIsUpload[0] = false;

			String[] sSQLStatement = new String[2];
			String sSQLFileName = "data" + year + ".dat";

			sSQLStatement[0] =	"CREATE TABLE IF NOT EXISTS file_list (id INTEGER PRIMARY KEY, header string, invoice_num string, month string, date string, file_name string);" ;
			sSQLStatement[1] =	"CREATE UNIQUE INDEX IF NOT EXISTS file_index on file_list (file_name);" ;

			fCheckAndCreateTable(sSQLFileName, sSQLStatement);

			sSQLStatement[0] =	"CREATE TABLE IF NOT EXISTS file_uploaded (id INTEGER PRIMARY KEY, iFileID int, sFileName string);" ;
			sSQLStatement[1] =	"CREATE UNIQUE INDEX IF NOT EXISTS file_uploaded_index on file_uploaded (sFileName);" ;

			fCheckAndCreateTable(sSQLFileName, sSQLStatement);

			String sQuerySQL = "SELECT * FROM file_list Where header = ? and "
					+ "month = ? and "
					+ "date = ? and "
					+ "invoice_num = ?;";

			ArrayList<cFileList> lFileList = fQueryTable(sSQLFileName, sQuerySQL, "file_list", header, month, date, invoice_num);

			if (lFileList.isEmpty()) {
				return null;
			}else{
				// keep the last matching record
				lFileList.forEach(obj -> {
					iListID[0] = obj.getID();
					sHeader[0] = obj.getHeader();
					sFileName[0] = obj.getFileName(); 
					sMonth[0] = obj.getMonth(); 
					sDate[0] = obj.getDate(); 
				});
			}

			// Rebuilds the time as yyyyMMdd from the stored values, padding each part so that a
			// stored "3" still yields "03".
			sTime[0] = year + TwoDString(sMonth[0]) + TwoDString(sDate[0]);

			if (iListID[0] == 0) {
				return null;
			}

			sQuerySQL = "SELECT * FROM file_uploaded Where iFileID = ? and "
					+ "sFileName = ?;";

			// Any file_uploaded row matching both the id and the file name counts as uploaded;
			// because of the unique index on sFileName, at most one row can match.
			ArrayList<cFileUploaded> lFileUploaded = fQueryTable(sSQLFileName, sQuerySQL, "file_uploaded", iListID[0], sFileName[0]);

			if (lFileUploaded.size() > 0) {
				bIsUpload[0] = true;
			}

			return new filelist(sHeader[0], sFileName[0], sTime[0], bIsUpload[0], xml_path);
		}catch(SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same lookup as Search, but the header is fixed to "invalid" and only the first four
	 * characters of time are used. Any row with that invoice number anywhere in the year can
	 * therefore match, regardless of month or day.
	 */
	public filelist SearchInvalid(String invoice_num, String time, String xml_path) {
		try{
			String header = "invalid";

			String year = time.substring(0, 4);

			int[] iListID = new int[1];
			String[] sHeader = new String[1];
			String[] sFileName = new String[1];
			String[] sMonth = new String[1];
			String[] sDate = new String[1];
			String[] sTime = new String[1];
			boolean[] bIsUpload = new boolean[1];
			iListID[0] = 0;
			sHeader[0] = null;
			sFileName[0] = null;
			sMonth[0] = null;
			sDate[0] = null;
			sTime[0] = null;
			bIsUpload[0] = false;

			String[] sSQLStatement = new String[2];
			String sSQLFileName = "data" + year + ".dat";

			sSQLStatement[0] =	"CREATE TABLE IF NOT EXISTS file_list (id INTEGER PRIMARY KEY, header string, invoice_num string, month string, date string, file_name string);" ;
			sSQLStatement[1] =	"CREATE UNIQUE INDEX IF NOT EXISTS file_index on file_list (file_name);" ;

			fCheckAndCreateTable(sSQLFileName, sSQLStatement);

			sSQLStatement[0] =	"CREATE TABLE IF NOT EXISTS file_uploaded (id INTEGER PRIMARY KEY, iFileID int, sFileName string);" ;
			sSQLStatement[1] =	"CREATE UNIQUE INDEX IF NOT EXISTS file_uploaded_index on file_uploaded (sFileName);" ;

			fCheckAndCreateTable(sSQLFileName, sSQLStatement);

			String sQuerySQL = "SELECT * FROM file_list Where header = ? and "
					+ "invoice_num = ?;";

			ArrayList<cFileList> lFileList = fQueryTable(sSQLFileName, sQuerySQL, "file_list", header, invoice_num);

			if (lFileList.isEmpty()) {
				return null;
			}else{
				// keep the last matching record
				lFileList.forEach(obj -> {
					iListID[0] = obj.getID();
					sHeader[0] = obj.getHeader();
					sFileName[0] = obj.getFileName(); 
					sMonth[0] = obj.getMonth(); 
					sDate[0] = obj.getDate(); 
				});
			}

			sTime[0] = year + TwoDString(sMonth[0]) + TwoDString(sDate[0]);

			if (iListID[0] == 0) {
				return null;
			}

			sQuerySQL = "SELECT * FROM file_uploaded Where iFileID = ? and "
					+ "sFileName = ?;";

			ArrayList<cFileUploaded> lFileUploaded = fQueryTable(sSQLFileName, sQuerySQL, "file_uploaded", iListID[0], sFileName[0]);

			if (lFileUploaded.size() > 0) {
				bIsUpload[0] = true;
			}

			return new filelist(sHeader[0], sFileName[0], sTime[0], bIsUpload[0], xml_path);
		}catch(SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

}
