/*
 * Builds the start window on the Swing event thread and reads Main's private static frame, ready
 * and server fields by reflection. The window must be titled Ender and hold two AWT TextFields
 * reading Player and localhost, in that order. Clicking Join server must hide it, set ready and
 * leave server false.
 */
package ender;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.TextField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MainTest {
	@Test
	public void startWindowShowsItsDefaultsAndAButtonHidesIt() throws Exception {
		SwingUtilities.invokeAndWait(Main::createStartWindow);
		JFrame frame = (JFrame) TestGame.field(Main.class, "frame").get(null);
		assertEquals("Ender", frame.getTitle());
		assertTrue(frame.isVisible());
		List<String> fields = new ArrayList<String>();
		JButton join = null;
		for (Component c : frame.getContentPane().getComponents()) {
			if (c instanceof TextField) fields.add(((TextField) c).getText());
			if (c instanceof JButton && ((JButton) c).getText().equals("Join server")) join = (JButton) c;
		}
		assertEquals(Arrays.asList("Player", "localhost"), fields);
		// The click runs on the event thread and invokeAndWait returns only after the listener has
		// run, so the asserts see its effects.
		SwingUtilities.invokeAndWait(join::doClick);
		assertFalse(frame.isVisible());
		assertTrue((Boolean) TestGame.field(Main.class, "ready").get(null));
		assertFalse((Boolean) TestGame.field(Main.class, "server").get(null));
	}
}
