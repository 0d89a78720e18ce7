/*
 * Contract for turning text, or the file named by fAddress, into command byte lists.
 */
package com.pelvivo.receiptpter;

import java.util.ArrayList;

public interface ICommand {
    public ArrayList<Byte> encode(String input);
    public ArrayList<Byte> fImageUpload(String fAddress);

}
