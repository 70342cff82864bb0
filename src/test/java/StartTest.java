/*
 * Checks start-up loading: every sprite set present at the title with its expected sizes, the
 * Screen loader on hand-built data, a frame size measured left of its origin, and loadPack for
 * missing and present packs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void reachesTheTitleWithEverySpriteSetLoaded() {
        Emulator.title();
        Screen[] sets = { Racer.paddleFrames, Racer.skidFrames, Racer.dustFrames, Racer.sparkFrames,
                LevelMap.assets, Game.spriteTemplate, Game.effectAssets, Game.itemAssets, Game.textRenderer };
        for (Screen set : sets) {
            assertTrue(set.frameCount > 0 && set.pixelData != null);
        }
        assertEquals(10, Racer.paddleFrames.partCounts.length);
        assertEquals(23, LevelMap.assets.partCounts.length);
        assertEquals(8, Game.spriteTemplate.frameGroupSizes.length);
        assertEquals(256, Screen.charMap.length);
        assertTrue(MenuScreen.enabled);
    }

    @Test
    public void aSetReadsAnAnimationOfOver127FramesAndSizesAFrameLeftOfItsOrigin() {
        // no images; 201 frame specs in two animations, of 200 frames and of 1
        byte[] b = new byte[1023];
        b[12] = (byte) 201;
        b[14 + 200 * 5 + 1] = 7;
        b[1019] = 2;
        b[1021] = (byte) 200;
        b[1022] = 1;
        Screen set = new Screen();
        set.load(b, 0);
        // Animation 1 starts after the 200 specs of animation 0, so its spec 0 is the one written
        // at 14 + 200 * 5, with 7 in its second byte.
        assertEquals(7, set.getSpecValue(1, 0));

        Emulator.start();
        // the paddle's mirrored end is drawn from x -15 to 0
        Sprite end = new Sprite(Racer.paddleFrames);
        end.setFrame(1);
        assertEquals(15, end.getFrameWidth());
        assertEquals(8, end.getFrameHeight());
    }

    @Test
    public void aMissingPackIsNotThere() {
        Emulator.start();
        // A missing pack gives false with either flag value, while /dataIGP loads and gives true.
        assertFalse(Game.loadPack("/missing", false));
        assertFalse(Game.loadPack("/missing", true));
        assertTrue(Game.loadPack("/dataIGP", false));
    }
}
