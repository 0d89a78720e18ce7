/*
 * Sends raw data to a printer over TCP port 9100 as an IHdif device. The constructor connects at
 * once, and each sendMsg reconnects first whenever isConnect is false, writes, flushes and waits
 * 500 ms. The String overload then always closes the socket, while the byte-list overload leaves
 * it open after a successful write so that getMsg can read the reply from the same connection.
 * Failures are reported through lan_err instead of being thrown, and isConnect is the shared flag
 * that connection() sets and close() clears.
 */
package com.pelvivo.eiprinter;

import com.pelvivo.hdif.IHdif;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class LanPortHandle implements IHdif
{
	private String ip_address = "";
	private final int port = 9100;
	protected boolean isConnect = false;
	private OutputStream os;
	private DataInputStream dis;
	private Socket socket = null; 
	public ErrorHandle lan_err = new ErrorHandle();
	
	public LanPortHandle(String ip)throws UnknownHostException,IOException 
	{
		// The address must be set before connection() runs, since it is used as the connect
		// target.
		ip_address = ip;
		try {
			connection();
		} catch (InstantiationException e) {
			lan_err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
		} catch (IllegalAccessException e) {
			lan_err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
		} catch (ClassNotFoundException e) {
			lan_err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
		}
	}
	
	public void setIP(String ip){
		// Only takes effect on the next connection(); an open socket stays with its old address.
		this.ip_address = ip;
	}
	
	@Override
	public boolean sendMsg(String msg)
	{
		try {
				if(!isConnect) connection();
			} catch (InstantiationException e) {
				lan_err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
			} catch (IllegalAccessException e) {
				lan_err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
			} catch (ClassNotFoundException e) {
				lan_err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
			}
		if(!isConnect) return false;
		
		try {
			// getBytes() without arguments encodes with the platform's default charset.
			os.write(msg.getBytes());
			os.flush();
			// The 500 ms pause gives the printer time to take the data before the socket is
			// closed.
			Thread.sleep(500);
		} catch (IOException e) {
			lan_err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
			// On a write error the socket is closed so that the next send reconnects.
			close();
			return false;
		} catch (InterruptedException e) {
			lan_err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
		} 
		close();
		return true;
	}

	@Override
	public boolean sendMsg(ArrayList<Byte> msg)
	{	
		try {
			if(!isConnect) connection();
		} catch (InstantiationException e) {
			lan_err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
		} catch (IllegalAccessException e) {
			lan_err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
		} catch (ClassNotFoundException e) {
			lan_err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
		}	
		if(!isConnect) return false;
		
		try {			
			// Unboxes the list into a byte array so it can be written in a single call.
			byte[] data = new byte[msg.size()];
			int idx = 0;
			for(byte d : msg)
			{
				data[idx++] = d;
			}
			os.write(data);
			os.flush(); 
			Thread.sleep(500);
			// A successful write returns here with the connection still open; the close below runs
			// only after an interrupted sleep.
			return true;
		} catch (IOException e) {
			lan_err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
			close();
			return false;
		} catch (InterruptedException e) {
			lan_err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
		} 
		close();
		return true;
	}

	@Override
	public boolean connection() throws InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		try
		{
			this.socket = new Socket();
			// Waits at most 2000 ms to connect, and reads then time out after 1500 ms.
			this.socket.connect(new InetSocketAddress(ip_address, port), 2000);
			this.socket.setSoTimeout(1500);
			this.os = socket.getOutputStream();  //接取網路字串輸出端
			this.dis = new DataInputStream(socket.getInputStream());
			this.isConnect = true;
		}catch(UnknownHostException e){
			lan_err.ErrorPop("un "+e.getMessage());
			this.isConnect = false;
		}catch(IOException e){
			// Tells the user the invoice printer could not be reached and to check the IP address
			// and subnet.
			lan_err.ErrorPop("無法連線至該發票機, 請確認IP和網段是否正確");
			this.isConnect = false;
		}catch(Exception e){
			// Other exceptions only show a message and leave isConnect unchanged.
			lan_err.ErrorPop("E"+e.getMessage());
		}
		
		return this.isConnect;
	}

	@Override
	public boolean isConnection()
	{
		
		return this.isConnect;
	}

	@Override
	public void close()
	{
		// Cleared first so that the next send reconnects, even if closing the streams fails.
		this.isConnect = false;
		try {
			if(socket != null)
			{
				this.os.flush();
				this.os.close();
				this.dis.close();
				lan_err.DebugMsg(EIFunctions.DateTime(), ""+socket.getPort()+" closed");
				socket.close();
			}
		} catch (IOException e) {
			lan_err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
		}
	}
	
	@Override
	public ArrayList<Byte> getMsg()
	{
		// TCP
	    try{        
	        ArrayList<Byte> data = new ArrayList<Byte>();
	        // Reads only the bytes that available() reports, so it returns an empty list if the
	        // reply has not arrived yet and null after an I/O error.
	        int datacount = dis.available();
	        while(datacount>0){
	        	data.add(dis.readByte());
	        	datacount--;
	        }
	        return data;
	    }catch(IOException e){
	    	lan_err.DebugMsg(EIFunctions.DateTime(), "Lan exception: "+e.getMessage());	        
	    }
		return null;		
	}
	
}
