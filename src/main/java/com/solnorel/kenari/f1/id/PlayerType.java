package com.solnorel.kenari.f1.id;

/**
 * How the player gets its audio. The screens and the player service pass it as the ordinal in the
 * PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
