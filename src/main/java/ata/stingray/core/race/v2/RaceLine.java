/*
 * Holds a race track as sampled points for the player's line and a ghost line, along with corners
 * and grouped actions, and derives curves, segment lengths and turn directions from them.
 * Transient fields are left out of serialization and are rebuilt by update, which must run after
 * loading because calculateDirection and calculateActionLength read them. Each axis is fitted
 * separately with one cubic piece per pair of neighbouring points, so segment i is the curve from
 * point i to point i + 1.
 */
package ata.stingray.core.race.v2;

public class RaceLine {
    public int segments;
    public int finishSegment;

    public Path path;
    public Path ghostPath;
    public Corner[] corners;
    public Action[][] actions;
    public float[] distanceFromStart;

    public transient Spline spline;
    public transient Spline ghostSpline;
    public transient float[] lengths;
    public transient float totalLength;

    /**
     * Parallel x and y coordinate arrays of the sampled points.
     */
    public class Path {
        public float[] x;
        public float[] y;
    }

    /**
     * The cubic a t³ + b t² + c t + d for one segment, evaluated with t from 0 to 1.
     */
    public class Polynomial {
        public float a, b;
        public float c, d;

        public float getValue(float t) {
            return a * t * t * t + b * t * t + c * t + d;
        }
        public float getDerivative(float t) {
            return 3 * a * t * t + 2 * b * t + c;
        }
        public float getSecondDerivative(float t) {
            return 6 * a * t + 2 * b;
        }
    }

    /**
     * Holds one polynomial per segment for each axis, with the same index used in both arrays.
     */
    public class Spline {
        public Polynomial[] x;
        public Polynomial[] y;
    }

    public class Corner {
        public int start, finish;
        public float radius;
        public int direction;

        public int driftStart;
        public int driftFinish;
    }

    /**
     * A corner or straight spanning segments start to finish. direction holds LEFT, RIGHT, or 0
     * when calculateDirection finds no majority.
     */
    public static class Action {
        public static final short CORNER = 0;
        public static final short STRAIGHT = 1;

        public static final int LEFT = -1;
        public static final int RIGHT = 1;

        public short type;
        public int start, finish;
        public float radius;
        public float length;
        public int direction;
        public boolean consumed;
    }

    public Polynomial[] makeParametricSplinePart(float[] values) {
        return makeParametricSplinePart(values, 0);
    }

    /**
     * Builds one uniform cubic B-spline piece for each pair of neighbouring values, using the four
     * points around that pair.
     */
    public Polynomial[] makeParametricSplinePart(float[] values, float straightening) {
        // Calculate all the poly's to fit through the points defined in this parameter

        Polynomial[] polys;

        // At least one value is needed: a single value yields no pieces, and an empty array cannot
        // size this array.
        polys = new Polynomial[values.length - 1];

        for (int i = 0; i < values.length - 1; i++) {
            float p2 = values[i];
            float p3 = values[i + 1];
            // Reflect the neighbouring point at the ends
            float p1 = (i == 0) ? p2 + (p2 - p3) : values[i - 1];
            float p4 = (i == values.length - 2) ? p3 + (p3 - p2) : values[i + 2];

            polys[i] = new Polynomial();
            // These are B-spline basis weights, so a piece starts at (p1 + 4 p2 + p3) / 6 rather
            // than at p2 itself. Example: for values 0, 6, 0 the middle start is 4, so the curve
            // passes near the points rather than through them.
            polys[i].a = (1f / 6f) * (-1f * p1 + 3f * p2 + -3f * p3 + p4);
            polys[i].b = (1f / 6f) * (3f * p1 + -6f * p2 + 3f * p3);
            polys[i].c = (1f / 6f) * (-3f * p1 + 3f * p3);
            polys[i].d = (1f / 6f) * (1f * p1 + 4f * p2 + 1f * p3);
        }

        // Replaces the first piece with a cubic that starts exactly at values[0] with slope
        // straightening, and ends with the same value and slope that the second piece has at its
        // start.
        if(polys.length > 1) {
            // Make the first poly start at the first value and meet the next one
            float s1 = polys[1].getValue(0);
            float ds1 = polys[1].getDerivative(0);
            polys[0].d = values[0];
            polys[0].c = straightening;
            polys[0].b = 3 * s1 - ds1 - 2 * polys[0].c - 3 * polys[0].d;
            polys[0].a = s1 - polys[0].b - polys[0].c - polys[0].d;
        }

        return polys;
    }

    /**
     * Keeps the first point and removes the next numPoints points; arrays no longer than numPoints
     * come back unchanged. Example: five points with numPoints 2 keep indices 0, 3 and 4.
     */
    public float[] dropPoints(float[] points, int numPoints) {
        if (points.length > numPoints) {
            float[] newPoints;
            newPoints = new float[points.length - numPoints];
            newPoints[0] = points[0];
            for (int i = 1; i < newPoints.length; i++) {
                newPoints[i] = points[i + numPoints];
            }
            points = newPoints;
        }

        return points;
    }

    public Spline makeSpline(Path path) {
        Spline spline = new Spline();
        spline.x = makeParametricSplinePart(path.x);
        // Only the y axis gets a starting slope, 25, at the first point; the x axis starts with
        // zero slope.
        spline.y = makeParametricSplinePart(path.y, 25f);
        return spline;
    }

    /**
     * Estimates each segment's arc length by summing 500 straight chords along its curve. The last
     * entry stays 0 because there is one piece fewer than there are points.
     */
    public float[] calculateLength(Spline path) {
        final int CURVE_LENGTH_PARTS = 500;
        float totalLength;
        float[] lengths = new float[segments];

        lengths[lengths.length - 1] = 0;

        for (int i = 0; i < segments - 1; i++) {
            totalLength = 0;
            for (int j = 0; j < CURVE_LENGTH_PARTS; j++) {
                float start = (j /(float) CURVE_LENGTH_PARTS);
                float finish = ((j + 1) / (float) CURVE_LENGTH_PARTS);
                float x1, x2, y1, y2;

                x1 = path.x[i].getValue(start);
                y1 = path.y[i].getValue(start);

                x2 = path.x[i].getValue(finish);
                y2 = path.y[i].getValue(finish);

                float xd = x2 - x1;
                float yd = y2 - y1;

                totalLength += (float) Math.sqrt(xd * xd + yd * yd);
            }

            lengths[i] = totalLength;
        }

        return lengths;
    }

    public void calculateCornerDirection(Corner corner) {
        corner.direction = calculateDirection(corner.start, corner.finish);
    }

    public void calculateCornerActionDirection(Action corner) {
        corner.direction = calculateDirection(corner.start, corner.finish);
    }

    /**
     * Counts votes over interior points from start + 1 to finish - 2, skipping any point without a
     * following piece, and returns the side with more votes, or 0 on a tie or when there are no
     * votes. The start value of each piece is used as its sample point.
     */
    public int calculateDirection(int start, int finish) {
        int left = 0, right = 0;
        float[] bump = new float[2];
        float[] short_line = new float[2];

        for (int i = start + 1; i < finish - 1; i++) {
            if (spline.x.length > i + 1) {
                // The product tells us how the following point deviates from the previous segment
                // A positive value means a turn to the right was needed to get from one to the other
                // A negative value means a turn to the left was needed

                // perp x = -y
                // perp y = x, of the segment from i - 1 to i
                bump[0] = -(spline.y[i].getValue(0) - spline.y[i - 1].getValue(0));
                bump[1] = spline.x[i].getValue(0) - spline.x[i - 1].getValue(0);

                // Segment from i - 1 to i + 1
                short_line[0] = spline.x[i + 1].getValue(0) - spline.x[i - 1].getValue(0);
                short_line[1] = spline.y[i + 1].getValue(0) - spline.y[i - 1].getValue(0);

                float dot = bump[0] * short_line[0] + bump[1] * short_line[1];

                if (dot > 0) {
                    ++right;
                } else if (dot < 0) {
                    ++left;
                }
            }
        }

        if (left > right) {
            return Action.LEFT;
        } else if (right > left) {
            return Action.RIGHT;
        } else {
            return 0;
        }

    }

    /**
     * Sums segment lengths from start up to but not including finish, so lengths must already be
     * filled in by update.
     */
    public void calculateActionLength(Action action) {
        float length = 0;
        for (int i = action.start; i < action.finish; i++) {
            length += lengths[i];
        }
        action.length = length;
    }

    /**
     * The order of steps matters here: segments comes from the trimmed path before the curves are
     * built, lengths are computed before action lengths, and the spline exists before any
     * direction call.
     */
    public void update() {
        int NUM_POINTS_TO_DROP = 0;
        path.x = dropPoints(path.x, NUM_POINTS_TO_DROP);
        path.y = dropPoints(path.y, NUM_POINTS_TO_DROP);

        ghostPath.x = dropPoints(ghostPath.x, NUM_POINTS_TO_DROP);
        ghostPath.y = dropPoints(ghostPath.y, NUM_POINTS_TO_DROP);

        distanceFromStart = dropPoints(distanceFromStart, NUM_POINTS_TO_DROP);

        finishSegment -= NUM_POINTS_TO_DROP;

        for (int a = 0; a < actions.length; a++) {
            for (int b = 0; b < actions[a].length; b++) {
                // Only indices above 0 are shifted, so an action that begins at the first point
                // keeps index 0.
                if (actions[a][b].start > 0) {
                    actions[a][b].start -= NUM_POINTS_TO_DROP;
                }
                if (actions[a][b].finish > 0) {
                    actions[a][b].finish -= NUM_POINTS_TO_DROP;
                }
            }
        }

        // Taking segments from the point count makes calculateLength size its array to match the
        // number of points.
        segments = path.x.length;

        spline = makeSpline(path);
        ghostSpline = makeSpline(ghostPath);

        lengths = calculateLength(spline);

        int corners = 0;

        for (int a = 0; a < actions.length; a++) {
            for (int b = 0; b < actions[a].length; b++) {
                if (actions[a][b].type == Action.CORNER) {
                    calculateCornerActionDirection(actions[a][b]);
                    ++corners;
                }

                calculateActionLength(actions[a][b]);
            }
        }

        for (int a = 0; a < this.corners.length; a++) {
            calculateCornerDirection(this.corners[a]);
        }

        // The total counts only segments before finishSegment, so track beyond the finish is left
        // out.
        totalLength = 0;
        for(int i = 0; i < finishSegment; i++) {
            totalLength += lengths[i];
        }
    }
}
