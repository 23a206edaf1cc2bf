/*
 * Holds four string-to-string maps, one each for banks, VCAs, buses and events.
 */
package ata.apekit.resources.media;

import java.util.Map;

public class AudioLookupMap {
    public Map<String, String> banks;
    public Map<String, String> vcas;
    public Map<String, String> buses;
    public Map<String, String> events;
}
