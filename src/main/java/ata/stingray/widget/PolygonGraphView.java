/*
 * Draws an animated radar-style chart in which each stage is a spoke around the view's centre, and
 * a polygon is drawn for the baseline and for the user's result, with each vertex's distance set
 * by that stage's score. A chain of ValueAnimators moves through State. Each animator writes the
 * animation fields and invalidates, and onDraw reads those fields and the current state to decide
 * what to paint. Attaching to a window runs INITIAL, which moves to BASE_SCORE_ONLY by itself; the
 * later phases start only when startCountdown is called, then run COUNTDOWN, IN_PROGRESS, RESULTS
 * and FINAL in turn. setBaseline must come before anything is drawn, and setYourScore before the
 * race phase, because startRace and the drawing code index the user array.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import ata.stingray.R;
import ata.stingray.ViewUtils;
import ata.stingray.core.resources.StageScore;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class PolygonGraphView extends View {
    /**
     * Phases in the order the animator chain sets them; onDraw and the label code branch on the
     * current one.
     */
    static enum State {
        INITIAL,
        BASE_SCORE_ONLY,
        COUNTDOWN,
        IN_PROGRESS,
        RESULTS,
        FINAL
    }
    /**
     * Selects which path and paints drawScoreViz uses; every value other than BASELINE takes the
     * user's path and paints.
     */
    static enum ScoreType { BASELINE, YOUR_SCORE }

    /**
     * The *_DP sizes are density-independent and are converted to pixels through getDpAsPx
     * wherever they are used.
     */
    protected static final int STAGE_DP = 20;
    /**
     * Text-size multiplier for the highlighted stage paints; e.g. the 20dp stage number becomes
     * 24dp.
     */
    protected static final float HIGHLIGHT_MULTIPLE = 1.2f;
    protected static final int STAGE_LABEL_DP = 12;
    protected static final int SCORE_DP = 24;
    protected static final int SCORE_LABEL_DP = 10;
    /**
     * Also the downward shift applied to stage labels on the lower half of the graph.
     */
    protected static final int COUNTDOWN_DP = 32;
    protected static final int COUNTDOWN_LABEL_DP = 16;

    /**
     * Change this only through setState, which also triggers a redraw.
     */
    protected State currentState = State.INITIAL;

    // Animation control values
    protected float drawScale;
    /**
     * Fraction (0 to 1) of the opening animation; drawLimit reveals the stage labels during its
     * last quarter.
     */
    protected float limitAnimation;
    /**
     * Scale applied to the score polygons and the centre text. It stays 0 until startBaseline
     * runs, so neither is visible before then; it then overshoots past 1 and settles at 1.
     */
    protected float drawBaselineScale;
    /**
     * Fraction of the race animator during IN_PROGRESS, then reset to 0 and reused as the fraction
     * of the shorter results animator.
     */
    protected float percentOfRaceCompleted;
    /**
     * Digit shown during the countdown, from 3 down to 1.
     */
    protected int countdown;
    /**
     * Running total shown in the centre, interpolated from 0 to the sum of the user's stage
     * scores.
     */
    protected int yourTotalScore;
    protected float flashAnimScale;

    // Data
    protected StageScore[] baseline;
    /**
     * Read by index up to getNumberOfStages(), so it needs at least as many entries as the
     * baseline.
     */
    protected StageScore[] yourScore;
    /**
     * Passed unchanged to StageScore.formatScore to format the totals.
     */
    protected String scoring;

    // Paths
    protected Path limitPath = new Path(); // the flower shape
    protected Path guidePath = new Path(); // the lines running to every point of the shape
    protected Path baseScorePath = new Path(); // the baseline score array
    /**
     * Shared by drawInProgressVizJump and the YOUR_SCORE branch of drawScoreViz; both rewind it
     * before building.
     */
    protected Path yourScorePath = new Path(); // the user score array

    // Paints
    protected Paint guideStroke = new Paint();
    protected Paint limitStroke = new Paint();
    protected Paint limitFill   = new Paint();
    protected Paint baseScoreStroke = new Paint();
    protected Paint baseScoreFill = new Paint();
    protected Paint yourScoreStroke = new Paint();
    protected Paint yourScoreFill = new Paint();
    protected Paint scorePaint = new Paint();
    protected Paint labelPaint = new Paint();
    protected Paint scoreLabelPaint = new Paint();
    protected Paint stagePaint = new Paint();
    protected Paint stageLabelPaint = new Paint();
    /**
     * Highlight variants of the stage paints, used only for the highlighted stage; they keep their
     * colour because faded labels are never highlighted.
     */
    protected Paint stageHlPaint = new Paint();
    protected Paint stageLabelHlPaint = new Paint();
    protected Paint countdownPaint = new Paint();
    protected Paint countdownLabelPaint = new Paint();

    @Inject
    Bus bus;

    /**
     * Frames are never played as an animation; drawStageLabel picks one frame by index from the
     * current progress.
     */
    protected AnimationDrawable flash;
    protected AnimationDrawable goldenFlash;

    /**
     * Preferred width and height handed to ViewUtils in onMeasure.
     */
    protected static final int IDEAL_SIZE_DP = 290;

    public PolygonGraphView(Context context) {
        super(context);
        setup();
    }

    public PolygonGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /** Initialize all of our paths and paints. */
    protected void setup() {
        // In the layout editor there is no caller to supply data, so sample stages are set here so
        // onDraw has something to draw.
        if(isInEditMode()) {
            setBaseline(new StageScore[] {
                new StageScore("Launch", 25, null),
                    new StageScore("Hairpin", 39, null),
                    new StageScore("Straight-away", 15, null),
                    new StageScore("S-Curve Turn", 28, null),
                    new StageScore("Passing", 21, null),
            }, "points");
        }

        Resources res = getResources();
        // Cast to AnimationDrawable because drawStageLabel needs getFrame and getNumberOfFrames.
        flash = (AnimationDrawable) getResources().getDrawable(R.drawable.flash);
        goldenFlash = (AnimationDrawable) getResources().getDrawable(R.drawable.flash_gold);
        limitStroke.setStyle(Paint.Style.STROKE);
        limitStroke.setColor(res.getColor(R.color.raceresults_guide));
        limitStroke.setStrokeWidth(res.getDimensionPixelSize(R.dimen.race_limit_stroke));

        limitFill.setStyle(Paint.Style.FILL);
        limitFill.setColor(res.getColor(R.color.raceresults_guide_fill));

        guideStroke.setStyle(Paint.Style.STROKE);
        guideStroke.setColor(res.getColor(R.color.raceresults_guide));
        guideStroke.setStrokeWidth(res.getDimensionPixelSize(R.dimen.race_guide_stroke));

        baseScoreStroke.setStyle(Paint.Style.STROKE);
        baseScoreStroke.setColor(res.getColor(R.color.raceresults_owner));
        baseScoreStroke.setStrokeWidth(res.getDimensionPixelSize(R.dimen.race_score_stroke));
        baseScoreStroke.setFlags(Paint.ANTI_ALIAS_FLAG);

        baseScoreFill.setStyle(Paint.Style.FILL);
        baseScoreFill.setColor(res.getColor(R.color.raceresults_owner_fill));

        yourScoreStroke.setStyle(Paint.Style.STROKE);
        yourScoreStroke.setColor(res.getColor(R.color.raceresults_you));
        yourScoreStroke.setStrokeWidth(res.getDimensionPixelSize(R.dimen.race_score_stroke));
        yourScoreStroke.setFlags(Paint.ANTI_ALIAS_FLAG);

        yourScoreFill.setStyle(Paint.Style.FILL);
        yourScoreFill.setColor(getResources().getColor(R.color.raceresults_you_fill));

        // Edit mode uses the platform default typeface and never calls ViewUtils.getTypeface.
        Typeface textFace = isInEditMode()
                ? Typeface.DEFAULT
                : ViewUtils.getTypeface(getResources());

        scorePaint.setTypeface(textFace);
        scorePaint.setTextSize(getDpAsPx(SCORE_DP));
        scorePaint.setTextAlign(Paint.Align.CENTER);
        scorePaint.setColor(getResources().getColor(R.color.raceresults_active));

        labelPaint.setTypeface(textFace);
        labelPaint.setTextSize(getDpAsPx(SCORE_LABEL_DP));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(res.getColor(R.color.raceresults_label));

        scoreLabelPaint.setTypeface(textFace);
        scoreLabelPaint.setTextSize(getDpAsPx(SCORE_LABEL_DP));
        scoreLabelPaint.setTextAlign(Paint.Align.CENTER);
        scoreLabelPaint.setColor(getResources().getColor(R.color.raceresults_active));

        stagePaint.setTypeface(textFace);
        stagePaint.setTextSize(getDpAsPx(STAGE_DP));
        stagePaint.setTextAlign(Paint.Align.CENTER);
        stagePaint.setColor(getResources().getColor(R.color.raceresults_active));

        stageHlPaint.setTypeface(textFace);
        // Highlight sizes are derived from the normal sizes; e.g. 12dp labels become 14.4dp.
        stageHlPaint.setTextSize(getDpAsPx(STAGE_DP) * HIGHLIGHT_MULTIPLE);
        stageHlPaint.setTextAlign(Paint.Align.CENTER);
        stageHlPaint.setColor(res.getColor(R.color.raceresults_bonus));

        stageLabelPaint.setTypeface(textFace);
        stageLabelPaint.setTextSize(getDpAsPx(STAGE_LABEL_DP));
        stageLabelPaint.setTextAlign(Paint.Align.CENTER);
        stageLabelPaint.setColor(getResources().getColor(R.color.raceresults_active));

        stageLabelHlPaint.setTypeface(textFace);
        stageLabelHlPaint.setTextSize(getDpAsPx(STAGE_LABEL_DP) * HIGHLIGHT_MULTIPLE);
        stageLabelHlPaint.setTextAlign(Paint.Align.CENTER);
        stageLabelHlPaint.setColor(res.getColor(R.color.raceresults_bonus));

        countdownPaint.setTypeface(textFace);
        countdownPaint.setTextSize(getDpAsPx(COUNTDOWN_DP));
        countdownPaint.setTextAlign(Paint.Align.CENTER);
        countdownPaint.setColor(getResources().getColor(R.color.raceresults_active));

        countdownLabelPaint.setTypeface(textFace);
        countdownLabelPaint.setTextSize(getDpAsPx(COUNTDOWN_LABEL_DP));
        countdownLabelPaint.setTextAlign(Paint.Align.CENTER);
        countdownLabelPaint.setColor(res.getColor(R.color.raceresults_label));
    }

    /**
     * Converts dp to pixels for the current display density; e.g. at density 2.0, 20dp gives 40px.
     */
    protected float getDpAsPx(int dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics());
    }

    /**
     * @return the number of stages in the score viz
     */
    public int getNumberOfStages() {
        // The stage count comes from the baseline alone, so setBaseline must have been called
        // first.
        return baseline.length;
    }

    protected float scoreFontScale = 1.0f;

    public float getScoreFontScale() { return scoreFontScale; }
    public void setScoreFontScale(float scale) {
        scoreFontScale = scale;
        invalidate();
    }

    /**
     * The size is rebuilt from the base dp each time, so repeated calls do not compound the scale.
     */
    public void setCountdownFontScale(float scale) {
        countdownPaint.setTextSize(getDpAsPx(COUNTDOWN_DP) * scale);
        invalidate();
    }

    public void setCountdownLabelFontScale(float scale) {
        countdownLabelPaint.setTextSize(getDpAsPx(COUNTDOWN_LABEL_DP) * scale);
        invalidate();
    }

    /**
     * Each phase method sets its state through here, so the first frame of a phase already draws
     * in that state.
     */
    public void setState(State state) {
        currentState = state;
        invalidate();
    }

    /**
     * Sets the baseline stage data and updates the view.
     * @param baseline The stage data here is for the goal.
     * @param scoring the scoring mode used to format the scores
     */
    public void setBaseline(StageScore[] baseline, String scoring) {
        // Stores the array reference itself. A null baseline makes onDraw draw nothing.
        this.baseline = baseline;
        this.scoring = scoring;
        invalidate();
    }

    /**
     * Sets the user's stage result data and updates the view.
     * @param yourScore The stage data here is for the user.
     */
    public void setYourScore(StageScore[] yourScore) {
        this.yourScore = yourScore;
        invalidate();
    }

    /**
     * Both polygons are normalised by this one shared maximum so they are comparable. For example,
     * with a baseline max of 39 and a user max of 45 the result is 45, and a 39-point stage
     * reaches 39/45 of the radius. Null or empty arrays leave it at 0.
     */
    protected int getMaxScore() {
        int maxScore = 0;
        if(baseline != null)
            for(StageScore ss : baseline)
                if(ss.score > maxScore)
                    maxScore = ss.score;
        if(yourScore != null)
            for(StageScore ss : yourScore)
                if(ss.score > maxScore)
                    maxScore = ss.score;
        return maxScore;
    }

    /**
     * Pixels taken off the radius in addition to half of the limit stroke.
     */
    private static final float SHAPE_RATIO = 140.0f;

    /**
     * Half of the smaller of width and height, less half of the limit stroke and a fixed margin.
     * @return the radius of the score viz in pixels
     */
    protected float getVizRadius() {
        // getWidth()/2 is integer division before widening; e.g. a width of 301 gives 150.
        float halfWidth = getWidth()/2;
        float halfHeight = getHeight()/2;

        // Example: 600x800 view with a 4px limit stroke gives min(300, 400) - 2 - 140 = 158px.
        float vizRadius = Math.min(halfWidth, halfHeight)
                        - getResources().getDimension(R.dimen.race_limit_stroke)/2 - SHAPE_RATIO;

        return vizRadius; // returns pixels
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The opening animation restarts on every attach, which also chains into the baseline
        // animation.
        startInitial();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without a baseline there is no stage count or angle step, so drawing is skipped
        // entirely.
        if(baseline == null)
            return;

        // Moves the origin to the view centre; every path and label below is built in
        // centre-relative coordinates.
        canvas.translate(getWidth()/2, getHeight()/2);
        // drawScale is 0 until the opening animator's first update (it has a 200ms delay), so the
        // whole graph starts collapsed to a point and then overshoots to full size.
        canvas.scale(drawScale, drawScale);

        // The limit is drawn first so the score polygons sit over it; drawLimit also draws the
        // stage labels.
        drawLimit(canvas);
        drawScoreViz(canvas, ScoreType.BASELINE, baseline);

        if(currentState == State.BASE_SCORE_ONLY)
            drawTextScore(canvas);
        if(currentState == State.COUNTDOWN)
            drawCountdown(canvas);

        // During the first 10% of the race, "GO!" replaces the running score.
        if(currentState == State.IN_PROGRESS) {
            drawInProgressVizJump(canvas);
            if(percentOfRaceCompleted > 0.1)
                drawTextScore(canvas);
            else
                canvas.drawText("GO!", 0f, 0f, countdownPaint);
        }

        // Results draws all stages through the jump routine, which grows the final vertex that the
        // race phase only reached at its very end.
        if(currentState == State.RESULTS) {
            drawInProgressVizJump(canvas);
            drawTextScore(canvas);
        }

        // The final user polygon is drawn by drawScoreViz, so it uses the same drawBaselineScale
        // as the baseline.
        if(currentState == State.FINAL) {
            drawScoreViz(canvas, ScoreType.YOUR_SCORE, yourScore);
            drawTextScore(canvas);
        }
    }

    protected void drawCountdown(Canvas canvas) {
        // The digit's baseline sits one third of the text size below centre so the glyph looks
        // vertically centred; "Ready" sits one text size above.
        canvas.drawText(String.valueOf(countdown), 0, getDpAsPx(COUNTDOWN_DP)/3, countdownPaint);
        canvas.drawText("Ready", 0, -getDpAsPx(COUNTDOWN_DP), countdownLabelPaint);
    }

    /**
     * Scaled by drawBaselineScale so the text pops in together with the baseline polygon;
     * save/restore keeps the scale from leaking into later drawing.
     */
    protected void drawTextScore(Canvas canvas) {
        canvas.save();
        canvas.scale(drawBaselineScale, drawBaselineScale);

        String scoreLabel;
        // The centre caption follows the phase: current time while racing, final time in RESULTS
        // and FINAL, and target time otherwise.
        if(currentState == State.IN_PROGRESS)
            scoreLabel = getResources().getString(R.string.polygongraph_current_time);
        else if(currentState == State.FINAL || currentState == State.RESULTS)
            scoreLabel = getResources().getString(R.string.polygongraph_final_time);
        else
            scoreLabel = getResources().getString(R.string.polygongraph_target_time);

        canvas.drawText(scoreLabel, 0, -getDpAsPx(SCORE_DP) / 2, labelPaint);
        // Summed as a long so large per-stage totals do not overflow an int sum.
        long baseScore = 0;
        for(StageScore stage : baseline)
            baseScore += stage.score;

        // Outside BASE_SCORE_ONLY the running user total is the large centre number and the
        // baseline total moves to a smaller line below it; in BASE_SCORE_ONLY only the baseline
        // total is shown.
        if(currentState != State.BASE_SCORE_ONLY) {
            canvas.drawText(getResources().getString(R.string.polygongraph_target_time),
                    0, getDpAsPx(SCORE_DP) * 0.8f, labelPaint);
            canvas.drawText(StageScore.formatScore(scoring, baseScore), 0,
                    (getDpAsPx(SCORE_DP) * 0.8f) + getDpAsPx(SCORE_LABEL_DP), scoreLabelPaint);
            canvas.drawText(StageScore.formatScore(scoring, yourTotalScore), 0,
                    getDpAsPx(SCORE_DP) / 3, scorePaint);
        }
        else {
            canvas.drawText(StageScore.formatScore(scoring, baseScore), 0,
                    getDpAsPx(SCORE_DP) / 3, scorePaint);
        }

        canvas.restore();
    }

    /**
     * Builds the user polygon one stage at a time from percentOfRaceCompleted, without the
     * drawBaselineScale scale. With N stages, stage k's vertex first appears when the fraction
     * reaches k/N and grows to full length over the first tenth of its slot. The last vertex
     * therefore appears only at the end of the race and is grown during RESULTS.
     */
    protected void drawInProgressVizJump(Canvas canvas) {
        float radius = getVizRadius();
        float maxS = getMaxScore();
        Point vec = initialVec;

        // Rewinding clears the previous frame's contour. When no moveTo follows, the first lineTo
        // starts from the origin.
        yourScorePath.rewind();

        int stagesDrawn;
        float stageDrawnPercentage;

        // Example: 5 stages at 50% gives 2.5, so two vertices are drawn and the newest has 0.5 of
        // its slot elapsed.
        if(currentState == State.IN_PROGRESS) {
            // The fractional number of stages represents percentage complete of all the stages
            float fracStageDrawn = getNumberOfStages() * percentOfRaceCompleted;
            // Pull off just the integral number of stages we've fully drawn
            stagesDrawn = (int)fracStageDrawn;
            // And take the fractional number that lies beyond
            stageDrawnPercentage = fracStageDrawn - stagesDrawn;
        } else {
            stagesDrawn = getNumberOfStages();
            stageDrawnPercentage = percentOfRaceCompleted;
        }

        // Only a complete polygon starts at the first vertex; a partial one starts at the centre,
        // forming a wedge.
        if(stagesDrawn == getNumberOfStages()) {
            yourScorePath.moveTo(vec.x * radius * yourScore[0].score / maxS, vec.y * radius * yourScore[0].score / maxS);
        }

        for(int i = 0; i < stagesDrawn; i++) {
            float stagePercent = yourScore[i].score/maxS;
            float radiusToDraw;

            // Newest vertex grows over the first tenth of its slot. With 5 stages at fraction
            // 0.41, the slot fraction is 0.05, so the vertex is at half length; from 0.42 on it is
            // at full length.
            if(i + 1 == stagesDrawn)
                // Smoothly transition the score value of the next stage. The multiplier here
                // controls how fast the stage paints in, higher is faster
                radiusToDraw = stagePercent * radius * Math.min(1.0f, 10*stageDrawnPercentage);
            else
                radiusToDraw = stagePercent * radius;

            yourScorePath.lineTo(vec.x * radiusToDraw, vec.y * radiusToDraw);
            vec = vec.rotate(TAU/getNumberOfStages());
        }

        // A partial shape returns through a point at 5% of the radius on the next spoke, then to
        // the centre.
        if(stagesDrawn < getNumberOfStages()) {
            yourScorePath.lineTo(vec.x * radius * 0.05f, vec.y * radius * 0.05f);
            yourScorePath.lineTo(0, 0);
        }
        else
            yourScorePath.lineTo(vec.x * radius * yourScore[0].score / maxS, vec.y * radius * yourScore[0].score / maxS);

        canvas.drawPath(yourScorePath, yourScoreStroke);
        canvas.drawPath(yourScorePath, yourScoreFill);
    }

    /**
     * Stroke and fill are drawn from one closed polygon, scaled by drawBaselineScale around the
     * centre.
     */
    protected void drawScoreViz(Canvas canvas, ScoreType sType, StageScore[] data) {
        canvas.save();
        canvas.scale(drawBaselineScale, drawBaselineScale);

        float radius = getVizRadius();
        Point vec = initialVec;

        float maxS = getMaxScore();

        Path scorePath;
        Paint strokePaint, fillPaint;
        switch(sType) {
            case BASELINE:
                scorePath = baseScorePath;
                strokePaint = baseScoreStroke;
                fillPaint = baseScoreFill;
                break;
            default:
                scorePath = yourScorePath;
                strokePaint = yourScoreStroke;
                fillPaint = yourScoreFill;
                break;
        }

        scorePath.rewind();
        // Starts at the first vertex so the contour has no leg from the origin.
        scorePath.moveTo(vec.x*radius*data[0].score/maxS, vec.y*radius*data[0].score/maxS);
        // Runs N + 2 steps, wrapping the index so vertices 0 and 1 are revisited. For N = 5 the
        // index order is 0,1,2,3,4,0,1, which retraces the first edge so the stroke closes
        // cleanly. initialVec points up and each positive rotation turns clockwise on screen,
        // since y grows downward.
        for(int i = 0; i < getNumberOfStages() + 2; i++) {
            float stagePercent = data[i % data.length].score/maxS;
            scorePath.lineTo(vec.x * radius * stagePercent, vec.y * radius * stagePercent);
            vec = vec.rotate(TAU/getNumberOfStages());
        }
        canvas.drawPath(scorePath, strokePaint);
        canvas.drawPath(scorePath, fillPaint);
        canvas.restore();
    }

    /**
     * num is 1-based (it indexes baseline[num - 1]). x and y are the label anchor, relative to the
     * centre.
     */
    protected void drawStageLabel(Canvas canvas, int num, float x, float y, boolean faded)
    {
        // Zero-padded to two digits, e.g. stage 3 prints "03".
        String stageNum = String.format("%02d", num);
        float labelWidth = stagePaint.measureText(stageNum)/2;

        // The 0.1 offset matches drawLimit, so the flash lines up with the moment a label stops
        // being faded.
        float fracStageDrawn = getNumberOfStages() * percentOfRaceCompleted - 0.1f;
        int stagesDrawn = (int)fracStageDrawn;
        float stageDrawnPercentage = fracStageDrawn - stagesDrawn;
        
        // Only stage 3 is ever highlighted, and only when it is not faded and the race phases have
        // begun.
        boolean highlight = num == 3 && !faded && currentState != State.INITIAL &&
                                        currentState != State.BASE_SCORE_ONLY;
        Paint stagePaintC = stagePaint;
        Paint stageLabelPaintC = stageLabelPaint;
        if(highlight) {
            stagePaintC = stageHlPaint;
            stageLabelPaintC = stageLabelHlPaint;
        }

        // Logic to figure out which alignment to use on the paint, depending on what side of the
        // graph the labels are on.
        if(x > 0)
            stagePaintC.setTextAlign(Paint.Align.LEFT);
        else if(x < 0) {
            stagePaintC.setTextAlign(Paint.Align.RIGHT);
            // The number hangs outward from the anchor (left-aligned on the right side,
            // right-aligned on the left side), and labelWidth becomes the signed midpoint of the
            // number's width. The name, which uses a centred paint, is then drawn over the middle
            // of the number.
            labelWidth = -labelWidth;
        }
        else {
            stagePaintC.setTextAlign(Paint.Align.CENTER);
            labelWidth = 0;
        }

        // Labels on the lower half of the graph are pushed further down.
        if(y > 0)
            y += getDpAsPx(COUNTDOWN_DP);

        // Only the non-highlight paints are recoloured; because faded labels are never
        // highlighted, the highlight paints always keep their bonus colour.
        int color = faded
            ? getResources().getColor(R.color.raceresults_inactive)
            : getResources().getColor(R.color.raceresults_active);
        // Paints are shared across calls, so the colour is reset for every label.
        stagePaint.setColor(color);
        stageLabelPaint.setColor(color);

        canvas.save();
        canvas.translate(x, y);
        
        // While racing, the label whose number equals the current stage count uses the progress
        // into the current slot. Every other case uses the overall fraction minus 0.1, so in
        // RESULTS the flash waits for the first tenth of that phase.
        float drawPerc;
        if(currentState == State.IN_PROGRESS && stagesDrawn == num)
            drawPerc = stageDrawnPercentage;
        else
            drawPerc = percentOfRaceCompleted - 0.1f;

        // Draw the actual flash graphic
        if((currentState == State.RESULTS && num == getNumberOfStages()) ||
           (currentState == State.IN_PROGRESS && stagesDrawn == num))
        {
            // The flash plays over the first 20% of its window. The frame index scales that window
            // to the frame count; e.g. with 10 frames, 0.1 selects frame 5.
            if(drawPerc > 0  && drawPerc <= 0.2)
            {
                Drawable flashFrame;
                if(highlight)
                    flashFrame = goldenFlash.getFrame((int) (drawPerc * 5 * goldenFlash.getNumberOfFrames()));
                else
                    flashFrame = flash.getFrame((int) (drawPerc * 5 * flash.getNumberOfFrames()));

                // Centres the frame horizontally on the stage name and vertically on the name's
                // baseline, one stage text size above the anchor.
                flashFrame.setBounds((int) (-flashFrame.getIntrinsicWidth() / 2 + labelWidth), (int) (-flashFrame.getIntrinsicHeight() / 2 - getDpAsPx(STAGE_DP)),
                                     (int) (flashFrame.getIntrinsicWidth() / 2 + labelWidth), (int) (flashFrame.getIntrinsicHeight() / 2 - getDpAsPx(STAGE_DP)));
                flashFrame.draw(canvas);
            }
        }

        // The name sits above the number, horizontally at its midpoint.
        canvas.drawText(baseline[num - 1].name, labelWidth, -getDpAsPx(STAGE_DP), stageLabelPaintC);
        canvas.drawText(stageNum, 0, 0, stagePaintC);
        
        // A stage's comment is printed below the number only when that stage is highlighted.
        if(baseline[num - 1].comment != null && highlight)
            canvas.drawText(baseline[num-1].comment, labelWidth, getDpAsPx(STAGE_LABEL_DP), stageLabelPaintC);

        canvas.restore();
    }

    protected void drawLimit(Canvas canvas) {
        guidePath.rewind();
        limitPath.rewind();

        // The outline sits outside the score scale by twice the limit stroke, so a maximum-score
        // vertex still falls inside it.
        float radius = getVizRadius() + getResources().getDimension(R.dimen.race_limit_stroke) * 2;
        Point vec = initialVec;

        limitPath.moveTo(vec.x * radius, vec.y * radius);
        guidePath.moveTo(0, 0);
        // Maps the last quarter of the opening animation to 0..1. Label k is shown once k/N
        // reaches this value; e.g. with 5 stages at 0.9 the value is 0.6, so labels 1–3 are
        // visible.
        float labelVisibleLine = (limitAnimation - 0.75f) * 4;
        // Same N + 2 wrap as drawScoreViz to close the outline stroke; only the first N steps draw
        // labels.
        for(int i = 0; i < getNumberOfStages() + 2; i++)
        {
            limitPath.lineTo(vec.x * radius, vec.y*radius);
            guidePath.lineTo(vec.x * radius, vec.y*radius);
            guidePath.moveTo(0, 0);

            if(i < getNumberOfStages()) {
                // stage is considered "complete" as soon as it's started to draw, so we need to
                // compensate for that when drawing labels by subtracting 0.1
                float fracStageDrawn = getNumberOfStages() * percentOfRaceCompleted - 0.1f;
                int stagesDrawn = (int)fracStageDrawn;
                boolean labelFade = false;
                // Every label is faded during the countdown.
                if(currentState == State.COUNTDOWN)
                    labelFade = true;
                // While racing, label i+1 stays faded until the offset stage count passes i; e.g.
                // with 5 stages at 50%, 2.4 truncates to 2, so labels 1–2 are active and 3–5 are
                // faded.
                if(currentState == State.IN_PROGRESS && stagesDrawn <= i)
                    labelFade = true;

                // Labels are placed 15px outside the outline along each spoke. Once the animation
                // is nearly done, all of them show regardless of the reveal line.
                if((i+1)/(float)getNumberOfStages() <= labelVisibleLine || limitAnimation > 0.99f)
                    drawStageLabel(canvas, i+1, vec.x * (radius + 15), vec.y * (radius + 15), labelFade);
            }

            vec = vec.rotate(TAU/getNumberOfStages());
        }

        // The spokes are drawn last so they stay visible over the filled outline.
        canvas.drawPath(limitPath, limitFill);
        canvas.drawPath(limitPath, limitStroke);
        canvas.drawPath(guidePath, guideStroke);
    }

    protected void startInitial() {
        setState(State.INITIAL);
        // Grows the whole graph from 10% to full size with a slight overshoot after a 200ms delay.
        // The fraction also drives the label reveal, and the end chains into the baseline phase.
        ValueAnimator anim = ValueAnimator.ofFloat(0.1f, 1.0f);
        anim.setStartDelay(200);
        anim.setDuration(1000);
        anim.setInterpolator(new OvershootInterpolator(1.2f));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                drawScale = (Float)valueAnimator.getAnimatedValue();
                limitAnimation = valueAnimator.getAnimatedFraction();
                invalidate();
            }
        });
        anim.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                // Moving to the baseline phase needs no outside call.
                startBaseline();
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
        anim.start();
    }

    protected void startBaseline() {
        setState(State.BASE_SCORE_ONLY);
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(400);
        anim.setInterpolator(new OvershootInterpolator(1.2f));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Overshoot makes the baseline polygon and the centre text briefly exceed full
                // size before they settle at 1.
                drawBaselineScale = (Float)valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        anim.start();
    }

    public void startCountdown() {
        // Meant to be called from outside once the data is ready. The label pulse runs immediately
        // for 3s, while the digit animator waits 2200ms before switching to COUNTDOWN.
        ValueAnimator countdownLabelFontScaleAnim = ValueAnimator.ofFloat(0.8f, 1.2f);
        countdownLabelFontScaleAnim.setDuration(3000);
        countdownLabelFontScaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                setCountdownLabelFontScale((Float) valueAnimator.getAnimatedValue());
            }
        });

        // Counts down linearly from 3 to 0 over 3 seconds, one digit per second; its end starts
        // the race.
        ValueAnimator anim = ValueAnimator.ofFloat(3, 0);
        anim.setStartDelay(2200);
        anim.setDuration(3000);
        anim.setInterpolator(new LinearInterpolator());
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                setState(State.COUNTDOWN);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                startRace();
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (Float) valueAnimator.getAnimatedValue();
                // Truncating and adding 1 shows 3 for values in [2,3], 2 for [1,2) and 1 for
                // [0,1). The min keeps the first value, 3.0, at 3 rather than 4.
                countdown = Math.min(3, (int) val + 1);
                // val - countdown lies in [-1, 0], so each digit grows from 1.0 to 1.25 times its
                // size during its second; e.g. val 2.5 gives scale 1.125.
                setCountdownFontScale(1.0f - (val - countdown)/4);
                invalidate();
            }
        });

        AnimatorSet set = new AnimatorSet();
        // Both animators start together; the countdown's own start delay still applies.
        set.playTogether(anim, countdownLabelFontScaleAnim);
        set.start();
    }

    protected void startRace() {
        setState(State.IN_PROGRESS);

        int totalScore = 0;
        // Requires setYourScore beforehand; the sum is the value the running total counts up to.
        for(StageScore stage : yourScore)
            totalScore += stage.score;

        // Over 12 seconds, linear, the shown total and the race fraction advance together; the end
        // chains into results.
        ValueAnimator anim = ValueAnimator.ofInt(0, totalScore);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(12000);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                startResults();
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The linear fraction drives the vertex reveal in drawInProgressVizJump and the
                // label fade and flash timing.
                percentOfRaceCompleted = valueAnimator.getAnimatedFraction();
                yourTotalScore = (Integer) valueAnimator.getAnimatedValue();

                invalidate();
            }
        });
        anim.start();
    }

    protected void startResults() {
        setState(State.RESULTS);

        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setInterpolator(new LinearInterpolator());
        // One stage's share of the 12s race, using integer division; e.g. 5 stages give 2400ms to
        // grow the final vertex and play its flash.
        anim.setDuration(12000/getNumberOfStages());
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                setState(State.FINAL);
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Restarts the fraction from 0, so drawing code now reads it as progress through
                // the results phase.
                percentOfRaceCompleted = valueAnimator.getAnimatedFraction();
                invalidate();
            }
        });
        anim.start();
    }

    /**
     * This method is called by the Android system to inform us of how big it would like us to be.
     * Note that it is just a suggestion and we don't have to follow it.
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Figure out an ideal size for the view
        float sizeInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                    IDEAL_SIZE_DP,
                                                    getResources().getDisplayMetrics());

        // Ask the view utils code to do the view measuring for us.
        ViewUtils.Size desiredSize = ViewUtils.onMeasurePreferredSize(widthMeasureSpec, heightMeasureSpec,
                                                            sizeInPx);

        // A null size means ViewUtils had no preference, so the default measurement is used.
        if(desiredSize != null) {
            // The view utils class thought this was a good size
            setMeasuredDimension((int) desiredSize.width, (int) desiredSize.height);
        }
        else
            // The view utils code didn't care
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * One full turn in radians; divided by the stage count, it gives the angle between spokes.
     */
    protected static final double TAU = Math.PI * 2;

    /**
     * Immutable 2D vector; every operation returns a new instance, so initialVec can be shared
     * between draws.
     */
    static class Point {
        public final float x;
        public final float y;

        Point(double x, double y) {
            this.x = (float) x;
            this.y = (float) y;
        }

        /**
         * Standard rotation matrix. On a canvas, where y points down, a positive angle turns
         * clockwise.
         */
        public Point rotate(double angle) {
            return new Point(x * Math.cos(angle) - y * Math.sin(angle),
                    x * Math.sin(angle) + y * Math.cos(angle));
        }
        public Point mult(double scalar) { return new Point(x * scalar, y * scalar); }

        public double distanceFrom(Point rhs) {
            return Math.sqrt(Math.pow(x - rhs.x, 2) + Math.pow(y - rhs.y, 2));
        }
    }
    /**
     * Points straight up, so stage 1 is always at the top and the following stages run clockwise.
     */
    protected Point initialVec = new Point(0, -1);
}
