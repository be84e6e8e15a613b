/*
 * With STREAM as the only constant, every ordinal sent or read is 0.
 */
package com.dalrinor.albumdangdutterpopuler;

/**
 * How the player gets a track. AudioService keeps it as its ordinal in playerType, which the
 * screens send in the PLAYER_TYPE extra and read back from STATE_CHANGED.
 */
public enum PlayerType {
	STREAM
}
