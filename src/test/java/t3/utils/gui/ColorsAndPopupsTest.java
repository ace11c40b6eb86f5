/*
 * Exercises two shared GUI helpers: a colour cache that hands back one Color per RGB value, and an
 * info popup placed beside an anchor control. The popup test gives its shell fixed bounds so that
 * the expected location can be worked out from the anchor's display coordinates.
 */
package t3.utils.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import t3.utils.SwtTestSupport;

public class ColorsAndPopupsTest {

    @Test
    public void eachRgbGetsItsOwnSharedColor() {
        SwtTestSupport.display();
        assertEquals(new RGB(1, 23, 4), ColorSource.getColor(new RGB(1, 23, 4)).getRGB());
        assertEquals(new RGB(12, 3, 4), ColorSource.getColor(new RGB(12, 3, 4)).getRGB());
        // assertSame rather than assertEquals: two lookups of equal RGB values must give the very
        // same Color object.
        assertSame(ColorSource.getColor(new RGB(12, 3, 4)), ColorSource.getColor(new RGB(12, 3, 4)));
    }

    @Test
    public void anInfoPopupThatFitsNowhereStaysRightOfItsControlOnTheDisplay() {
        Shell shell = new Shell(SwtTestSupport.display());
        try {
            shell.setBounds(300, 200, 300, 200);
            Label anchor = new Label(shell, SWT.NONE);
            anchor.setBounds(10, 20, 30, 15);
            shell.open();
            // Wider and taller than the screen, so no placement around the control fits.
            String text = "line\n".repeat(200);
            Shell popup = Components.createInfoPopup(shell, text, 4000, 3000, anchor);
            Point onDisplay = shell.toDisplay(10, 20);
            // The label sits at (10, 20) and is 30 wide, so the popup's top-left corner is the
            // label's right edge at the label's top, in display coordinates.
            assertEquals(new Point(onDisplay.x + 30, onDisplay.y), popup.getLocation());
            popup.dispose();
        } finally {
            shell.dispose();
        }
    }
}
