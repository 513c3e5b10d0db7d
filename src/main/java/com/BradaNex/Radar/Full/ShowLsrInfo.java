/*
 * Declares a public class with no fields or methods.
 */
package com.BradaNex.Radar.Full;

public class ShowLsrInfo
{
}
