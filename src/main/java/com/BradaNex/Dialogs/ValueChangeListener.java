/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.BradaNex.Dialogs;

public interface ValueChangeListener {
}
