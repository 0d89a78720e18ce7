/*
 * One field row of the layout editor: a Swing checkbox for whether the field is used, a label with
 * the field name, which DataTXTForm also uses as the field's key in the saved file, and a text
 * field holding its line number as two-digit text. Validation messages go to this row's own err.
 */
package com.pelvivo.eiprinter;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DataTXTItem {
    public JCheckBox CheckBox;
    public JLabel Label;
    public JTextField Index;
    
    public ErrorHandle err = new ErrorHandle();
    
    public DataTXTItem (
            boolean checked , int index, String context) {
        CheckBox = new JCheckBox();
        CheckBox.setSelected(checked);
        
        // 5 becomes '05', the width DataTXTForm reads back from characters 2 and 3.
        Index = new JTextField(String.format("%02d",index));
        
        Label = new JLabel(context);
    }
    public DataTXTItem (
            boolean checked , String context) {
        CheckBox = new JCheckBox();
        CheckBox.setSelected(checked);
        
        // Rows built this way carry no line number, so setItem only changes the checkbox.
        Index = null;
        
        Label = new JLabel(context);
    }
    public void setItem (boolean checked, int index) {
        CheckBox.setSelected(checked);
        if(Index != null)
            Index.setText(String.format("%02d",index));
    }
        
    //check is not empty option
    public boolean isOptionNormal () {
        //Index can be null;
        if(CheckBox == null ||  Label == null) 
            return true;
        else if(Index == null) {
            return true;
        }
        // Unchecked rows always pass; a checked row needs non-empty, numeric, non-zero text, so
        // '00' fails and '07' passes.
        try {
            if(!CheckBox.isSelected())
                return true;
            else if (Index.getText().length() == 0) { 
                err.ErrorCollect(Label.getText() + "不可空白");
                return false;
            }
            else if (Integer.valueOf(Index.getText()) == 0) {
                err.ErrorCollect("必要和勾選項目"+Label.getText()+"不可為0");
                return false;
            }
            return true;
        } catch (NumberFormatException e) { 
            err.ErrorCollect("勾選之項目" + Label.getText() + "行數必須為數字");
            return false;
        }
    }
    
    /**
     * Non-numeric text records an error and yields 0, the same value unused rows hold.
     */
    public int getIndex() {
        try {
            return Integer.valueOf(Index.getText());
        }
        catch ( NumberFormatException e) {
            err.ErrorCollect(Label.getText()+"行數應為數字");
            return 0;
        }
    }
    public boolean getChecked() {
        return CheckBox.isSelected();
    }
}
