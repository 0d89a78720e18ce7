/*
 * Contract for a device link: connect, check the connection, send text or raw bytes, read received
 * bytes and close.
 */
package com.pelvivo.hdif;

import java.util.ArrayList;

public interface IHdif {


    public boolean sendMsg(String message);

    public boolean sendMsg(ArrayList<Byte> message);

    public boolean connection() throws InstantiationException, IllegalAccessException, ClassNotFoundException;

    public boolean isConnection() throws InstantiationException, IllegalAccessException, ClassNotFoundException;

    public void close();

    public ArrayList<Byte> getMsg();

}
