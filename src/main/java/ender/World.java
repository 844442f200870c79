/*
 * Keeps a destructible 2D terrain as an RGBA byte buffer loaded from an image, together with the
 * players, 2D entities, 3D entities and effects that live on it, and runs their per-frame
 * stepping, drawing and networking. A world runs either as server or client: the server broadcasts
 * added entities, holes, resets and player lists through GameServer, while a client sends its own
 * player's state and processes incoming commands. The terrain edits mark the map unstable, so the
 * next collapse call rescans the columns before letting unsupported pixels fall. Each constructor
 * makes itself the world returned by currentWorld().
 */
package ender;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector2f;

public class World {

    /**
     * Overwritten by each constructor, so currentWorld() returns the world built most recently.
     */
    private static World currentWorld;
    
    private TextureLoader textureLoader;
    private Sprite background;
    private AbstractList<Player> players;
    private AbstractList<Entity> entities;
    private AbstractList<Entity> entities3D;
    private AbstractList<Effect> effects;
    /**
     * addEffect puts effects here, and step moves them into effects before iterating it, so an
     * effect added while effects are being stepped or drawn does not join the list being iterated.
     */
    private AbstractList<Object> addQueue;
    
    /**
     * Terrain pixels, four bytes each, with row 0 at the bottom; pixel (x, y) starts at byte (x +
     * width*y)*4. Alpha 0 is empty space, and collapse treats only alpha 255 as support.
     */
    private ByteBuffer ground;
    public int width, height;
    
    /**
     * Per column: -1 when settled, otherwise a row with a pixel that may still fall; collapse only
     * tests it against -1.
     */
    private int unstableCols[];
    /**
     * Per column, the highest row with non-zero alpha found by the last scan, or height if none;
     * collapse stops walking the column there.
     */
    private int stopMap[];
    /**
     * Every terrain edit sets this to false, which makes the next collapse rescan all columns.
     */
    private boolean stable = true;
    
    /**
     * Rim colour painted around holes made by clearCircle; 255 needs the cast because a Java byte
     * stops at 127.
     */
    private byte borderColor[] =  { 109, (byte) 255, 127 };
    private int borderSize = 6;
    
    /**
     * Set to (0, -1000) in setup; a negative y points down, matching the bottom-up terrain rows.
     */
    public Vector2f g;
    /**
     * Starts true, so the first step call ends with doReset.
     */
    public boolean shouldReset = true;
    
    private boolean isClient;
    public GameServer server;
    public GameClient client;
    private Player clientPlayer;
    
    /**
     * Shared by both constructors. loadFromImage sets width and height, so it has to run before
     * the column arrays are sized from width.
     */
    private void setup() {
      textureLoader = Game.getMainTextureLoader();
      background = new Sprite("bg1024.png");
      textureLoader.getTexture("worm.png");
      textureLoader.getTexture("aim.png");
      textureLoader.getTexture("rocketLauncher.png");
      textureLoader.getTexture("cloud1.png");
      textureLoader.getTexture("cloud2.png");
      textureLoader.getTexture("blood1.png");
      textureLoader.getTexture("blood2.png");
      textureLoader.getTexture("explosion1.png");
      loadFromImage("fgNew.png");
      unstableCols = new int[width];
      stopMap = new int[width];
      g = new Vector2f(0.0f, -1000.0f);
      
      players = new ArrayList<Player>();
      entities = new LinkedList<Entity>();
      entities3D = new LinkedList<Entity>();
      effects = new LinkedList<Effect>();
      addQueue = new LinkedList<Object>();
    }
    
    /**
     * Server mode: if the server cannot be created a dialog is shown and the process exits.
     * server.start is called only after setup, so the lists and terrain exist by then.
     */
    public World(int port) {
      currentWorld = this;
      isClient = false;
      
      try {
        server = new GameServer(port);
      } catch(IOException e) {
        JOptionPane.showMessageDialog(null, "Kunne ikke starte server: \n" + e.getMessage(),"Server Error", JOptionPane.ERROR_MESSAGE);
        System.exit(0);
      }
      
      setup();
      server.start();
    }
    
    public World() {
      this(42042);
    }
    
    /**
     * Client mode: same failure handling as the server constructor, but no start call follows
     * setup.
     */
    public World(String address, int port) {
      currentWorld = this;
      isClient = true;
      
      try {
        client = new GameClient(address, port);
      } catch(IOException e) {
        JOptionPane.showMessageDialog(null, "Kunne ikke koble til: \n" + e.getMessage(),"Client Error", JOptionPane.ERROR_MESSAGE);
        System.exit(0);
      }
      
      setup();
    }
    
    public static World currentWorld() {
      return currentWorld;
    }
    
    public boolean isClient() {
      return isClient;
    }
    
    /**
     * Returns false for null; otherwise appends, with no check for duplicates.
     */
    public boolean addPlayer(Player p) {
      if(p == null)
        return false;
      
      return players.add(p);
    }
    
    public Player newPlayer(String name) {
      Player p;
      
      p = new Player(name);
      addPlayer(p);
      
      return p;
    }
    
    /**
     * clientPlayer is set in both modes; only a server also adds it to its own player list.
     */
    public Player addClientPlayer(String name) {
      Player p;
      p = new Player(name);
      clientPlayer = p;
      
      // A client does not add the player to its own list here. Only the name is sent, with JOIN_GAME.
      if(isClient == false)
        addPlayer(p);
      else {
        client.writeString(clientPlayer.getName());
        client.sendCommand(NetworkCommand.JOIN_GAME);
      }
      
      return p;
    }
    
    public Player getClientPlayer() {
      return clientPlayer;
    }
    
    /**
     * Indexes the ArrayList directly, so an index outside 0..getPlayerCount()-1 throws.
     */
    public Player getPlayer(int i) {
      return players.get(i);
    }
    
    public int getPlayerCount() {
      return players.size();
    }
    
    public void clearPlayers() {
      players.clear();
    }
    
    public void removePlayer(Player p) {
      players.remove(p);
    }
    
    public boolean addEntity(Entity e) {
      return addEntity(e, false);
    }
    
    /**
     * On the server the entity is always broadcast and stored, whatever serverCommand is. On a
     * client, only calls with serverCommand true store it; others return false and store nothing.
     * Where it is stored depends on is3D.
     */
    public boolean addEntity(Entity e, boolean serverCommand) {
      if(e == null)
        return false;
      
      // The server broadcasts every added entity as ADD_ENTITY, with its class id, id and state.
      if(isClient == false) {
        int classId = Entity.getIdForEntity(e);
        server.writeInt(classId);
        server.writeInt(e.id);
        e.writeToBuffer(server.getWriteBuffer());
        server.broadcastCommand(NetworkCommand.ADD_ENTITY);
      }
      
      if(isClient && serverCommand == false)
        return false;
      
      if(e.is3D())
        return entities3D.add(e);
      else
        return entities.add(e);
    }
    
    public void entityEvent(int entityId, int eventId) {
      // Both lists are searched, and only the first match receives the event.
      AbstractList<Entity> all = new ArrayList<Entity>(entities);
      all.addAll(entities3D);
      for(Entity e : all) { 
        if(e.id == entityId) {
          System.out.println("Entity event: " + entityId + " " + eventId);
          e.event(eventId);
          break;
        }
      }
    }
    
    /**
     * Only the server broadcasts; on a client this does nothing.
     */
    public void sendEntityEvent(int entityId, int eventId) {
      if(isClient == true)
        return;
      
      server.broadcastEntityEvent(entityId, eventId);
    }
    
    /**
     * Only sets the flag; the reset itself runs at the end of the next step call.
     */
    public void reset() {
      shouldReset = true;
    }
    
    /**
     * Reloads the terrain from the image and places players 40 apart from (400, 400); the third
     * player, for example, goes to (480, 400).
     */
    public void doReset() {
      shouldReset = false;
      
      entities.clear();
      entities3D.clear();
      effects.clear();
      loadFromImage("fgNew.png");
      
      float x = 0.0f;
      for(Player p : players) {
        p.active = true;
        p.health = 100;
        p.pos.set(400.0f + x, 400.0f);
        x += 40.0f;
      }
      
      if(isClient == false) {
        server.broadcastCommand(NetworkCommand.MAP_RESET);
        // After MAP_RESET, the full player list goes out as PLAYER_LIST, while processNetwork sends
        // it on every call as PLAYER_LIST_UPDATE.
        sendPlayerList(false);
      }
    }
    
    /**
     * Returns false for null; the effect only joins effects at the start of the next step.
     */
    public boolean addEffect(Effect e) {
      if(e == null)
        return false;
      
      return addQueue.add(e);
    }
    
    public TextureLoader getTextureLoader() {
      return textureLoader;
    }
    
    /**
     * Runs in a fixed order: queued effects join, then effects, active players, 2D and 3D entities
     * step, dead items are removed, and a pending reset runs last.
     */
    public void step(float delta) {
      for(Object o : addQueue) {
        if(o instanceof Effect) {
          effects.add((Effect)o);
        }
      }
      addQueue.clear();
      
      for(Effect e : effects)
        e.step(delta);
      
      for(Player p : players) 
        if(p.active)
          p.step(delta);
      for(Entity e : entities)
        e.step(delta);
      for(Entity e : entities3D)
        e.step(delta);
      
      // Remove one dead item per pass so the iterators are never used after a removal
      while(true) {
        // Each pass removes at most one dead item per list, so n dead items in one list take n+1
        // passes; the loop ends on a pass that finds none.
        boolean finished = true;
        
        for(Entity e : entities)
          if(e.dead) {
            entities.remove(e);
            finished = false;
            break;
          }
        
        for(Entity e : entities3D)
          if(e.dead) {
            entities3D.remove(e);
            finished = false;
            break;
          }
        
        for(Effect e : effects)
          if(e.dead) {
            effects.remove(e);
            finished = false;
            break;
          }
        
        if(finished == true)
          break;
      }
      
      if(shouldReset)
        doReset();
    }
    
    public void render() {
      // Camera offset that puts clientPlayer at x 400 of an 800-wide view, clamped to 0 and
      // 800-width. With width 1024, a player at x 100 gives 300, clamped to 0; at x 900 it gives
      // -500, clamped to -224.
      int xpos = 400 - (int)clientPlayer.pos.x;
      if(xpos > 0) xpos = 0;
      if(xpos < 800-width) xpos = 800-width;
      Game.current().setViewMode(Game.VIEWMODE_ORTHO, 0);
      background.draw(xpos, 0);
      
      GL11.glDisable(GL11.GL_TEXTURE_2D);
	    // glRasterPos2i cannot place the raster position left of the window, so a 1x1 glBitmap is
	    // used only for its x move, shifting the raster position by xpos.
	    GL11.glRasterPos2i(0, 0);
	    ByteBuffer b = ByteBuffer.allocateDirect(4);
	    GL11.glBitmap(1, 1, 0.0f, 0.0f, xpos, 0.0f, b);
      // The bottom-up row order of ground matches the order glDrawPixels expects.
      GL11.glDrawPixels(width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, ground);
      
      GL11.glEnable(GL11.GL_TEXTURE_2D);
      
      
      // Players, effects and 2D entities are drawn shifted by the same xpos as the terrain.
      GL11.glPushMatrix();
      GL11.glTranslatef(xpos, 0.0f, 0.0f);
      for(Player p : players)
        if(p.active)
          p.draw();
      for(Effect e : effects)
        e.draw();
      for(Entity e : entities)
        e.draw();
      if(Game.current().myPlayer.active == false)
        Game.current().drawText("Waiting for round to reset",200,384,1.0f);
      GL11.glPopMatrix();
      
      // Clears depth before the perspective pass so depth values from the 2D drawing do not hide
      // the 3D entities.
      GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
      Game.current().setViewMode(Game.VIEWMODE_PERSPECTIVE, xpos);
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
      
      for(Entity e : entities3D)
        e.draw();
    }
    
    public void processNetwork() {
      // Server mode processes incoming commands and then sends PLAYER_LIST_UPDATE on every call.
      if(isClient) {
        // A client sends its player state, as PLAYER_UPDATE, only while that player is active.
        if(clientPlayer.active) {
          clientPlayer.writeToServer(client);
          client.sendCommand(NetworkCommand.PLAYER_UPDATE);
        }
        client.processCommands();
      }
      else {
        server.processCommands();
        sendPlayerList(true);
        
      }
    }
    
    /**
     * Writes the player count followed by each player, then broadcasts under the command chosen by
     * update; on a client nothing is written.
     */
    public void sendPlayerList(boolean update) {
      if(isClient)
        return;
      
      server.writeInt(players.size());
      for(Player p : players) {
        p.writeToClients(server);
      }
      if(update)
        server.broadcastCommand(NetworkCommand.PLAYER_LIST_UPDATE);
      else
        server.broadcastCommand(NetworkCommand.PLAYER_LIST);
    }
    
    /**
     * A missing resource prints a message and exits. The raster is read as byte data; for four
     * bytes per pixel its length is width*height*4, which is exactly what the copy loop writes.
     */
    private void loadFromImage(String resource) {
      BufferedImage fg = null;
      
      String path = "images/" + resource;
      System.out.println("Loading texture: " + path);
      URL url = TextureLoader.class.getClassLoader().getResource(path);
      if (url == null) {
        System.out.println("Cannot find: " + path);
        System.exit(0);
      }
      try {
        fg = ImageIO.read(url);
      } catch(IOException e) {
        
      }
      WritableRaster fgRaster = fg.getRaster(); 
      byte data[] = ((DataBufferByte)fgRaster.getDataBuffer()).getData();
      
      width = fg.getWidth();
      height = fg.getHeight();
      ground = ByteBuffer.allocateDirect(data.length);
      ground.order(ByteOrder.nativeOrder());
      // Rows are stored bottom-up for glDrawPixels
      for(int j = height-1; j >= 0; j--) {
        for(int i = 0; i < width; i++) {
          // getPixel fills the four bands of pixel (i, j), which are written to the buffer in band
          // order.
          int in[] = new int[4];
          fgRaster.getPixel(i, j, in);
          ground.put((byte)in[0]);
          ground.put((byte)in[1]);
          ground.put((byte)in[2]);
          ground.put((byte)in[3]);
        }
      }
      // flip sets the limit to the bytes written and the position to 0, ready for glDrawPixels.
      ground.flip();
      ground.position(0);
    }
    
    /**
     * Server only. Damage falls off linearly with distance from the player's position: with r 50,
     * damage 40 and d 10, the player takes 40*(40/50) = 32. Players at distance r or more are not
     * hit.
     */
    public void splashDamage(int x, int y, double r, double damage, Player fromPlayer) {
      if(isClient)
        return;
      
      for(Player p : players) {
        double dx = x-p.pos.x;
        double dy = y-p.pos.y;
        double d = Math.sqrt(dx*dx+dy*dy);
        if(d < r) {
          double splashDamage = damage*(r - d)/r;
          p.damage((int)splashDamage, fromPlayer);
        }
      }
    }
    
    /**
     * No bounds check is made; x and y must lie inside the map.
     */
    public byte[] mapPixel(int x, int y) {
      byte[] b = new byte[4];
      b[0] = ground.get((x + width * y) * 4 + 0);
      b[1] = ground.get((x + width * y) * 4 + 1);
      b[2] = ground.get((x + width * y) * 4 + 2);
      b[3] = ground.get((x + width * y) * 4 + 3);
      return b;
    }
    
    public byte mapAlpha(int x, int y) {
      return ground.get((x + width * y) * 4 + 3);
    }
    
    /**
     * Pixels strictly inside radius r get alpha 0 and keep their colour. colorCircle then paints
     * only RGB out to r+borderSize, so the hole stays empty and the remaining ground within
     * borderSize of it takes the rim colour; with r 20 the rim reaches radius 26.
     */
    public void clearCircle(int x, int y, int r) {
      int left = x-r;
      if(left < 0) left = 0;
      int bottom = y-r;
      if(bottom < 0) bottom = 0;
      int right = x+r;
      // right and top are exclusive bounds, clamped to width and height.
      if(right >= width) right = width;
      int top = y+r;
      if(top >= height) top = height;
      
      double rs = r*r;
      
      for(int ty=bottom; ty<top; ty++) {
        for(int tx=left; tx<right; tx++) {
          double dx = tx - x;
          double dy = ty - y;
          double ds = dx*dx+dy*dy;
          if(ds < 0) ds = -ds;
          if(ds < rs) {
            ground.position((tx + width*ty) * 4 + 3);
            ground.put((byte)0);
          }
        }
      }
      // Puts the position back at 0, since glDrawPixels in render reads ground from its current
      // position.
      ground.rewind();
      colorCircle(x,y,(r+borderSize),borderColor);
      // Only the server broadcasts the hole, as CLEAR_CIRCLE with x, y and r.
      if(isClient == false) {
        server.writeInt(x);
        server.writeInt(y);
        server.writeInt(r);
        server.broadcastCommand(NetworkCommand.CLEAR_CIRCLE);
      }
      
      // Forces a column rescan on the next collapse.
      stable = false;
    }
    
    /**
     * Rejects colours that are not three bytes long. Only RGB is written; alpha is left as it is,
     * so empty pixels stay empty.
     */
    public void colorCircle(int x, int y, int r, byte[] color) {
      if(color.length != 3) {
        System.out.println("Error: wrong color size\n");
        return;
      }
      
      int left = x-r;
      if(left < 0) left = 0;
      int bottom = y-r;
      if(bottom < 0) bottom = 0;
      int right = x+r;
      if(right >= width) right = width;
      int top = y+r;
      if(top >= height) top = height;
      
      double rs = r*r;
      
      for(int ty=bottom; ty<top; ty++) {
        for(int tx=left; tx<right; tx++) {
          double dx = tx - x;
          double dy = ty - y;
          double ds = dx*dx+dy*dy;
          if(ds < 0) ds = -ds;
          if(ds < rs) {
            ground.position((tx + width*ty) * 4);
            ground.put(color[0]);
            ground.put(color[1]);
            ground.put(color[2]);
          }
        }
      }
      ground.rewind();
      stable = false;
    }
    
    /**
     * Clears alpha in the w by h rectangle from (x, y); pixels outside the map are skipped one by
     * one.
     */
    public void clearRect(int x, int y, int w, int h) {
      int r = w+x;
      int t = h+y;
      
      for(int tx=x; tx<r; tx++) {
        for(int ty=y; ty<t; ty++) {
          if(tx < 0 || ty < 0)
            continue;
          if(tx >= width || ty >= height)
            continue;
          ground.position((tx + width*ty) * 4 + 3);
          ground.put((byte)0);
        }
      }
      
      ground.rewind();
      
      stable = false;
    }
    
    /**
     * Hits c random pixels. A solid pixel (alpha 255) becomes half transparent (127), any other
     * non-empty pixel becomes empty, and an empty one stays empty, so a pixel hit twice ends up
     * empty.
     */
    public void clearRandom(int c) {
      for(int i=0; i<c; i++) {
        int t = (int)(Math.random() * width * height);
        ground.position(t * 4 + 3);
        byte b = ground.get(t * 4 + 3);
        if(b == (byte)255) 
          b = 127;
        else if(b != 0)
          b = 0;
        ground.put(b);
      }
      ground.rewind();
      
      stable = false;
    }
    
    /**
     * A pixel in row y marks its column when it is non-empty and the pixel below is not fully
     * solid. Row 0 is never checked because it has no row below.
     */
    private void findUnstableColumns() {
      for(int x=0; x<width; x++) {
        unstableCols[x] = -1;
        stopMap[x] = height;
        for(int y=1; y<height; y++) {
          
          byte alpha = ground.get((x + width * y) * 4 + 3);
          byte belowAlpha = ground.get((x + width * (y-1)) * 4 + 3);
          
          if(alpha != 0 && belowAlpha != (byte)255)
            unstableCols[x] = y;
          
          if(alpha != 0)
            stopMap[x] = y;
        }
      }
      ground.rewind();
      
      stable = true;
    }
    
    // Lets unsupported ground pixels fall by up to three rows per call
    public void collapse() {
      // Without an edit since the last call, the marks left by the previous collapse are used.
      if(stable == false)
        findUnstableColumns();
      
      for(int x=0; x<width; x++) {
        if(unstableCols[x] == -1)
          continue;
        // Cleared here and set again if any pixel moves, so the column is walked again on the next
        // call.
        unstableCols[x] = -1;
        for(int y=1; y<height; y++) {
          byte red = ground.get((x + width * y) * 4 + 0);
          byte green = ground.get((x + width * y) * 4 + 1);
          byte blue = ground.get((x + width * y) * 4 + 2);
          byte alpha = ground.get((x + width * y) * 4 + 3);
          byte belowAlpha = ground.get((x + width * (y-1)) * 4 + 3);
          byte belowAlpha2, belowAlpha3;
          
          // Near the bottom, missing or low rows count as solid, so the drop never goes below row
          // 0.
          if(y > 2)
            belowAlpha2 = ground.get((x + width * (y-2)) * 4 + 3);
          else
            belowAlpha2 = (byte)255;
          
          if(y > 3)
            belowAlpha3 = ground.get((x + width * (y-3)) * 4 + 3);
          else
            belowAlpha3 = (byte)255;
          
          // The source pixel is emptied and copied m rows down. m is 1, or 2 if the second row
          // below is also not solid, or 3 if the third is not solid as well. For example, a pixel
          // at row 10 with rows 9 and 8 not solid and row 7 solid lands at row 8.
          if(alpha != 0 && belowAlpha != (byte)255) {
            ground.position((x + width * y) * 4 + 3);
            ground.put((byte)0);
            int m = 1;
            if(belowAlpha2 != (byte)255)
              m = 2;
            if(belowAlpha2 != (byte)255 && belowAlpha3 != (byte)255)
              m = 3;
            ground.position((x + width * (y-m)) * 4);
            ground.put(red);
            ground.put(green);
            ground.put(blue);
            ground.put(alpha);
            if(unstableCols[x] == -1)
              unstableCols[x] = (y-m);
          }
          
          // Stops at the highest non-empty row found by the last scan.
          if(y == stopMap[x])
            break;
        }
      }
      ground.rewind();
    }
}
