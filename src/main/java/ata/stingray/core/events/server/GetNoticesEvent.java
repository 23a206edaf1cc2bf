/*
 * Game state response that also carries a list of notices.
 */
package ata.stingray.core.events.server;

import ata.stingray.core.resources.Notice;

import java.util.List;

public class GetNoticesEvent extends GameStateEvent {

    public List<Notice> notices;
}
