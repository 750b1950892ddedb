/*
 * Checks the marks trailer helper on real temporary files. A JSON array of mark objects is written
 * after the audio bytes and read back through both the File and the path overloads. A rewrite must
 * replace the trailer rather than add a second one, and the audio prefix must stay byte-for-byte
 * the same. The tests also cover a file with no trailer, a missing file, and audio whose tail only
 * resembles a trailer, plus the amplitude-to-wave-level mapping in Utils.
 */
package com.ralsalia.soundrecorder.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralsalia.soundrecorder.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The marks trailer that the recorder and the player keep at the end of a recording. */
@RunWith(RobolectricTestRunner.class)
public class ExtraDataHelperTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the shape the helper stores: one object per given time, each holding only a mark_time
     * string.
     */
    private static JSONArray marks(String... times) throws Exception {
        JSONArray a = new JSONArray();
        for (String t : times) a.put(new JSONObject().put("mark_time", t));
        return a;
    }

    @Test
    public void marksAreWrittenReadAndRewrittenWithoutTouchingTheAudio() throws Exception {
        File f = tmp.newFile("rec.amr");
        byte[] audio = new byte[4096];
        // A repeating pattern rather than zeros, so a shifted or overwritten byte shows up in the
        // final prefix comparison.
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 7);
        Files.write(f.toPath(), audio);

        // The file holds plain audio at this point, so reading marks must give null rather than an
        // empty array.
        assertNull(ExtraDataHelper.readJSONArray(f));
        assertTrue(ExtraDataHelper.writeJSONArray(f, marks("00:00:01", "00:00:05")));
        assertEquals("00:00:05", ExtraDataHelper.readJSONArray(f.getPath()).getJSONObject(1).getString("mark_time"));

        // rewriting replaces the trailer in place instead of appending a second one
        assertTrue(ExtraDataHelper.writeJSONArray(f.getPath(), marks("00:00:02")));
        // Both one-mark arrays differ only in a time string of the same length, so equal file
        // lengths show the old trailer was replaced, not followed by a new one.
        long oneMark = f.length();
        assertTrue(ExtraDataHelper.writeJSONArray(f, marks("00:00:03")));
        assertEquals(oneMark, f.length());
        JSONArray back = ExtraDataHelper.readJSONArray(f);
        assertEquals(1, back.length());
        assertEquals("00:00:03", back.getJSONObject(0).getString("mark_time"));

        byte[] now = Files.readAllBytes(f.toPath());
        // Only the first 4096 bytes are compared; whatever follows them is the trailer and may
        // change.
        assertArrayEquals(audio, Arrays.copyOf(now, audio.length));
    }

    @Test
    public void aFileWithoutTrailerOrMissingReadsAsNothing() throws Exception {
        File f = tmp.newFile("plain.amr");
        Files.write(f.toPath(), new byte[] {(byte) 0xaf, 1, 2, 3, (byte) 0xaf});
        assertNull(ExtraDataHelper.read(f));
        assertNull(ExtraDataHelper.readString(new File(tmp.getRoot(), "none.amr")));
    }

    @Test
    public void audioEndingLikeAHeadWithNegativeSizeStillTakesMarks() throws Exception {
        File f = tmp.newFile("odd.amr");
        // Per the test's name, this tail looks like the start of a trailer with a negative size;
        // writing and reading must still work instead of trusting it.
        Files.write(f.toPath(), new byte[] {1, 2, 3, (byte) 0x80, 0, 0, 0, (byte) 0xfa});
        assertTrue(ExtraDataHelper.writeJSONArray(f, marks("00:00:04")));
        assertEquals("00:00:04", ExtraDataHelper.readJSONArray(f).getJSONObject(0).getString("mark_time"));
    }

    @Test
    public void amplitudeBecomesAWaveLevel() {
        // Only these fixed points are checked: 100 gives 1, 5000 gives 35 and 50000 gives 70, the
        // larger two within 0.001.
        assertEquals(1f, Utils.formatMaxAmplitude(100), 0f);
        assertEquals(35f, Utils.formatMaxAmplitude(5000), 0.001f);
        assertEquals(70f, Utils.formatMaxAmplitude(50000), 0.001f);
    }
}
