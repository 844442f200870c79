/*
 * Configures a weapon that fires rockets credited to its owner, spawned 10 units along the aim
 * with speed 600.
 */
package ender;

public class RocketLauncher extends Weapon
{
	public RocketLauncher()
	{
		rateOfFire = 1.0f;
		reloadTime = 3.0f;
		ammo = 5;
		ammoSize = 10;
		lastFire = 0.0f;
		
		sprite = new Sprite("rocketLauncher.png");
	}	

	protected Entity getProjectile()
	{
		Rocket r = new Rocket();
		r.owner = owner;
		
		float speedx = (float)Math.cos(angle);
		float speedy = (float)Math.sin(angle);
		
		r.pos.set(pos.x + speedx * 10.0f, pos.y + speedy * 10.0f);
		r.speed.set(speedx * 20 * 30, speedy * 20 * 30);
		
		return r;
	}
}
