/*
 * Builds the text of an invoice QR code and holds an AES/CBC/PKCS5Padding cipher for encoding and
 * decoding with Base64. The key comes from the constructor as hex, and the IV is parsed from the
 * SPEC_KEY constant.
 */
package com.pelvivo.receiptpter;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class InvoiceQRCreater {

    private static final String TYPE_SPEC = "AES"; //sec引擎  AES
    private static final String TYPE_INIT = "AES/CBC/PKCS5Padding";
    private static final String SPEC_KEY = "Dt8lyToo17X/XkXaQvihuA==";

    private SecretKeySpec secretKeySpec;
    private Cipher cipher; //加解密引擎
    private IvParameterSpec ivParameterSpec = new IvParameterSpec(DatatypeConverter.parseBase64Binary(SPEC_KEY));

    public InvoiceQRCreater(String key) throws Exception {
        // Each pair of hex digits gives one key byte. AES needs 16, 24 or 32 bytes, and any other
        // length fails only later, when cipher.init runs.
        secretKeySpec = new SecretKeySpec(DatatypeConverter.parseHexBinary(key), TYPE_SPEC);
        cipher = Cipher.getInstance(TYPE_INIT);
    }

    public String encode(String input, String input_encode) throws Exception {
        // All calls share one Cipher, so each call re-initializes it for its own direction before
        // use.
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);  //加密
        byte encoded[] = cipher.doFinal(input.getBytes(input_encode));  //加解密
        String output = new String(DatatypeConverter.printBase64Binary(encoded));
        return output;
    }

    public String decode(String input) throws Exception {

        //解密
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        byte[] decoded = DatatypeConverter.parseBase64Binary(input);
        // The decrypted bytes become a String in the platform default charset, whatever charset
        // was used to encode.
        String output = new String(cipher.doFinal(decoded));
        return output;
    }

    public String QRCodeINV(String InvoiceNumber, String InvoiceDate, String InvoiceTime,
                                   String RandomNumber, int SalesAmount, int TaxAmount, int TotalAmount,
                                   String BuyerIdentifier, String RepresentIdentifier,
                                   String SellerIdentifier, String BusinessIdentifier, String AESKey) {
        // 發票字軌(10) + 民國年月日(7) + 隨機碼(4) + 銷售額(8,16進位) + 總計額(8,16進位) + 買方統編(8) + 賣方統編(8) + 加密驗證資訊(24)
        try {
            // A missing or blank buyer ID becomes eight zeros.
            String buyer = (BuyerIdentifier == null || BuyerIdentifier.trim().isEmpty()) ? "00000000" : BuyerIdentifier;
            // Amounts become 8 lowercase hex digits, so 1000 gives "000003e8". The 10-char invoice
            // number plus the 4-char random code is 14 bytes, which pads to one 16-byte block and
            // encodes to 24 Base64 chars. Any exception makes this method return null.
            return InvoiceNumber + InvoiceDate + RandomNumber
                    + String.format("%08x", SalesAmount) + String.format("%08x", TotalAmount)
                    + buyer + SellerIdentifier + encode(InvoiceNumber + RandomNumber, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
