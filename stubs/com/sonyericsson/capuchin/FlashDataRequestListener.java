/*
 * Stand-in for the Flash player API of the phone, which can't be had here: the listener that
 * answers the movie's data requests.
 */
package com.sonyericsson.capuchin;

public interface FlashDataRequestListener {
	void dataRequested(FlashDataRequest request);
}
