import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RotateItAppTest {

    @Test
    public void startsThroughSplashAndLoadingToTheMainMenu() throws Exception {
        RotateItApp app = Game.boot();
        assertEquals(-1, app.state);
    }
}
