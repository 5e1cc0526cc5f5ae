/*
 * One static flag, shared process-wide, that any code can set before a layout is chosen.
 */
package com.galmera.offline.config;

/**
 * How the game is laid out: the pay wait dialog takes its portrait layout when isPortrait is set.
 */
public class Assembly {
    public static boolean isPortrait = false;
}
