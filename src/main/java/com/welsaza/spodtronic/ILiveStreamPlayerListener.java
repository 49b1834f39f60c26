/*
 * Callbacks that report a station name, a track title and a change among three integer player
 * states.
 */
package com.welsaza.spodtronic;

interface ILiveStreamPlayerListener {
	int PLAYER_STATE_STOPPED=0;
	int PLAYER_STATE_PREPARING=1;
	int PLAYER_STATE_PLAYING=2;
	
	void handleStationName(String stationName);
	void handleNewTitle(String title);
	void handlePlayerStateChanged(int newState);
}
