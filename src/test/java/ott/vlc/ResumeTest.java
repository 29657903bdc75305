/*
 * Robolectric tests, run on a TV-shaped device, for resuming partly watched VOD titles. Each test
 * signs in first, because records are filed under Resume.scope(), which logout clears to null.
 * saved() writes records straight through Resume.save, and play() sends the same message the title
 * dialog sends. The tests then check what the user sees: the shelf dialog, the question between
 * continuing and starting over, and the PlayerActivity intent with its url and start position. Two
 * further tests check Progress's finish, resume-point and key rules without any UI.
 */
package ott.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.welbenix.android.Spark;
import testing.App;

/** Continue watching: the shelf, the question before a VOD title plays and the records of each account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi-notouch-dpad")
public class ResumeTest {
    /**
     * Base of every test address. saved() and play() both append the chid, so a stored record and
     * a later play request for the same film carry the same address, and tests compare the player
     * intent's url against STREAM + chid.
     */
    static final String STREAM = "https://provider.example/stream/";

    /** A record as the player's sampler leaves it: film chid with its first source. */
    static Progress saved(Context context, String scope, int chid, String name, long position, long duration, long updated) {
        Progress p = new Progress();
        p.scope = scope;
        p.type = "VOD";
        p.chid = chid;
        // The source id is chid * 100 + 1, for example 5001 gives "500101". play() builds it the
        // same way, so the record and the request name one source.
        p.subId = String.valueOf(chid * 100 + 1);
        p.name = name;
        p.address = STREAM + chid;
        // The position goes through update rather than being set directly, so the player's finish
        // rules apply. For example, 5400000 of 5460000 lies past 98% (5350800) with one minute
        // left, so that record is stored as finished; this is why the third shelf title never
        // lists.
        p.update(position, duration, false, updated);
        // The key is computed last because keyFor reads the fields set above.
        // storedRecordsMustMatchTheirKey shows that parse rejects a record whose chid or type no
        // longer match its key.
        p.key = Progress.keyFor(p);
        Resume.save(context, p);
        return p;
    }

    static Button button(Dialog dialog, String label) {
        return find(dialog.getWindow().getDecorView(), label);
    }

    /**
     * Depth-first search for the first Button whose text starts with the label. The prefix match
     * lets callers pass a title alone when the button also shows more text. Returns null when
     * nothing matches, and callers call performClick on the result directly.
     */
    static Button find(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(label)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The play request the VOD title dialog sends for a film's source. */
    static void play(int chid, String name) {
        Bundle data = new Bundle();
        data.putInt("chid", chid);
        data.putString("name", name);
        data.putString("subId", String.valueOf(chid * 100 + 1));
        data.putString("subTitle", name);
        data.putString("url", STREAM + chid);
        data.putString("type", "VOD");
        data.putString("menuType", "VOD");
        Message message = Message.obtain();
        message.what = 80;
        message.setData(data);
        // Settling after the send lets the handler run, so the question dialog or the activity
        // start has happened before the caller asserts.
        Spark.playerHandler.sendMessage(message);
        App.settle();
    }

    static Intent player(Spark spark) {
        // getNextStartedActivity hands each started intent out once, so every call sees only
        // starts that no earlier call has taken.
        Intent intent = shadowOf(spark).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void theShelfListsPendingTitlesAndResumesOne() {
        Spark spark = App.start();
        App.login(spark, "demo1", "demo1234");
        String me = Resume.scope();
        long now = System.currentTimeMillis();
        // The three updated times are two seconds apart. The shelf text below lists the newer
        // "Boda en Almería" before "El faro del sur".
        saved(spark, me, 5001, "El faro del sur", 1200000, 6120000, now - 2000);
        saved(spark, me, 5011, "Boda en Almería", 600000, 5460000, now - 1000);
        saved(spark, me, 5012, "Mi vecino el alcalde", 5400000, 5460000, now);

        View entry = spark.getWindow().getDecorView().findViewWithTag("ott69_continue");
        entry.requestFocus();
        App.key(spark, KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog shelf = ShadowDialog.getLatestDialog();
        assertTrue(shelf.isShowing());
        String listed = App.texts(shelf.getWindow().getDecorView());
        // Times are shown from milliseconds: 600000 is 10:00, 5460000 is 1:31:00, 1200000 is 20:00
        // and 6120000 is 1:42:00. The list ends with the "Volver" button.
        assertTrue(listed, listed.contains("Boda en Almería\n10:00 / 1:31:00\nEl faro del sur\n20:00 / 1:42:00\nVolver"));
        assertFalse(listed.contains("Mi vecino el alcalde"));

        button(shelf, "El faro del sur").performClick();
        App.settle();
        Dialog choice = ShadowDialog.getLatestDialog();
        // The continue button's label carries the saved 1200000 ms as 20:00.
        button(choice, "▶ Continuar desde 20:00").performClick();
        App.settle();
        Intent intent = player(spark);
        assertEquals(STREAM + 5001, intent.getStringExtra("url"));
        // The position extra is the stored position in milliseconds, unchanged.
        assertEquals(1200000, intent.getIntExtra("position", 0));
    }

    @Test
    public void aSavedTitleAsksWhereToStartAndANewOnePlaysAtOnce() {
        Spark spark = App.start();
        App.login(spark, "demo1", "demo1234");
        Progress record = saved(spark, Resume.scope(), 5001, "El faro del sur", 1200000, 6120000, System.currentTimeMillis());

        play(5001, "El faro del sur");
        // With a saved record, the play request starts no activity until the question is answered.
        assertNull(shadowOf(spark).getNextStartedActivity());
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        assertTrue(App.texts(question.getWindow().getDecorView()).contains("¿Continuar desde 20:00 o empezar de nuevo?"));
        button(question, "↺ Empezar de nuevo").performClick();
        App.settle();
        assertEquals(0, player(spark).getIntExtra("position", -1));
        // Starting over also resets the stored record's position to 0, not just the player's.
        assertEquals(0, Resume.load(spark, record.key).position);

        // Back from the player; a title never watched plays without a question.
        Bridge.returned(spark);
        play(5011, "Boda en Almería");
        assertEquals(STREAM + 5011, player(spark).getStringExtra("url"));
        // The latest dialog is still the earlier question, now dismissed, so not showing means no
        // new question was raised.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void eachAccountSeesOnlyItsOwnRecords() {
        Spark spark = App.start();
        App.login(spark, "demo1", "demo1234");
        String demo = Resume.scope();
        // The scope is Progress.hash of "10001" and the user name joined by a newline. The second
        // account's record below uses the same form with "10002\nprueba".
        assertEquals(Progress.hash("10001\ndemo1"), demo);
        long now = System.currentTimeMillis();
        saved(spark, demo, 5001, "El faro del sur", 1200000, 6120000, now);
        Progress other = saved(spark, Progress.hash("10002\nprueba"), 5011, "Boda en Almería", 600000, 5460000, now);

        Resume.shelf(spark);
        String listed = App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(listed.contains("El faro del sur"));
        assertFalse(listed.contains("Boda en Almería"));
        ShadowDialog.getLatestDialog().dismiss();
        // Opening a record that belongs to another account's scope starts no player.
        Resume.open(spark, other, other.position);
        App.settle();
        assertNull(shadowOf(spark).getNextStartedActivity());

        spark.logout();
        assertNull(Resume.scope());
        Resume.shelf(spark);
        // Without a scope the shelf opens no list and shows this toast instead.
        assertEquals("Inicia sesión para ver tus contenidos pendientes", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        util.Prefs.putInt(org.welbenix.android.PrefKeys.LOGIN_RESULT, -65535);
        App.login(spark, "prueba", "prueba1234");
        Resume.shelf(spark);
        listed = App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(listed.contains("Boda en Almería"));
        assertFalse(listed.contains("El faro del sur"));
    }

    @Test
    public void progressRules() {
        // Finished: the last 2% with at most two minutes left, or a stop.
        assertTrue(Progress.finished(3528000, 3600000, false));
        // 98% of 3600000 is 3528000, so one millisecond less is not finished. At 9800000 of
        // 10000000, 200000 ms remain, which is more than two minutes, so 98% alone is not enough;
        // 9880000 leaves exactly 120000.
        assertFalse(Progress.finished(3527999, 3600000, false));
        assertFalse(Progress.finished(9800000, 10000000, false));
        assertTrue(Progress.finished(9880000, 10000000, false));
        // With the third argument true, a title counts as finished at any position.
        assertTrue(Progress.finished(1000, 3600000, true));
        // Resume points: under 15 s, completed or past the end start again.
        assertEquals(0, Progress.resumeAt(14999, 3600000, false));
        assertEquals(15000, Progress.resumeAt(15000, 3600000, false));
        assertEquals(0, Progress.resumeAt(600000, 3600000, true));
        assertEquals(0, Progress.resumeAt(3600000, 3600000, false));

        Progress p = new Progress();
        p.type = "VOD";
        p.update(600000, 3600000, false, 1);
        assertTrue(p.pending());
        // A zero position does not overwrite a saved one, so the record keeps 600000.
        p.update(0, 3600000, false, 2);
        assertEquals(600000, p.position);
        // 3590000 of 3600000 is in the finished band, so the record turns completed, its position
        // drops to 0 and it is no longer pending.
        p.update(3590000, 3600000, false, 3);
        assertTrue(p.completed);
        assertEquals(0, p.position);
        assertFalse(p.pending());
        Progress live = new Progress();
        live.type = "CHANNEL";
        // A CHANNEL record keeps no position at all.
        live.update(600000, 3600000, false, 1);
        assertEquals(0, live.position);
    }

    @Test
    public void storedRecordsMustMatchTheirKey() throws Exception {
        Progress p = new Progress();
        p.scope = "s";
        p.type = "VOD";
        p.chid = 5001;
        p.subId = "500101";
        p.position = 60000;
        p.key = Progress.keyFor(p);
        // A JSON round trip keeps the key.
        assertEquals(p.key, Progress.parse(p.json().toString()).key);
        // Each of these altered copies must make parse throw IllegalArgumentException. The
        // AssertionError thrown inside the try is not caught by that catch, so a copy that parses
        // fails the test.
        String moved = p.json().put("chid", 5002).toString();
        String live = p.json().put("type", "CHANNEL").toString();
        String old = p.json().put("v", 0).toString();
        for (String text : new String[] {moved, live, old}) {
            try {
                Progress.parse(text);
                throw new AssertionError(text);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Without ids the address (less its query) keys the record.
        Progress a = new Progress(), b = new Progress();
        a.address = "https://x/film.mkv?token=1";
        b.address = "https://x/film.mkv?token=2";
        // Two addresses that differ only in their query give the same key.
        assertEquals(Progress.keyFor(a), Progress.keyFor(b));
    }
}
