/*
 * Writes a Relationship to a Parcel and reads it back through CREATOR, checking that the user
 * fields and each flag survive the round trip.
 */
package ata.apekit.resources.relationship;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RelationshipTest {
    @Test
    public void parcelRoundTripKeepsUserFieldsAndFlags() {
        Relationship friend = new Relationship();
        friend.id = 42;
        friend.username = "racer";
        friend.avatarId = 7;
        friend.avatarType = 1;
        friend.isFollowed = true;
        friend.isBlocked = true;

        Parcel parcel = Parcel.obtain();
        friend.writeToParcel(parcel, 0);
        // Rewinding to position 0 is required; otherwise createFromParcel would start reading at
        // the end of the written data.
        parcel.setDataPosition(0);
        Relationship back = Relationship.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(42, back.id);
        assertEquals("racer", back.username);
        assertEquals(7, back.avatarId);
        assertEquals(1, back.avatarType);
        assertTrue(back.isFollowed);
        // isFollower is left false between two true flags, so a mix-up in the order the flags are
        // written and read would show here.
        assertFalse(back.isFollower);
        assertTrue(back.isBlocked);
    }
}
