/*
 * Event with no fields; it only signals a request to open more live wallpapers.
 */
package com.privolor.livewallpaper.events;

public class OpenMoreLiveWallpapersEvent {
}
