package dream;

import static dream.GameDriver.*;

import org.junit.Test;

/** J13: a lost battle shows game over (state 36) and returns to the title. */
public class GameOverTest {
    @Test
    public void aLostBattleShowsGameOverThenTheTitle() throws Exception {
        start();
        newGame();
        set(field("hero"), "hp", new Integer(1));
        encounter(false);
        fight(3);
        awaitState(36);
        awaitState(2);
    }
}
