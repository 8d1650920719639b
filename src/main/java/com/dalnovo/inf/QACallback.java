/*
 * Success and failure callbacks, each carrying an untyped result object.
 */
package com.dalnovo.inf;

public interface QACallback {
    void onSuccess(Object o);

    void onFail(Object o);
}
