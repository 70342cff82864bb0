/*
 * Drives the game through the Emulator helper to check the menu: opening it from the title, moving
 * left and right through its item list with wrap-around, closing it back to the title, drawing an
 * item text of seven lines, and the item list built at start. The helper open() is shared by the
 * first two tests and must succeed before they touch menu state. The menu fields are static and
 * shared with the running game, so the text test swaps them while holding the Game class lock and
 * puts the originals back afterwards.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
    /**
     * From the title, key 8 and then key 5 reach the menu; the wait ends only once the phase is
     * MENU and the menu state is 1, which the wait's label calls the item list.
     */
    private static void open() {
        Emulator.title();
        Emulator.press(Canvas.KEY_NUM8);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitFor("the item list", () -> Game.phase == Game.MENU && MenuScreen.state == 1);
    }

    @Test
    public void theMenuOpensFromTheTitleWrapsOverItsItemsAndCloses() {
        open();
        assertEquals(0, MenuScreen.listIndex);
        // Left from index 0 wraps to index 1, which the wait's label calls the last item, and the
        // item shown there is 2.
        Emulator.press(Canvas.KEY_NUM4);
        Emulator.waitFor("the last item", () -> MenuScreen.state == 1 && MenuScreen.listIndex == 1);
        assertEquals(2, MenuScreen.currentItem);
        // right at once, while the left arrow is still lit
        Emulator.press(Canvas.KEY_NUM6);
        Emulator.waitFor("the first item", () -> MenuScreen.state == 1 && MenuScreen.listIndex == 0);
        // Key 0 leaves for the title, and opening again shows the menu still works after a close.
        Emulator.press(Canvas.KEY_NUM0);
        Emulator.waitFor("the title", () -> Game.phase == Game.TITLE);
        open();
    }

    @Test
    public void anItemTextOfSevenLinesIsDrawn() {
        open();
        byte[] block = MenuScreen.dataBlock;
        short[] ends = MenuScreen.blockOffsets;
        synchronized (Game.class) {
            // every entry reads A, newline, A ... seven lines
            MenuScreen.blockOffsets = new short[ends.length];
            // Each entry gets 14 bytes, seven pairs of 'A' and newline; at i = 13 entry 0 gets end
            // offset 14, and at i = 27 entry 1 gets 28.
            MenuScreen.dataBlock = new byte[14 * ends.length];
            for (int i = 0; i < MenuScreen.dataBlock.length; i++) {
                MenuScreen.dataBlock[i] = (byte) (i % 2 == 1 ? '\n' : 'A');
                MenuScreen.blockOffsets[i / 14] = (short) (i + 1);
            }
            MenuScreen.needsRedraw = true;
        }
        // The drawing side clears needsRedraw, so the wait ending shows the seven-line text was
        // drawn.
        Emulator.waitFor("the item drawn", () -> !MenuScreen.needsRedraw);
        // The real block and offsets go back so later tests see the loaded menu text.
        synchronized (Game.class) {
            MenuScreen.dataBlock = block;
            MenuScreen.blockOffsets = ends;
            MenuScreen.needsRedraw = true;
        }
    }

    @Test
    public void aPropertySetToDelDropsItsItem() {
        Emulator.start();
        assertEquals(2, MenuScreen.itemCount);
        assertEquals(1, MenuScreen.itemIds[0]);
        assertEquals(2, MenuScreen.itemIds[1]);
        assertEquals(1, MenuScreen.secondGroupCount);
    }
}
