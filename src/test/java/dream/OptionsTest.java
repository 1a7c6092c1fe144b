package dream;

import static dream.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J18: the options over the map: the music row toggles, and the last row returns through state 34 to the title. */
public class OptionsTest {
    @Test
    public void musicTogglesAndTheLastRowReturnsToTheTitle() throws Exception {
        start();
        newGame();
        press(LEFT_SOFT);
        awaitState(16);
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(1, get("musicOn"));
        press(DOWN);
        press(DOWN);
        press(FIRE);
        boolean rewound = false;
        long end = System.currentTimeMillis() + 10000;
        while (state() != 2 && System.currentTimeMillis() < end) {
            rewound |= state() == 34;
            Thread.sleep(5);
        }
        assertTrue("through rewindStage", rewound);
        awaitState(2);
    }
}
