/*
 * Loads invoice track settings from a delimited text file when the object is constructed. Each
 * data row is parsed into an InvoiceSetting, and the setting is kept in memory unless its period
 * has already ended. Each row is also passed to InvoiceSettingSQL for the invoice_setting table in
 * eiprinter.dat. Rows whose insert returns false, or whose parsing or insert throws, are recorded
 * by row number, so callers can read both the settings and the failed rows after construction.
 */
package com.pelvivo.eiprinter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSVReader {
	private String sFileName;
	private String sSplitSymbol;
	private String sType;
	private ArrayList<InvoiceSetting> alInvoiceSetting;
	/**
	 * Failed row numbers as strings, counting the header as row 0, so the first data row is "1".
	 */
	public ArrayList<String> alErrRowNo;
	
	public CSVReader(String csvFile, String csvSplitBy, String sType) {
        this.sFileName = csvFile;
        this.sSplitSymbol = csvSplitBy;
        this.sType = sType;
        this.alErrRowNo = new ArrayList<String>();
        
        fTransFile2Obj();
	}
	
	public void fTransFile2Obj() {
		String line = "";
		this.alInvoiceSetting = new ArrayList<InvoiceSetting>();
		
		try (BufferedReader br = new BufferedReader(new FileReader(sFileName))) {
            int iteration = 0;
            while ((line = br.readLine()) != null) {
            	// The first line is a header and is skipped without being parsed.
            	if(iteration == 0) {
            		iteration++;
            		continue;
            	}
            	
            	try {
            		InvoiceSettingSQL tmpSQL = new InvoiceSettingSQL();
            		InvoiceSetting tmpObj = fAnalysisData(line);
            		if (tmpObj != null) {
            			this.alInvoiceSetting.add(tmpObj);
            		}
            		
            		// The insert runs even when fAnalysisData returned null for an expired row. A
            		// false result marks the row as failed.
            		if(!tmpSQL.fInsertData(
            				"eiprinter.dat", 
            				"invoice_setting", 
            				tmpObj)) {
            			this.alErrRowNo.add(String.valueOf(iteration));
            		}
            		iteration++;
            	} catch (Exception e) {
            		e.printStackTrace();
            		this.alErrRowNo.add(String.valueOf(iteration));
            		iteration++;
            	}
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	public ArrayList<InvoiceSetting> fGetInvoiceSettingArrayList() {
		return this.alInvoiceSetting;
	}
	
	public InvoiceSetting fAnalysisData(String line)
			throws ParseException {
		// 切割
		String[] tmpArray = line.split(this.sSplitSymbol);

		// 組得符合需求的資料
		long lTimestamp = Calendar.getInstance().getTimeInMillis();
		String id = String.valueOf(lTimestamp);
		String sStDate = "";
		String sEdDate = "";
		String sNow = "";
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		Calendar c = Calendar.getInstance();
		
		// Column 3 holds a ROC period such as "112/07 ~ 112/08", with months limited to 01–12. The
		// year is taken as the first three characters. This example gives a start of 20230701 and
		// an end of 20230831. If several periods match, the last one wins.
		Pattern pattern = Pattern.compile("(\\d+\\/(?:0[1-9]|1[012])) *~ *(\\d+\\/(?:0[1-9]|1[012]))");
		Matcher matcher = pattern.matcher(tmpArray[3]);
		while (matcher.find()) {
			// 起始年份
			String sStYear = matcher.group(1).substring(0, 3);
			// 起始月份
			String sStMonth = matcher.group(1).substring(4);
			// 開始年月
			sStYear = String.valueOf(Integer.valueOf(sStYear) + 1911);
			sStDate = sStYear + sStMonth + "01";
			
			// 終止年份
			String sEdYear = matcher.group(2).substring(0, 3);
			// 終止月份
			String sEdMonth = matcher.group(2).substring(4);
			// 終止年月
			sEdYear = String.valueOf(Integer.valueOf(sEdYear) + 1911);
			sEdDate = sEdYear + sEdMonth + "01";
			
			// 取得該月的最大天數
			Date convertedDate = dateFormat.parse(sEdDate);
			c.setTime(convertedDate);
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
			sEdDate = dateFormat.format(c.getTime());		
		}
		
		// 取得現在時間
		c.setTime(new Date());
		sNow = dateFormat.format(c.getTime());
		
		// 終止時間小於現在時間則回傳NULL不存入資料
		if(Integer.parseInt(sNow) > Integer.parseInt(sEdDate)) {
			return null;
		}
		// 占存字軌
		String sInvWord = tmpArray[4];
		// 起始號碼
		String sStInvNum = tmpArray[5];
		// 終止號碼
		String sEdInvNum = tmpArray[6];
		// 狀態(Default:0)
		// Last Update
		SimpleDateFormat tFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		
		// Avaiable Num
		int tmpAVNum = Integer.valueOf(sStInvNum);
		
		return new InvoiceSetting(
				id, 
				sStDate,
				sEdDate, 
				sInvWord, 
				sStInvNum, 
				sEdInvNum, 
				0,
				tmpAVNum,
				tFormat.format(new Date()));
	}
	
	public ArrayList<String> getArrayList() {
		return this.alErrRowNo;
	}
}
