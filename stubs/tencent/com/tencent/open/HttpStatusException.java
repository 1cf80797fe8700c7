/*
 * Stand-in for com.tencent.open.HttpStatusException of the Tencent (QQ) open SDK (not rebuilt
 * here): the error a request gets when the open API answers with an HTTP error status. The
 * stand-in Tencent.requestAsync raises it for an API path it does not serve.
 */
package com.tencent.open;

public class HttpStatusException extends Exception {
  public HttpStatusException(String message) {
    super(message);
  }
}
