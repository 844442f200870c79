/*
 * Exercises a worm in a host World stepped at 60 frames a second. It covers walking and climbing
 * over edited ground, jumping, aim limits and mirroring, the rocket fire rate and flight, a
 * client's WEAPON_FIRE handled by the server, and splash damage with scoring and the round reset.
 * Each test sets terrain or positions directly, then checks the state after a counted number of
 * steps.
 */
package ender;

import static org.junit.Assert.*;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;

public class PlayerTest {
	@Test
	public void wormWalksClimbsStepsOfUpToThreePixelsAndStopsAtHigherOnesAndTheEdge() throws Exception {
		World world = TestGame.host();
		Player p = world.getClientPlayer();
		// The ground's top row is 149: lower it 3 rows left of x 600, and 4 rows from 800 to 1000
		world.clearRect(0, 147, 600, 3);
		world.clearRect(800, 146, 200, 4);
		p.pos.set(550, 147);
		p.move(1);
		TestGame.step(world, 20);
		// 20 frames moved the worm 100 px, 5 px a frame, and took it up the 3-row step at x 600 to
		// y 150.
		assertEquals(650f, p.pos.x, 0f);
		assertEquals(150, (int) p.pos.y);
		TestGame.step(world, 80);
		// 80 more frames would reach x 1050, but the 4-row rise at x 1000 stops the worm at 999.
		assertEquals(999f, p.pos.x, 0f);
		assertEquals(146, (int) p.pos.y);
		p.pos.set(2040, 150);
		TestGame.step(world, 5);
		// 5 frames from x 2040 would reach 2065, but the worm stops at 2047, the last column of
		// the 2048-wide map.
		assertEquals(2047f, p.pos.x, 0f);

		p.move(0);
		p.jump();
		assertEquals(300f, p.speed.y, 0f);
		TestGame.step(world, 3);
		assertTrue(p.pos.y > 151);
		float speed = p.speed.y;
		p.jump();
		// A jump while airborne leaves the vertical speed unchanged.
		assertEquals(speed, p.speed.y, 0f);
	}

	@Test
	public void aimStaysWithinBoundsAndFacingLeftMirrorsTheWeapon() throws Exception {
		World world = TestGame.host();
		Player p = world.getClientPlayer();
		p.setAngle(2f);
		// The aim is clamped to plus or minus 1.57.
		assertEquals(1.57f, p.angle(), 0f);
		p.setAngle(-2f);
		assertEquals(-1.57f, p.angle(), 0f);
		p.setAngle(0.5f);
		p.move(-1);
		TestGame.step(world, 1);
		// Facing left mirrors the aim: the weapon angle becomes 3.14 - 0.5 = 2.64.
		assertEquals(3.14f - 0.5f, p.weapon.angle, 1e-6f);
		p.move(1);
		TestGame.step(world, 1);
		assertEquals(0.5f, p.weapon.angle, 0f);
	}

	@Test
	public void rocketsFireAtMostOnceASecondFlyUnderGravityAndGoToEveryClient() throws Exception {
		World world = TestGame.host();
		Socket client = NetworkTest.join(world, 1)[0];
		Player p = world.getClientPlayer();
		List<Entity> rockets = TestGame.entities3D(world);
		p.setAngle(1f);
		TestGame.step(world, 30);
		p.fireWeapon();
		// After 30 frames plus the setup step, firing adds no rocket. After 61 frames one rocket
		// appears, and the second call in the same frame adds none.
		assertTrue(rockets.isEmpty());
		TestGame.step(world, 31);
		p.fireWeapon();
		p.fireWeapon();
		assertEquals(1, rockets.size());
		Rocket r = (Rocket) rockets.get(0);
		// The ADD_ENTITY body's second int, at offset 4, is the entity id.
		assertEquals(r.id, NetworkTest.receive(client, NetworkCommand.ADD_ENTITY).getInt(4));
		float speedY = r.speed.y;
		float y = r.pos.y;
		TestGame.step(world, 1);
		// Gravity is 1000 per second squared. Each 1/60-second frame lowers the speed by about
		// 16.67, and the position then moves by the new speed / 60.
		assertEquals(speedY - 1000f / 60, r.speed.y, 1e-3f);
		assertEquals(y + r.speed.y / 60, r.pos.y, 1e-3f);

		// A client's shot comes as WEAPON_FIRE and is fired by its worm on the server
		ByteBuffer b = ByteBuffer.allocate(64);
		// A WEAPON_FIRE carrying the client worm's id and three floats. The rocket it makes is
		// owned by that worm and starts at x 310, given the first float 300.
		NetworkTest.put(b, NetworkCommand.WEAPON_FIRE, world.getPlayer(1).id, 300f, 400f, 0f);
		NetworkTest.send(client, b);
		NetworkTest.poll(world, () -> rockets.size() == 2);
		assertSame(world.getPlayer(1), ((Rocket) rockets.get(1)).owner);
		assertEquals(310f, rockets.get(1).pos.x, 0f);
	}

	@Test
	public void splashDamageFallsOffSparesTheShooterAndAKillScoresAndResets() throws Exception {
		World world = TestGame.host();
		Player shooter = world.getClientPlayer();
		Player near = world.newPlayer("Near");
		Player half = world.newPlayer("Half");
		Player far = world.newPlayer("Far");
		world.reset();
		TestGame.step(world, 1);
		shooter.pos.set(1000, 150);
		near.pos.set(1000, 150);
		half.pos.set(1035, 150);
		far.pos.set(1070, 150);
		// Radius 70, damage 50. Near at distance 0 loses 50, Half at 35 loses 25, Far at 70 loses
		// nothing, and the shooter is spared.
		world.splashDamage(1000, 150, 70, 50, shooter);
		assertEquals(100, shooter.health);
		assertEquals(50, near.health);
		assertEquals(75, half.health);
		assertEquals(100, far.health);

		// Blood sprays from the hit worms and stains the ground
		TestGame.step(world, 60);
		boolean stained = false;
		for (int x = 0; x < world.width && !stained; x++)
			stained = world.mapPixel(x, 149)[1] == 0;
		assertTrue(stained);

		world.splashDamage(1000, 150, 70, 50, shooter);
		assertEquals(0, near.health);
		// The second blast leaves Near at health 0 without scoring, and the shooter's score rises
		// only with the third blast.
		assertEquals(0, shooter.score);
		assertFalse(world.shouldReset);
		world.splashDamage(1000, 150, 70, 50, shooter);
		assertEquals(1, shooter.score);
		TestGame.step(world, 1);
		// The next step resets the round: health returns to 100 and the shooter goes back to x
		// 400.
		assertEquals(100, near.health);
		assertEquals(400f, shooter.pos.x, 0f);
	}
}
