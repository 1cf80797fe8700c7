/*
 * Data-connection states, parsed by constant name from the state extra of data-state broadcasts.
 */
package com.dalretra.network;

public enum ConnectionState {
   CONNECTED,
   CONNECTING,
   DISCONNECTED,
   SUSPENDED
}
