/*
 * Event saying which package's dialog closed and whether its download had finished by then.
 */
package com.privolor.livewallpaper.events;

public class DialogDissmisedEvent {

    public final String packageName;
    public final boolean isDownloadFinished;

    public DialogDissmisedEvent(String packageName, boolean isDownloadFinished) {
        this.packageName = packageName;
        this.isDownloadFinished = isDownloadFinished;
    }
}
