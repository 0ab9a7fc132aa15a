import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;

/** Launch: the canvas is shown, the splash gives way to the sound prompt, and NO turns the sound off. */
class StartTest {
    static final int SPLASH = 0x802020; // splash0.png (placeholder) is this one colour

    @Test
    void splashThenSoundPromptAnsweredNo() throws Exception {
        Phone p = new Phone();
        assertSame(p.canvas, Display.getDisplay(p.midlet).getCurrent());

        p.frames(1);
        assertEquals(SPLASH, p.pixel(88, 104));

        // Thirty frames in all, and the splash must be over by then.
        p.frames(29);
        assertFalse(GameScreen.showSplash, "the splash ends by itself");
        assertTrue(GameScreen.promptSound, "the prompt waits for an answer");
        assertEquals(0x000000, p.pixel(88, 40), "the prompt is drawn on black");
        assertEquals(0xFFFFFF, p.pixel(90, 107), "the question, in white around y 104");
        // Sound stays on until the prompt is answered.
        assertTrue(GameCanvas.soundEnabled);

        // The right soft key answers NO.
        p.tap(Phone.SOFT_RIGHT);
        assertFalse(GameScreen.promptSound);
        assertFalse(GameCanvas.soundEnabled);
    }
}
