/*
 * Static helpers for timestamps, for moving, deleting and writing files, and for reading a tag's
 * text out of XML. I/O failures are logged through one shared ErrorHandle and returned as false or
 * null instead of being thrown.
 */
package com.pelvivo.eiprinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 共用函式: 時間、檔案搬移、刪除、輸出與XML標籤內容
 */
public class EIFunctions {
	private static ErrorHandle err = new ErrorHandle();

	// 目前時間 yyyy/MM/dd HH:mm:ss
	public static String DateTime() {
		return DateTime("yyyy/MM/dd HH:mm:ss");
	}

	public static String DateTime(String format) {
		return ErrorHandle.DateTime(format);
	}

	// 將fromDir下的檔案name搬到toDir
	public static boolean FileMove(String name, String fromDir, String toDir) {
		File src = new File(fromDir, name);
		if (!src.exists()) {
			return false;
		}
		// The target directory is created first, and a file of the same name already there is
		// replaced.
		File dest = new File(toDir);
		dest.mkdirs();
		try {
			Files.move(src.toPath(), new File(dest, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			err.DebugMsg(DateTime(), "file move " + e.getMessage());
			return false;
		}
	}

	public static boolean FileDel(String path) {
		return new File(path).delete();
	}

	// 以指定編碼將text寫入dir下的name
	public static boolean FileOutPut(String text, String dir, String name, String encoding) {
		File folder = new File(dir);
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
			out.write(text.getBytes(encoding));
			return true;
		} catch (IOException e) {
			err.DebugMsg(DateTime(), "file output " + e.getMessage());
			return false;
		}
	}

	// 取得XML檔中第一個tag的內容, 檔案或tag不存在時為null
	public static String getXMLtagContext(File file, String tag) {
		try {
			// The whole file is read and decoded as UTF-8, whatever the platform default is.
			return getTagContext(new String(Files.readAllBytes(file.toPath()), "utf-8"), tag);
		} catch (IOException e) {
			err.DebugMsg(DateTime(), "xml read " + e.getMessage());
			return null;
		}
	}

	public static String getTagContext(String text, String tag) {
		// DOTALL lets the content span lines, and the lazy group stops at the first closing tag,
		// so text "<A> 12 </A>" with tag "A" yields "12". Null text throws when the matcher is
		// built.
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(text);
		return m.find() ? m.group(1).trim() : null;
	}
}
