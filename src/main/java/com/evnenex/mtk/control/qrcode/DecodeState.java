/*
 * Scan loop phases held in CaptureActivityHandler's state field.
 */
package com.evnenex.mtk.control.qrcode;

enum DecodeState {
	PREVIEW, SUCCESS, DONE;
}
