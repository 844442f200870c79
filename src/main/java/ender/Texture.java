package ender;

import org.lwjgl.opengl.GL11;

/**
 * An OpenGL texture made from one image by TextureLoader
 *
 */
public class Texture {
	private int textureId;
	private int imageWidth;
	private int imageHeight;
	
	public Texture(int textureId, int imageWidth, int imageHeight) {
		this.textureId = textureId;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}
	
	public void bind() {
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
	}
	
	public int getImageWidth() {return imageWidth;}
	
	public int getImageHeight() {return imageHeight;}
	
	// The share of the texture that the image fills: the texture is made at the image's own size.
	public float getWidth() {return 1.0f;}
	
	public float getHeight() {return 1.0f;}
}
