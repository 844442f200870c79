/*
 * Runs the client window. init opens an 800x600 display and sets up OpenGL, a bitmap font and a
 * World that either hosts on port 42042 or connects to address. mainLoop then repeats keyboard
 * input, network processing, a world step and rendering until Escape or a close request.
 * setViewMode switches the projection between flat 2D drawing and a 3D camera and remembers the
 * current mode, so drawText can request it on every call. The static currentGame lets other code
 * reach this instance and its texture loader.
 */
package ender;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;

public class Game {
	public static int VIEWMODE_ORTHO = 0;
	public static int VIEWMODE_PERSPECTIVE = 1;
	public DisplayMode mode;
	private long lastTime;
	private long timeDelta;
	private float stepDelta;
	private int viewMode = -1;
	private int viewWidth = 800;
	private int viewHeight = 600;
	private boolean fullscreenState = false;
	private float lightAmbient[] = { 0.5f, 0.5f, 0.5f, 1.0f}; // Ambient Light Values
	private float lightDiffuse[] = { 1.0f, 1.0f, 1.0f, 1.0f}; // Diffuse Light Values
	private float lightPosition[] = { 800.0f, 512.0f, 10.0f, 1.0f}; // Light Position
	private TextureLoader textureLoader;
	public String address;
	public World world;
	private Texture fontTexture = null;      // texture object
    private int fontListBase = -1;           // base display list of bitmap font
    private static Game currentGame;
    public Player myPlayer;
	
	public static Game current() {return currentGame;}
	
	public void run(String clientNick, boolean isServer, boolean goFullscreen) {
		// Set first so that current() already returns this game while init runs.
		currentGame = this;
		init(clientNick, isServer, goFullscreen);
		mainLoop();
		cleanup();
	}
	
	private void init(String clientNick, boolean isServer, boolean goFullscreen){
		try {
			// The mode is picked and applied before Display.create, so the window opens at that
			// size; any setup failure exits the program.
			mode = findDisplayMode(800, 600, Display.getDisplayMode().getBitsPerPixel());
			Display.create();
			glInit();
		}catch (Exception e){
			e.printStackTrace();
			System.exit(0);
		}
		
		setViewMode(VIEWMODE_ORTHO, 0);
		
		textureLoader = new TextureLoader();
		fontTexture = textureLoader.getTexture("MyriadProOutline.png");
		buildFont(32, 18);
		// splash screen
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		drawText("Loading",337, 384, 1.0f);
		Display.update();
		// splash screen end
		if (isServer)
			world = new World(42042);
		else
			world = new World(address, 42042);
		myPlayer = world.addClientPlayer(clientNick);
		if (goFullscreen) setFullscreen(true);
		lastTime = System.nanoTime();
	}
	
	private void mainLoop(){
		while(!Keyboard.isKeyDown(Keyboard.KEY_ESCAPE)){
			if (Display.isCloseRequested()) return;
			// timeDelta is in nanoseconds; adding it to lastTime rather than rereading the clock
			// counts every interval exactly once. Example: 16,666,667 ns gives a stepDelta of
			// about 0.0167 s.
			timeDelta = System.nanoTime() - lastTime;
			lastTime += timeDelta;
			stepDelta = timeDelta/1000000000.0f;
			// While hidden, the world neither steps nor reads the network, and that elapsed time
			// is dropped rather than replayed later; each pass sleeps 100 ms.
			if (Display.isVisible()) {
				processKeyboard();
				world.processNetwork();				
				world.step(stepDelta);
				render();
			} else {
				if (Display.isDirty()) render();
				try {Thread.sleep(100);} catch (InterruptedException e) {}
			}
			Display.update();
		}
	}
	
	private void cleanup(){
		Display.destroy();
	}
	
	private void render(){
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		GL11.glLoadIdentity();
		world.render();
		GL11.glColor4f(1f, 1f, 1f, 1f);
		// The world is still drawn when no player exists; only the HUD text is skipped.
		if (myPlayer == null) return;
		drawText("HP: " + Integer.toString(myPlayer.health), 5, 5, 1f);
		drawText("Score: " + Integer.toString(myPlayer.score), 300, 5, 1f);
	}
	
	private void processKeyboard(){
		if (Keyboard.isKeyDown(Keyboard.KEY_1)) setFullscreen(true);
		if (Keyboard.isKeyDown(Keyboard.KEY_2)) setFullscreen(false);
		if (Keyboard.isKeyDown(Keyboard.KEY_SPACE)) myPlayer.jump();
	    // Aim turns at 3 angle units per second, scaled by frame time.
	    if (Keyboard.isKeyDown(Keyboard.KEY_UP)) myPlayer.setAngle(myPlayer.angle() + 3.0f*stepDelta);
	    if (Keyboard.isKeyDown(Keyboard.KEY_DOWN)) myPlayer.setAngle(myPlayer.angle() - 3.0f*stepDelta);
	    // Reset to 0 each frame so the player stops unless an arrow is held; right wins when both
	    // are held, since it is applied last.
	    myPlayer.move(0);
	    if (Keyboard.isKeyDown(Keyboard.KEY_LEFT)) myPlayer.move(-1);
	    if (Keyboard.isKeyDown(Keyboard.KEY_RIGHT)) myPlayer.move(1);
	    if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL)) {
	    	myPlayer.fireWeapon();
	    }		
	}
	
	/**
	 * Takes the first 800x600 mode with at least the desktop colour depth and a refresh of 60 Hz
	 * or less, and applies it on the spot; otherwise it keeps the current mode.
	 */
	private DisplayMode findDisplayMode(int width, int height, int bpp) throws LWJGLException {
		DisplayMode[] modes = Display.getAvailableDisplayModes();
		for (int i=0;i<modes.length;i++) {
		    if (modes[i].getWidth()==width
			&& modes[i].getHeight()==height
			&& modes[i].getBitsPerPixel()>=bpp
			&& modes[i].getFrequency()<=60) {
					try {
						Display.setDisplayMode(modes[i]);
					} catch (LWJGLException e) {
						e.printStackTrace();
					}
					return modes[i];
			}
		}
		return Display.getDisplayMode();
	}

	private void glInit() {
//		enable textures, set smooth blending and set a clear background
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		GLU.gluPerspective(45.0f, (float)mode.getWidth() / mode.getHeight(), 0.1f, 100.0f);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
		GL11.glViewport(0,0,mode.getWidth(),mode.getHeight());
		GL11.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GL11.glEnable(GL11.GL_ALPHA_TEST);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		GL11.glEnable(GL11.GL_DITHER);
		GL11.glDisable(GL11.GL_FOG);
		GL11.glEnable(GL11.GL_LIGHTING);
		GL11.glEnable(GL11.GL_LOGIC_OP);
		GL11.glDisable(GL11.GL_STENCIL_TEST);
		GL11.glDisable(GL11.GL_TEXTURE_1D);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);
		GL11.glDepthFunc(GL11.GL_LEQUAL);
		GL11.glClearDepth(1.0);
		GL11.glShadeModel(GL11.GL_SMOOTH);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

        // 16 bytes hold four floats; each call makes a fresh float view at offset 0, so the same
        // memory is reused for all three parameter sets.
        ByteBuffer temp = ByteBuffer.allocateDirect(16);
        temp.order(ByteOrder.nativeOrder());
        GL11.glLight(GL11.GL_LIGHT1, GL11.GL_AMBIENT, (FloatBuffer) temp.asFloatBuffer().put(lightAmbient).flip());
        GL11.glLight(GL11.GL_LIGHT1, GL11.GL_DIFFUSE, (FloatBuffer) temp.asFloatBuffer().put(lightDiffuse).flip());
        GL11.glLight(GL11.GL_LIGHT1, GL11.GL_POSITION, (FloatBuffer) temp.asFloatBuffer().put(lightPosition).flip());
        GL11.glEnable(GL11.GL_LIGHT1);
		// Enable vertical syncing.
		Display.setVSyncEnabled(true);
	}
	
	public void setViewMode(int mode, int offset) {
		// viewMode starts at -1, so the first call always applies; later calls for the mode
		// already active return at once, even with a different offset.
		if (viewMode == mode) return;
		if (mode == VIEWMODE_ORTHO) {
			GL11.glMatrixMode(GL11.GL_PROJECTION);
	        GL11.glLoadIdentity();
	        GLU.gluOrtho2D(0.0f, viewWidth, 0.0f, viewHeight);
	        GL11.glMatrixMode(GL11.GL_MODELVIEW);
	        GL11.glDisable(GL11.GL_LIGHTING);
			GL11.glDisable(GL11.GL_DEPTH_TEST);
			GL11.glLoadIdentity();
		} else if (mode == VIEWMODE_PERSPECTIVE) {
	        GL11.glMatrixMode(GL11.GL_PROJECTION);
	        GL11.glLoadIdentity();
	        // With a 90-degree field of view and the eye viewHeight/2 = 300 above z = 0, the
	        // visible area at z = 0 is 600 tall and 800 wide, matching the orthographic pixel
	        // scale.
	        GLU.gluPerspective(90.0f, viewWidth/(float)viewHeight, 10.0f, 800.f);
	        GL11.glMatrixMode(GL11.GL_MODELVIEW);       
	        GL11.glLoadIdentity();
	        GLU.gluLookAt(viewWidth/2 - offset, viewHeight/2, viewHeight/2, viewWidth/2 - offset, viewHeight/2f, 0, 0, 1, 0);
	        GL11.glEnable(GL11.GL_LIGHTING);
			GL11.glEnable(GL11.GL_DEPTH_TEST);
		} else {
			return;
		}
		viewMode = mode;	        
	}
	
    public void drawText(String str,           // string
						int x, int y, float fontScale)     // position and scaling
	{
        setViewMode(VIEWMODE_ORTHO, 0);
        // check if characters have been created
        if(fontListBase == -1 || fontTexture == null) {
            // don't render text if font is not available
            System.out.println("GLApp.glPrint(): character set has not been created -- run buildCharSet() first");
            return;
        }
        // render text
        if(str != null) {
        	fontTexture.bind();
			GL11.glLoadIdentity();
			// Each character's list draws one quad and then translates right by fontWidth, so
			// successive calls lay out the string; lists exist for codes 0 to 255.
			GL11.glTranslatef(x, y, 0);
            // loop through characters in string
            for(int i=0; i < str.length(); i++) {
			    // calculate the ASCII code of character
			    // and call a display list
                GL11.glCallList(fontListBase + str.charAt(i));
            }
        }
	}

	private void buildFont(int fontSize, int fontWidth)
    {
        // size of one character cell in the 16x16 font texture
        float xOfsIt = 1.0f/16.0f;
        float yOfsIt = xOfsIt;
        // initialize display list base
        fontListBase = GL11.glGenLists(256);
        // loop through all characters
        for(int i=0; i < 256; i++) {
            // Character i sits in column i%16 and row i/16 of the texture; rows count from the
            // top, hence 1 - yOfs. Example: 'A' (65) is column 1, row 4, so u runs 0.0625 to 0.125
            // and v runs 0.6875 to 0.75.
            float xOfs = (i%16)/16.0f;
            float yOfs = (i/16)/16.0f;
            // create a list for current character
            GL11.glNewList(fontListBase + i, GL11.GL_COMPILE);
		GL11.glBegin(GL11.GL_QUADS);      // draw a quad
		GL11.glTexCoord2f(xOfs, 1.0f-yOfs-yOfsIt);              // bottom left
		GL11.glVertex2i(0, 0);
		GL11.glTexCoord2f(xOfs+xOfsIt, 1.0f-yOfs-yOfsIt);               // bottom right
		// The quad is fontSize pixels square but the pen advances only fontWidth, so with the
		// sizes init passes, neighbouring quads overlap by 14 pixels.
		GL11.glVertex2i(fontSize, 0);
		GL11.glTexCoord2f(xOfs+xOfsIt, 1.0f-yOfs);              // top right
		GL11.glVertex2i(fontSize, fontSize);
		GL11.glTexCoord2f(xOfs, 1.0f-yOfs);              // top left
		GL11.glVertex2i(0, fontSize);
		GL11.glEnd();                            // end quad
            GL11.glTranslatef(fontWidth, 0, 0);       // move to the right of the character
            GL11.glEndList();                        // end list
        }
    }
    
    public TextureLoader getTextureLoader() {return textureLoader;}
    
    public static TextureLoader getMainTextureLoader() {
    	// Valid only after run has set currentGame and init has created the loader.
    	return currentGame.textureLoader;
    }

	public void setFullscreen(boolean newState) {
		if (newState == fullscreenState) return;
		// Applies the stored mode before going fullscreen; fullscreenState changes only when the
		// switch succeeds, so a failed attempt is tried again on the next call.
		if (newState) try {
			Display.setDisplayMode(mode);
			Display.setFullscreen(true);
			fullscreenState = newState;
		} catch (Exception e) {e.printStackTrace();}
		else try {
			Display.setFullscreen(false);
			fullscreenState = newState;
		} catch (Exception e) {e.printStackTrace();}
	}
}
