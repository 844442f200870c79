/*
 * Simulates one player character: it falls under the world's gravity, walks across the terrain
 * alpha map by stepping sideways and climbing, and jumps only when something is beneath it. It
 * also aims and fires its weapon, and sprays blood effects after taking damage. step is the
 * per-frame driver: it applies gravity, resolves terrain collision, emits blood while the blood
 * timer runs, walks, then points and advances the weapon. The networking methods write and read
 * position, speed, aim angle and facing in the same order on both ends. The server stream also
 * carries the active flag, health and score, and readFromServer expects its buffer to begin at the
 * active flag.
 */
package ender;

import java.net.Socket;
import java.nio.ByteBuffer;

import org.lwjgl.util.vector.Vector2f;

public class Player
{
	public int id;
	public boolean active = false;
	
	public World world;
	private Sprite sprite;
	
	public Vector2f pos;
	public Vector2f speed;
	public int health;
	public int score = 0;
	
	private float walkLoad;
	public int dir = 1;
	
	private int moveDir = 0;
	
	private float angle = 0.0f;
	private float bloodTimer = 0.0f;
	private float bloodAngle = 1.57f;
	
	private String name;
	
	public Socket socket;
	
	public Weapon weapon;
	
	public Player()
	{
		world = World.currentWorld();

		// The new player's id is the current player count, which also picks one of four sprite
		// colours through setId.
		setId(world.getPlayerCount());
		
		pos = new Vector2f(0, 0);
		speed = new Vector2f(0, -11f);

		health = 100;
		
		walkLoad = 0;
		
		name = "Player";
		
		weapon = new RocketLauncher();
		weapon.setOwner(this);
	}
	
	public void setId(int newId)
	{
		id = newId;
		// The sprite colour cycles with id % 4; for example, id 5 gives remainder 1, the pink
		// sheet.
		if (id % 4 == 0)
			sprite = new Sprite("worm.png");
		if (id % 4 == 1)
			sprite = new Sprite("wormPink.png");
		if (id % 4 == 2)
			sprite = new Sprite("wormGreen.png");
		if (id % 4 == 3)
			sprite = new Sprite("wormBlue.png");
	}
	
	public Player(String name)
	{
		this();
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void fireWeapon()
	{
		weapon.fire();
	}
	
	public void step(float delta)
	{
		walkLoad += delta;
		
		// Gravity is copied before scaling so world.g itself stays unchanged; speed then grows by
		// g*delta each frame.
		Vector2f scaledG = new Vector2f(world.g);
		scaledG.scale(delta);
		
		Vector2f.add(speed, scaledG, speed);

		// collisionDetect moves pos by speed*delta and zeroes speed on contact, so gravity has to
		// be added before it runs.
		collisionDetect(delta);
		
		// While bloodTimer is positive, each frame emits ten Blood particles 26 units above pos,
		// at speeds of 300–500 along bloodAngle. damage sets the timer to damage/50, so 25 damage
		// sprays for 0.5 time units.
		if (bloodTimer > 0)
		{
			bloodTimer -= delta;
			
			// About 40% of frames re-pick the spray direction within ±0.5 radian of 1.8.
			if (Math.random() > 0.6)
			{
				bloodAngle = 1.8f + ((float)Math.random()-0.5f);
			}
			
			for (int i=0;i<10;i++)
			{
				Blood b = new Blood();
				b.pos.set(pos.x, pos.y + 26);
				b.speed.set((float)(Math.cos(bloodAngle) * (Math.random()*200+300)), (float)(Math.sin(bloodAngle) * (Math.random()*200+300)));
				world.addEffect(b);
			}
		}
		else
			bloodTimer = 0.0f;
		
		doMove();		
		
		// When facing left the aim is mirrored about the vertical; for example, angle 0.5 becomes
		// 3.14 - 0.5 = 2.64 radians.
		if (dir < 0)
			weapon.angle = 3.14f - angle;
		else
			weapon.angle = angle;
		
		weapon.pos.set(pos.x, pos.y + 4);
		weapon.step(delta);
	}
	
	public void draw()
	{	
		sprite.flipX = dir < 0;
		sprite.draw((int)pos.x-8, (int)pos.y-2);
		
		if (weapon != null)
			weapon.draw();
	}
	
	public void jump()
	{
		boolean onGround;
		// A player on row 0 counts as grounded; otherwise the map pixel one row lower (y-1) must
		// be non-zero.
		if ((int)pos.y == 0)
			onGround = true;
		else
		{
			byte alpha = world.mapAlpha((int)pos.x, (int)pos.y-1);
			onGround = (alpha != 0);
		}
		
		if (onGround)
			speed.y = 10 * 30;
	}
	
	public void damage(int damage, Player fromPlayer)
	{		
		// Damage a player causes to itself is ignored, so its own splash does nothing.
		if (fromPlayer == this)
			return;
		
		health -= damage;
		// Only health below zero credits the attacker and resets the world; exactly 0 survives.
		// bloodTimer is cleared so no spray carries across the reset.
		if (health < 0)
		{
			if (fromPlayer != null)
				fromPlayer.score++;
			
			bloodTimer = 0;
			world.reset();
		}
		else
			bloodTimer = damage/50.0f;
	}
	
	/**
	 * move only records intent, which doMove applies on the next step; d = 0 stops walking but
	 * keeps the last facing.
	 */
	public void move(int d)
	{
		if (d != 0)
			dir = d;
		
		moveDir = d;
	}
	
	public void doMove()
	{
		if (moveDir != 0)
		{
			walkLoad = 0;
		
			// Each frame tries five one-pixel steps. Each step takes the first free cell among
			// straight ahead or climbing 1–3 rows, so a rise of 4 or more in one column blocks
			// that step.
			for (int j=0;j<5;j++)
			{
				// Step sideways, climbing up to 3 pixels if blocked
				int[][] moves = {	{1, 0},
													{1, 1},	
													{1, 2},
													{1, 3} };
								
				// moves is rebuilt on every iteration, so negating its x components for leftward
				// motion does not carry over.
				if (moveDir < 0)
				{
					for (int i=0;i<moves.length;i++)
						moves[i][0] = -1;
				}
				
				for (int i=0;i<moves.length;i++)
				{
					int newX = (int)pos.x + moves[i][0];
					int newY = (int)pos.y + moves[i][1];
					
					// Leaving the map ends the search for this step instead of trying a higher
					// cell.
					if ((newX < 0) || (newX >= world.width) ||
							(newY < 0) || (newY >= world.height))
						break;
					
					byte alpha = world.mapAlpha(newX, newY);
					if (alpha == 0)
					{
						pos.x = newX;
						pos.y = newY;
						break;
					}
				}
			}
		}
	}
	
	public void setAngle(float newAngle)
	{
		// Aim is clamped to ±1.57 radians, about straight down to straight up.
		if (newAngle > 1.57f)
			newAngle = 1.57f;
		if (newAngle < -1.57f)
			newAngle = -1.57f;
		
		this.angle = newAngle;
	}
	
	public float angle()
	{
		return angle;
	}
	
	public boolean collisionDetect(float delta)
	{
		boolean col = false;
		
		
		if ((speed.x == 0) && (speed.y == 0))
			return false;
		
		// A player already inside solid terrain has all motion stopped and is not moved.
		byte alpha = world.mapAlpha((int)pos.x, (int)pos.y);
		if (alpha != 0)
		{
			speed.set(0, 0);
			return true;
		}
		
		Vector2f scaledSpeed = new Vector2f(speed);
		scaledSpeed.scale(delta);
			
		Vector2f target = Vector2f.add(pos, scaledSpeed, null);
		
		// Only the destination pixel is tested first; the march below runs only when that pixel is
		// blocked or off the map.
		if (((int)target.x < 0) || ((int)target.x >= world.width) ||
				((int)target.y < 0) || ((int)target.y >= world.height))
		{
			col = true;
		}
		else
		{
			alpha = world.mapAlpha((int)target.x, (int)target.y);
			if (alpha != 0)
			{
				col = true;
			}
		}

		if (col)
		{
			// The march samples ceil(length) evenly spaced points from pos toward the target and
			// keeps the last free one; a 2.4-unit move gives 3 samples, at fractions 0, 1/3 and
			// 2/3.
			float dist = scaledSpeed.length();
			dist = (float)Math.ceil(dist);
			
			for (float l=0;l<dist;l+=1.0f)
			{
				float f = l / dist;
				float newX = pos.x + scaledSpeed.x*f;
				float newY = pos.y + scaledSpeed.y*f;
				
				if (((int)newX < 0) || ((int)newX >= world.width) ||
						((int)newY < 0) || ((int)newY >= world.height))
				{
					break;
				}
				
				alpha = world.mapAlpha((int)newX, (int)newY);
				if (alpha != 0)
					break;

				target.set(newX, newY);
			}
			// Any collision, including the map edge, zeroes velocity, so the player stops rather
			// than bounces.
			speed.set(0, 0);
		}
		
		pos.set(target);

		
		
		return col;
	}
	
	// Networking
	
	public void writeToClients(GameServer server)
	{
		// The order here must match readFromServer after the id: the active byte, five floats,
		// dir, health, then score.
		server.writeInt(id);
		server.writeByte((byte) (active?1:0));
		server.writeFloat(pos.x);
		server.writeFloat(pos.y);
		server.writeFloat(speed.x);
		server.writeFloat(speed.y);
		server.writeFloat(angle);
		server.writeInt(dir);
		server.writeInt(health);
		server.writeInt(score);
	}
	
	public void readFromClient(ByteBuffer command)
	{
		// Reads the same six fields, in the order writeToServer sends them.
		pos.x = command.getFloat();
		pos.y = command.getFloat();
		speed.x = command.getFloat();
		speed.y = command.getFloat();
		angle = command.getFloat();
		dir = command.getInt();
	}
	
	public void readFromServer(ByteBuffer command)
	{
		readFromServer(command, false);
	}
	
	public void readFromServer(ByteBuffer command, boolean update)
	{
		active = command.get() == 1;
		
		// For an update about the local player, the server's position and aim are read and
		// discarded so local movement is kept; the reads still advance the buffer.
		if (update && (this == world.getClientPlayer()))
		{
			command.getFloat();
			command.getFloat();
			command.getFloat();
			command.getFloat();
			command.getFloat();
			command.getInt();
		}
		else
		{
			pos.x = command.getFloat();
			pos.y = command.getFloat();
			speed.x = command.getFloat();
			speed.y = command.getFloat();
			angle = command.getFloat();
			dir = command.getInt();
		}
		
		// A health change is replayed through damage with a fresh Player as source, so blood and
		// reset run locally. Any score point goes to that discarded player, and score is then
		// taken from the server.
		int newHealth = command.getInt();
		if (newHealth != health)
			damage(health - newHealth, new Player());

		score = command.getInt();
	}
	
	public void writeToServer(GameClient client)
	{
		client.writeFloat(pos.x);
		client.writeFloat(pos.y);
		client.writeFloat(speed.x);
		client.writeFloat(speed.y);
		client.writeFloat(angle);
		client.writeInt(dir);
	}
}
