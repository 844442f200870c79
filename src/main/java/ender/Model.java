package ender;

import org.lwjgl.opengl.GL11;

/**
 * OpenGL primitive model helper
 *
 */
public class Model {
	public static void renderCube(float size) {
		GL11.glBegin(GL11.GL_QUADS);
		// Front Face
		GL11.glNormal3f( 0.0f, 0.0f, 1.0f);
		GL11.glTexCoord2f(0.0f, 0.0f); GL11.glVertex3f(-size, -size,  size);	// Bottom Left Of The Texture and Quad
		GL11.glTexCoord2f(1.0f, 0.0f); GL11.glVertex3f( size, -size,  size);	// Bottom Right Of The Texture and Quad
		GL11.glTexCoord2f(1.0f, 1.0f); GL11.glVertex3f( size,  size,  size);	// Top Right Of The Texture and Quad
		GL11.glTexCoord2f(0.0f, 1.0f); GL11.glVertex3f(-size,  size,  size);	// Top Left Of The Texture and Quad
		// Back Face
		GL11.glNormal3f( 0.0f, 0.0f,-1.0f);
		GL11.glTexCoord2f(1.0f, 0.0f); GL11.glVertex3f(-size, -size, -size);	// Bottom Right Of The Texture and Quad
		GL11.glTexCoord2f(1.0f, 1.0f); GL11.glVertex3f( size, -size, -size);	// Top Right Of The Texture and Quad
		GL11.glTexCoord2f(0.0f, 1.0f); GL11.glVertex3f( size,  size, -size);	// Top Left Of The Texture and Quad
		GL11.glTexCoord2f(0.0f, 0.0f); GL11.glVertex3f(-size,  size, -size);	// Bottom Left Of The Texture and Quad
		// Left face
		GL11.glNormal3f(-1.0f, 0.0f, 0.0f);
		GL11.glTexCoord2f(0.0f, 0.0f); GL11.glVertex3f(-size, -size, -size);	// Bottom Left Of The Texture and Quad
		GL11.glTexCoord2f(1.0f, 0.0f); GL11.glVertex3f(-size, -size,  size);	// Bottom Right Of The Texture and Quad
		GL11.glTexCoord2f(1.0f, 1.0f); GL11.glVertex3f(-size,  size,  size);	// Top Right Of The Texture and Quad
		GL11.glTexCoord2f(0.0f, 1.0f); GL11.glVertex3f(-size,  size, -size);	// Top Left Of The Texture and Quad
		// Right Face
		GL11.glNormal3f( 1.0f, 0.0f, 0.0f);
		GL11.glTexCoord2f(1.0f, 0.0f); GL11.glVertex3f( size, -size, -size);
		GL11.glTexCoord2f(0.0f, 0.0f); GL11.glVertex3f( size, -size,  size);
		GL11.glTexCoord2f(0.0f, 1.0f); GL11.glVertex3f( size,  size,  size);
		GL11.glTexCoord2f(1.0f, 1.0f); GL11.glVertex3f( size,  size, -size);
		// Bottom face
		GL11.glNormal3f( 0.0f, -1.0f, 0.0f);
		GL11.glTexCoord2f(1.0f, 1.0f); GL11.glVertex3f(-size, -size, -size);
		GL11.glTexCoord2f(0.0f, 1.0f); GL11.glVertex3f(-size, -size,  size);
		GL11.glTexCoord2f(0.0f, 0.0f); GL11.glVertex3f( size, -size,  size);
		GL11.glTexCoord2f(1.0f, 0.0f); GL11.glVertex3f( size, -size, -size);
		// Top face
		GL11.glNormal3f( 0.0f, 1.0f, 0.0f);
		GL11.glTexCoord2f(0.0f, 1.0f); GL11.glVertex3f(-size,  size, -size);
		GL11.glTexCoord2f(0.0f, 0.0f); GL11.glVertex3f(-size,  size,  size);
		GL11.glTexCoord2f(1.0f, 0.0f); GL11.glVertex3f( size,  size,  size);
		GL11.glTexCoord2f(1.0f, 1.0f); GL11.glVertex3f( size,  size, -size);
		GL11.glEnd();
	}
	
	public static void renderRocket() {
		float radius1 = 0.0f;
		float radius2 = 0.0f;
		float step = 0.4f;
		float length = 4.0f;
		int res = 10;
		
		float[][] u = new float[res][2];
		for (int i = 0; i < res; i++) {
			u[i][0] = (float)Math.cos(2 * Math.PI * i / res);
			u[i][1] = (float)Math.sin(2 * Math.PI * i / res);
		}
		
		float t;
		// Draw the main cylinder
		for (t = 0; t < length; t+=step) {
			radius2 = (float)Math.sqrt(t*2);
			GL11.glColor3f(0.7f,0.0f,0.0f);
			for (int i = 0; i < res; i++) {
				int j = i + 1;
				if (j==res) j = 0;

				GL11.glBegin(GL11.GL_QUADS);
				GL11.glNormal3f(u[i][0]+u[j][0],u[i][1]+u[j][1], 0.0f);
				GL11.glVertex3f(u[i][0]*radius1, u[i][1]*radius1, t);
				GL11.glVertex3f(u[j][0]*radius1, u[j][1]*radius1, t);
				GL11.glVertex3f(u[j][0]*radius2, u[j][1]*radius2, t+step);
				GL11.glVertex3f(u[i][0]*radius2, u[i][1]*radius2, t+step);
				GL11.glEnd();
			}
			// Update the radius
			radius1 = radius2;
		}
		
		// Draw the cone
		step = length * 3;
		for (int i = 0; i < res; i++) {
			int j = i + 1;
			if (j==res) j = 0;
			GL11.glColor3f(0.5f,0.5f,0.5f);
			GL11.glBegin(GL11.GL_QUADS);
			GL11.glNormal3f(u[i][0]+u[j][0],u[i][1]+u[j][1], 0.0f);
			GL11.glVertex3f(u[i][0]*radius1, u[i][1]*radius1, t);
			GL11.glVertex3f(u[j][0]*radius1, u[j][1]*radius1, t);
			GL11.glVertex3f(u[j][0]*radius2, u[j][1]*radius2, t+step);
			GL11.glVertex3f(u[i][0]*radius2, u[i][1]*radius2, t+step);

			GL11.glEnd();
			GL11.glColor3f(0.7f,0.7f,0.0f);
			GL11.glBegin(GL11.GL_TRIANGLES);
			GL11.glNormal3f(0, 0, 1.0f);
			GL11.glVertex3f(u[i][0]*radius1, u[i][1]*radius1, t+step);
			GL11.glVertex3f(u[j][0]*radius1, u[j][1]*radius1, t+step);
			GL11.glVertex3f(0, 0, t+step);
			GL11.glEnd();
		}
		
		GL11.glColor3f(0.7f,0.0f,0.0f);
		// Build the fins
		float[][] fin = new float[][] {
			{-radius1/2, radius1*1.8f, t+step},
			{ radius1/2, radius1*1.8f, t+step},
			{ radius1/2, radius1*0.8f, t+step/2},
			{-radius1/2, radius1*0.8f, t+step/2},
			{ radius1/2, radius1*0.8f, t+step},
			{-radius1/2, radius1*0.8f, t+step},
			// Normals
			{0, 1, 1},
			{0, 0, 1},
			{1, 0, 0},
			{-1, 0, 0}
		};
		for (int i = 0; i < 4; i++) {
			// Move the fin to the next side
			if (i == 1) {
				for (int j = 0; j < fin.length; j++) {
					fin[j][1] *= -1;
				}
			}
			if (i == 2) {
				for (int j = 0; j < fin.length; j++) {
					float temp = fin[j][1];
					fin[j][1] = fin[j][0];
					fin[j][0] = temp;
				}
			}
			if (i == 3) {
				for (int j = 0; j < fin.length; j++) {
					fin[j][0] *= -1;
				}
			}
			
			GL11.glBegin(GL11.GL_QUADS);
			// Front face
			GL11.glNormal3f(fin[6][0], fin[6][1], fin[6][2]);
			GL11.glVertex3f(fin[0][0], fin[0][1], fin[0][2]);
			GL11.glVertex3f(fin[1][0], fin[1][1], fin[1][2]);
			GL11.glVertex3f(fin[2][0], fin[2][1], fin[2][2]);
			GL11.glVertex3f(fin[3][0], fin[3][1], fin[3][2]);
			// Side face
			GL11.glNormal3f(fin[7][0], fin[7][1], fin[7][2]);
			GL11.glVertex3f(fin[0][0], fin[0][1], fin[0][2]);
			GL11.glVertex3f(fin[1][0], fin[1][1], fin[1][2]);
			GL11.glVertex3f(fin[4][0], fin[4][1], fin[4][2]);
			GL11.glVertex3f(fin[5][0], fin[5][1], fin[5][2]);
			GL11.glEnd();
			
			GL11.glBegin(GL11.GL_TRIANGLES);
			// Side face
			GL11.glNormal3f(fin[8][0], fin[8][1], fin[8][2]);
			GL11.glVertex3f(fin[0][0], fin[0][1], fin[0][2]);
			GL11.glVertex3f(fin[3][0], fin[3][1], fin[3][2]);
			GL11.glVertex3f(fin[5][0], fin[5][1], fin[5][2]);
			GL11.glNormal3f(fin[9][0], fin[9][1], fin[9][2]);
			GL11.glVertex3f(fin[1][0], fin[1][1], fin[1][2]);
			GL11.glVertex3f(fin[2][0], fin[2][1], fin[2][2]);
			GL11.glVertex3f(fin[4][0], fin[4][1], fin[4][2]);
			GL11.glEnd();		
		}
	}
}
