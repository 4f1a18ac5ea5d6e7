/*
 * Declares an empty final class with no fields or methods.
 */
package com.ralnevan.android.util;

public final class Placeholder {

}
