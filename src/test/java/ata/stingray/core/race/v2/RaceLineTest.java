package ata.stingray.core.race.v2;

import com.google.gson.Gson;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RaceLineTest {
    // A straight along y, then a turn towards +x (a left turn in the track's coordinates).
    private static final String LINE = "{\"segments\":0,\"finish_segment\":3,\"finishSegment\":3,"
            + "\"path\":{\"x\":[0,0,0,0,10,20],\"y\":[0,10,20,30,40,40]},"
            + "\"ghostPath\":{\"x\":[0,0,0,0,10,20],\"y\":[0,10,20,30,40,40]},"
            + "\"corners\":[{\"start\":2,\"finish\":5}],"
            + "\"actions\":[[{\"type\":1,\"start\":0,\"finish\":2},{\"type\":0,\"start\":2,\"finish\":5}]],"
            + "\"distanceFromStart\":[0,10,20,30,40,50]}";

    @Test
    public void updateMeasuresTheLineAndFindsTheTurnDirection() {
        RaceLine line = new Gson().fromJson(LINE, RaceLine.class);
        line.update();

        assertEquals(6, line.segments);
        assertEquals(0f, line.lengths[5], 0f);
        // The length up to the finish segment is the sum of the first three segment lengths.
        assertEquals(line.lengths[0] + line.lengths[1] + line.lengths[2], line.totalLength, 1e-3f);
        assertEquals(10f, line.lengths[1], 0.5f);
        assertEquals(RaceLine.Action.LEFT, line.corners[0].direction);
        assertEquals(RaceLine.Action.LEFT, line.actions[0][1].direction);
        assertEquals(line.lengths[0] + line.lengths[1], line.actions[0][0].length, 1e-3f);
    }
}
