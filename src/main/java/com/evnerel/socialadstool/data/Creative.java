/*
 * Declares an empty data type with no fields or methods.
 */
package com.evnerel.socialadstool.data;

public class Creative {
}
