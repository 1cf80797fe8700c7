/*
 * Receives log message strings, one per write call.
 */
package com.evnenex.mtk.control.input;

public interface LogSink {
	void write(String message);
}
