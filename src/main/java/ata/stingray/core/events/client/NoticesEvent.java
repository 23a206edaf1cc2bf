/*
 * Event carrying a list of Notice objects.
 */
package ata.stingray.core.events.client;

import ata.stingray.core.resources.Notice;

import java.util.List;

public class NoticesEvent {
    public List<Notice> notices;

    public NoticesEvent(List<Notice> notices) {
        this.notices = notices;
    }
}
