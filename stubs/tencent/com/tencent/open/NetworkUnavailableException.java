/*
 * Stand-in for com.tencent.open.NetworkUnavailableException of the Tencent (QQ) open SDK (not
 * rebuilt here): the error a request gets when the device has no network. The stand-in
 * Tencent.requestAsync raises it when the device reports no active network.
 */
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
  public NetworkUnavailableException(String message) {
    super(message);
  }
}
