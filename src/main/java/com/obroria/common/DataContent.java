/*
 * Declares an empty public class with no fields or methods.
 */
package com.obroria.common;

public class DataContent {
}
