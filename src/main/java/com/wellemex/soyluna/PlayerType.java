package com.wellemex.soyluna;

/**
 * How the screens play their tracks.
 */
public enum PlayerType { STREAM }
