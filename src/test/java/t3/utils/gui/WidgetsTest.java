/*
 * Drives several custom widgets directly on an open shell by firing SWT events at them with
 * notifyListeners instead of real input, then reads back their text, children, widget data or
 * visibility. The widgets covered are a breadcrumb trail, menu items that print their accelerator
 * in the label, an info button with its popup, a pressable icon label and a manual tooltip. Each
 * test gets a fresh, laid-out shell that is disposed afterwards, which also disposes the widgets
 * created on it.
 */
package t3.utils.gui;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolTip;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import t3.utils.SwtTestSupport;

public class WidgetsTest {

    private Shell shell;

    @Before
    public void setUp() {
        shell = new Shell(SwtTestSupport.display());
        shell.setLayout(new GridLayout());
        shell.setBounds(50, 50, 400, 300);
        shell.open();
    }

    @After
    public void tearDown() {
        shell.dispose();
    }

    @Test
    public void breadcrumbsPushPopAndReportTheSelectedCrumb() {
        List<String> selected = new ArrayList<>();
        // The listener records each crumb selection as "index:label", so the assertion below
        // checks both which crumb was reported and under which label.
        Breadcrumbs trail = new Breadcrumbs(shell, (index, label) -> selected.add(index + ":" + label));
        trail.push("db", ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));
        trail.push("coll", null);
        trail.push("field", null);
        assertEquals(3, trail.crumbs.size());
        // Three crumbs need two separators, one between each neighbouring pair.
        assertEquals(2, trail.separators.size());

        assertEquals("field", trail.pop());
        trail.setLabel(1, "renamed");
        // Index 5 is past the two remaining crumbs; the call has to do nothing rather than throw.
        trail.setLabel(5, "ignored");
        trail.show();
        shell.layout(true, true);

        // Crumb 1 was pushed without an icon, so its label is the first and only child of its
        // control.
        Label label = (Label) trail.crumbs.get(1).control.getChildren()[0];
        assertEquals("renamed", label.getText());
        Event up = new Event();
        // A bare MouseUp on the label is enough to report the crumb as selected.
        label.notifyListeners(SWT.MouseUp, up);
        assertEquals(List.of("1:renamed"), selected);

        // The first crumb has an icon before its label.
        assertEquals(2, trail.crumbs.get(0).control.getChildren().length);

        trail.pop();
        trail.pop();
        // After popping "coll" and "db" the trail is empty, and a further pop returns null instead
        // of throwing.
        assertNull(trail.pop());
    }

    @Test
    public void accMenuItemShowsItsAcceleratorInTheLabel() {
        Menu menu = new Menu(shell, SWT.POP_UP);
        AccMenuItem item = new AccMenuItem(menu, SWT.PUSH);
        item.setText("Copy");
        item.setAccelerator(SWT.MOD1 | SWT.SHIFT | 'c');
        // The expected label shows MOD1 as Ctrl, then Shift and the key character, set off from
        // the text by five spaces.
        assertEquals("Copy     (Ctrl+Shift+c)", item.getText());
        // Only a label on Linux unless global.
        assertEquals(0, item.getAccelerator());

        item.setText("Copy All");
        // Changing the text later keeps the accelerator suffix, so setText adds it again.
        assertEquals("Copy All     (Ctrl+Shift+c)", item.getText());

        AccMenuItem refresh = new AccMenuItem(menu, SWT.PUSH);
        refresh.setText("Refresh");
        // Passing true makes the accelerator global, so, unlike Copy, the item also keeps it and
        // getAccelerator returns F5.
        refresh.setAccelerator(SWT.F5, true);
        assertEquals("Refresh     (F5)", refresh.getText());
        assertEquals(SWT.F5, refresh.getAccelerator());
        menu.dispose();
    }

    @Test
    public void infoButtonOpensAPopupWithItsMessage() {
        ToolBar button = Components.createInfoButton(shell, "Some help", 150);
        shell.layout(true, true);
        button.getItem(0).notifyListeners(SWT.Selection, new Event());
        // The popup is taken as the first child shell of the test shell, so no other child shell
        // may be open at this point.
        Shell popup = shell.getShells()[0];
        assertTrue(popup.isVisible());
        assertEquals("Some help", ((Label) popup.getChildren()[0]).getText());
        popup.dispose();
    }

    @Test
    public void iconButtonShowsPressedStateUntilReleasedOrLeft() {
        Label button = Components.createIconButton(shell);
        button.setSize(20, 20);
        button.notifyListeners(SWT.MouseDown, new Event());
        // The button keeps its pressed state in its widget data: "md" after a mouse down.
        assertEquals("md", button.getData());
        Event move = new Event();
        // x = 30 lies past the right edge of the 20-pixel-wide button, so this move counts as
        // leaving it.
        move.x = 30;
        move.y = 5;
        button.notifyListeners(SWT.MouseMove, move);
        assertEquals("exited", button.getData());
        button.notifyListeners(SWT.MouseUp, new Event());
        // Releasing the mouse after leaving does not change the state; the data stays "exited".
        assertEquals("exited", button.getData());
    }

    @Test
    public void manualToolTipCarriesItsTextAndStaysHidden() {
        Control anchor = new Label(shell, SWT.NONE);
        ToolTip tip = ToolTipFactory.createManualToolTip(anchor, "Title", "Body");
        assertEquals("Title", tip.getText());
        assertEquals("Body", tip.getMessage());
        // Auto-hide is off and creating the tooltip does not show it.
        assertFalse(tip.getAutoHide());
        assertFalse(tip.isVisible());
        tip.dispose();
    }
}
