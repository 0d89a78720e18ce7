/*
 * Holds one listed file's header, name and upload status, plus a File built from a dated folder
 * path. The constructor puts uploaded files under ./bak/xml/ and all other files under xml_path.
 */
package com.pelvivo.eiprinter;

import java.io.File;

public class filelist {
	public String header;
	public String filename;
	public File file;
	public boolean status = false;
	public String filepath;

	public filelist() {
	}

	public filelist(String header, String filename, String time, boolean status, String xml_path) {
		this.header = header;
		this.filename = filename;
		this.status = status;
		// uploaded files are looked up in the backup folder
		String xmlFolder = "";
		if (this.status)
			xmlFolder = "./bak/xml/";
		else
			xmlFolder = xml_path;

		// time needs at least 8 chars. Chars 0-3, 4-5 and 6-7 become three nested folders, and a
		// shorter value throws StringIndexOutOfBoundsException.
		this.filepath = xmlFolder + header + "/" + time.substring(0, 4) + "/" + time.substring(4, 6) + "/"
				+ time.substring(6, 8) + "/" + filename;
		this.file = new File(filepath);
		System.out.println(this.status + filepath);

	}

}
