/*
 * Sends printer byte streams through an IHdif port: either one given via setPort, or a
 * LanPortHandle opened on the stored IP at connection time. A queue shared by all instances
 * carries String jobs. put adds a job, and run takes the next one (blocking until one exists),
 * encodes it with a new CommandEsc and sends the bytes. isrun holds what the port's connection
 * call last returned, and close clears it.
 */
package com.pelvivo.receiptpter;

import com.pelvivo.eiprinter.LanPortHandle;
import com.pelvivo.hdif.IHdif;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class ReceiptPrinter implements IHdif {
	private ICommand comm;
	private IHdif port;
	private String ip;
	private boolean isrun = false;
	/**
	 * Static, so every ReceiptPrinter shares one queue. take blocks until an element exists, and
	 * put(null) throws NullPointerException.
	 */
	private static LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();

	public ReceiptPrinter(ICommand comm) {
		this.comm = comm;
	}

	public void setPort(IHdif port) {
		this.port = port;
	}

	public void setIP(String ip) {
		this.ip = ip;
	}

	public boolean sendMsg(String msg) {
		return false;
	}

	public boolean sendMsg(ArrayList<Byte> msg) {
		return port.sendMsg(msg);
	}

	public boolean connection() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		if (this.port != null) {
			return this.isrun = this.port.connection();
		}
		try {
			// The handle is stored before connecting, so if connection() throws, port stays set
			// and the next call takes the branch above instead of building a new one.
			this.port = new LanPortHandle(ip);
			return this.isrun = this.port.connection();
		} catch (UnknownHostException e) {
			System.out.println("Lan UnknownHostException");
			return false;
		} catch (IOException e) {
			System.out.println("Lan IOException");
			return false;
		} catch (NullPointerException e) {
			System.out.println("Lan 連線 失敗 ip:" + this.ip);
			return false;
		}
	}

	public boolean isConnection() {
		return this.isrun;
	}

	public void close() {
		// Cleared before closing, so isConnection reads false even when port is null and close
		// throws.
		this.isrun = false;

		try {
			this.port.close();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	public static void put(Object product) throws InterruptedException {
		queue.put(product);
	}

	public static Object get() throws InterruptedException {
		return queue.take();
	}

	public ArrayList<Byte> getMsg() {
		return this.port.getMsg();
	}

	public boolean run() {
		Object msg = null;

		try {
			if ((msg = get()) != null) {
				CommandEsc en = new CommandEsc();
				// A non-String item throws ClassCastException, caught below, after it has already
				// been removed from the queue. this.comm is not used here.
				ArrayList<Byte> c = en.encode((String)msg);
				System.out.println(this.fConvertByteArrayList2String(c));
				return this.sendMsg(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	public boolean fImageUpload(String sImagePath) {
		return this.sendMsg(this.comm.fImageUpload(sImagePath));
	}

	public String fConvertByteArrayList2String(ArrayList<Byte> tmpArray) {
		StringBuilder sb = new StringBuilder();
		tmpArray.forEach((n) -> {
			// n & 255 turns the signed byte into 0 to 255, so -96 prints as a0 and 10 as 0a.
			sb.append(String.format("%02x", n & 255));
		});
		return sb.toString();
	}
}
