/*
 * Holds one invoice number range (period dates, invoice word, start and end numbers, status,
 * current number, creation date) and turns it into the column list and value list of an SQL
 * insert. getColumnString and getValueString return parallel lists, so their order must match.
 * getInvoicePeriod and getRemainInvNum compute display values from the stored strings, which must
 * be digit-based or parsing throws.
 */
package com.pelvivo.eiprinter;

public class InvoiceSetting {
    private String id;
    private String sStDate;
    private String sEdDate;
    private String sInvWord;
    private String sStInvNum;
    private String sEdInvNum;
    private int iStatus;
    private int iCurrentNum;
    private String sCreate_Date;

    public InvoiceSetting(String id, String sStDate, String sEdDate, String sInvWord, String sStInvNum, String sEdInvNum, int iStatus, int iCurrentNum, String sCreate_Date) {
        this.id = id;
        this.sStDate = sStDate;
        this.sEdDate = sEdDate;
        this.sInvWord = sInvWord;
        this.sStInvNum = sStInvNum;
        this.sEdInvNum = sEdInvNum;
        this.iStatus = iStatus;
        // a negative current number means start from the first invoice number
        if (iCurrentNum < 0) {
            // parseInt throws NumberFormatException on a null or non-numeric start number; leading
            // zeros vanish, so "00000050" becomes 50.
            this.iCurrentNum = Integer.parseInt(sStInvNum);
        }
        else {
            this.iCurrentNum = iCurrentNum;
        }
        this.sCreate_Date = sCreate_Date;
    }

    /**
     * Each name here lines up by position with a value in getValueString, so a new field must be
     * added to both at the same index.
     */
    public String getColumnString() {
        return "`id`, " +
                "`sStDate`, " +
                "`sEdDate`, " +
                "`sInvWord`, " +
                "`sStInvNum`, " +
                "`sEdInvNum`, " +
                "`iStatus`, " +
                "`iCurrentNum`, " +
                "`sCreate_date`";
    }

    /**
     * Every value, the two ints included, is wrapped in single quotes; only the string fields pass
     * through escapeLiteral.
     */
    public String getValueString() {
        return "'" +
                escapeLiteral(getID()) + "', '" +
                escapeLiteral(getStartDate()) + "', '" +
                escapeLiteral(getEndDate()) + "', '" +
                escapeLiteral(getInvWord()) + "', '" +
                escapeLiteral(getStartInvNum()) + "', '" +
                escapeLiteral(getEndInvNum()) + "', '" +
                String.valueOf(getStatus()) + "', '" +
                String.valueOf(getCurrentNum()) + "', '" +
                escapeLiteral(getCreateDate()) + "'";
    }

    private static String escapeLiteral(String val) {
        // String.valueOf turns null into the text "null", so a null field is written as 'null';
        // each quote is doubled, so O'Neil becomes O''Neil.
        return String.valueOf(val).replace("'", "''");
    }

    public String getID() { return id; }
    public void setID(String val) { id = val; }

    public String getStartDate() { return sStDate; }
    public void setStartDate(String val) { sStDate = val; }

    public String getEndDate() { return sEdDate; }
    public void setEndDate(String val) { sEdDate = val; }

    public String getInvWord() { return sInvWord; }
    public void setInvWord(String val) { sInvWord = val; }

    public String getStartInvNum() { return sStInvNum; }
    public void setStartInvNum(String val) { sStInvNum = val; }

    public String getEndInvNum() { return sEdInvNum; }
    public void setEndInvNum(String val) { sEdInvNum = val; }

    public int getStatus() { return iStatus; }
    public void setStatus(int val) { iStatus = val; }

    public int getCurrentNum() { return iCurrentNum; }
    public void setCurrentNum(int val) { iCurrentNum = val; }

    public String getCreateDate() { return sCreate_Date; }
    public void setCreateDate(String val) { sCreate_Date = val; }

    /*
        Get Invoice Period from sStDate / sEdDate
     */
    public String getInvoicePeriod() {
        // sStDate format is "yyyyMMdd"
        String sYear = String.valueOf(Integer.parseInt(sStDate.substring(0, 4)) - 1911);
        // The round trip through parseInt removes the leading zero, so month "03" prints as "3".
        String sStMonth = String.valueOf(Integer.parseInt(sStDate.substring(4, 6)));
        String sEdMonth = String.valueOf(Integer.parseInt(sEdDate.substring(4, 6)));

        // With sStDate "20240301" and sEdDate "20240430": 2024 - 1911 = 113, giving "113年3-4月";
        // only the start year is used.
        return sYear + "年" + sStMonth + "-" + sEdMonth + "月";
    }

    /*
        sEdInvNum is the end number of this invoice
        iCurrentNum is the current invoice number
     */
    public int getRemainInvNum() {
        // The count includes the current number, so end "00000100" with current 98 gives 3 (98,
        // 99, 100), and current 101 gives 0.
        return Integer.parseInt(sEdInvNum) - iCurrentNum + 1;
    }
}
