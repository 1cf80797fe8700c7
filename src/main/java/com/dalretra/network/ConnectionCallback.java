/*
 * Empty marker interface that ApnManager implements and NetworkMonitor holds as its listener.
 */
package com.dalretra.network;

public interface ConnectionCallback {
}
