/*
 * Drives Game's private processKeyboard and mainLoop through reflection, using real key presses
 * from an AWT Robot. Key 1 must make the Display fullscreen, key 2 must undo it, and a held Escape
 * must let mainLoop return. press and release wait for the robot, sleep 100 ms and pump Display
 * messages, so that LWJGL's Keyboard sees the new key state before the next step.
 */
package ender;

import static org.junit.Assert.*;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

import org.junit.Test;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;

public class GameTest {
	static void press(Robot robot, int key) throws Exception {
		robot.keyPress(key);
		robot.waitForIdle();
		Thread.sleep(100);
		Display.processMessages();
	}

	static void release(Robot robot, int key) throws Exception {
		robot.keyRelease(key);
		robot.waitForIdle();
		Thread.sleep(100);
		Display.processMessages();
	}

	@Test
	public void keysOneAndTwoSwitchFullscreenAndEscEndsTheLoop() throws Exception {
		Game game = TestGame.current();
		game.world = TestGame.host();
		game.mode = Display.getDesktopDisplayMode();
		Method keyboard = Game.class.getDeclaredMethod("processKeyboard");
		keyboard.setAccessible(true);
		Robot robot = new Robot();
		robot.mouseMove(400, 300);

		press(robot, KeyEvent.VK_1);
		keyboard.invoke(game);
		release(robot, KeyEvent.VK_1);
		assertTrue(Display.isFullscreen());
		press(robot, KeyEvent.VK_2);
		keyboard.invoke(game);
		release(robot, KeyEvent.VK_2);
		assertFalse(Display.isFullscreen());

		press(robot, KeyEvent.VK_ESCAPE);
		// The loop is entered with Escape already down, so the test finishes only if mainLoop
		// returns on it.
		assertTrue(Keyboard.isKeyDown(Keyboard.KEY_ESCAPE));
		Method loop = Game.class.getDeclaredMethod("mainLoop");
		loop.setAccessible(true);
		loop.invoke(game);
		release(robot, KeyEvent.VK_ESCAPE);
	}
}
