/*
 * Declares an empty class with no fields or methods.
 */
package com.BradaNex.Radar.Full;

public class ActiveProductList {
}
