/*
 * Exercises the text pages from pages/textinput: typing into fields, the chat room's list and
 * input box, calendar date picking with rules, contact picking and the offering of text typed
 * before. Each test starts from the first page loaded in startServer, taps or keys through the
 * host and waits with settle. It then checks the last server request, a component found by name,
 * the native views under the activity's decor view, or white pixels in the screen bitmap. The find
 * helpers search native views, while message walks the chat panel's own components.
 */
package com.dalretra.sdxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import com.evnenex.GameMidlet;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.control.TextField;
import com.evnenex.mtk.control.calendar.CalendarView;
import com.evnenex.mtk.control.chat.ChatPanel;
import com.evnenex.mtk.control.chat.MessageItem;
import com.evnenex.mtk.control.chat.TextLine;
import gameserver.GameServer;
import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 8 and 9: text input, the chat room, date and contact picking (pages/textinput). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class TextInputTest {
    private GameServer server;
    private Host host;

    @Before
    public void startServer() throws Exception {
        server = Host.serve(new File("src/test/resources/pages/textinput"));
        host = Host.start(server);
        host.waitFor(2000);
    }

    @After
    public void stop() throws Exception {
        host.quit();
        server.stop();
    }

    /** Time for animations (the canvas slide, Android views) to end. */
    private void settle() throws InterruptedException {
        // One fixed second: checks made before an animation ends can see the old state.
        host.waitFor(1000);
    }

    private Map<String, Object> lastRequest() {
        // The newest request; tests call it right after settle, so it reflects the step just
        // taken.
        return server.requests().get(server.requests().size() - 1);
    }

    private EditText editor() {
        // Android gives null when nothing has focus, and that fails at the first use of the
        // result; a focused view of another type fails in the cast.
        return (EditText) host.activity().getWindow().getDecorView().findFocus();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth first and in child order, with the root itself tested first, so the first match in
        // that order wins.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private <T extends View> T find(Class<T> type) {
        // Searches the whole window, dialogs and pickers added to it included, so a null result
        // means the view has gone.
        return find(host.activity().getWindow().getDecorView(), type);
    }

    /** White letters (the fields' text colour, brighter than the grey hint) in the field at y. */
    private boolean whiteTextIn(int y) {
        Bitmap screen = host.screen();
        int white = 0;
        for (int j = y; j < y + 48; j++) {
            for (int i = 20; i < 300; i++) {
                int p = screen.getPixel(i, j);
                // All three channels must be above 0xc0: a pixel 0xFFE0E0E0 counts, while the grey
                // hint near 0xFF808080 does not.
                if ((p >> 16 & 0xff) > 0xc0 && (p >> 8 & 0xff) > 0xc0 && (p & 0xff) > 0xc0) {
                    white++;
                }
            }
        }
        // Scans a 280 by 48 px box starting at x 20; more than 20 such pixels are needed, so a few
        // stray bright pixels do not count as text.
        return white > 20;
    }

    private static MessageItem message(ChatPanel chat, int n) {
        for (int i = 0; i < chat.chatListPanel.children.size(); i++) {
            UiComponent child = chat.chatListPanel.children.get(i);
            // Only MessageItem children are counted, and n is tested before it drops, so n = 0
            // gives the first message; the method returns null when there are n or fewer messages.
            if (child instanceof MessageItem && n-- == 0) {
                return (MessageItem) child;
            }
        }
        return null;
    }

    private void tapCenter(View view) throws InterruptedException {
        int[] at = new int[2];
        // getLocationOnScreen gives the top-left corner, so half the size is added to reach the
        // middle.
        view.getLocationOnScreen(at);
        host.tap(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    @Test
    public void typedTextIsPostedWithOnInputOverAndAnEmptyConfirmPostsItEmpty() throws Exception {
        host.tap(100, 104);
        // The 48 px check at y 80 spans the tapped field.
        assertTrue(host.type("hello"));
        // the field draws nothing while its text box is open: the letters are the box's
        assertTrue(whiteTextIn(80));
        host.key(KeyEvent.KEYCODE_ENTER);
        settle();
        assertEquals("typed", lastRequest().get("requestPath"));
        assertEquals("hello", lastRequest().get("main_text"));
        // one confirm, one onInputOver
        assertEquals(1, server.requests().stream().filter(r -> "typed".equals(r.get("requestPath"))).count());
        assertEquals("hello", ((TextField) GameMidlet.getMainCanvas().getContainer().findByName2("main_text")).getText());

        // The box opens with the field's text; emptied and confirmed it is still onInputOver.
        host.tap(100, 104);
        // Reopening the field puts its current text into the box.
        assertEquals("hello", editor().getText().toString());
        // Emptied directly, not by typing, so the confirm below sends the empty string rather than
        // dropping the field.
        editor().setText("");
        host.key(KeyEvent.KEYCODE_ENTER);
        settle();
        assertEquals("typed", lastRequest().get("requestPath"));
        assertEquals("", lastRequest().get("main_text"));
    }

    @Test
    public void chatRoomShowsIncomingMessagesAndATypedLineIsSent() throws Exception {
        host.tap(80, 344);
        settle();
        ChatPanel chat = (ChatPanel) GameMidlet.getMainCanvas().getContainer().findByName2("chat");
        // Exactly three incoming messages: the first, a third, and no fourth.
        assertEquals("hello everyone", message(chat, 0).layout.text);
        assertNotNull(message(chat, 2));
        assertNull(message(chat, 3));
        // up from the input box to the tool bar, into the list and out of it again with back
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        host.key(KeyEvent.KEYCODE_BACK);
        // After the back key, the chat panel's active child has returned to the input panel.
        assertEquals("chatInputPanel", chat.activeChild.name);

        host.tap(240, 670);
        settle();
        assertTrue(host.type("hi there"));
        host.key(KeyEvent.KEYCODE_BACK);
        settle();
        // Menu is the key that sends the typed line, as the "said" request with the room and
        // message shows.
        host.key(KeyEvent.KEYCODE_MENU);
        settle();
        Map<String, Object> said = lastRequest();
        assertEquals("said", said.get("requestPath"));
        assertEquals("1", said.get("room"));
        assertEquals("hi there", said.get("chatMsg"));
        // The sent line is added as the fourth message in the list.
        assertEquals("hi there", message(chat, 3).layout.text);
    }

    @Test
    public void fireOnAMessageOfTheListRunsItsScriptOrOpensAReply() throws Exception {
        host.tap(80, 344);
        settle();
        // up from the input box to the tool bar and into the list: the lowest message (type 1) takes the focus
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        // Fire on a message with a script runs it and submits "picked".
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        settle();
        assertEquals("picked", lastRequest().get("requestPath"));
        // the one above (type 0): a reply, typed in the input box
        assertFalse(host.type("re"));
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        settle();
        assertTrue(host.type("re"));
    }

    @Test
    public void aLongIncomingLineWrapsInsideTheListAndItsQuickPhraseBecomesAnIcon() throws Exception {
        host.tap(80, 344);
        settle();
        ChatPanel chat = (ChatPanel) GameMidlet.getMainCanvas().getContainer().findByName2("chat");
        MessageItem item = message(chat, 1);
        StringBuilder text = new StringBuilder();
        int rows = 0;
        int icons = 0;
        for (int i = 0; i < item.layout.lines.size(); i++) {
            // Each entry is one placed piece of the message: text, or, with kind 1, an icon
            // standing for quickPhrases[0].
            TextLine line = (TextLine) item.layout.lines.elementAt(i);
            // No piece may run past the layout width, which is what wrapping means here.
            assertTrue(line.x + line.width <= item.layout.width);
            // Rows are counted from the highest row index, so pieces 0, 1 and 2 on rows 0, 1 and 2
            // give 3.
            rows = Math.max(rows, line.row + 1);
            if (line.kind == 1) {
                icons++;
                text.append(chat.quickPhrases[0]);
            } else if (line.row > 0) {
                text.append(line.text);
            }
        }
        assertEquals(1, icons);
        assertTrue(rows >= 3);
        assertEquals(item.layout.text, text.toString());
        // The line count is rows, not pieces, so an icon sharing a row with text adds nothing.
        assertEquals(rows, item.layout.getLineCount());
    }

    @Test
    public void dateFieldTakesTheDayPickedInTheCalendar() throws Exception {
        // No white text before picking, so the check after the pick cannot pass because of an old
        // value.
        assertFalse(whiteTextIn(160));
        host.tap(100, 184);
        settle();
        CalendarView calendar = find(CalendarView.class);
        assertNotNull(calendar);
        // the 15th of this month, in the 7-column grid under the header row
        Calendar now = Calendar.getInstance();
        now.set(Calendar.DAY_OF_MONTH, 1);
        // Sunday is 1 in DAY_OF_WEEK, so first is the number of empty cells before day 1 in a grid
        // whose first column is Sunday.
        int first = now.get(Calendar.DAY_OF_WEEK) - 1;
        // Rounds up to whole weeks: a 31-day month starting on a Wednesday gives (3 + 31 + 6) / 7
        // = 5 rows.
        int rows = (first + now.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
        float cell = calendar.getWidth() / 7f;
        // The grid is square cells, with the header row above rows + 1 rows, centred in the view's
        // height.
        float top = (calendar.getHeight() - cell * (rows + 1)) / 2;
        int index = first + 14;
        // Index 17 (the 15th when the 1st falls on a Wednesday) gives column 17 % 7 = 3 and row 17
        // / 7 = 2; the 1.5 skips the header row and aims at the cell's middle.
        host.tap((index % 7 + 0.5f) * cell, top + (index / 7 + 1.5f) * cell);
        settle();
        // A pick that is accepted closes the calendar.
        assertNull(find(CalendarView.class));
        assertTrue(whiteTextIn(160));
        // the field's value is the picked day's milliseconds
        String picked = ((TextField) GameMidlet.getMainCanvas().getContainer().findByName2("main_date")).getText();
        // Midnight of the 15th in the default time zone, which must match the milliseconds the
        // field stores.
        Calendar day = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 15);
        assertEquals(String.valueOf(day.getTimeInMillis()), picked);
    }

    @Test
    public void dateRulesLetOnlyTheDaysInsideFromToAndInButNotExceptBePicked() throws Exception {
        host.tap(100, 504);
        settle();
        CalendarView calendar = find(CalendarView.class);
        Calendar now = Calendar.getInstance();
        now.set(Calendar.DAY_OF_MONTH, 1);
        // The grid sizes come from the current month, while the days below are tapped in January
        // 2012.
        int rows = (now.get(Calendar.DAY_OF_WEEK) - 1 + now.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
        float cell = calendar.getWidth() / 7f;
        float top = (calendar.getHeight() - cell * (rows + 1)) / 2;
        // the title opens the month picker; January 2012 starts on a Sunday
        host.tap(240, top + cell * 3 / 8);
        settle();
        ((DatePickerDialog) Host.dialog()).updateDate(2012, 0, 1);
        assertTrue(host.press(DialogInterface.BUTTON_POSITIVE));
        settle();
        TextField field = (TextField) GameMidlet.getMainCanvas().getContainer().findByName2("main_rules");
        // 5: in, before from; 11: not in; 15: except; 25: in, after to
        for (int day : new int[] {5, 11, 15, 25}) {
            // With January 2012 starting on a Sunday, day d sits at index d - 1: day 11 is column
            // 3, row 1.
            host.tap(((day - 1) % 7 + 0.5f) * cell, top + ((day - 1) / 7 + 1.5f) * cell);
            settle();
            assertNotNull("day " + day, find(CalendarView.class));
            // A day the rules refuse leaves the calendar open and the field null.
            assertNull("day " + day, field.getText());
        }
        // Index 11 is day 12, the day these rules accept, so the calendar closes and the field
        // takes a value.
        host.tap((11 % 7 + 0.5f) * cell, top + (11 / 7 + 1.5f) * cell);
        settle();
        assertNull(find(CalendarView.class));
        assertNotNull(field.getText());
    }

    @Test
    public void contactFieldTakesThePickedContact() throws Exception {
        assertFalse(whiteTextIn(240));
        host.tap(100, 264);
        host.waitFor(300);
        // The host answers the contact pick with the given name and number; the field then shows
        // them in white.
        assertTrue(host.contact("Zhang San", "13800000000"));
        settle();
        assertTrue(whiteTextIn(240));
    }

    @Test
    public void aConfirmedTextIsOfferedAgainWhenItsStartIsTyped() throws Exception {
        host.tap(100, 424);
        assertTrue(host.type("hello"));
        host.key(KeyEvent.KEYCODE_ENTER);
        settle();
        host.tap(100, 424);
        settle();
        // Typing only the first letters of the text confirmed before makes the editor offer it in
        // a list below.
        editor().setText("he");
        settle();
        ListView offers = find(ListView.class);
        // One offer, the single text confirmed so far.
        assertEquals(1, offers.getChildCount());
        tapCenter(offers.getChildAt(0));
        settle();
        // Tapping the offer puts the whole text into the editor.
        assertEquals("hello", editor().getText().toString());
    }
}
