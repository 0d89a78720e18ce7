/*
 * Holds printer control strings as constants. Each is built by String.format with %c, so every
 * number becomes one raw char to append to text sent to the printer. Each six-char constant joins
 * a CH sequence to an EN sequence: doubleWidth is lineWidthCH plus lineWidthEN, doubleHeight is
 * lineHightCH plus lineHightEN, and doubleSize is h1CH plus h1EN.
 */
package com.pelvivo.receiptpter;

public interface Font {
    public static final String bold = String.format("%c%c%c", 0x1B, 0x21, 0x0E);
    public static final String normal = String.format("%c%c%c%c%c%c", 0x1b, 0x21, 0, 0x1c, 0x21, 0);
    public static final String underline = String.format("%c%c%c%c%c%c", 0x1c, 0x2d, 1, 0x1b, 0x2d, 1);

    //小字體=0(預設), 中和白
    public static final String lineHightCH = String.format("%c%c%c", 0x1c, 0x21, 0x08);
    public static final String lineHightEN = String.format("%c%c%c", 0x1b, 0x21, 0x10);
    public static final String lineWidthCH = String.format("%c%c%c", 0x1c, 0x21, 0x04);
    public static final String lineWidthEN = String.format("%c%c%c", 0x1b, 0x21, 0x20);

    //大字體=該值
    public static final String doubleWidth = String.format("%c%c%c%c%c%c", 0x1C, 0x21, 0x04, 0x1B, 0x21, 0x20);
    public static final String doubleHeight = String.format("%c%c%c%c%c%c", 0x1C, 0x21, 0x08, 0x1B, 0x21, 0x10);
    public static final String doubleSize = String.format("%c%c%c%c%c%c", 0x1C, 0x21, 0x0C, 0x1B, 0x21, 0x30);

    public static final String h1CH = String.format("%c%c%c", 0x1C, 0x21, 0x0C);
    public static final String h1EN = String.format("%c%c%c", 0x1B, 0x21, 0x30);

    /**
     * Holds the same six chars as normal.
     */
    public static final String def = String.format("%c%c%c%c%c%c", 0x1B, 0x21, 0, 0x1C, 0x21, 0);
}
