package com.renmelin.muzicadepetrecere2018;

/**
 * Kind of player the screens use.
 */
public enum PlayerType {
    STREAM
}
