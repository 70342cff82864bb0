import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void reachesTheTitleWithEverySpriteSetLoaded() {
        Emulator.title();
        Screen[] sets = { Racer.sideA, Racer.sideB, Racer.sideC, Racer.sideD, LevelMap.assets,
                Game.spriteTemplate, Game.effectAssets, Game.itemAssets, Game.textRenderer };
        for (Screen set : sets) {
            assertTrue(set.frameCount > 0 && set.pixelData != null);
        }
        assertEquals(10, Racer.sideA.partCounts.length);
        assertEquals(23, LevelMap.assets.partCounts.length);
        assertEquals(8, Game.spriteTemplate.frameGroupSizes.length);
        assertEquals(256, Screen.charMap.length);
        assertTrue(MenuScreen.enabled);
    }

    @Test
    public void aMissingPackIsNotThere() {
        Emulator.start();
        assertFalse(Game.loadPack("/missing", false));
        assertFalse(Game.loadPack("/missing", true));
        assertTrue(Game.loadPack("/dataIGP", false));
    }
}
