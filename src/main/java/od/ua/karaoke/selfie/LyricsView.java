package od.ua.karaoke.selfie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * LyricsView renders karaoke lyrics on a rounded card.
 * It utilizes a semi-transparent dark card (#121826 @ 68% alpha) and high-contrast text:
 * - Previous line: white (55% alpha)
 * - Current line: vibrant gold (#FFD700) on active words, white on upcoming words
 * - Next line: white (55% alpha)
 */
public class LyricsView extends View {

    private KaraokeClient client;
    /**
     * Held separately from the client; it changes only through setLyrics.
     */
    private KaraokeClient.Lyrics lyrics; // Cached lyrics reference

    // Paints
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint prevLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentUpcomingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentSungPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nextLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    // Responsive indicator badge paints
    private final Paint introBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint introTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    // Bounds for rendering the card
    private final RectF cardRect = new RectF();
    private final RectF introRect = new RectF();

    public LyricsView(Context context) {
        super(context);
        init();
    }

    public LyricsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LyricsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Card Background semi-transparent color #121826 with 68% opacity (alpha = 175)
        bgPaint.setColor(Color.argb(175, 18, 24, 38));
        bgPaint.setStyle(Paint.Style.FILL);

        float density = getResources().getDisplayMetrics().density;

        prevLinePaint.setColor(Color.argb(140, 255, 255, 255)); // 55% Alpha White
        prevLinePaint.setTextSize(14 * density);
        prevLinePaint.setTextAlign(Paint.Align.CENTER);
        prevLinePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

        currentUpcomingPaint.setColor(Color.WHITE);
        currentUpcomingPaint.setTextSize(22 * density);
        currentUpcomingPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        currentSungPaint.setColor(Color.parseColor("#FFD700")); // Vibrant Gold
        currentSungPaint.setTextSize(22 * density);
        currentSungPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        
        // Add premium glow shadow for sung gold words
        currentSungPaint.setShadowLayer(8 * density, 0, 0, Color.parseColor("#80FFD700"));

        nextLinePaint.setColor(Color.argb(140, 255, 255, 255));
        nextLinePaint.setTextSize(14 * density);
        nextLinePaint.setTextAlign(Paint.Align.CENTER);
        nextLinePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

        // Intro badge element
        introBadgePaint.setColor(Color.argb(220, 255, 215, 0)); // Gold background
        introBadgePaint.setStyle(Paint.Style.FILL);
        
        introTextPaint.setColor(Color.BLACK);
        introTextPaint.setTextSize(13 * density);
        introTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        introTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setClient(KaraokeClient client) {
        this.client = client;
        postInvalidateOnAnimation();
    }

    public void setLyrics(KaraokeClient.Lyrics lyrics) {
        this.lyrics = lyrics;
        postInvalidateOnAnimation();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn before the view has been laid out.
        if (w <= 0 || h <= 0) return;

        float density = getResources().getDisplayMetrics().density;

        // Draw card background
        cardRect.set(0, 0, w, h);
        canvas.drawRoundRect(cardRect, 18 * density, 18 * density, bgPaint);

        if (client == null || lyrics == null || lyrics.lines.isEmpty()) {
            // Draw text if lyrics are missing/loading
            String message = "Очікування треку з пульту...";
            prevLinePaint.setColor(Color.argb(180, 200, 200, 200));
            canvas.drawText(message, w / 2f, h / 2f + 6 * density, prevLinePaint);
            prevLinePaint.setColor(Color.argb(140, 255, 255, 255));
            return;
        }

        KaraokeClient.State state = client.getCurrentState();
        double currentPos = state.getCurrentPositionSeconds();

        // Find current line index, previous line, and next line
        int curLineIdx = -1;
        // Assumes lines are sorted by start. The scan stops at the first line not yet reached.
        // Example: a line starting at 10.0 becomes current at position 9.75.
        for (int i = 0; i < lyrics.lines.size(); i++) {
            KaraokeClient.Line l = lyrics.lines.get(i);
            if (currentPos >= l.start - 0.25) { // Small lookahead padding
                curLineIdx = i;
            } else {
                break;
            }
        }

        // Y coordinates for lines
        float centerY = h / 2f + 4 * density;
        float lineGap = 34 * density;
        
        // Draw based on whether we are currently inside a segment
        if (curLineIdx < 0) {
            // Before first line starts
            KaraokeClient.Line firstLine = lyrics.lines.get(0);
            double timeToStart = firstLine.start - currentPos;
            
            // The countdown rounds up, so 3.2 s left shows 4. It hides once 0.5 s or less remains.
            if (timeToStart > 0.5) {
                // Draw intro badge
                int secInt = (int) Math.ceil(timeToStart);
                String introStr = "⏱ До вступу: " + secInt + "с";
                float textW = introTextPaint.measureText(introStr);
                float rectW = textW + 24 * density;
                float rectH = 24 * density;
                
                float boxX = (w - rectW) / 2f;
                float boxY = centerY - lineGap - 20 * density;
                
                introRect.set(boxX, boxY, boxX + rectW, boxY + rectH);
                canvas.drawRoundRect(introRect, 12 * density, 12 * density, introBadgePaint);
                
                // Center text inside badge
                canvas.drawText(introStr, boxX + rectW / 2f, boxY + rectH / 2f + 4.5f * density, introTextPaint);
            }
            
            // Draw center line as placeholder
            currentSungPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("♪   ♪   ♪", w / 2f, centerY, currentSungPaint);
            currentSungPaint.setTextAlign(Paint.Align.LEFT);
            
            // Next line
            canvas.drawText(firstLine.text, w / 2f, centerY + lineGap, nextLinePaint);
            
        } else {
            KaraokeClient.Line curLine = lyrics.lines.get(curLineIdx);
            KaraokeClient.Line prevLine = curLineIdx > 0 ? lyrics.lines.get(curLineIdx - 1) : null;
            KaraokeClient.Line nextLine = (curLineIdx + 1 < lyrics.lines.size()) ? lyrics.lines.get(curLineIdx + 1) : null;

            // 1. Draw previous line
            if (prevLine != null) {
                canvas.drawText(prevLine.text, w / 2f, centerY - lineGap, prevLinePaint);
            }

            // 2. Draw current line with word-by-word highlighting
            drawHighlightedLine(canvas, curLine, currentPos, w, centerY, density);

            // 3. Draw next line
            if (nextLine != null) {
                // Draw intro indicator if gap between current line end and next line start is large
                double waitTime = nextLine.start - currentPos;
                // The gap countdown appears only after the current line has ended and the next one
                // is more than 2 s away. It occupies the previous-line row.
                if (currentPos >= curLine.end && waitTime > 2.0) {
                    int secInt = (int) Math.ceil(waitTime);
                    String introStr = "⏱ До приспіву/вступу: " + secInt + "с";
                    float textW = introTextPaint.measureText(introStr);
                    float rectW = textW + 20 * density;
                    float rectH = 22 * density;
                    
                    float boxX = (w - rectW) / 2f;
                    float boxY = centerY - lineGap - 20 * density;
                    
                    introRect.set(boxX, boxY, boxX + rectW, boxY + rectH);
                    canvas.drawRoundRect(introRect, 10 * density, 10 * density, introBadgePaint);
                    canvas.drawText(introStr, boxX + rectW / 2f, boxY + rectH / 2f + 4 * density, introTextPaint);
                }

                canvas.drawText(nextLine.text, w / 2f, centerY + lineGap, nextLinePaint);
            }
        }

        // Keep redrawing on each animation frame while playing
        if (state.playing) {
            postInvalidateOnAnimation();
        }
    }

    /** Helper method to draw individual words with color switching based on timing. */
    private void drawHighlightedLine(Canvas canvas, KaraokeClient.Line line, double currentPos, int viewWidth, float y, float density) {
        // Find words inside this line boundary
        List<KaraokeClient.Word> lineWords = findWordsForLine(line);
        
        if (lineWords.isEmpty()) {
            // Fallback: Draw line as a whole
            Paint p = (currentPos >= line.end) ? currentSungPaint : currentUpcomingPaint;
            float textW = p.measureText(line.text);
            canvas.drawText(line.text, (viewWidth - textW) / 2f, y, p);
            return;
        }

        // Compute total width of line to center it
        float totalWidth = 0f;
        // Widths come from the upcoming paint. The sung paint uses the same size and typeface, so
        // positions match whichever paint draws a word.
        float spaceW = currentUpcomingPaint.measureText(" ");
        float[] wordWidths = new float[lineWords.size()];
        
        for (int i = 0; i < lineWords.size(); i++) {
            KaraokeClient.Word w = lineWords.get(i);
            // Evaluate width using a generic paint (they all have the same font size)
            wordWidths[i] = currentUpcomingPaint.measureText(w.text);
            totalWidth += wordWidths[i];
            if (i < lineWords.size() - 1) {
                totalWidth += spaceW;
            }
        }

        float startX = (viewWidth - totalWidth) / 2f;
        // A line wider than the view starts 16 dp from the left edge and overflows to the right.
        if (startX < 16 * density) startX = 16 * density; // Prevent edge clipping

        float curX = startX;
        
        // Draw each word
        for (int i = 0; i < lineWords.size(); i++) {
            KaraokeClient.Word word = lineWords.get(i);
            float wWidth = wordWidths[i];
            
            // Sung words and the word being sung share the same gold paint. Only upcoming words
            // differ.
            if (currentPos >= word.end) {
                // Already sung - golden highlight
                canvas.drawText(word.text, curX, y, currentSungPaint);
            } else if (currentPos >= word.start) {
                // Currently being sung - highlighted in gold with shadow
                canvas.drawText(word.text, curX, y, currentSungPaint);
            } else {
                // Upcoming - white
                canvas.drawText(word.text, curX, y, currentUpcomingPaint);
            }
            curX += wWidth + spaceW;
        }
    }

    /** Filters cached word timings to match this line's boundary */
    private List<KaraokeClient.Word> findWordsForLine(KaraokeClient.Line line) {
        List<KaraokeClient.Word> res = new ArrayList<>();
        if (lyrics == null || lyrics.words == null) return res;
        
        for (KaraokeClient.Word w : lyrics.words) {
            // Is word matching start/end times of this line +/- small padding
            if (w.start >= (line.start - 0.25) && w.end <= (line.end + 0.35)) {
                res.add(w);
            }
        }
        return res;
    }
}
