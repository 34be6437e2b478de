/*
 * Checks what LyricsView draws at chosen song positions by recording every drawText call with its
 * text and paint colour instead of reading pixels. drawAt makes a client that is never started,
 * sets its lead offset to the wanted position, attaches the lyrics and lays the view out at 1080 ×
 * 420 before drawing.
 */
package od.ua.karaoke.selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LyricsViewTest {
    private static final int GOLD = 0xFFFFD700;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Lines at 2–4 s and 8–10 s leave a gap from 4 s to 8 s, and each word falls inside its line.
     */
    private static KaraokeClient.Lyrics song() {
        KaraokeClient.Lyrics lyrics = new KaraokeClient.Lyrics();
        lyrics.lines.add(new KaraokeClient.Line(2.0, 4.0, "сонце встає"));
        lyrics.lines.add(new KaraokeClient.Line(8.0, 10.0, "небо горить"));
        lyrics.words.add(new KaraokeClient.Word(2.0, 2.8, "сонце"));
        lyrics.words.add(new KaraokeClient.Word(3.0, 3.8, "встає"));
        lyrics.words.add(new KaraokeClient.Word(8.0, 9.0, "небо"));
        lyrics.words.add(new KaraokeClient.Word(9.0, 10.0, "горить"));
        return lyrics;
    }

    /** Draws the card at a song position and returns each drawn text with its paint colour. */
    private static List<String> drawAt(double position, KaraokeClient.Lyrics lyrics) {
        // The client is not started here, so its position comes only from the lead offset.
        KaraokeClient client = new KaraokeClient("http://127.0.0.1:9", null);
        // A paused state shows its position plus the lead offset: from 0, the offset is the position.
        client.setLeadOffset(position);
        LyricsView view = new LyricsView(RuntimeEnvironment.getApplication());
        view.setClient(client);
        view.setLyrics(lyrics);
        // layout gives the view a size without a parent; with width and height still 0,
        // createBitmap would throw.
        view.layout(0, 0, 1080, 420);
        return drawn(view);
    }

    static List<String> drawn(LyricsView view) {
        List<String> drawn = new ArrayList<>();
        // Only the four-argument String drawText is overridden, so text drawn through other
        // overloads is not recorded.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text + "|" + Integer.toHexString(paint.getColor()));
            }
        });
        return drawn;
    }

    private static String c(String text, int color) {
        return text + "|" + Integer.toHexString(color);
    }

    @Test
    public void introCountdownBeforeTheFirstLine() {
        List<String> drawn = drawAt(0.5, song());
        // At 0.5 s the first line is 1.5 s away at 2.0, and the badge shows 2с; the coming line is
        // drawn whole in the upcoming-line colour.
        assertTrue(drawn.contains(c("⏱ До вступу: 2с", 0xFF000000)));
        assertTrue(drawn.toString(), drawn.contains(c("сонце встає", 0x8CFFFFFF)));
    }

    @Test
    public void sungWordsGoldLaterWordsWhiteNextLineBelow() {
        // At 2.5 s the first word (2.0–2.8) has been reached and is gold, the second (3.0–3.8) is
        // still white, and the next line is drawn whole below.
        List<String> drawn = drawAt(2.5, song());
        assertTrue(drawn.toString(), drawn.contains(c("сонце", GOLD)));
        assertTrue(drawn.contains(c("встає", WHITE)));
        assertTrue(drawn.contains(c("небо горить", 0x8CFFFFFF)));
    }

    @Test
    public void gapCountdownAfterALineEnds() {
        // At 5.0 s the first line ended at 4.0 and the next starts at 8.0, so the badge counts 3 s
        // and the ended line's last word stays gold.
        List<String> drawn = drawAt(5.0, song());
        assertTrue(drawn.toString(), drawn.contains(c("⏱ До приспіву/вступу: 3с", 0xFF000000)));
        assertTrue(drawn.contains(c("встає", GOLD)));
    }

    @Test
    public void waitingTextWithoutLyrics() {
        // With no lyrics, the waiting message is the only text drawn.
        List<String> drawn = drawAt(0, null);
        assertEquals(1, drawn.size());
        assertTrue(drawn.get(0).startsWith("Очікування треку з пульту..."));
    }
}
