/*
 * Draws a textured quad at an integer position with optional scale, rotation, colour tint, alpha
 * and mirroring. All transforms sit inside a pushed matrix so they do not affect later drawing.
 * The image size, read once at construction, sizes the quad, while texture coordinates come from
 * the texture's getWidth and getHeight.
 */
package ender;

import org.lwjgl.opengl.GL11;

public class Sprite
{
	private Texture texture; 
	private int width;
	private int height;

	public int offsetX;
	public int offsetY;
	
	public float scale = 1.0f;
	public float angle = 0.0f;
	public float alpha = 1.0f;
	public float red = 1, blue=1, green=1;
	
	public boolean flipX = false;
	public boolean flipY = false;
	
	public Sprite(String resource)
	{
		TextureLoader textureLoader = Game.getMainTextureLoader();
		texture = textureLoader.getTexture(resource);
		width  = texture.getImageWidth();
		height = texture.getImageHeight();
	}
	
	public int getWidth()
	{
		return texture.getImageWidth();
	}
	
	public int getHeight()
	{
		return texture.getImageHeight();
	}
	
	public void draw(int x, int y)
	{
		GL11.glPushMatrix();

		texture.bind();

		GL11.glColor4f(red, green, blue, alpha);
		
		GL11.glTranslatef(x, y, 0);
		// The z scale is 0, which flattens the quad; a scale of exactly 1 and an angle of 0 skip
		// their GL calls.
		if (scale != 1.0f)
			GL11.glScalef(scale, scale, 0);
		
		if (angle != 0.0f)
			GL11.glRotatef(angle, 0, 0, 1);
		
		// Flipping negates the texture coordinate on that axis while the vertex positions stay the
		// same.
		float signx = 1.0f;
		if (flipX)
			signx = -1.0f;
		float signy = 1.0f;
		if (flipY)
			signy = -1.0f;
			
		GL11.glBegin(GL11.GL_QUADS);
		
			GL11.glTexCoord2f(0,0);
			GL11.glVertex2f(0+offsetX,0+offsetY);
			
			GL11.glTexCoord2f(0,signy * texture.getHeight());
			GL11.glVertex2f(0+offsetX,height+offsetY);
			
			GL11.glTexCoord2f(signx * texture.getWidth(),signy * texture.getHeight());
			GL11.glVertex2f(width+offsetX,height+offsetY);

			GL11.glTexCoord2f(signx * texture.getWidth(),0);
			GL11.glVertex2f(width+offsetX,0+offsetY);
			
		GL11.glEnd();
		GL11.glPopMatrix();
	}
}
