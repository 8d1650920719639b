/*
 * Asks the InputMethodManager to show or hide the keyboard for one layout, then calls the
 * registered callback at once. It does not wait for the keyboard to actually appear or disappear.
 */
package com.dalnovo.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

/**
 * Opens and closes the soft keyboard for a layout and reports it to a callback.
 */
public class SoftKeyboard {
    private final ViewGroup layout;
    private final InputMethodManager im;
    private SoftKeyboardChanged callback;

    public SoftKeyboard(ViewGroup layout, InputMethodManager im) {
        this.layout = layout;
        this.im = im;
    }

    public void openSoftKeyboard() {
        View focus = layout.findFocus();
        // Targets the focused view inside the layout, or the layout itself when nothing in it has
        // focus.
        im.showSoftInput(focus != null ? focus : layout, InputMethodManager.SHOW_IMPLICIT);
        if (callback != null) {
            callback.onSoftKeyboardShow();
            // Both show callbacks fire back to back, in this order.
            callback.onSoftKeyboardShowoOver();
        }
    }

    public void closeSoftKeyboard() {
        im.hideSoftInputFromWindow(layout.getWindowToken(), 0);
        // Called even when the keyboard was not showing.
        if (callback != null) {
            callback.onSoftKeyboardHide();
        }
    }

    public void setSoftKeyboardCallback(SoftKeyboardChanged callback) {
        this.callback = callback;
    }

    public void unRegisterSoftKeyboardCallback() {
        callback = null;
    }

    public interface SoftKeyboardChanged {
        void onSoftKeyboardHide();

        void onSoftKeyboardShow();

        void onSoftKeyboardShowoOver();
    }
}
