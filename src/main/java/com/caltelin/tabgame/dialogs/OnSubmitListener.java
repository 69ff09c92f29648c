/*
 * Gets the value of type T that a dialog collected when the user confirms it.
 */
package com.caltelin.tabgame.dialogs;

public interface OnSubmitListener<T> {
    void submitSolutionDialog(T t);
}
