package com.aldevel.player;

/**
 * Marks the app's screens (MainActivity, SettingsPlayerFragment); CustomWebLayout takes its host by it.
 */
public interface AppInterface {}
