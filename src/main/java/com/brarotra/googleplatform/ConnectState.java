/*
 * The three states a connection to Google's services can report.
 */
package com.brarotra.googleplatform;

public enum ConnectState
{
	connecting,
	connected,
	disconnected
}
