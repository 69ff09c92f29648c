package com.caltelin.tabgame.dialogs;

/**
 * Receives what a dialog submits.
 */
public interface OnSubmitListener<T> {
    void submitSolutionDialog(T t);
}
