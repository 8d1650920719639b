/*
 * A single callback, onDestroy, that receives a name string.
 */
package com.dalnovo.inf;

public interface FragmentListener {
    void onDestroy(String name);
}
