/*
 * Callback that receives a single int value.
 */
package com.dalretra.android;

public interface IntListener {
    void onValue(int value);   
}
