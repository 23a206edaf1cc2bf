/*
 * Describes one turf: its race format, owner, location ids, track, opponent car, stats and color,
 * rewards, target times and messages. Gson maps format from the JSON strings "1" to "4" onto the
 * nested enum. getMessage personalises the stored message for a user, and getPveReplay packs the
 * turf's stats into a new Replay.
 */
package ata.stingray.core.resources.techtree;

import ata.apekit.resources.User;
import ata.stingray.core.race.v2.Replay;
import ata.stingray.core.resources.CarRequiredStats;
import ata.stingray.core.resources.CarStats;
import ata.stingray.core.resources.CarUsed;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.DriverShallow;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class TurfType {
    /**
     * The SerializedName values are what Gson reads and writes, so changing a string breaks the
     * mapping of existing data while renaming a constant does not.
     */
    public static enum Format {
        @SerializedName("1") PVE,
        @SerializedName("2") PVE_BOSS,
        @SerializedName("3") PVP,
        @SerializedName("4") TRAINING
    }

    public int id;
    public String name;
    public Format format;
    public DriverShallow owner;
    public int cityId;
    public int districtId;
    public int positionId;
    public int trackId;
    public CarUsed carUsed;
    public CarStats carStats;
    public Driver.Stats driverStats;
    public int carColor;
    public CarRequiredStats carRequiredStats;
    public int rewardCount;
    public int version;
    public float actionQuality;
    public List<Integer> nextPositionsUnlocked;
    public Map<Integer, Integer> targetTimes;
    public String backgroundTexture;

    public String preRaceMessage;

    public Map<Integer, Integer> boostHistory;

    protected String message;

    /**
     * Returns null when no message is stored. Otherwise every literal "$(username)" is replaced by
     * the user's name, so user must be non-null whenever a message exists. Example: "Beat me,
     * $(username)" with username "kai" gives "Beat me, kai".
     */
    public String getMessage(User user) {
        if (message == null)
            return null;
        return message.replace("$(username)", user.username);
    }

    /**
     * Generate a replay instance so we can run a PVE race on this turf.
     */
    public Replay getPveReplay() {
        // The replay receives references to this turf's stats objects, not copies, so changes made
        // through the replay also show up on the turf. Replay fields other than these three are
        // left as the Replay constructor sets them.
        Replay replay = new Replay();
        replay.carRequiredStats = this.carRequiredStats;
        replay.carStats = this.carStats;
        replay.driverStats = this.driverStats;
        return replay;
    }
}
