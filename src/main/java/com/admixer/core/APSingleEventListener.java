package com.admixer.core;

/** Receives the events that an APSingleEventHandler sends. */
interface APSingleEventListener {
	void handleSingleEvent(int event, int param1, int param2, Object param3);
}
