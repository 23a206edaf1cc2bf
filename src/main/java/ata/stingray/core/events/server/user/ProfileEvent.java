package ata.stingray.core.events.server.user;

import ata.apekit.events.ResponseEvent;
import ata.stingray.core.resources.Car;

import java.util.List;

public class ProfileEvent extends ResponseEvent {

    public int userId;
    public String username;
    public int avatarId;
    public int avatarType;
    public boolean sentFriendRequest;
    public boolean friend;
    public boolean blocked;
    public String statusMessage;
    public int level;
    public int egoPoints;
    public int turfsCount;
    public int totalDriverStats;
    public List<Car> cars;
    public List<String> achievements;

    public ProfileEvent() {
        super();
    }

    /**
     * Used to wrap an existing event with a new parent. Does not do a
     * deep copy, so be careful that objects are immutable
     * @param copy ProfileEvent
     */
    public ProfileEvent(ProfileEvent copy) {
        userId = copy.userId;
        username = copy.username;
        avatarId = copy.avatarId;
        avatarType = copy.avatarType;
        sentFriendRequest = copy.sentFriendRequest;
        friend = copy.friend;
        blocked = copy.blocked;
        statusMessage = copy.statusMessage;
        level = copy.level;
        egoPoints = copy.egoPoints;
        turfsCount = copy.turfsCount;
        totalDriverStats = copy.totalDriverStats;
        cars = copy.cars;
        achievements = copy.achievements;
    }
}
