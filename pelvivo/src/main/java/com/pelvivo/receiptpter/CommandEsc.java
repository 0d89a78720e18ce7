/*
 * Turns a receipt template string into printer command bytes, and an image file into a
 * stored-graphic command. encode walks the template with a character stack and cuts out each
 * complete tag, either &name# or &<text>#. It passes that single tag to replaceCode, which appends
 * the matching byte arrays from MC, plus any computed position, size or length bytes, to the
 * shared output list. The printer type from EiprinterData picks model-specific arrays for the
 * paper-size and logo tags, and also picks the graphic format used by fImageUpload, which packs
 * eight pixels per byte through fDotByte. charSizeEncode, setPosX, setPosY and setBarCode rewrite
 * tags inside a string instead of filling a byte list.
 */
package com.pelvivo.receiptpter;

import com.pelvivo.eiprinter.EiprinterData;
import com.pelvivo.eiprinter.ErrorHandle;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Implements ICommand's encode and fImageUpload. No method changes a field, so one instance can
 * encode any number of texts.
 */
public class CommandEsc implements ICommand {
	public int perDotWidth = 125;
	/**
	 * Receives the messages fImageUpload reports when an image file can't be read or converted.
	 */
	public ErrorHandle esc_err = new ErrorHandle();

	// &charsize:0#
	public String charSizeEncode(String text) {

		String command = text;

		// Example: "&charsize:17#" becomes the CHARSIZE bytes followed by the single char with
		// code 17.
		Pattern pattern = Pattern.compile("&charsize:([0-9]+)#");
		Matcher matcher = pattern.matcher(text);

		// The matcher scans the unchanged input while command is rewritten. The n-th match
		// therefore pairs with the n-th replaceFirst, which always hits the earliest tag still
		// present.
		while (matcher.find()) {
			String key = matcher.group().substring(0, matcher.group().length());
			String size = matcher.group(1);
			// Decoding with ISO-8859-1 maps every byte value to the char with the same code, so
			// the command bytes ride through the string unchanged.
			String val = new String(MC.CHARSIZE, StandardCharsets.ISO_8859_1) + String.format("%c", Integer.parseInt(size));

			try {
				// replaceFirst reads '$' and '\' in the replacement as group references or
				// escapes. If the size char is one of these and the call throws, the message goes
				// to stderr and that tag stays in the text.
				command = command.replaceFirst(key, val);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}

		return command;
	}

	// &markimage#
	public String loadMarkImage(String text) {

		// The tag is only removed; nothing is put in its place.
		String command = text.replace("&markimage#", "");

		return command;
	}

	// &posx:20#
	public String setPosX(String text) {
		String command = text;

		Pattern pattern = Pattern.compile("&posx:([0-9]+)#");
		Matcher matcher = pattern.matcher(text);

		while (matcher.find()) {

			String key = matcher.group().substring(0, matcher.group().length());

			String posx = matcher.group(1);

			// The value is sent as two bytes, low byte first. Example: 300 gives NH 1 and NL 44,
			// so the tag becomes the chars 44 then 1. No command prefix is inserted, only the two
			// value bytes.
			int posXPerDot = Integer.parseInt(posx) ;

			int posXNH = posXPerDot / 256;
			int posXNL = posXPerDot % 256;

			// '$' (36) and '\\' (92) are escaped so replaceFirst takes them as plain bytes
			String val = "";
			if (posXNL == '$' || posXNL == '\\'){
			    val += String.format("\\%c", posXNL);
			} else{
			    val += String.format("%c", posXNL);
			}
            if (posXNH == '$' || posXNH == '\\'){
                val += String.format("\\%c", posXNH);
            } else{
                val += String.format("%c", posXNH);
            }
            

			try {
				// On failure the message goes to stderr and this tag is left unreplaced.
				command = command.replaceFirst(key, val);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}

		return command;
	}

	// &posy:20#
	public String setPosY(String text) {
		String command = text;

		Pattern pattern = Pattern.compile("&posy:([0-9]+)#");
		Matcher matcher = pattern.matcher(text);

		while (matcher.find()) {

			String key = matcher.group().substring(0, matcher.group().length());

			String posy = matcher.group(1);

			// Same split as setPosX, low byte first. Example: 512 gives NL 0 and NH 2.
			int posYPerDot = Integer.parseInt(posy) ;

			int posYNH = posYPerDot / 256;
			int posYNL = posYPerDot % 256;

			// '$' (36) and '\\' (92) are escaped so replaceFirst takes them as plain bytes
			String val = "";
            if (posYNL == '$' || posYNL == '\\'){
                val += String.format("\\%c", posYNL);
            } else{
                val += String.format("%c", posYNL);
            }
            if (posYNH == '$' || posYNH == '\\'){
                val += String.format("\\%c", posYNH);
            } else{
                val += String.format("%c", posYNH);
            }
			try {
				command = command.replaceFirst(key, val);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}

		return command;
	}

	// &barcode:ABC123#
	public String setBarCode(String text) {
		String command = text;

		// Only ASCII letters and digits match, so the barcode text itself carries no '$' or '\'
		// into replaceFirst. The text ends up wrapped between the BARCODE and BARCODEEND bytes.
		Pattern pattern = Pattern.compile("&barcode:([0-9A-Za-z]+)#");
		Matcher matcher = pattern.matcher(text);

		while (matcher.find()) {

			String key = matcher.group().substring(0, matcher.group().length());

			String barCodeStr = matcher.group(1);

			String val = new String(MC.BARCODE, StandardCharsets.ISO_8859_1) + barCodeStr
					+ new String(MC.BARCODEEND, StandardCharsets.ISO_8859_1);

			try {
				command = command.replaceFirst(key, val);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}

		return command;
	}
	
	/**
	 * Returns the text unchanged.
	 */
	public String setQrCode1(String text) {
		String command = text;
		
		return command;
	}
	
	/**
	 * Returns the text unchanged.
	 */
	public String setQrCode2(String text) {
		String command = text;
		
		return command;
	}

	// Appends the printer command bytes for every tag found in text.
	public void replaceCode(ArrayList<Byte> binaryList, String text) {
		// A SQLException while building EiprinterData is only printed. The printer type switch
		// below reads from this object.
		EiprinterData EIdata = null;
		try {
			EIdata = new EiprinterData();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		Pattern patternInit = Pattern.compile("&init#");
		Pattern patternPageMode = Pattern.compile("&pagemode#");
		Pattern patternSetUnits = Pattern.compile("&setunits#");

		Pattern patternInvoiceSize = Pattern.compile("&invoicesize#");

        Pattern patternInvoiceSize_Logo = Pattern.compile("&invoicesize_logo#");
		Pattern patternAllowanceSize = Pattern.compile("&allowancesize#");

		Pattern patternBold = Pattern.compile("&bold#");
		Pattern patternNormal = Pattern.compile("&normal#");
		Pattern patternSmooth = Pattern.compile("&smooth#");
		Pattern patternPmprint = Pattern.compile("&pmprint#");
		Pattern patternCut = Pattern.compile("&cut#");
		Pattern patternCash = Pattern.compile("&cash#");
		Pattern patternASB = Pattern.compile("&asb#");
		Pattern patternLoadLogo = Pattern.compile("&loadlogo#");
		Pattern patternPrintLogo = Pattern.compile("&printlogo#");

		Pattern patternPosX = Pattern.compile("&posx:([0-9]+)#");
		Pattern patternPosY = Pattern.compile("&posy:([0-9]+)#");
		Pattern patternCharOfStandard = Pattern
				.compile("&char_standard:([0-9]+)#");
		Pattern patternCharSize = Pattern.compile("&charsize:([0-9]+)#");
		Pattern patternFontType = Pattern.compile("&font:([0-9]+)#");

		Pattern patternLeftMarginStand = Pattern
				.compile("&leftmargin_standard#");

		Pattern patternBarcode = Pattern.compile("&barcode:([0-9A-Za-z]+)#");
		// "(.)*" is greedy and '.' skips line terminators, so a QR tag runs to the last '#' on its
		// line. "&qrcode1:" does not match "&qrcode1_kp210:" because ':' must directly follow the
		// digit.
		Pattern patternQrcode1 = Pattern.compile("&qrcode1:(.)*#");
		Pattern patternQrcode2 = Pattern.compile("&qrcode2:(.)*#");
		
		Pattern patternQrcode1_kp210 = Pattern.compile("&qrcode1_kp210:(.)*#");
        Pattern patternQrcode2_kp210 = Pattern.compile("&qrcode2_kp210:(.)*#");
        
        Pattern patternQrcode1_kp247 = Pattern.compile("&qrcode1_kp247:(.)*#");
        Pattern patternQrcode2_kp247 = Pattern.compile("&qrcode2_kp247:(.)*#");

		Pattern patternStandardMode = Pattern.compile("&standardmode#");
		Pattern patternIniOfStandard = Pattern.compile("&ini#");
		Pattern patternNextLine = Pattern.compile("&nextline#");
		Pattern patternHR = Pattern.compile("&hr#");
		Pattern patternCenter = Pattern.compile("&aligncenter#");
		Pattern patternLeft = Pattern.compile("&alignleft#");
		Pattern patternRight = Pattern.compile("&alignright#");

		// The greedy group makes a string tag end at the last ">#" on its line.
		Pattern patternString = Pattern.compile("&<(.)*>#");

		// Output follows the order of these pattern blocks, not the tags' positions in text: every
		// &init# comes first, then &pagemode#, and so on. encode passes one tag per call, so its
		// output keeps template order. Each find loop emits the bytes once per occurrence.
		Matcher matcher = patternInit.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < MC.Init.length; i++) {
				binaryList.add(MC.Init[i]);
			}
		}

		matcher = patternPageMode.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < MC.PAGEMODE.length; i++) {
				binaryList.add(MC.PAGEMODE[i]);
			}
		}
		matcher = patternStandardMode.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < MC.STANDARDMODEPRINT.length; i++) {
				binaryList.add(MC.STANDARDMODEPRINT[i]);
			}
		}
		matcher = patternIniOfStandard.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < MC.INI.length; i++) {
				binaryList.add(MC.INI[i]);
			}
		}
		matcher = patternHR.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < MC.HR.length; i++) {
				binaryList.add(MC.HR[i]);
			}
		}
		matcher = patternLeft.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < MC.ALIGNLEFT.length; i++) {
				binaryList.add(MC.ALIGNLEFT[i]);
			}
		}
		matcher = patternRight.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < MC.ALIGNRIGHT.length; i++) {
				binaryList.add(MC.ALIGNRIGHT[i]);
			}
		}
		matcher = patternNextLine.matcher(text);
		// Each &nextline# emits the LF bytes and then the CR bytes.
		while (matcher.find()) {

			// Linefeed
			for (int i = 0; i < MC.LF.length; i++) {
				binaryList.add(MC.LF[i]);
			}
			// CR
			for (int i = 0; i < MC.CR.length; i++) {
				binaryList.add(MC.CR[i]);
			}
		}

		// set units
		matcher = patternSetUnits.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < MC.SETUNITS.length; i++) {
				binaryList.add(MC.SETUNITS[i]);
			}
		}
		// Types 0 to 4 handle &invoicesize#, &allowancesize# and &printlogo# with their own
		// arrays; type 1 also handles &invoicesize_logo#. Type 5 handles only &printlogo#. Any
		// other type emits nothing for these tags.
		switch (EIdata.getPrinterType()) {
		case 0:
			matcher = patternInvoiceSize.matcher(text);
			while (matcher.find()) {
				for (int i = 0; i < MC.INVOICESIZE_HPRT_805.length; i++) {
					binaryList.add(MC.INVOICESIZE_HPRT_805[i]);
				}
			}
			matcher = patternAllowanceSize.matcher(text);
			while (matcher.find()) {
				for (int i = 0; i < MC.ALLOWANCESIZE_HPRT_805.length; i++) {
					binaryList.add(MC.ALLOWANCESIZE_HPRT_805[i]);
				}
			}
			matcher = patternPrintLogo.matcher(text);
			while (matcher.find()) {
				for (int i = 0; i < MC.printLogo_hprt.length; i++) {
					binaryList.add(MC.printLogo_hprt[i]);
				}
			}
			break;
		case 1:
			matcher = patternInvoiceSize.matcher(text);
			while (matcher.find()) {
				for (int i = 0; i < MC.INVOICESIZE_QX3.length; i++) {
					binaryList.add(MC.INVOICESIZE_QX3[i]);
				}
			}
			
            // "&invoicesize#" cannot match this tag because '#' must follow "size". Only type 1
            // emits anything for it.
            matcher = patternInvoiceSize_Logo.matcher(text);
            while (matcher.find()) {
                for (int i = 0; i < MC.INVOICESIZE_QX3_Logo.length; i++) {
                    binaryList.add(MC.INVOICESIZE_QX3_Logo[i]);
                }
            }
            
			matcher = patternAllowanceSize.matcher(text);
			while (matcher.find()) {
				for (int i = 0; i < MC.ALLOWANCESIZE_QX3.length; i++) {
					binaryList.add(MC.ALLOWANCESIZE_QX3[i]);
				}
			}
			matcher = patternPrintLogo.matcher(text);
			while (matcher.find()) { 
				for (int i = 0; i < MC.printLogo_QX3.length; i++) {
					binaryList.add(MC.printLogo_QX3[i]);
				}
			}
			break;
		case 2:
			matcher = patternInvoiceSize.matcher(text);
			while (matcher.find()) {
				for (int i = 0; i < MC.INVOICESIZE_EPSON.length; i++) {
					binaryList.add(MC.INVOICESIZE_EPSON[i]);
				}
			}
			matcher = patternAllowanceSize.matcher(text);
			while (matcher.find()) {
				for (int i = 0; i < MC.ALLOWANCESIZE_EPSON.length; i++) {
					binaryList.add(MC.ALLOWANCESIZE_EPSON[i]);
				}
			}
			matcher = patternPrintLogo.matcher(text);
			while (matcher.find()) {
				for (int i = 0; i < MC.printLogo_epson.length; i++) {
					binaryList.add(MC.printLogo_epson[i]);
				}
			}
			break;
		case 3:
			matcher = patternInvoiceSize.matcher(text);
			while (matcher.find()) {
				for (int i = 0; i < MC.INVOICESIZE_BPT3B.length; i++) {
					binaryList.add(MC.INVOICESIZE_BPT3B[i]);
				}
			}
			matcher = patternAllowanceSize.matcher(text);
			while (matcher.find()) {
				for (int i = 0; i < MC.ALLOWANCESIZE_BPT3B.length; i++) {
					binaryList.add(MC.ALLOWANCESIZE_BPT3B[i]);
				}
			}
			matcher = patternPrintLogo.matcher(text);
			while (matcher.find()) {
				for (int i = 0; i < MC.printLogo_bp3b.length; i++) {
					binaryList.add(MC.printLogo_bp3b[i]);
				}
			}
			break;
		case 4:
			matcher = patternInvoiceSize.matcher(text);
			while (matcher.find()) {
				for (int i = 0; i < MC.INVOICESIZE_KP210H.length; i++) {
					binaryList.add(MC.INVOICESIZE_KP210H[i]);
				}
			}
			matcher = patternAllowanceSize.matcher(text);
			while (matcher.find()) {
				for (int i = 0; i < MC.ALLOWANCESIZE_KP210H.length; i++) {
					binaryList.add(MC.ALLOWANCESIZE_KP210H[i]);
				}
			}
			matcher = patternPrintLogo.matcher(text);
			while (matcher.find()) {
				for (int i = 0; i < MC.printLogo_KP210.length; i++) {
					binaryList.add(MC.printLogo_KP210[i]);
				}
			}
			break;
		case 5:
			matcher = patternPrintLogo.matcher(text);
			while (matcher.find()) {
				for (int i = 0; i < MC.printLogo_KP247.length; i++) {
					binaryList.add(MC.printLogo_KP247[i]);
				}
			}
			break;
		default:
			break; 
		}

		matcher = patternBold.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < MC.EMPHSIZE.length; i++) {
				binaryList.add(MC.EMPHSIZE[i]);
			}
		}

		matcher = patternNormal.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < MC.NORMALSIZE.length; i++) {
				binaryList.add(MC.NORMALSIZE[i]);
			}
		}

		matcher = patternCenter.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < MC.ALIGNCENTER.length; i++) {
				binaryList.add(MC.ALIGNCENTER[i]);
			}
		}

		matcher = patternSmooth.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < MC.SMOOTH.length; i++) {
				binaryList.add(MC.SMOOTH[i]);
			}
		}

		matcher = patternPmprint.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < MC.PAGEMODEPRINT.length; i++) {
				binaryList.add(MC.PAGEMODEPRINT[i]);
			}
		}

		matcher = patternCut.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < MC.CUTPAPER.length; i++) {
				binaryList.add(MC.CUTPAPER[i]);
			}
		}

		matcher = patternCash.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < MC.CASHDRAW.length; i++) {
				binaryList.add(MC.CASHDRAW[i]);
			}
		}

		matcher = patternASB.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < MC.ASB.length; i++) {
				binaryList.add(MC.ASB[i]);
			}
		}

		matcher = patternPosX.matcher(text);
		while (matcher.find()) {
			String key = matcher.group().substring(0, matcher.group().length());

			String posx = matcher.group(1);
			// Emits POSX followed by the low and high byte. Example: "&posx:300#" gives POSX, 44,
			// 1.
			int posXPerDot = Integer.parseInt(posx);
			int posXNH = posXPerDot / 256;
			int posXNL = posXPerDot % 256;

			for (int i = 0; i < MC.POSX.length; i++) {
				binaryList.add(MC.POSX[i]);
			}
			binaryList.add((byte) posXNL);
			binaryList.add((byte) posXNH);
		}

		matcher = patternPosY.matcher(text);
		while (matcher.find()) {

			String key = matcher.group().substring(0, matcher.group().length());

			String posy = matcher.group(1);

			// Same layout as posx: POSY, then low byte, then high byte.
			int posYPerDot = Integer.parseInt(posy);

			int posYNH = posYPerDot / 256;
			int posYNL = posYPerDot % 256;

			for (int i = 0; i < MC.POSY.length; i++) {
				binaryList.add(MC.POSY[i]);
			}
			binaryList.add((byte) posYNL);
			binaryList.add((byte) posYNH);
		}

		matcher = patternCharSize.matcher(text);
		while (matcher.find()) {

			String key = matcher.group().substring(0, matcher.group().length());

			String size = matcher.group(1);

			for (int i = 0; i < MC.CHARSIZE.length; i++) {
				binaryList.add(MC.CHARSIZE[i]);
			}
			// The cast keeps only the low 8 bits of the number, so a size of 257 sends 1. The font
			// and standard-char blocks below behave the same way.
			binaryList.add((byte) Integer.parseInt(size));

		}

		matcher = patternFontType.matcher(text);
		while (matcher.find()) {

			String key = matcher.group().substring(0, matcher.group().length());

			String size = matcher.group(1);

			for (int i = 0; i < MC.FONTTYPE.length; i++) {
				binaryList.add(MC.FONTTYPE[i]);
			}
			binaryList.add((byte) Integer.parseInt(size));

		}

		matcher = patternCharOfStandard.matcher(text);
		while (matcher.find()) {
			String key = matcher.group().substring(0, matcher.group().length());

			String size = matcher.group(1);

			for (int i = 0; i < MC.CHAROFSTANDARD.length; i++) {
				binaryList.add(MC.CHAROFSTANDARD[i]);
			}
			binaryList.add((byte) Integer.parseInt(size));
		}

		matcher = patternLeftMarginStand.matcher(text);
		while (matcher.find()) {
			for (int i = 0; i < MC.LEFTMARGINSTANDARD.length; i++) {
				binaryList.add(MC.LEFTMARGINSTANDARD[i]);
			}
		}

		matcher = patternBarcode.matcher(text);
		while (matcher.find()) {
			String key = matcher.group().substring(0, matcher.group().length());

			String barCodeStr = matcher.group(1);

			for (int i = 0; i < MC.BARCODE.length; i++) {
				binaryList.add(MC.BARCODE[i]);
			}

			// The pattern allows only ASCII letters and digits, so casting each char to byte
			// yields its ASCII code.
			char[] charArray = barCodeStr.toCharArray();

			for (int i = 0; i < charArray.length; i++) {
				binaryList.add((byte) charArray[i]);
			}

			for (int i = 0; i < MC.BARCODEEND.length; i++) {
				binaryList.add(MC.BARCODEEND[i]);
			}
		}

		matcher = patternQrcode1.matcher(text);
		while (matcher.find()) {
			byte[] binary;
			try {
				// Offset 9 is the length of "&qrcode1:". The end index drops the closing '#'.
				String pstr = matcher.group(0).substring(9,
						matcher.group().length() - 1);
				for (int i = 0; i < MC.QRCODE.length; i++) {
					binaryList.add(MC.QRCODE[i]);
				}
				binary = pstr.getBytes("UTF-8");
				// The length field is the UTF-8 byte count plus 3, sent low byte first. Example: a
				// 20-byte payload gives 23, 0. Non-ASCII text counts by encoded bytes, not chars.
				int qrXNH = (binary.length + 3) / 256;
				int qrXNL = (binary.length + 3) % 256;

				binaryList.add((byte) qrXNL);
				binaryList.add((byte) qrXNH);

				for (int i = 0; i < MC.QRFN.length; i++) {
					binaryList.add(MC.QRFN[i]);
				}

				for (int i = 0; i < binary.length; i++) {
					binaryList.add(binary[i]);
				}

				// Concatenating the array prints its type and hash code, not its contents.
				System.out.println("qrcode1: " + binary + " the size: "
						+ binary.length);

				for (int i = 0; i < MC.QRCODEEND.length; i++) {
					binaryList.add(MC.QRCODEEND[i]);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		matcher = patternQrcode2.matcher(text);
		while (matcher.find()) {
			byte[] binary;
			try {
				// "&qrcode2:" is also 9 chars long, so the same offset applies.
				String pstr = matcher.group(0).substring(9,
						matcher.group().length() - 1);
				for (int i = 0; i < MC.QRCODE.length; i++) {
					binaryList.add(MC.QRCODE[i]);
				}

				binary = pstr.getBytes("UTF-8");

				int qrXNH = (binary.length + 3) / 256;
				int qrXNL = (binary.length + 3) % 256;

				binaryList.add((byte) qrXNL);
				binaryList.add((byte) qrXNH);

				for (int i = 0; i < MC.QRFN.length; i++) {
					binaryList.add(MC.QRFN[i]);
				}

				for (int i = 0; i < binary.length; i++) {
					binaryList.add(binary[i]);
				}

				for (int i = 0; i < MC.QRCODEEND.length; i++) {
					binaryList.add(MC.QRCODEEND[i]);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		matcher = patternQrcode1_kp210.matcher(text);
        while (matcher.find()) {
            byte[] binary;
            try {
                // Offset 15 is the length of "&qrcode1_kp210:".
                String pstr = matcher.group(0).substring(15,
                        matcher.group().length() - 1);
                // Same layout as the plain QR tag: start bytes, length plus 3 low byte first,
                // function bytes, payload, end bytes. Only the arrays are the KP210 ones.
                for (int i = 0; i < MC.QRCODE_KP210.length; i++) {
                    binaryList.add(MC.QRCODE_KP210[i]);
                }
                binary = pstr.getBytes("UTF-8");
                int qrXNH = (binary.length + 3) / 256;
                int qrXNL = (binary.length + 3) % 256;

                binaryList.add((byte) qrXNL);
                binaryList.add((byte) qrXNH);

                for (int i = 0; i < MC.QRFN_KP210.length; i++) {
                    binaryList.add(MC.QRFN_KP210[i]);
                }

                for (int i = 0; i < binary.length; i++) {
                    binaryList.add(binary[i]);
                }

                System.out.println("qrcode1: " + binary + " the size: "
                        + binary.length);

                for (int i = 0; i < MC.QRCODEEND_KP210.length; i++) {
                    binaryList.add(MC.QRCODEEND_KP210[i]);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        matcher = patternQrcode2_kp210.matcher(text);
        while (matcher.find()) {
            byte[] binary;
            try {
                String pstr = matcher.group(0).substring(15,
                        matcher.group().length() - 1);
                for (int i = 0; i < MC.QRCODE_KP210.length; i++) {
                    binaryList.add(MC.QRCODE_KP210[i]);
                }

                binary = pstr.getBytes("UTF-8");

                int qrXNH = (binary.length + 3) / 256;
                int qrXNL = (binary.length + 3) % 256;

                binaryList.add((byte) qrXNL);
                binaryList.add((byte) qrXNH);

                for (int i = 0; i < MC.QRFN_KP210.length; i++) {
                    binaryList.add(MC.QRFN_KP210[i]);
                }

                for (int i = 0; i < binary.length; i++) {
                    binaryList.add(binary[i]);
                }

                for (int i = 0; i < MC.QRCODEEND_KP210.length; i++) {
                    binaryList.add(MC.QRCODEEND_KP210[i]);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        
        matcher = patternQrcode1_kp247.matcher(text);
        while (matcher.find()) {
            byte[] binary;
            
            try {
                // "&qrcode1_kp247:" is also 15 chars long.
                String pstr = matcher.group(0).substring(15,
                        matcher.group().length() - 1);
                
                for (int i = 0; i < MC.QRCODE1_KP247_START.length; i++) {
                    binaryList.add(MC.QRCODE1_KP247_START[i]);
                }
                binary = pstr.getBytes("UTF-8");
                // This tag sends the plain payload length with the high byte first, and no end
                // array follows the payload. Example: 300 bytes gives 1, 44.
                int qrXNH = (binary.length) / 256;
                int qrXNL = (binary.length) % 256;

                binaryList.add((byte) qrXNH);
                binaryList.add((byte) qrXNL);

                for (int i = 0; i < MC.QRCODE_KP247_MID.length; i++) {
                    binaryList.add(MC.QRCODE_KP247_MID[i]);
                }

                for (int i = 0; i < binary.length; i++) {
                    binaryList.add(binary[i]);
                }

                System.out.println("qrcode1: " + binary + " the size: "
                        + binary.length);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        
        matcher = patternQrcode2_kp247.matcher(text);
        while (matcher.find()) {
            byte[] binary;
            try {
                String pstr = matcher.group(0).substring(15,
                        matcher.group().length() - 1);
                for (int i = 0; i < MC.QRCODE2_KP247_START.length; i++) {
                    binaryList.add(MC.QRCODE2_KP247_START[i]);
                }

                binary = pstr.getBytes("UTF-8");

                // Unlike the qrcode1_kp247 block, this one adds 3 before splitting. The high byte
                // still goes first.
                int qrXNH = (binary.length + 3) / 256;
                int qrXNL = (binary.length + 3) % 256;

                binaryList.add((byte) qrXNH);
                binaryList.add((byte) qrXNL);

                for (int i = 0; i < MC.QRCODE_KP247_MID.length; i++) {
                    binaryList.add(MC.QRCODE_KP247_MID[i]);
                }

                for (int i = 0; i < binary.length; i++) {
                    binaryList.add(binary[i]);
                }

                System.out.println("qrcode2: "+binary + " the size: "+ binary.length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

		matcher = patternString.matcher(text);
		while (matcher.find()) {
			byte[] binary;
			// Offsets 2 and length-2 drop "&<" and ">#", so "&<Total>#" sends "Total". getBytes()
			// uses the platform default charset, unlike the UTF-8 QR payloads.
			String pstr = matcher.group(0).substring(2,
					matcher.group().length() - 2);
			binary = pstr.getBytes();
			for (int i = 0; i < binary.length; i++) {
				binaryList.add(binary[i]);
			}
		}

	}

	/**
	 * Maps a length to a size from 4 to 7, with shorter lengths getting larger sizes: 1–17 gives
	 * 7, 18–32 gives 6, 33–53 gives 5. Everything else, including 0, negatives and values over
	 * 133, gives 4. Example: 40 gives 5.
	 */
	public int QRsize(int qrlength) {
		if (1 <= qrlength && qrlength <= 17)
			return 7;

		else if (18 <= qrlength && qrlength <= 32)
			return 6;

		else if (33 <= qrlength && qrlength <= 53)
			return 5;

		else if (54 <= qrlength && qrlength <= 133)
			return 4;
		return 4;

	}

	/**
	 * Returns a new list holding the bytes of each tag, in the order the tags close in text.
	 */
	@Override
	public ArrayList<Byte> encode(String text) {

		ArrayList<Byte> binary = new ArrayList<Byte>();

		int len = text.length();

		Stack<Character> stack = new Stack<Character>();
		
		// a tag runs from the first open '&' to the last '#' before the next '&',
		// a string tag &<...># ends only at ">#"; other '&' and '#' stay text
		for (int i = 0; i < len; i++) {
			Character ch = text.charAt(i);
			
			switch (ch) {
			case '#':
				// Example for "&<a#b>#": at the first '#' no later '&' exists, and the last '#' is
				// at index 6, so this '#' is pushed as text. At index 6 the tag starts with '<'
				// and the stack top is '>', so "&<a#b>#" goes to replaceCode whole.
				int start = stack.indexOf('&');
				int next = text.indexOf('&', i + 1);
				if (start < 0 || text.lastIndexOf('#', next < 0 ? len : next) != i
						|| (start + 1 < stack.size() && stack.get(start + 1).equals('<') && !stack.peek().equals('>'))) {
					stack.push(ch);
					break;
				}
				String tmp = "";
				// Pops everything above the first '&' and prepends it, rebuilding the tag body in
				// original order: "&bold#" yields tmp "bold". Chars below that '&' stay on the
				// stack.
				while (stack.size() > start + 1) {
					tmp = stack.pop() + tmp;
				}
				replaceCode(binary, "&" + tmp + "#");
				// pop '&'
				stack.pop();
				break;
			default:
				stack.push(ch);
			}

		}

		// print the stack
		while (!stack.isEmpty()) {
			System.out.println(stack.pop());
		}

		charSizeEncode(text);

		return binary;
	}

	// 將LOGO圖檔轉為定義NV圖形的指令, 依發票機型號使用GS ( L <Function 67>或FS q
	@Override
	public ArrayList<Byte> fImageUpload(String sImagePath) {

		// Result is one complete define command, or an empty list when the file can't be read, the
		// printer type is unhandled, or an IOException or SQLException occurs.
		ArrayList<Byte> binary = new ArrayList<Byte>();
		try {
			BufferedImage img = ImageIO.read(new File(sImagePath));
			// ImageIO.read returns null when no installed reader accepts the file. That case is
			// reported and the empty list is returned.
			if (img == null) {
				esc_err.DebugMsg("", "無法讀取LOGO圖檔: " + sImagePath);
				return binary;
			}
			int w = img.getWidth();
			int h = img.getHeight();
			byte[] logo;
			// Builds a fresh EiprinterData to read the printer type; a SQLException from it is
			// caught below.
			switch (new EiprinterData().getPrinterType()) {
			case 0:
				logo = MC.printLogo_hprt;
				break;
			case 2:
				logo = MC.printLogo_epson;
				break;
			case 3:
				logo = MC.printLogo_bp3b;
				break;
			case 1:
			case 4:
			case 5:
				// FS q n xL xH yL yH d1...dk: 以8點為單位, 資料逐行(column)由左而右, 每行由上而下
				int x = (w + 7) / 8;
				int y = (h + 7) / 8;
				// Sends 28, 113, then the count 1, then x and y, each low byte first: 13, 0, 7, 0
				// for the example.
				addBytes(binary, 28, 113, 1, x % 256, x / 256, y % 256, y / 256);
				// Walks x*8 columns left to right and steps down each column 8 dots at a time. The
				// 100×50 example yields 104 × 7 = 728 data bytes, with dots past the image edge
				// padded as white.
				for (int i = 0; i < x * 8; i++) {
					for (int j = 0; j < y * 8; j += 8) {
						binary.add(fDotByte(img, i, j, 0, 1));
					}
				}
				// Returns here, so the GS ( L block below runs only for types 0, 2 and 3.
				return binary;
			default:
				return binary;
			}
			// GS ( L pL pH m fn a kc1 kc2 b xL xH yL yH c d1...dk: 資料逐列(raster)由上而下, 每列由左而右
			int iRowBytes = (w + 7) / 8;
			int p = 11 + iRowBytes * h;
			// kc1 and kc2 come from indexes 7 and 8 of the same logo-print array that &printlogo#
			// emits for this model. Width and height are given in dots, low byte first.
			addBytes(binary, 29, 40, 76, p % 256, p / 256, 48, 67, 48, logo[7], logo[8], 1, w % 256, w / 256,
					h % 256, h / 256, 49);
			// Rows run top to bottom. Each row is read in 8-pixel steps across iRowBytes*8
			// columns, producing iRowBytes bytes per row.
			for (int j = 0; j < h; j++) {
				for (int i = 0; i < iRowBytes * 8; i += 8) {
					binary.add(fDotByte(img, i, j, 1, 0));
				}
			}
		} catch (IOException | SQLException e) {
			esc_err.DebugMsg("", "LOGO圖檔轉換失敗: " + sImagePath + " " + e.getMessage());
			// Clearing the list ensures a partly built command is never returned.
			binary.clear();
		}
		return binary;
	}

	/**
	 * Each int is cast to byte, keeping its low 8 bits, so callers pass values already split into
	 * low and high bytes.
	 */
	private void addBytes(ArrayList<Byte> binary, int... values) {
		for (int v : values) {
			binary.add((byte) v);
		}
	}

	// 由(x, y)起沿(dx, dy)方向取8點組成一個位元組, 第一點為最高位元, 黑點為1, 超出圖檔範圍為白點
	private byte fDotByte(BufferedImage img, int x, int y, int dx, int dy) {
		int b = 0;
		for (int k = 0; k < 8; k++) {
			int px = x + k * dx;
			int py = y + k * dy;
			// Shifting before setting the bit leaves the first sample in bit 7 after eight steps.
			b <<= 1;
			// The check covers only the upper edges of the image; callers pass non-negative start
			// points with steps of 0 or 1.
			if (px < img.getWidth() && py < img.getHeight()) {
				int argb = img.getRGB(px, py);
				// Integer-weighted luminance in the range 0–255. A dot is black only if alpha is
				// at least 128 and luminance is below 128, so transparent pixels print white.
				// Example: opaque 0x404040 gives luminance 64 and sets the bit.
				int lum = (299 * ((argb >> 16) & 0xFF) + 587 * ((argb >> 8) & 0xFF) + 114 * (argb & 0xFF)) / 1000;
				if ((argb >>> 24) >= 128 && lum < 128) {
					b |= 1;
				}
			}
		}
		return (byte) b;
	}

}
