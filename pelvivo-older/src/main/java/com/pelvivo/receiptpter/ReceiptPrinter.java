/*
 * Wraps another IHdif port and forwards byte sends, connection, reads and closing to it. It also
 * drains a static queue of String jobs. put and get use one LinkedBlockingQueue shared by every
 * instance. run takes one job, blocking until one exists, encodes it with CommandEsc and sends the
 * bytes through the port. Call setPort before the forwarding methods, which dereference port
 * directly.
 */
package com.pelvivo.receiptpter;

import com.pelvivo.hdif.IHdif;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class ReceiptPrinter  implements IHdif {
	private IHdif  port;
	private ICommand comm;

	private static LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
	private boolean isrun=false;

	public ReceiptPrinter(ICommand comm){
		this.comm=comm;
	}

	public void setPort(IHdif port) {
		this.port = port;
	}

	@Override
	public boolean sendMsg(String msg) {
		return false;
	}

	
	@Override
	public boolean sendMsg(ArrayList<Byte> msg) {
		return port.sendMsg(msg);
	}

	@Override
	public boolean connection() throws InstantiationException, IllegalAccessException, ClassNotFoundException {

		// Caches the port's answer so isConnection can report it without querying the port.
		return isrun = port.connection();
	}

	@Override
	public boolean isConnection() {
 
		return isrun;
	}

	@Override
	public void close() {
		isrun=false;
		try {
			port.close();
		}
		catch(NullPointerException e){
			e.printStackTrace();
		}
	}

	public static void put(Object product) throws InterruptedException {
		queue.put(product);
	}

	public static Object get() throws InterruptedException {
		return queue.take();
	}
 
	@Override
	public ArrayList<Byte> getMsg() {

		return port.getMsg();
	}
	public boolean run() {
	
		Object msg = null;
		try {
			if ( (msg = get()) != null) {
				CommandEsc esc=new CommandEsc();
				ArrayList<Byte> c=esc.encode((String)msg);
				
				return sendMsg(c);
				
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}	

	public void fImageUpload(String sImagePath) {
		sendMsg(comm.fImageUpload(sImagePath));
	} 
	 

}
