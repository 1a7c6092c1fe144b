/*
 * The title is reached once for the whole class, and a per-test wait for state 2 is the only reset
 * between tests. Every test must therefore end at the title or on its way back to it, and none can
 * rely on the order JUnit runs them in. Each test picks a title entry by number, works its screen
 * with presses, and checks fields.
 */
package dream;

import static dream.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title's entries and the screens between them: J2, J3, J4, J24. */
public class TitleEntriesTest {
    @BeforeClass
    public static void toTitle() throws Exception {
        start();
        openTitleMenu();
    }

    @Before
    public void atTitle() throws Exception {
        // Some tests end with a back press and do not wait, so this wait absorbs the screen
        // closing.
        awaitState(2);
    }

    @Test
    public void helpScrollsAndAboutShowsItsPage() throws Exception {
        chooseTitleEntry(4);
        awaitState(4);
        // With listX starting at 0, one down gives 1, and two ups from 1 wrap to listIndex2 minus
        // listY. That only holds when listIndex2 exceeds listY.
        assertTrue("help is longer than its page", get("listIndex2") > get("listY"));
        press(DOWN);
        assertEquals(1, get("listX"));
        press(UP);
        press(UP);
        assertEquals("up from the top wraps to the last page", get("listIndex2") - get("listY"), get("listX"));
        press(RIGHT_SOFT);
        awaitState(2);
        chooseTitleEntry(5);
        awaitState(5);
        assertTrue(text("textBox").indexOf("1.0") >= 0);
        press(RIGHT_SOFT);
    }

    @Test
    public void soundEntryTogglesMusic() throws Exception {
        chooseTitleEntry(2);
        awaitState(23);
        int before = get("musicOn");
        press(FIRE);
        // One toggle flips musicOn between 0 and 1, so 1 becomes 0 and 0 becomes 1.
        assertEquals(1 - before, get("musicOn"));
        assertEquals(((String[]) field("dream.Settings", "musicPaths"))[0], field("currentMusic"));
        press(FIRE);
        assertEquals(before, get("musicOn"));
        press(RIGHT_SOFT);
    }

    @Test
    public void moreGamesAndTheWebLinkAskForTheirUrls() throws Exception {
        chooseTitleEntry(6);
        awaitState(43);
        press(DOWN);
        press(FIRE);
        awaitField("helpPage", 2);
        assertTrue(text("textBox").indexOf("\u4e8c") >= 0);
        press(LEFT_SOFT);
        assertEquals("http://localhost:8080/games/2", field("appUrl"));
        press(RIGHT_SOFT);
        awaitField("helpPage", 1);
        press(RIGHT_SOFT);
        awaitState(2);
        chooseTitleEntry(3);
        // Entry 3 changes no state that could be polled, so a sleep gives appUrl time to be
        // replaced.
        Thread.sleep(300);
        assertEquals("http://localhost:8080/games", field("appUrl"));
    }

    @Test
    public void hiddenGameShowsThePromptUntilConfirm() throws Exception {
        // Calls hideNotify directly, as the platform would. The sleep lets the prompt flag be set.
        call(game, "hideNotify", new Object[0]);
        Thread.sleep(300);
        assertEquals(1, get("resumePromptShown"));
        press(FIRE);
        assertEquals(0, get("resumePromptShown"));
        assertEquals(2, state());
        // The FIRE that dismisses the prompt must not also act on the title menu underneath it.
        assertEquals("the title menu is still open", 1, get("introPhase"));
    }
}
