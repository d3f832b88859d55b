/*
 * Lets callers show and hide a progress indicator through this interface alone.
 */
package com.mimeria.webview.interfaces;

public interface IProgressControlAble {
    void show();

    void hide();
}
