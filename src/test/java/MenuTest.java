import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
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
        Emulator.press(Canvas.KEY_NUM4);
        Emulator.waitFor("the last item", () -> MenuScreen.state == 1 && MenuScreen.listIndex == 1);
        assertEquals(2, MenuScreen.currentItem);
        // the left arrow stays lit for five painted frames, and right waits for it
        Emulator.waitFor("the arrow", () -> !MenuScreen.scrollingUp);
        Emulator.press(Canvas.KEY_NUM6);
        Emulator.waitFor("the first item", () -> MenuScreen.state == 1 && MenuScreen.listIndex == 0);
        Emulator.press(Canvas.KEY_NUM0);
        Emulator.waitFor("the title", () -> Game.phase == Game.TITLE);
        open();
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
