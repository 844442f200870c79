/*
 * Loads an image from images/ on the classpath once, turns it into an OpenGL 2D texture, and
 * caches the resulting Texture under the resource name. Later requests for that name get the
 * cached Texture. The pixels are copied into a buffer bottom row first, in RGBA byte order, and
 * uploaded with linear filtering. A GL context must be current when a texture is first loaded.
 */
package ender;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Loads the images under images/ on the classpath as textures, each one once
 *
 */
public class TextureLoader {
	private HashMap<String, Texture> textures = new HashMap<String, Texture>();
	
	public Texture getTexture(String resource) {
		Texture texture = textures.get(resource);
		if (texture != null) return texture;
		
		String path = "images/" + resource;
		URL url = TextureLoader.class.getClassLoader().getResource(path);
		BufferedImage image;
		try {
			image = ImageIO.read(url);
		} catch (IOException e) {
			throw new RuntimeException("Cannot load: " + path, e);
		}
		int width = image.getWidth();
		int height = image.getHeight();
		// Four bytes a pixel: for example, a 64x32 image needs 8192 bytes.
		ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
		// The bottom row goes first, to t = 0, as every view here is y-up
		for (int y = height - 1; y >= 0; y--) {
			for (int x = 0; x < width; x++) {
				int argb = image.getRGB(x, y);
				// getRGB packs a pixel as ARGB in one int. The shifts and byte casts write red,
				// green and blue, then alpha last, to match GL_RGBA.
				pixels.put((byte)(argb >> 16));
				pixels.put((byte)(argb >> 8));
				pixels.put((byte)argb);
				pixels.put((byte)(argb >> 24));
			}
		}
		// flip sets the limit to the bytes written and moves the position back to 0, so
		// glTexImage2D reads the whole image from the start.
		pixels.flip();
		
		int textureId = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
		
		texture = new Texture(textureId, width, height);
		textures.put(resource, texture);
		return texture;
	}
}
