/*
 * Declares an empty class with no fields or methods.
 */
package com.pelvivo.receiptpter;

public class BarCode  {

}
