/*
 * Builds and drives the M3G scenes of a racing game. It loads car, track, flame and tree models,
 * and wraps each car in a three-level group chain so that rotations about different axes land on
 * separate groups. It paints car body textures and recolours their pixels from resource masks,
 * then renders the active World into a viewport. Callers pick a scene with loadScene, move nodes
 * and the camera through slot indices of the nodes array (-1 means the camera), and tear down with
 * unloadScene, which keeps only the player car in slot 0 for the next scene. Race-only state
 * (collision corners, skid-mark trail, flame frames, training targets, section groups) is created
 * by loadScene(1) and dropped by unloadScene(1). Most loaders swallow their exceptions, so a
 * failed load leaves fields null or partly built rather than throwing.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * One instance is bound to a midlet by init, which also preloads the default player car; the scene
 * methods expect init to have run first.
 */
public class M3G3DManager {
   /**
    * Indexed [level][panel], giving the {column, row} pixel offsets where buildCarTexture stamps
    * overlay panels 0 and 1; only levels 0 to 2 have entries.
    */
   private static final int[][][] OVERLAY_OFFSETS;
   /**
    * User IDs of the three alternative meshes for each car part; updatePartVisibility enables the
    * one whose position equals the chosen option minus one.
    */
   private static final int[] BODY_IDS = new int[]{2000, 2001, 2002};
   private static final int[] HOOD_IDS = new int[]{2003, 2004, 2005};
   private static final int[] SPOILER_IDS = new int[]{2006, 2007, 2008};
   private static final int[] EXHAUST_IDS = new int[]{2009, 2010, 2011};
   /**
    * Per-track {top, bottom} colour pair, used both as the solid background colour and as the two
    * ends of the gradient sky texture; applyTrackBackground indexes it directly, so the track
    * index must be 0 to 3.
    */
   private static final int[][] PALETTES;
   private Camera camera;
   private Graphics3D graphics3D = Graphics3D.getInstance();
   private World world;
   private Mesh tyreTemplate;
   private Group trailGroup;
   private Group trainingGroup;
   /**
    * Scratch transform shared by addSkidMark and isPointBehind; isPointBehind inverts it in place,
    * so nothing in it survives between calls.
    */
   private Transform tmpTransform;
   private GameMidlet midlet;
   /**
    * Slots: 0 player car, 1 rival car, 6 and 7 the two flame meshes. loadCar stores the outer
    * group of its chain here, and unloadScene clears every slot except 0.
    */
   private Node[] nodes;
   private Group[] sectionGroups;
   /**
    * Per car slot, three ints read from the car's size resource; entries 0 and 2 drive flame
    * placement and camera distance.
    */
   private int[][] carSizes;
   /**
    * Four homogeneous corners (x, y, z, w) of a car outline for carsOverlap; allocated only by
    * loadRaceScene.
    */
   private float[] corners;
   private float[] point;
   private float[] tmpVec;
   private Image2D[] carTextures;
   /**
    * Current image index, 0 or 1, of each flame channel.
    */
   private int[] flameFrames;
   private Image2D[] flameImages;
   /**
    * Vertical field of view in degrees; updateCamera resets it to 45, and applyBoost moves it one
    * degree per call within 45 to 60.
    */
   private float fovy;
   private float aspect;
   /**
    * Viewport rectangle that paint clips to and Graphics3D renders into; screenW and screenH keep
    * the full size from init so paint can restore the clip.
    */
   private int viewX;
   private int viewY;
   private int screenW;
   private int screenH;
   private int viewW;
   private int viewH;
   /**
    * Grows by two per skid-mark call and keeps growing past 8; it only serves as the trigger for
    * trimming the trail group.
    */
   private int trailCount;
   /**
    * Model level of the car in slot 1; loadCarTextures builds every rival texture for this level.
    */
   private int rivalLevel;
   /**
    * Model level held in slot 0; scene loaders compare it with the selected car to skip reloading
    * the same model.
    */
   private int playerLevel;
   /**
    * Set by loadTrack from the track file number; hasSections gates the section lookup and
    * setSectionVisible, hasTreeModels gates tree placement.
    */
   private boolean hasSections;
   private boolean hasTreeModels;

   /**
    * The midlet must be assigned before loadCar runs, because loadCar reads its game data for
    * colours and part choices. The full screen size becomes both the initial viewport and the clip
    * restored after painting.
    */
   public final void init(GameMidlet m, int w, int h) {
      this.midlet = m;
      this.viewW = w;
      this.screenW = w;
      this.viewH = h;
      this.screenH = h;
      this.tmpTransform = new Transform();
      this.tmpVec = new float[4];
      this.nodes = new Node[8];
      this.carSizes = new int[8][];
      this.loadCar(0, 0);
   }

   /**
    * Indices of 3 and above fold back to 1, while lower ones pass through unchanged. Example: 2
    * gives 2, 3 gives 1, 7 gives 1.
    */
   public final int clampTrack(int t) {
      return t + 1 > 3 ? 1 : t;
   }

   /**
    * The viewport rectangle is stored before dispatching, since each scene loader calls
    * setupViewport and updateCamera from these fields. Scene 0 is the showcase, 1 the race, 2 the
    * preview and 3 the garage; any other value only changes the viewport fields.
    */
   public final void loadScene(int scene, int x, int y, int w, int h, int arg) {
      this.viewX = x;
      this.viewY = y;
      this.viewW = w;
      this.viewH = h;
      switch (scene) {
         case 0:
            this.loadShowcaseScene();
            return;
         case 1:
            this.loadRaceScene();
            return;
         case 2:
            this.loadPreviewScene();
            break;
         case 3:
            this.loadGarageScene();
      }

   }

   /**
    * For each part, option c from PuzzleScreen.getChoice enables the mesh at position c - 1 and
    * disables the other two, so options 1 to 3 pick a mesh and 0 hides all three. Each change is
    * mirrored onto the upside-down copy with ID 5004 when the garage or showcase scene has added
    * one.
    */
   public final void updatePartVisibility(int car) {
      // Null outside the garage and showcase scenes, which is why every hull lookup below is
      // guarded.
      Object3D hull = ((Object3D)this.nodes[0]).find(5004);

      int i;
      Node n;
      for(i = 0; i < BODY_IDS.length; ++i) {
         if ((n = (Mesh)((Object3D)this.nodes[0]).find(BODY_IDS[i])) != null) {
            n.setRenderingEnable(i == PuzzleScreen.getChoice(car, 1) - 1);
         }

         if (hull != null && (n = (Mesh)hull.find(BODY_IDS[i])) != null) {
            n.setRenderingEnable(i == PuzzleScreen.getChoice(car, 1) - 1);
         }
      }

      // The hood reads choice slot 4, while the body uses 1, the spoiler 2 and the exhaust 3.
      for(i = 0; i < HOOD_IDS.length; ++i) {
         if ((n = (Mesh)((Object3D)this.nodes[0]).find(HOOD_IDS[i])) != null) {
            n.setRenderingEnable(i == PuzzleScreen.getChoice(car, 4) - 1);
         }

         if (hull != null && (n = (Mesh)hull.find(HOOD_IDS[i])) != null) {
            n.setRenderingEnable(i == PuzzleScreen.getChoice(car, 4) - 1);
         }
      }

      for(i = 0; i < SPOILER_IDS.length; ++i) {
         if ((n = (Mesh)((Object3D)this.nodes[0]).find(SPOILER_IDS[i])) != null) {
            n.setRenderingEnable(i == PuzzleScreen.getChoice(car, 2) - 1);
         }

         if (hull != null && (n = (Mesh)hull.find(SPOILER_IDS[i])) != null) {
            n.setRenderingEnable(i == PuzzleScreen.getChoice(car, 2) - 1);
         }
      }

      // Unlike body and hood, spoiler and exhaust fall back to showing their first mesh when
      // option 0 is chosen; the labelled block only lets the exhaust fallback be skipped when an
      // exhaust option is set.
      label105: {
         if (PuzzleScreen.getChoice(car, 2) == 0) {
            if ((n = (Mesh)((Object3D)this.nodes[0]).find(SPOILER_IDS[0])) != null) {
               n.setRenderingEnable(true);
            }

            if (hull != null && (n = (Mesh)hull.find(SPOILER_IDS[0])) != null) {
               n.setRenderingEnable(true);
            }
         }

         for(i = 0; i < EXHAUST_IDS.length; ++i) {
            if ((n = (Mesh)((Object3D)this.nodes[0]).find(EXHAUST_IDS[i])) != null) {
               n.setRenderingEnable(i == PuzzleScreen.getChoice(car, 3) - 1);
            }

            if (hull != null && (n = (Mesh)hull.find(EXHAUST_IDS[i])) != null) {
               n.setRenderingEnable(i == PuzzleScreen.getChoice(car, 3) - 1);
            }
         }

         if (PuzzleScreen.getChoice(car, 3) != 0) {
            break label105;
         }

         if ((n = (Mesh)((Object3D)this.nodes[0]).find(EXHAUST_IDS[0])) != null) {
            n.setRenderingEnable(true);
         }

         if (hull != null && (n = (Mesh)hull.find(EXHAUST_IDS[0])) != null) {
            n.setRenderingEnable(true);
         }
      }

   }

   public final void setSectionVisible(int idx, boolean vis) {
      // Does nothing on tracks without sections or when the index falls outside the groups found
      // at load time.
      if (this.hasSections && idx < this.sectionGroups.length && idx >= 0) {
         this.sectionGroups[idx].setRenderingEnable(vis);
      }

   }

   /**
    * Works only once a race world is loaded, because the sky appearance is found in it by user ID
    * 51. The background colour is set first, and any later failure is swallowed, so the solid
    * colour can change while the texture stays as it was.
    */
   public final void applyTrackBackground(int trackIdx) {
      try {
         Background bg;
         (bg = new Background()).setColor(-16777216 | PALETTES[trackIdx][0]);
         this.world.setBackground(bg);
         Image img;
         // The city image's own width becomes the texture width, so it spans the full width and
         // sits on the bottom rows of a 128-row gradient; its height must not exceed 128.
         int w = (img = Image.createImage("/city.png")).getWidth();
         int h = img.getHeight();
         int[] pixels = new int[w * h];
         img.getRGB(pixels, 0, w, 0, 0, w, h);
         Image2D tex = buildGradientTexture(w, 128, PALETTES[trackIdx][0], PALETTES[trackIdx][1], pixels, w, h);
         Texture2D texture2D;
         (texture2D = new Texture2D(tex)).setBlending(Texture2D.FUNC_REPLACE);
         Appearance app;
         (app = (Appearance)((Object3D)this.world).find(51)).setTexture(0, texture2D);
      } catch (Exception e) {
      }

   }

   /**
    * Returns the stored array itself, so a caller writing into it changes the kept size.
    */
   public final int[] getCarSize(int car) {
      return this.carSizes[car];
   }

   /**
    * Index -1 addresses the camera; any other index must name a filled slot. Each coordinate goes
    * through FixedMath.toFloat before reaching M3G.
    */
   public final void translateNode(int nodeIdx, int tx, int ty, int tz) {
      float fx = FixedMath.toFloat(tx);
      float fy = FixedMath.toFloat(ty);
      float fz = FixedMath.toFloat(tz);
      if (nodeIdx == -1) {
         this.camera.setTranslation(fx, fy, fz);
      } else {
         this.nodes[nodeIdx].setTranslation(fx, fy, fz);
      }

   }

   /**
    * For the two car slots the axis decides which group in the chain gets the orientation: a
    * non-zero Y component sets the inner model group, else a non-zero Z sets the outer group, else
    * the middle group. Keeping each axis on its own group lets rotations about different axes be
    * set independently without one setOrientation wiping another. Other slots and the camera take
    * the orientation directly.
    */
   public final void orientNode(int nodeIdx, int angle, int ax, int ay, int az) {
      float fAngle = FixedMath.toFloat(angle);
      float fAx = FixedMath.toFloat(ax);
      float fAy = FixedMath.toFloat(ay);
      float fAz = FixedMath.toFloat(az);
      if (nodeIdx == -1) {
         this.camera.setOrientation(fAngle, fAx, fAy, fAz);
      } else if (nodeIdx == 0 || nodeIdx == 1) {
         Object grp;
         // Example: orientNode(0, a, 0, 4096, 0) lands on descend(nodes[0], 2), the loaded model
         // root.
         if (fAy != 0.0F) {
            grp = this.descend(this.nodes[nodeIdx], 2);
         } else if (fAz != 0.0F) {
            grp = this.descend(this.nodes[nodeIdx], 0);
         } else {
            grp = this.descend(this.nodes[nodeIdx], 1);
         }

         ((Transformable)grp).setOrientation(fAngle, fAx, fAy, fAz);
      } else {
         this.nodes[nodeIdx].setOrientation(fAngle, fAx, fAy, fAz);
      }

   }

   /**
    * Unlike orientNode this composes onto the current orientation with postRotate and acts on the
    * outer group for car slots, so repeated calls accumulate.
    */
   public final void rotateNode(int nodeIdx, int angle, int ax, int ay, int az) {
      float fAngle = FixedMath.toFloat(angle);
      float fAx = FixedMath.toFloat(ax);
      float fAy = FixedMath.toFloat(ay);
      float fAz = FixedMath.toFloat(az);
      if (nodeIdx == -1) {
         ((Transformable)this.camera).postRotate(fAngle, fAx, fAy, fAz);
      } else {
         ((Transformable)this.nodes[nodeIdx]).postRotate(fAngle, fAx, fAy, fAz);
      }

   }

   /**
    * Indices at or past the array end and empty slots are ignored.
    */
   public final void setNodeRendering(int nodeIdx, boolean rendering) {
      if (nodeIdx < this.nodes.length && this.nodes[nodeIdx] != null) {
         this.nodes[nodeIdx].setRenderingEnable(rendering);
      }

   }

   public final boolean isNodeRendering(int nodeIdx) {
      return nodeIdx < this.nodes.length && this.nodes[nodeIdx] != null ? this.nodes[nodeIdx].isRenderingEnabled() : false;
   }

   /**
    * Adds two flat tyre-textured strips, one on each side of the segment from (x1, y1, z1) to (x2,
    * y2, z2). The trail holds at most eight meshes: once the running count passes 8, the two
    * oldest children, at index 0, are removed before the new pair is added, so the fifth call and
    * every later one drop one old pair.
    */
   public final void addSkidMark(int x1, int y1, int z1, int x2, int y2, int z2, int side) {
      if ((this.trailCount += 2) > 8) {
         this.trailGroup.removeChild(this.trailGroup.getChild(0));
         this.trailGroup.removeChild(this.trailGroup.getChild(0));
      }

      int dx = x2 - x1;
      int dy = y2 - y1;
      int dz = z2 - z1;
      // Segment length through FixedMath; it becomes the strip's Z scale, while the zero Y scale
      // flattens the quad.
      int dist = FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) + FixedMath.mul(dz, dz));
      Mesh m;
      ((Transformable)(m = (Mesh)((Object3D)this.tyreTemplate).duplicate())).setScale(0.35F, 0.0F, FixedMath.toFloat(dist));
      ((Transformable)m).setTranslation(FixedMath.toFloat(x1 + FixedMath.div(dx, 8192)), 0.05F + FixedMath.toFloat(y1 + FixedMath.div(dy, 8192)), FixedMath.toFloat(z1 + FixedMath.div(dz, 8192)));
      // Yaw starts from the atan of dx / dz, with dz == 0 set directly to avoid the division.
      // Example: dz == 0 and dx > 0 gives -90, and no later branch changes it.
      float rotY;
      if (dz == 0) {
         if (dx > 0) {
            rotY = -90.0F;
         } else {
            rotY = 90.0F;
         }
      } else {
         rotY = FixedMath.toFloat(FixedMath.atan(FixedMath.div(dx, dz)));
      }

      // Quadrant correction: for dz > 0 both branches give atan - 180, since -90 - (90 - a) equals
      // a - 180; dz < 0 with dx < 0 gives a - 360; dz == 0 with dx < 0 ends at 90 - 360 = -270; dz
      // < 0 with dx >= 0 keeps the atan value.
      if (dz > 0) {
         if (dx > 0) {
            rotY = -90.0F - (90.0F - rotY);
         } else {
            rotY = -180.0F + rotY;
         }
      } else if (dx < 0) {
         rotY = -270.0F - (90.0F - rotY);
      }

      ((Transformable)m).setOrientation(rotY, 0.0F, 1.0F, 0.0F);
      ((Transformable)m).postRotate(FixedMath.toFloat(side), 1.0F, 0.0F, 0.0F);
      ((Transformable)m).getCompositeTransform(this.tmpTransform);
      // The composite transform was taken before the strip moves, so the local point (1.5, 0, 0),
      // shrunk to 0.525 by the 0.35 X scale and then rotated, places the first strip beside the
      // segment start.
      this.tmpVec[0] = 1.5F;
      this.tmpVec[1] = 0.0F;
      this.tmpVec[2] = 0.0F;
      this.tmpVec[3] = 1.0F;
      this.tmpTransform.transform(this.tmpVec);
      ((Transformable)m).setTranslation(this.tmpVec[0], this.tmpVec[1], this.tmpVec[2]);
      this.trailGroup.addChild(m);
      // The duplicate keeps the first strip's scale and rotation; only its translation is
      // replaced, using the mirrored -1.5 offset through the same saved transform.
      Mesh dup = (Mesh)((Object3D)m).duplicate();
      this.tmpVec[0] = -1.5F;
      this.tmpVec[1] = 0.0F;
      this.tmpVec[2] = 0.0F;
      this.tmpVec[3] = 1.0F;
      this.tmpTransform.transform(this.tmpVec);
      ((Transformable)dup).setTranslation(this.tmpVec[0], this.tmpVec[1], this.tmpVec[2]);
      this.trailGroup.addChild(dup);
   }

   /**
    * Clips drawing to the viewport, renders the whole World, then restores the full-screen clip.
    * releaseTarget sits in finally so a failed render does not leave the Graphics bound; render
    * errors are otherwise swallowed.
    */
   public final void paint(Graphics g) {
      g.setClip(this.viewX, this.viewY, this.viewW, this.viewH);

      try {
         this.graphics3D.bindTarget(g);
         this.graphics3D.render(this.world);
      } catch (Exception e) {
      } finally {
         this.graphics3D.releaseTarget();
      }

      g.setClip(0, 0, this.screenW, this.screenH);
   }

   /**
    * Drops every reference, including the node slots and car sizes, and requests garbage
    * collection; init has to run again before further use.
    */
   public final void release() {
      this.camera = null;
      this.graphics3D = null;
      this.world = null;
      this.tyreTemplate = null;
      this.trailGroup = null;
      this.trainingGroup = null;
      this.tmpTransform = null;
      this.midlet = null;
      this.nodes = null;
      this.sectionGroups = null;
      this.carSizes = null;
      this.corners = null;
      this.point = null;
      this.tmpVec = null;
      this.carTextures = null;
      this.flameFrames = null;
      this.flameImages = null;
      System.gc();
   }

   /**
    * Undoes what the matching loader attached to the player car so slot 0 can serve the next
    * scene: the 5004 copy for scenes 0 and 3; for scene 1 the shadow, both headlights, the flame
    * node, the skid marks and the training group. Scene 2 needs only the common part below.
    */
   public final void unloadScene(int scene) {
      Object3D n;
      Group parent;
      switch (scene) {
         case 0:
            parent = this.descend(this.nodes[0], 0);
            if ((n = ((Object3D)this.world).find(5004)) != null) {
               parent.removeChild((Node)n);
            }
            break;
         case 1:
            parent = this.descend(this.nodes[0], 2);
            this.trainingGroup = null;
            if ((n = ((Object3D)this.world).find(5002)) != null) {
               this.descend(this.nodes[0], 0).removeChild((Node)n);
            }

            if ((n = ((Object3D)this.world).find(5000)) != null) {
               parent.removeChild((Node)n);
            }

            if ((n = ((Object3D)this.world).find(5001)) != null) {
               parent.removeChild((Node)n);
            }

            ((Group)this.nodes[0]).removeChild(this.nodes[6]);
            this.flameFrames = null;
            this.flameImages = null;
            this.clearSkidMarks();
            // Slot 0 goes back to the default model because the selected car is now 0 and later
            // scenes compare playerLevel against it.
            if (this.midlet.selectedCar != 0) {
               this.midlet.selectedCar = 0;
               this.nodes[0] = this.loadCar(0, 0);
            }
            break;
         case 3:
            parent = this.descend(this.nodes[0], 0);
            if ((n = ((Object3D)this.world).find(5004)) != null) {
               parent.removeChild((Node)n);
            }
      }

      // Common part: the car is made visible again, detached from the old world, every other slot
      // cleared, and its three orientation groups reset so the next scene starts from an unrotated
      // car.
      this.setNodeRendering(0, true);
      if ((parent = (Group)this.nodes[0].getParent()) != null) {
         parent.removeChild(this.nodes[0]);
      }

      for(int i = 0; i < this.nodes.length; ++i) {
         if (i != 0) {
            this.nodes[i] = null;
         }
      }

      // Angle 0 about X, Y and Z in turn reaches the middle, inner and outer groups through
      // orientNode's axis routing.
      this.orientNode(0, 0, 4096, 0, 0);
      this.orientNode(0, 0, 0, 4096, 0);
      this.orientNode(0, 0, 0, 0, 4096);
      // graphics3D is dropped as well; setupViewport fetches the instance again on the next load.
      this.camera = null;
      this.graphics3D = null;
      this.world = null;
      this.tyreTemplate = null;
      this.trailGroup = null;
      this.sectionGroups = null;
      this.corners = null;
      this.point = null;
      this.carTextures = null;
      System.gc();
   }

   /**
    * Removes from the end so indices stay valid while the group shrinks, then resets the counter
    * so trimming in addSkidMark starts over. Needs a loaded race, since trailGroup exists only
    * then.
    */
   public final void clearSkidMarks() {
      for(int i = this.trailGroup.getChildCount() - 1; i >= 0; --i) {
         this.trailGroup.removeChild(this.trailGroup.getChild(i));
      }

      this.trailCount = 0;
   }

   /**
    * Tests car's outline against other's footprint in other's local frame using Cohen-Sutherland
    * outcodes on the X-Z plane. An edge with both ends inside, or whose ends share no outside
    * side, ends the loop and reports true; an edge with both ends beyond the same side is
    * rejected. Only when all four edges are rejected does it return false.
    */
   public final boolean carsOverlap(Car car, Car other) {
      // The footprint is other's sizeX by sizeZ centred on its origin; Y plays no part.
      float minX = -FixedMath.toFloat(other.sizeX) / 2.0F;
      float maxX = FixedMath.toFloat(other.sizeX) / 2.0F;
      float maxZ = FixedMath.toFloat(other.sizeZ) / 2.0F;
      float minZ = -FixedMath.toFloat(other.sizeZ) / 2.0F;
      int codeA = 0;
      int codeB = 0;
      // The outline is copied into the 16-slot corners array, four corners of (x, y, z, w) each,
      // as the homogeneous transform below expects.
      int[] outline = car.outline;

      int i;
      for(i = 0; i < outline.length; ++i) {
         this.corners[i] = FixedMath.toFloat(outline[i]);
      }

      // getTransformTo maps car's model space into other's, so the box test can use other's
      // axis-aligned bounds.
      Transform t = new Transform();
      this.nodes[car.modelId].getTransformTo(this.nodes[other.modelId], t);
      t.transform(this.corners);
      i = 0;

      while(true) {
         if (i < 4) {
            float x0;
            float z0;
            float x1 = x0 = this.corners[0 + i * 4];
            float z1 = z0 = this.corners[2 + i * 4];
            // The modulo wraps edge 3 back to corner 0, closing the outline. Example with a 4 by 2
            // footprint (X -2..2, Z -1..1): corner (3, 0.5) codes 4 and corner (3, -2) codes 4 | 2
            // = 6; 4 & 6 = 4, so that edge is rejected.
            x1 = this.corners[(0 + (i + 1) * 4) % this.corners.length];
            z1 = this.corners[(2 + (i + 1) * 4) % this.corners.length];
            byte c0 = (byte)this.outcode(x0, z0, minX, maxX, minZ, maxZ);
            byte c1 = (byte)this.outcode(x1, z1, minX, maxX, minZ, maxZ);
            if (c0 == 0 && c1 == 0) {
               break;
            }

            if ((c0 & c1) == 0) {
               break;
            }

            ++i;
            continue;
         }

         return false;
      }

      return true;
   }

   /**
    * Maps (tx, tz) into the car's local frame with the inverse of its composite transform, taking
    * Y as 0, and reports whether the point lands on the negative local X side. The shared
    * tmpTransform is left inverted.
    */
   public final boolean isPointBehind(Car car, int tx, int tz) {
      this.point[0] = 0.0F;
      this.point[1] = 0.0F;
      this.point[2] = 0.0F;
      this.point[3] = 1.0F;
      ((Transformable)this.nodes[car.modelId]).getCompositeTransform(this.tmpTransform);
      this.tmpTransform.transform(this.point);
      this.tmpTransform.invert();
      this.point[0] = FixedMath.toFloat(tx);
      this.point[1] = 0.0F;
      this.point[2] = FixedMath.toFloat(tz);
      this.point[3] = 1.0F;
      this.tmpTransform.transform(this.point);
      return this.point[0] < 0.0F;
   }

   /**
    * Builds a recoloured body texture for the level and installs it on every textured submesh of
    * the slot's body mesh with ID 3000.
    */
   public final void setCarTexture(int destIdx, int level, int[] colors, int[][] overlay) {
      this.applyTexture(destIdx, this.buildCarTexture(level, colors, overlay));
   }

   /**
    * Prebuilds one rival body texture per colour set, all at the current rivalLevel, so
    * selectCarTexture can swap them without rebuilding. The old array is released first so its
    * images can be collected before the new ones are made; baseColors needs at least count
    * entries.
    */
   public final void loadCarTextures(int count, int[][] baseColors, int[][][] overlays) {
      this.carTextures = null;
      System.gc();
      this.carTextures = new Image2D[count];

      for(int i = 0; i < count; ++i) {
         if (overlays == null) {
            this.carTextures[i] = this.buildCarTexture(this.rivalLevel, baseColors[i], null);
         } else {
            this.carTextures[i] = this.buildCarTexture(this.rivalLevel, baseColors[i], overlays[i]);
         }
      }

   }

   /**
    * Indexes the array from loadCarTextures and always targets slot 1.
    */
   public final void selectCarTexture(int idx) {
      this.applyTexture(1, this.carTextures[idx]);
   }

   /**
    * Each call widens the field of view one degree toward 60 while boosting and narrows it one
    * degree toward 45 otherwise, so the change eases in over about 15 calls. While boosting the
    * camera also moves sideways by the random float reduced modulo 0.05, in a random direction;
    * translate is relative, so these moves add up.
    */
   public final void applyBoost(boolean boost) {
      if (boost && this.fovy < 60.0F) {
         this.camera.setPerspective(this.fovy += 1.0F, this.aspect, 1.0F, 1750.0F);
      } else if (!boost && this.fovy > 45.0F) {
         this.camera.setPerspective(this.fovy -= 1.0F, this.aspect, 1.0F, 1750.0F);
      }

      if (boost) {
         int dir = (Res.random.nextInt() & 1) == 1 ? -1 : 1;
         ((Transformable)this.camera).translate(Res.random.nextFloat() % 0.05F * (float)dir, 0.0F, 0.0F);
      }

   }

   /**
    * Draws an untextured flat bar from x1 to x2 at height y and depth z, with each end pulled in
    * by 8192 before conversion. The quad spans one unit, so the X scale equals the bar length and
    * the depth is 0.5; it is centred on the midpoint and lifted 0.25 above y. Failures are
    * swallowed.
    */
   public final void addBar(int x1, int x2, int y, int z) {
      try {
         x1 += 8192;
         x2 -= 8192;
         Mesh m;
         (m = this.createQuadMesh(null, false, false)).getVertexBuffer().setDefaultColor(-6420986);
         ((Transformable)m).setScale(FixedMath.toFloat(x2 - x1), 1.0F, 0.5F);
         ((Transformable)m).setTranslation(FixedMath.toFloat(x1) + FixedMath.toFloat(x2 - x1) / 2.0F, 0.25F + FixedMath.toFloat(y), FixedMath.toFloat(z));
         ((Group)this.world).addChild(m);
      } catch (Exception e) {
      }

   }

   /**
    * Channel 0 is the flame in slot 6 under the player car, channel 1 the one in slot 7 under the
    * rival; other channels are ignored.
    */
   public final void setFlameVisible(int chan, boolean visible) {
      if (chan == 0) {
         this.nodes[6].setRenderingEnable(visible);
      } else {
         if (chan == 1) {
            this.nodes[7].setRenderingEnable(visible);
         }

      }
   }

   /**
    * Flips the channel between the two preloaded flame images, 0, 1, 0 and so on; valid only while
    * a race is loaded, when the flame arrays exist.
    */
   public final void toggleFlame(int chan) {
      if (chan == 0) {
         this.flameFrames[0] = (this.flameFrames[0] + 1) % 2;
         ((Mesh)this.nodes[6]).getAppearance(0).getTexture(0).setImage(this.flameImages[this.flameFrames[0]]);
      } else if (chan == 1) {
         this.flameFrames[1] = (this.flameFrames[1] + 1) % 2;
         ((Mesh)this.nodes[7]).getAppearance(0).getTexture(0).setImage(this.flameImages[this.flameFrames[1]]);
      }

   }

   /**
    * Inverts the visibility of each training target; needs a race loaded with training, since
    * trainingGroup is null otherwise.
    */
   public final void toggleTrainingTargets() {
      for(int i = 0; i < this.trainingGroup.getChildCount(); ++i) {
         Node n;
         (n = (Mesh)this.trainingGroup.getChild(i)).setRenderingEnable(!n.isRenderingEnabled());
      }

   }

   /**
    * Builds the race: the track world, a new camera, the player car with headlights and a shadow,
    * an optional rival, flames, the skid-mark and training groups, section lookups and trees. Any
    * Exception or OutOfMemoryError is unwound through unloadScene(1) and logged, and updateCamera
    * still runs afterwards.
    */
   private void loadRaceScene() {
      this.corners = new float[16];
      this.point = new float[4];
      this.setupViewport();

      try {
         this.loadTrack(this.midlet.selectedTrack);

         // Every ambient light in the track file is set to white; lights in other modes keep their
         // colours.
         for(int i = ((Group)this.world).getChildCount() - 1; i >= 0; --i) {
            if (((Group)this.world).getChild(i) instanceof Light && ((Light)((Group)this.world).getChild(i)).getMode() == Light.AMBIENT) {
               ((Light)((Group)this.world).getChild(i)).setColor(16777215);
            }
         }

         this.camera = new Camera();
         ((Group)this.world).addChild(this.camera);
         this.world.setActiveCamera(this.camera);
         // The player car is reloaded only when the held model differs from the needed one: the
         // default model 0 outside slot mode 1, the selected car in slot mode 1.
         if (this.midlet.gameData.getSlotMode(this.midlet.slot) != 1 && this.playerLevel != 0) {
            this.nodes[0] = this.loadCar(0, 0);
         } else if (this.midlet.gameData.getSlotMode(this.midlet.slot) == 1 && this.playerLevel != this.midlet.selectedCar) {
            this.nodes[0] = this.loadCar(0, this.midlet.selectedCar);
         }

         // Colours and headlights go on the inner model group, so the lights follow every rotation
         // of the car; the shadow goes on the outer group and so follows only that group's
         // translation and orientation.
         Group car = this.descend(this.nodes[0], 2);
         this.setGroupColor(car, 2122219263);
         this.setGroupMaterialColor(car, 9803157);
         ((Group)this.world).addChild(this.nodes[0]);
         Light headLight1;
         ((Object3D)(headLight1 = new Light())).setUserID(5000);
         headLight1.setMode(Light.SPOT);
         headLight1.setColor(16777215);
         ((Transformable)headLight1).setTranslation(-9.82F, 2.44F, 0.0F);
         ((Transformable)headLight1).setOrientation(90.8F, -0.08F, -0.99F, -0.08F);
         car.addChild(headLight1);
         Light headLight2;
         ((Object3D)(headLight2 = (Light)((Object3D)headLight1).duplicate())).setUserID(5001);
         ((Transformable)headLight2).setTranslation(4.5806F, 3.3661F, 0.5157F);
         ((Transformable)headLight2).setOrientation(97.47F, -0.23F, 0.939F, 0.25F);
         car.addChild(headLight2);
         // The shadow's 2 by 2 footprint is flattened by the zero Y scale, stretched to 3.8 by
         // 8.7, lifted 0.2, and drawn with alpha blending at 70 percent.
         Mesh shadow;
         (shadow = this.createShadowMesh(false)).getVertexBuffer().setDefaultColor(-14211289);
         ((Transformable)shadow).setScale(1.9F, 0.0F, 4.35F);
         ((Transformable)shadow).translate(0.0F, 0.2F, -0.2F);
         shadow.getAppearance(0).getCompositingMode().setBlending(CompositingMode.ALPHA);
         ((Node)shadow).setAlphaFactor(0.7F);
         ((Object3D)shadow).setUserID(5002);
         this.descend(this.nodes[0], 0).addChild(shadow);
         // Rival level: a stored -1 gives 1, otherwise the stored value mod 2 plus 1, so
         // non-negative values give level 1 or 2; for example 4 gives 1 and 3 gives 2.
         if (this.midlet.gameData.getRivalCount(this.midlet.slot) > 0) {
            if (this.midlet.gameData.getRivalLevel(this.midlet.slot) == -1) {
               this.rivalLevel = 1;
            } else {
               this.rivalLevel = this.midlet.gameData.getRivalLevel(this.midlet.slot) % 2 + 1;
            }

            // loadCar stores the chain in slot 1 and records rivalLevel; the rival's shadow is a
            // copy of the player's with ID 5003.
            Group rivalCar = this.loadCar(1, this.rivalLevel);
            Mesh shadow2;
            ((Object3D)(shadow2 = (Mesh)((Object3D)shadow).duplicate())).setUserID(5003);
            this.descend(this.nodes[1], 0).addChild(shadow2);
            ((Group)this.world).addChild(rivalCar);
         }

         // Each flame sits at a quarter of its car's size[0] along X, 0.3 up and half of size[2]
         // back. Example: sizes converting to 2.0 and 4.4 give (0.5, 0.3, -2.2).
         this.loadFlameNodes();
         ((Group)this.nodes[0]).addChild(this.nodes[6]);
         ((Transformable)this.nodes[6]).setTranslation(FixedMath.toFloat(this.carSizes[0][0]) / 4.0F, 0.3F, -FixedMath.toFloat(this.carSizes[0][2]) / 2.0F);
         if (this.midlet.gameData.getRivalCount(this.midlet.slot) > 0) {
            ((Group)this.nodes[1]).addChild(this.nodes[7]);
            ((Transformable)this.nodes[7]).setTranslation(FixedMath.toFloat(this.carSizes[1][0]) / 4.0F, 0.3F, -FixedMath.toFloat(this.carSizes[1][2]) / 2.0F);
         }

         // The tyre-textured quad is only a template; addSkidMark duplicates it for each strip.
         this.tyreTemplate = this.createQuadMesh("/tyre.png", true, false);
         this.trailGroup = new Group();
         ((Group)this.world).addChild(this.trailGroup);

         try {
            if (this.hasSections) {
               // One section group per collision mask of the clamped track, found by user IDs
               // 9000, 9001 and so on; a missing ID leaves null, and a failure here is swallowed
               // so the race still loads.
               this.sectionGroups = new Group[GameConfig.COLLISION_MASKS[this.clampTrack(this.midlet.selectedTrack)].length];

               for(int i = 0; i < this.sectionGroups.length; ++i) {
                  this.sectionGroups[i] = (Group)((Object3D)this.world).find(9000 + i);
               }
            }
         } catch (Exception e) {
         }

         if (this.midlet.gameData.hasTraining(this.midlet.slot)) {
            // The spline resource is named from the track number plus one and the training stage
            // plus one, e.g. track 0 at stage 2 gives 1_training_3. Each target is a copy of a
            // quad scaled by ten and laid 0.1 above the ground.
            TrackSpline targetSpline = new TrackSpline(this.midlet.selectedTrack + 1 + "_training_" + (this.midlet.gameData.getTrainingStage(this.midlet.slot) + 1), 14);
            Mesh m = this.createQuadMesh("/trainingtarget.png", false, true);
            this.trainingGroup = new Group();
            ((Transformable)m).scale(10.0F, 10.0F, 10.0F);

            for(int i = 0; i < targetSpline.count; ++i) {
               Mesh target;
               ((Transformable)(target = (Mesh)((Object3D)m).duplicate())).setTranslation(FixedMath.toFloat(targetSpline.getX(i)), 0.1F, FixedMath.toFloat(targetSpline.getY(i)));
               this.trainingGroup.addChild(target);
            }

            ((Group)this.world).addChild(this.trainingGroup);
            targetSpline.release();
         }

         // Tree records: a count, then per tree a section index and three coordinates. Each tree
         // becomes a child of its section group, so its position is made relative by subtracting
         // the group's translation. loadTrack sets hasSections whenever it sets hasTreeModels, so
         // sectionGroups exists here.
         if (this.hasTreeModels) {
            Object3D[] ds = Loader.load("/tree.m3g");
            InputStream inStream = null;

            try {
               inStream = this.getClass().getResourceAsStream("/track1_tree.dat");
               DataInputStream dnis;
               int cnt = (dnis = new DataInputStream(inStream)).readInt();

               for(int i = 0; i < cnt; ++i) {
                  int index = dnis.readInt();
                  ((Transformable)this.sectionGroups[index]).getTranslation(this.tmpVec);
                  Mesh tree;
                  ((Transformable)(tree = (Mesh)ds[0].duplicate())).setTranslation(FixedMath.toFloat(dnis.readInt()) - this.tmpVec[0], FixedMath.toFloat(dnis.readInt()) - this.tmpVec[1], FixedMath.toFloat(dnis.readInt()) - this.tmpVec[2]);
                  this.sectionGroups[index].addChild(tree);
               }
            } catch (Exception e) {
            } finally {
               inStream.close();
            }
         }
      } catch (Exception e) {
         // Cleanup reuses the race teardown, and its own failures are ignored so the first error
         // is still logged.
         try {
            this.unloadScene(1);
         } catch (Throwable e1) {
         }

         this.midlet.logError("M3GManager.loadRaceScene(): " + e.toString());
      } catch (OutOfMemoryError e) {
         try {
            this.unloadScene(1);
         } catch (Throwable e1) {
         }

         this.midlet.logError("M3GManager.loadRaceScene(): " + e.toString());
      }

      // Runs even after a failed load, taking the world's active camera and resetting the field of
      // view to 45.
      this.updateCamera();
   }

   /**
    * A plain showroom: a new World with a solid background, one white ambient light, and the car
    * at the origin in its default pose, viewed from 3 units up and pitched down 30 degrees.
    */
   private void loadPreviewScene() {
      this.setupViewport();

      try {
         this.world = new World();
         Background bg;
         (bg = new Background()).setColor(7816192);
         this.world.setBackground(bg);
         Light light;
         (light = new Light()).setMode(Light.AMBIENT);
         light.setColor(16777215);
         ((Group)this.world).addChild(light);
         this.camera = new Camera();
         ((Group)this.world).addChild(this.camera);
         this.world.setActiveCamera(this.camera);
         float sizeZ = 0.0F;
         if (this.playerLevel != this.midlet.selectedCar) {
            this.nodes[0] = this.loadCar(0, this.midlet.selectedCar);
         }

         this.setGroupColor((Group)this.nodes[0], -1);
         this.setGroupMaterialColor((Group)this.nodes[0], 15198183);
         ((Transformable)this.nodes[0]).setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
         ((Transformable)this.nodes[0]).setTranslation(0.0F, 0.0F, 0.0F);
         ((Group)this.world).addChild(this.nodes[0]);
         // Distance at which half the car's size[2] fills the 22.5-degree half-angle of the
         // 45-degree view. Example: a length converting to 4.0 gives 2.0 / 0.4142, about 4.83.
         float off = FixedMath.toFloat(this.carSizes[0][2]) / 2.0F / (float)Math.tan(Math.toRadians(22.5));
         ((Transformable)this.camera).setTranslation(0.0F, 3.0F, off);
         ((Transformable)this.camera).setOrientation(-30.0F, 1.0F, 0.0F, 0.0F);
      } catch (Exception e) {
      }

      this.updateCamera();
   }

   /**
    * Like the preview, plus a 10 by 10 floor drawn at 80 percent alpha and an upside-down copy of
    * the car; the camera sits 4.4 up and 4.75 further back, pitched down 22 degrees.
    */
   private void loadGarageScene() {
      this.setupViewport();

      try {
         this.world = new World();
         Background bg;
         (bg = new Background()).setColor(-8470816);
         this.world.setBackground(bg);
         Light light;
         (light = new Light()).setMode(Light.AMBIENT);
         light.setColor(16777215);
         ((Group)this.world).addChild(light);
         this.camera = new Camera();
         ((Group)this.world).addChild(this.camera);
         this.world.setActiveCamera(this.camera);
         float sizeZ = 0.0F;
         if (this.playerLevel != this.midlet.selectedCar) {
            this.nodes[0] = this.loadCar(0, this.midlet.selectedCar);
         }

         this.setGroupColor((Group)this.nodes[0], -1);
         this.setGroupMaterialColor((Group)this.nodes[0], 15198183);
         ((Transformable)this.nodes[0]).setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
         ((Transformable)this.nodes[0]).setTranslation(0.0F, 0.0F, 0.0F);
         Mesh bay;
         ((Transformable)(bay = this.createQuadMesh("/garage.png", false, false))).setScale(10.0F, 1.0F, 10.0F);
         bay.getAppearance(0).getCompositingMode().setBlending(CompositingMode.ALPHA);
         ((Node)bay).setAlphaFactor(0.8F);
         ((Group)this.world).addChild(bay);
         // The copy is taken before it is attached, so it holds only the car; as a child of slot 0
         // it moves with the car, and unloadScene and updatePartVisibility find it by ID 5004.
         Group hull;
         ((Transformable)(hull = (Group)((Group)this.nodes[0]).duplicate())).postRotate(180.0F, 0.0F, 0.0F, 1.0F);
         ((Object3D)hull).setUserID(5004);
         ((Group)this.nodes[0]).addChild(hull);
         ((Group)this.world).addChild(this.nodes[0]);
         float off = FixedMath.toFloat(this.carSizes[0][2]) / 2.0F / (float)Math.tan(Math.toRadians(22.5));
         ((Transformable)this.camera).setTranslation(0.0F, 4.4F, off + 4.75F);
         ((Transformable)this.camera).setOrientation(-22.0F, 1.0F, 0.0F, 0.0F);
      } catch (Exception e) {
      }

      this.updateCamera();
   }

   /**
    * Same floor and upside-down copy as the garage, but with the race body colours, a non-white
    * ambient light and a fixed camera at (0, 4.4, 9.75) that does not depend on car size.
    */
   private void loadShowcaseScene() {
      this.setupViewport();

      try {
         this.world = new World();
         Background bg;
         (bg = new Background()).setColor(-8470816);
         this.world.setBackground(bg);
         Light light;
         (light = new Light()).setMode(Light.AMBIENT);
         light.setColor(5197647);
         ((Group)this.world).addChild(light);
         this.camera = new Camera();
         ((Group)this.world).addChild(this.camera);
         this.world.setActiveCamera(this.camera);
         ((Transformable)this.camera).setTranslation(0.0F, 4.4F, 9.75F);
         ((Transformable)this.camera).setOrientation(30.0F, -1.0F, 0.0F, 0.0F);
         if (this.playerLevel != this.midlet.selectedCar) {
            this.nodes[0] = this.loadCar(0, this.midlet.selectedCar);
         }

         this.setGroupColor((Group)this.nodes[0], 2122219263);
         this.setGroupMaterialColor((Group)this.nodes[0], 9803157);
         ((Transformable)this.nodes[0]).setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
         ((Transformable)this.nodes[0]).setTranslation(0.0F, 0.0F, 0.0F);
         ((Group)this.world).addChild(this.nodes[0]);
         Mesh bay;
         ((Transformable)(bay = this.createQuadMesh("/garage.png", false, false))).setScale(10.0F, 1.0F, 10.0F);
         bay.getAppearance(0).getCompositingMode().setBlending(CompositingMode.ALPHA);
         ((Node)bay).setAlphaFactor(0.8F);
         ((Group)this.world).addChild(bay);
         Group hull;
         ((Transformable)(hull = (Group)((Group)this.nodes[0]).duplicate())).postRotate(180.0F, 0.0F, 0.0F, 1.0F);
         ((Object3D)hull).setUserID(5004);
         ((Group)this.nodes[0]).addChild(hull);
      } catch (Exception e) {
      }

      this.updateCamera();
   }

   /**
    * Fills out with three ints from the level's size resource; after a read failure the remaining
    * entries keep their previous values, which are zeros for the fresh array loadCar passes.
    */
   private void loadCarInfo(int level, int[] out) {
      InputStream inStream = null;

      try {
         try {
            DataInputStream dnis;
            out[0] = (dnis = new DataInputStream(inStream = this.getClass().getResourceAsStream("/car" + level + "_size.dat"))).readInt();
            out[1] = dnis.readInt();
            out[2] = dnis.readInt();
         } catch (Exception e) {
         } finally {
            inStream.close();
         }
      } catch (Exception e) {
      }

      System.gc();
   }

   /**
    * Fetches the Graphics3D instance again, since release and unloadScene null the field.
    */
   private void setupViewport() {
      this.graphics3D = Graphics3D.getInstance();
      this.graphics3D.setViewport(this.viewX, this.viewY, this.viewW, this.viewH);
   }

   /**
    * Aspect is viewport width over height, e.g. 240 by 320 gives 0.75; near plane 1 and far plane
    * 1750 match the values applyBoost uses.
    */
   private void updateCamera() {
      this.camera = this.world.getActiveCamera();
      this.fovy = 45.0F;
      this.aspect = (float)this.viewW / (float)this.viewH;
      this.camera.setPerspective(this.fovy, this.aspect, 1.0F, 1750.0F);
   }

   // Region code of a point against the box: 8 left, 4 right, 2 below minZ, 1 above maxZ.
   private int outcode(float x, float z, float minX, float maxX, float minZ, float maxZ) {
      byte code = 0;
      // X and Z bits are set independently, so a point beyond two bounds gets a combined code such
      // as 8 | 2 = 10.
      if (x < minX) {
         code = 8;
      } else if (x > maxX) {
         code = 4;
      }

      if (z < minZ) {
         code = (byte)(code | 2);
      } else if (z > maxZ) {
         code = (byte)(code | 1);
      }

      return code;
   }

   /**
    * Twelve vertices in pairs mirrored across X make one strip of ten triangles with narrowed
    * ends; the 0.05 position scale turns byte coordinates up to 20 into a 2 by 2 footprint.
    */
   private Mesh createShadowMesh(boolean noTexture) {
      CompositingMode cmode;
      (cmode = new CompositingMode()).setBlending(CompositingMode.REPLACE);
      PolygonMode polym;
      (polym = new PolygonMode()).setCulling(PolygonMode.CULL_BACK);
      polym.setWinding(PolygonMode.WINDING_CCW);
      polym.setPerspectiveCorrectionEnable(true);
      Appearance app;
      (app = new Appearance()).setCompositingMode(cmode);
      app.setPolygonMode(polym);
      VertexBuffer buffer = new VertexBuffer();
      VertexArray shadowStripVtx = new VertexArray(12, 3, 1);
      // Pairs run from z -20 to 20, each a left and right vertex at the same Z, so the strip
      // zigzags across the width.
      shadowStripVtx.set(0, 12, new byte[]{-12, 0, -20, 12, 0, -20, -18, 0, -14, 18, 0, -14, -20, 0, -7, 20, 0, -7, -20, 0, 7, 20, 0, 7, -18, 0, 14, 18, 0, 14, -12, 0, 20, 12, 0, 20});
      buffer.setPositions(shadowStripVtx, 0.05F, null);
      int[] shadowStripLen = new int[]{12};
      TriangleStripArray strip = new TriangleStripArray(0, shadowStripLen);
      buffer.setDefaultColor(-14211289);
      return new Mesh(buffer, strip, app);
   }

   /**
    * Builds a one-unit square in the X-Z plane from corners at plus or minus 1 with position scale
    * 0.5. Without an image it gets a flat default colour; with one, the image covers the quad
    * once. The third flag switches blending to ALPHA, and the second adds a 0.5 alpha test; the
    * image load throws if it fails.
    */
   private Mesh createQuadMesh(String img, boolean hasAlpha, boolean noCull) throws Exception {
      boolean noTexture = img == null;
      CompositingMode mode = new CompositingMode();
      if (!noCull) {
         mode.setBlending(CompositingMode.REPLACE);
      } else {
         mode.setBlending(CompositingMode.ALPHA);
      }

      PolygonMode polym;
      (polym = new PolygonMode()).setCulling(PolygonMode.CULL_BACK);
      polym.setWinding(PolygonMode.WINDING_CCW);
      polym.setPerspectiveCorrectionEnable(true);
      Appearance app;
      (app = new Appearance()).setCompositingMode(mode);
      app.setPolygonMode(polym);
      VertexBuffer buffer = new VertexBuffer();
      VertexArray quadVtx = new VertexArray(4, 3, 1);
      quadVtx.set(0, 4, new byte[]{-1, 0, -1, 1, 0, -1, -1, 0, 1, 1, 0, 1});
      buffer.setPositions(quadVtx, 0.5F, null);
      int[] quadStrip = new int[]{4};
      TriangleStripArray strip = new TriangleStripArray(0, quadStrip);
      if (noTexture) {
         buffer.setDefaultColor(-65281);
      } else {
         Image data = Image.createImage(img);
         // RGB only when neither flag is set; either flag keeps the image's alpha channel.
         Image2D texImage = new Image2D(!hasAlpha && !noCull ? Image2D.RGB : Image2D.RGBA, data);
         Texture2D texture;
         (texture = new Texture2D(texImage)).setBlending(Texture2D.FUNC_REPLACE);
         app.setTexture(0, texture);
         VertexArray texCoords = new VertexArray(4, 2, 1);
         texCoords.set(0, 4, new byte[]{0, 0, 1, 0, 0, 1, 1, 1});
         buffer.setTexCoords(0, texCoords, 1.0F, null);
         if (hasAlpha) {
            mode.setAlphaThreshold(0.5F);
         }
      }

      return new Mesh(buffer, strip, app);
   }

   /**
    * Draws the level's body image into a mutable image to read its pixels, stamps the optional
    * overlay panels, recolours through the level's mask, and returns an opaque RGB Image2D. Any
    * Throwable is logged and yields null.
    */
   private Image2D buildCarTexture(int level, int[] colors, int[][] overlay) {
      try {
         Image src;
         if (level == 0) {
            src = Image.createImage("/PLAYER_CAR2_BODY_128X128.png");
         } else {
            src = Image.createImage("/aicar" + (level + 1) + "_body_128X128.png");
         }

         int w = src.getWidth();
         int h = src.getHeight();
         Image dst;
         Graphics g;
         (g = (dst = Image.createImage(w, h)).getGraphics()).drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
         int[] pixels = new int[w * h];
         dst.getRGB(pixels, 0, w, 0, 0, w, h);
         // Each overlay cell becomes a 2 by 2 block. Panel 0 runs y along image columns and x
         // along rows and reads its cells from the end of the array; panel 1 runs y along rows and
         // is mirrored across columns. Entries past panel 1 match no case and are skipped.
         if (overlay != null) {
            for(int s = 0; s < overlay.length; ++s) {
               if (overlay[s] != null) {
                  for(int y = 0; y < Res.panelSizes[s][0] * 2; ++y) {
                     for(int x = 0; x < Res.panelSizes[s][1] * 2; ++x) {
                        switch (s) {
                           case 0:
                              // Example for level 0, panel 0: y = 3, x = 5 writes column 11, row
                              // 13 from cell length - 1 - (1 + 2 * panelSizes[0][1]).
                              pixels[OVERLAY_OFFSETS[level][s][0] + y + (OVERLAY_OFFSETS[level][s][1] + x) * w] = overlay[s][overlay[s].length - 1 - (y / 2 + x / 2 * Res.panelSizes[s][1])];
                              break;
                           case 1:
                              pixels[OVERLAY_OFFSETS[level][s][0] + Res.panelSizes[s][1] - x + (OVERLAY_OFFSETS[level][s][1] + y) * w] = overlay[s][y / 2 + x / 2 * Res.panelSizes[s][0]];
                        }
                     }
                  }
               }
            }
         }

         // Recolouring runs after stamping, so overlay pixels are tinted by the mask as well
         // unless their colour is in the range recolorPixels leaves alone.
         this.recolorPixels(pixels, colors, w, h, level);
         Image dst2 = Image.createRGBImage(pixels, w, h, false);
         return new Image2D(Image2D.RGB, dst2);
      } catch (Throwable e) {
         this.midlet.logError("M3GManager.getCarTexture(): " + e.toString());
         return null;
      }
   }

   /**
    * Requires a mesh with user ID 3000 under the slot; submeshes without a texture in unit 0 are
    * skipped.
    */
   private void applyTexture(int nodeIdx, Image2D texture) {
      Group car;
      Mesh bodyMesh = (Mesh)((Object3D)(car = (Group)this.nodes[nodeIdx])).find(3000);

      for(int i = 0; i < bodyMesh.getSubmeshCount(); ++i) {
         if (bodyMesh.getAppearance(i).getTexture(0) != null) {
            bodyMesh.getAppearance(i).getTexture(0).setImage(texture);
         }
      }

      System.gc();
   }

   /**
    * Reads a byte mask from the level's pixel-data resource, then tints pixels toward a palette
    * entry picked by mask value: 0 takes palette[0], 1 palette[2], 2 palette[3], 3 palette[1], and
    * other values leave the pixel. The mask needs at least as many entries as pixels, and the
    * palette four entries.
    */
   private void recolorPixels(int[] pixels, int[] palette, int w, int h, int level) {
      byte[] msk = null;
      InputStream inStream = null;

      try {
         try {
            DataInputStream dnis;
            // Two shorts give the mask's dimensions; their product is its length, one byte per
            // pixel.
            msk = new byte[(dnis = new DataInputStream(inStream = this.getClass().getResourceAsStream("/car" + level + "_pixel_data.dat"))).readShort() * dnis.readShort()];

            for(int i = 0; i < msk.length; ++i) {
               msk[i] = dnis.readByte();
            }
         } catch (Exception e) {
         } finally {
            inStream.close();
         }

         for(int i = 0; i < pixels.length; ++i) {
            int r = (pixels[i] & 16711680) >> 16;
            int g = (pixels[i] & '\uff00') >> 8;
            int b = pixels[i] & 255;
            // A pixel is kept as drawn only when red is 161 to 239, green 1 to 79 and blue 1 to 63
            // all at once; every other pixel is tinted.
            if (r <= 160 || r >= 240 || g <= 0 || g >= 80 || b <= 0 || b >= 64) {
               if (msk[i] == 1) {
                  pixels[i] = tintPixel(-1, pixels[i], palette[2]);
               } else if (msk[i] == 2) {
                  pixels[i] = tintPixel(-1, pixels[i], palette[3]);
               } else if (msk[i] == 3) {
                  pixels[i] = tintPixel(-1, pixels[i], palette[1]);
               } else if (msk[i] == 0) {
                  pixels[i] = tintPixel(-1, pixels[i], palette[0]);
               }
            }
         }
      } catch (Exception e) {
      }

      System.gc();
   }

   // Darkens the target colour by the average channel difference between the two reference pixels.
   private static int tintPixel(int src, int other, int col) {
      // Every caller passes -1, so each src channel is 255 and delta is 255 minus the other
      // pixel's channel average. Example: other 0xC0C0C0 gives delta 63, and col 0xFFFF0000
      // becomes 0xFFC00000 once green and blue clamp at 0; col's top byte passes through
      // unchanged.
      int delta = (((src & 16711680) >> 16) - ((other & 16711680) >> 16) + (((src & '\uff00') >> 8) - ((other & '\uff00') >> 8)) + ((src & 255) - (other & 255))) / 3;
      return (col & -16777216) + (clamp255(((col & 16711680) >> 16) - delta) << 16) + (clamp255(((col & '\uff00') >> 8) - delta) << 8) + clamp255((col & 255) - delta);
   }

   private static int clamp255(int v) {
      if (v < 0) {
         v = 0;
      } else if (v > 255) {
         v = 255;
      }

      return v;
   }

   /**
    * Loads the level's model (0 the player file, above 0 an aicar file) and wraps its root in two
    * new groups, giving the outer, middle and inner chain that orientNode and descend rely on.
    * Only slot 0 gets a texture and part visibility here; slots 0 and 1 get their materials
    * stripped. Failures are logged, and the returned group may be null.
    */
   private Group loadCar(int nodeIdx, int level) {
      Group group = null;

      try {
         Object3D[] ds;
         if (level > 0) {
            ds = Loader.load("/aicar" + level + ".m3g");
         } else {
            ds = Loader.load("/car.m3g");
         }

         if (nodeIdx == 0) {
            this.playerLevel = level;
         } else {
            this.rivalLevel = level;
         }

         Group car = (Group)ds[0];
         Group group2 = new Group();
         group2.addChild(car);
         group = new Group();
         group.addChild(group2);
         // Stored before texturing because setCarTexture and updatePartVisibility reach the car
         // through nodes[nodeIdx].
         this.nodes[nodeIdx] = group;
         if (nodeIdx == 0) {
            if (level == 0) {
               this.setCarTexture(nodeIdx, level, this.midlet.gameData.baseColors, this.midlet.gameData.overlayColors);
               this.updatePartVisibility(this.midlet.gameData.partState);
            } else {
               this.setCarTexture(nodeIdx, level, this.midlet.gameData.getCarColors(level), null);
            }
         }

         this.carSizes[nodeIdx] = new int[3];
         this.loadCarInfo(level, this.carSizes[nodeIdx]);
         // The model root is passed, not the wrapper, so the two new groups are not walked.
         if (nodeIdx == 0) {
            this.applyCarMaterials(car);
         }

         if (nodeIdx == 1) {
            this.applyCarMaterials(car);
         }
      } catch (Throwable e) {
         this.midlet.logError("M3GManager.loadPlayerCar(): " + e.toString());
      }

      return group;
   }

   /**
    * Recursively sets the default vertex colour of every mesh below g; M3G uses it for meshes
    * without per-vertex colours.
    */
   private void setGroupColor(Group g, int col) {
      for(int i = 0; i < g.getChildCount(); ++i) {
         if (g.getChild(i) instanceof Group) {
            this.setGroupColor((Group)g.getChild(i), col);
         } else if (g.getChild(i) instanceof Mesh) {
            ((Mesh)g.getChild(i)).getVertexBuffer().setDefaultColor(col);
         }
      }

   }

   /**
    * Recursively sets the ambient colour of each submesh that still has a Material.
    */
   private void setGroupMaterialColor(Group g, int col) {
      for(int i = 0; i < g.getChildCount(); ++i) {
         Mesh m;
         if (g.getChild(i) instanceof Group) {
            this.setGroupMaterialColor((Group)g.getChild(i), col);
         } else if (g.getChild(i) instanceof Mesh) {
            m = (Mesh)g.getChild(i);

            for(int j = 0; j < m.getSubmeshCount(); ++j) {
               Material material;
               if ((material = m.getAppearance(j).getMaterial()) != null) {
                  material.setColor(Material.AMBIENT, col);
               }
            }
         }
      }

   }

   /**
    * Follows the first child levels times: 0 returns n itself, 2 returns its first grandchild.
    * Each step must land on a Group or the cast fails.
    */
   private Group descend(Node n, int levels) {
      Group g = (Group)n;

      for(int i = 0; i++ < levels; g = (Group)g.getChild(0)) {
      }

      return g;
   }

   /**
    * Loads two flame images and one flame mesh, hidden until setFlameVisible, and puts the mesh in
    * slot 6 with a copy in slot 7.
    */
   private void loadFlameNodes() {
      this.flameFrames = new int[2];
      this.flameImages = new Image2D[2];

      for(int i = 0; i < this.flameImages.length; ++i) {
         this.flameImages[i] = this.loadImage2D("/flame" + i + ".png", true);
      }

      Mesh flameNode = null;

      try {
         flameNode = (Mesh)Loader.load("/flame.m3g")[0];
         ((Node)flameNode).setRenderingEnable(false);
      } catch (Exception e) {
      }

      this.nodes[6] = flameNode;
      this.nodes[7] = (Mesh)((Object3D)flameNode).duplicate();
   }

   /**
    * Returns null when the image cannot be created.
    */
   private Image2D loadImage2D(String path, boolean alpha) {
      Image2D img = null;

      try {
         Image src = Image.createImage(path);
         img = new Image2D(alpha ? Image2D.RGBA : Image2D.RGB, src);
      } catch (Exception e) {
      }

      return img;
   }

   // Vertical colour gradient with slight noise, with the opaque pixels of the source image placed at the bottom centre.
   private Image2D buildGradientTexture(int texW, int texH, int col0, int col1, int[] src, int srcW, int srcH) {
      // minY pins the source to the bottom rows and offset centres it; applyTrackBackground passes
      // the source width as texW, so there offset is 0. Example: 128 rows and a 40-row source give
      // minY 88.
      int minY = texH - srcH;
      int offset;
      int maxX = (offset = (texW - srcW) / 2) + srcW;
      byte[] bits = new byte[texH * texW * 3];
      int[] scanline = new int[texH];
      fillGradient(texH, scanline, col0, col1);

      for(int y = 0; y < texH; ++y) {
         for(int x = 0; x < texW; ++x) {
            // Every pixel gets fresh noise, including those the source then replaces.
            int c = this.jitterColor(scanline[y]);
            if (y >= minY && x >= offset && x <= maxX) {
               int srcIdx = (y - minY) * srcW + (x - offset);
               // Source pixels with alpha above 127 replace the gradient; fainter ones let it show
               // through.
               if ((src[srcIdx] >> 24 & 255) > 127) {
                  c = src[srcIdx];
               }
            }

            // Three bytes per pixel, row by row, as Image2D.RGB expects.
            bits[y * texW * 3 + x * 3] = (byte)((c & 16711680) >> 16);
            bits[y * texW * 3 + x * 3 + 1] = (byte)((c & '\uff00') >> 8);
            bits[y * texW * 3 + x * 3 + 2] = (byte)(c & 255);
         }
      }

      System.gc();
      return new Image2D(Image2D.RGB, texW, texH, bits);
   }

   /**
    * Recursively removes each submesh's Material, which turns M3G lighting off for it, sets
    * texture and compositing blending to REPLACE, and sets every Light in the model to colour 0.
    * Each appearance must carry a texture in unit 0.
    */
   private void applyCarMaterials(Group g) {
      for(int i = g.getChildCount() - 1; i >= 0; --i) {
         Node child;
         if ((child = g.getChild(i)) instanceof Mesh) {
            Mesh mesh = (Mesh)child;

            for(int j = 0; j < mesh.getSubmeshCount(); ++j) {
               Appearance app;
               if ((app = mesh.getAppearance(j)) != null) {
                  app.setMaterial(null);
                  app.getTexture(0).setBlending(Texture2D.FUNC_REPLACE);
                  CompositingMode mode;
                  if ((mode = app.getCompositingMode()) != null) {
                     mode.setBlending(CompositingMode.REPLACE);
                  }
               }
            }
         } else if (child instanceof Light) {
            ((Light)child).setColor(0);
         } else if (child instanceof Group) {
            this.applyCarMaterials((Group)child);
         }
      }

      System.gc();
   }

   /**
    * Steps each channel linearly from top toward bottom by one size-th of the difference per row;
    * row 0 is exactly top, and the last row stops one step short of bottom. Example: red 0x20 to
    * 0xD0 over 128 rows steps by 1.375, so row 1 has red 33. Rows after the first carry no alpha
    * byte.
    */
   private static void fillGradient(int size, int[] result, int top, int bottom) {
      float r = (float)((top & 16711680) >> 16);
      float g = (float)((top & '\uff00') >> 8);
      float b = (float)(top & 255);
      float dr = (r - (float)((bottom & 16711680) >> 16)) / (float)size;
      float dg = (g - (float)((bottom & '\uff00') >> 8)) / (float)size;
      float db = (b - (float)(bottom & 255)) / (float)size;
      int c = top;

      for(int i = 0; i < size; ++i) {
         result[i] = c;
         r -= dr;
         g -= dg;
         b -= db;
         c = ((int)r & 255) << 16 | ((int)g & 255) << 8 | (int)b & 255;
      }

   }

   /**
    * Adds independent noise to each channel; the result carries no alpha byte.
    */
   private int jitterColor(int c) {
      int r = this.jitterChannel((c & 16711680) >> 16);
      int g = this.jitterChannel((c & '\uff00') >> 8);
      int b = this.jitterChannel(c & 255);
      c = r << 16 | g << 8 | b;
      return c;
   }

   /**
    * Java's remainder keeps the sign of nextInt, so the offset is -4 to 4 before clamping to
    * 0..255.
    */
   private int jitterChannel(int c) {
      int j;
      if ((j = c + Res.random.nextInt() % 5) < 0) {
         j = 0;
      } else if (j > 255) {
         j = 255;
      }

      return j;
   }

   /**
    * Replaces world with the root of the clamped track's file and sets the flags: file 1 has
    * sections and trees, file 2 has neither but gets extra wall meshes from its data file, and the
    * rest have sections only. Example: index 1 loads track2.m3g and track2.dat.
    */
   private void loadTrack(int trackIndex) throws Exception {
      int track = this.clampTrack(trackIndex);
      this.world = (World)Loader.load("/track" + (track + 1) + ".m3g")[0];
      switch (track + 1) {
         case 1:
            this.hasSections = true;
            this.hasTreeModels = true;
            break;
         case 2:
            this.loadTrackData(trackIndex + 1);
            this.hasTreeModels = false;
            this.hasSections = false;
            break;
         default:
            this.hasSections = true;
            this.hasTreeModels = false;
      }

   }

   /**
    * Format: an int count, then count records of six floats for the left wall, then the same again
    * for the right wall; each half becomes one mesh in world. Read errors are swallowed, so a
    * short file can leave the right wall unbuilt.
    */
   private void loadTrackData(int trackIndex) throws IOException {
      InputStream inStream = null;

      try {
         DataInputStream dnis;
         float[] leftData = new float[6 * (dnis = new DataInputStream(inStream = this.getClass().getResourceAsStream("/track" + trackIndex + ".dat"))).readInt()];

         int i;
         for(i = 0; i < leftData.length; ++i) {
            leftData[i] = dnis.readFloat();
         }

         this.buildTrackMesh(leftData, true);
         float[] rightData = new float[6 * dnis.readInt()];

         for(i = 0; i < rightData.length; ++i) {
            rightData[i] = dnis.readFloat();
         }

         this.buildTrackMesh(rightData, false);
      } catch (Exception e) {
      } finally {
         inStream.close();
      }

   }

   // Builds the side walls along one edge of the track; each point has six floats: x, y, z, heading, type and height.
   public final void buildTrackMesh(float[] rawData, boolean leftSide) {
      try {
         float[][] rrcVtx = new float[12][3];
         int stripIdx = 0;
         int q = 0;
         int numStrips = 1;
         int segmentCount = 8;
         float prevHeight = rawData[5];
         float height = rawData[5];
         int numPts = rawData.length / 6;

         // First pass sizes the arrays: the first point needs 8 vertices, each later one 4, each
         // height change 4 more plus a new strip, and the closing quad 4. Example: heights 1, 1, 2
         // give 8 + 4 + 4 + 4 + 4 = 24 vertices in two strips of 12.
         for(int p = 1; p < numPts; ++p) {
            height = rawData[p * 6 + 5];
            segmentCount += 4;
            if (height != prevHeight) {
               ++numStrips;
               segmentCount += 4;
            }

            prevHeight = height;
         }

         segmentCount += 4;
         short[] vtx = new short[segmentCount * 3];
         short[] tex = new short[segmentCount * 2];
         int[] strips = new int[numStrips];
         float lastHeight = 0.0F;
         float lastType = 0.0F;
         int stripLen = 0;

         for(int pt = 0; pt < numPts; ++pt) {
            int dataIdx = pt * 6;
            height = rawData[dataIdx + 5];
            boolean firstPoint = pt == 0;
            boolean lastPoint = pt == numPts - 1;
            boolean heightDrops = height < lastHeight;
            boolean heightRises = height > lastHeight;
            // A drop closes the current strip with the previous point's end quad, textured with
            // that point's height and type, before the new section is computed.
            if (heightDrops) {
               putQuad(vtx, rrcVtx, 4, 5, 6, 7, q);
               putQuadUv(tex, q, lastHeight, lastType);
               ++q;
               stripLen += 4;
               strips[stripIdx++] = stripLen;
               stripLen = 0;
            }

            computeSection(rawData, pt, rrcVtx, leftSide);
            // A rise, or the first point, opens a strip with the section's start quad; for a rise
            // the previous strip's length is recorded first.
            if (firstPoint || heightRises) {
               putQuad(vtx, rrcVtx, 0, 1, 2, 3, q);
               putQuadUv(tex, q, rawData[dataIdx + 5], rawData[dataIdx + 4]);
               ++q;
               if (!firstPoint) {
                  strips[stripIdx++] = stripLen;
               }

               stripLen = 4;
            }

            // Every point adds its middle quad, continuing the current strip.
            putQuad(vtx, rrcVtx, 2, 3, 4, 5, q);
            putQuadUv(tex, q, rawData[dataIdx + 5], rawData[dataIdx + 4]);
            ++q;
            stripLen += 4;
            if (lastPoint) {
               putQuad(vtx, rrcVtx, 4, 5, 6, 7, q);
               putQuadUv(tex, q, rawData[dataIdx + 5], rawData[dataIdx + 4]);
               ++q;
               stripLen += 4;
               strips[stripIdx++] = stripLen;
            }

            lastHeight = rawData[dataIdx + 5];
            lastType = rawData[dataIdx + 4];
         }

         VertexBuffer roadStripBuf = new VertexBuffer();
         VertexArray vVtx;
         (vVtx = new VertexArray(segmentCount, 3, 2)).set(0, segmentCount, vtx);
         // putQuad stored positions times ten, so the 0.1 scale restores them.
         roadStripBuf.setPositions(vVtx, 0.1F, null);
         VertexArray vTex;
         (vTex = new VertexArray(segmentCount, 2, 2)).set(0, segmentCount, tex);
         // Texture values are in sixteenths, so 16 means 1.0 and the u value 80 repeats the image
         // five times across a quad under WRAP_REPEAT.
         roadStripBuf.setTexCoords(0, vTex, 0.0625F, null);
         Appearance roadStripApp = new Appearance();
         // The two sides cull opposite faces, matching the side offset that computeSection mirrors
         // between them.
         PolygonMode polym;
         (polym = new PolygonMode()).setCulling(leftSide ? PolygonMode.CULL_BACK : PolygonMode.CULL_FRONT);
         polym.setPerspectiveCorrectionEnable(true);
         roadStripApp.setPolygonMode(polym);
         CompositingMode cmode;
         (cmode = new CompositingMode()).setBlending(CompositingMode.REPLACE);
         // Texels below half alpha are discarded even though blending is REPLACE.
         cmode.setAlphaThreshold(0.5F);
         roadStripApp.setCompositingMode(cmode);
         Image img = Image.createImage("/containers.png");
         Image2D tex2D = new Image2D(Image2D.RGBA, img);
         Texture2D roadStripTex;
         (roadStripTex = new Texture2D(tex2D)).setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
         roadStripApp.setTexture(0, roadStripTex);
         TriangleStripArray roadStripPrim = new TriangleStripArray(0, strips);
         Mesh roadStripRender = new Mesh(roadStripBuf, roadStripPrim, roadStripApp);
         ((Group)this.world).addChild(roadStripRender);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Writes four section corners into the quad's 12-short slot at q * 12, multiplying by ten and
    * truncating, so coordinates keep one decimal and must stay within about 3276 units either way
    * to fit a short.
    */
   private void putQuad(short[] vtx, float[][] rrcVtx, int v1, int v2, int v3, int v4, int q) {
      int sp = q * 4 * 3;
      vtx[sp++] = (short)(rrcVtx[v1][0] * 10.0F);
      vtx[sp++] = (short)(rrcVtx[v1][1] * 10.0F);
      vtx[sp++] = (short)(rrcVtx[v1][2] * 10.0F);
      vtx[sp++] = (short)(rrcVtx[v2][0] * 10.0F);
      vtx[sp++] = (short)(rrcVtx[v2][1] * 10.0F);
      vtx[sp++] = (short)(rrcVtx[v2][2] * 10.0F);
      vtx[sp++] = (short)(rrcVtx[v3][0] * 10.0F);
      vtx[sp++] = (short)(rrcVtx[v3][1] * 10.0F);
      vtx[sp++] = (short)(rrcVtx[v3][2] * 10.0F);
      vtx[sp++] = (short)(rrcVtx[v4][0] * 10.0F);
      vtx[sp++] = (short)(rrcVtx[v4][1] * 10.0F);
      vtx[sp] = (short)(rrcVtx[v4][2] * 10.0F);
   }

   /**
    * The first two vertices get u 80 (5.0) and the last two u 0, each pair taking bottom then top
    * v. Type 0 spans v 16 to 12; other types move down 3 sixteenths per type and span 3 sixteenths
    * per unit of height. Example: type 2, height 2 gives vBottom 9 and vTop 3.
    */
   private void putQuadUv(short[] tex, int q, float height, float type) {
      int sp = q * 4 * 2;
      short vBottom;
      short vTop;
      if (type == 0.0F) {
         vBottom = 16;
         vTop = 12;
      } else {
         vBottom = (short)(16.0F * (0.75F - 0.1875F * (type - 1.0F)));
         vTop = (short)(vBottom - 16.0F * (0.1875F * height));
      }

      byte u = 80;
      tex[sp++] = u;
      tex[sp++] = vBottom;
      tex[sp++] = u;
      tex[sp++] = vTop;
      u = 0;
      tex[sp++] = u;
      tex[sp++] = vBottom;
      tex[sp++] = u;
      tex[sp] = vTop;
   }

   /**
    * Corner 4 is the point, 2 lies 25 units along the heading, 6 lies 15 units sideways at heading
    * plus 90 (plus 270 on the left side), and 0 is 6 moved the same 25 along the heading. Each odd
    * corner is the even one below raised by the section height. Example: heading 0 at the origin
    * on the right side gives 2 = (0, 0, 25), 6 = (-15, 0, 0), 0 = (-15, 0, 25).
    */
   private void computeSection(float[] rawData, int pointIdx, float[][] rrcVtx, boolean leftSide) {
      int dataIdx = pointIdx * 6;
      float x = rawData[dataIdx + 0];
      float y = rawData[dataIdx + 1];
      float z = rawData[dataIdx + 2];
      float orient = rawData[dataIdx + 3];
      float type = rawData[dataIdx + 4];
      float height = rawData[dataIdx + 5];
      // Type 0 walls have a fixed height of 2; other types scale with the point's height field,
      // e.g. 1.5 gives 6.
      float sectionHeight;
      if (type == 0.0F) {
         sectionHeight = 2.0F;
      } else {
         sectionHeight = 4.0F * height;
      }

      rrcVtx[2][0] = x - (float)(25.0 * Math.sin(Math.toRadians((double)orient)));
      rrcVtx[2][1] = y;
      rrcVtx[2][2] = z + (float)(25.0 * Math.cos(Math.toRadians((double)orient)));
      rrcVtx[3][0] = rrcVtx[2][0];
      rrcVtx[3][1] = rrcVtx[2][1] + sectionHeight;
      rrcVtx[3][2] = rrcVtx[2][2];
      rrcVtx[4][0] = x;
      rrcVtx[4][1] = y;
      rrcVtx[4][2] = z;
      rrcVtx[5][0] = rrcVtx[4][0];
      rrcVtx[5][1] = rrcVtx[4][1] + sectionHeight;
      rrcVtx[5][2] = rrcVtx[4][2];
      rrcVtx[6][0] = x - (float)(15.0 * Math.sin(Math.toRadians((double)(orient + 90.0F + (float)(leftSide ? 180 : 0)))));
      rrcVtx[6][1] = rrcVtx[4][1];
      rrcVtx[6][2] = z + (float)(15.0 * Math.cos(Math.toRadians((double)(orient + 90.0F + (float)(leftSide ? 180 : 0)))));
      rrcVtx[7][0] = rrcVtx[6][0];
      rrcVtx[7][1] = rrcVtx[6][1] + sectionHeight;
      rrcVtx[7][2] = rrcVtx[6][2];
      rrcVtx[0][0] = rrcVtx[6][0] - (float)(25.0 * Math.sin(Math.toRadians((double)orient)));
      rrcVtx[0][1] = rrcVtx[2][1];
      rrcVtx[0][2] = rrcVtx[6][2] + (float)(25.0 * Math.cos(Math.toRadians((double)orient)));
      rrcVtx[1][0] = rrcVtx[0][0];
      rrcVtx[1][1] = rrcVtx[0][1] + sectionHeight;
      rrcVtx[1][2] = rrcVtx[0][2];
   }

   static {
      OVERLAY_OFFSETS = new int[][][]{{{8, 8}, {56, 8}}, {{8, 8}, {48, 8}}, {{8, 8}, {56, 8}}};
      PALETTES = new int[][]{{0x203060, 0xD08040}, {0x102040, 0x406080}, {0x4080C0, 0xC0E0FF}, {0x301020, 0xC06030}};
   }
}
