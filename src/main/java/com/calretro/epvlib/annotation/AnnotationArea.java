/*
 * Lets the user draw, edit and measure a closed polygon annotation on a tile view. While drawing,
 * RebuildCreation appends normalized pointer points to dataProj. saveMe then appends two extra
 * points, a move handle and a label anchor, so later code treats indices 0..size-3 as vertices and
 * the last two as those extras. UpdateView draws the outline, the area label and a dotted leader
 * to the nearest vertex. The mouse handlers move the whole shape from the handle, move the label,
 * or insert and drag vertices; on release, a vertex that is collinear with or on top of a
 * neighbour is dropped, and makeLabel recomputes the area from world-space vertices.
 */
package com.calretro.epvlib.annotation;

import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERSettings;
import com.calretro.epvlib.math.Matrix4x4f;
import com.calretro.epvlib.math.Vector3f;
import com.calretro.epvlib.view.ERMobileView;
import com.calretro.epvlib.view.ERTileView;
import com.calretro.epvlib.view.ERWidget;

public class AnnotationArea extends AnnotationBase {

   public AnnotationArea(ERMobileView host, ERWidget parent)
   {
      super(host, parent);
   }

   @Override
   public void UpdateView(ERTileView view)
   {
      // The projection and the label are built lazily, the first time the shape is drawn.
      if(dataProj == null)
      {
         makeProj(view);
         makeLabel();
      }
      selected = view == editor;
      makeColor(selected);
      if(selected)
      {
         // Draws a line from the move handle (size-2) to vertex 0.
         renderer.RenderLine(new float[]{dataProj.get(dataProj.size()-2).x, dataProj.get(dataProj.size()-2).y, dataProj.get(0).x, dataProj.get(0).y}, 1, color, alpha);
         markROI(dataProj.size() - 2, color, alpha);
         markROI(dataProj.size() - 1, color, alpha);
         // Neighbours of the dragged vertex are marked with wrap-around: dragging vertex 0 marks
         // the last vertex (size-3), and dragging size-3 marks vertex 0.
         if(dragged != -1)
         {
            if(dragged == 0) markROI(dataProj.size()-3, color, alpha);
            else markROI(dragged-1, color, alpha);
            markROI(dragged, color, alpha);
            if(dragged == dataProj.size()-3) markROI(0, color, alpha);
            else markROI(dragged+1, color, alpha);
         }
      }

      // The loop stops before size-3 so the two extra points are never joined; the closing edge
      // from the last vertex back to vertex 0 is drawn separately.
      for(int i=0; i<dataProj.size()-3; i++)
      {
         renderer.RenderLine(new float[]{dataProj.get(i).x, dataProj.get(i).y, dataProj.get(i+1).x, dataProj.get(i+1).y}, 1, color, alpha);
      }
      renderer.RenderLine(new float[]{dataProj.get(dataProj.size()-3).x, dataProj.get(dataProj.size()-3).y, dataProj.get(0).x, dataProj.get(0).y}, 1, color, alpha);

      float fCharSize = GetGLCharSizeInches(ERMobileView.CHARSIZE_SMALL, m_Parent, m_Host.m_fOrientationAngle);
      Vector3f dif = new Vector3f(ROI_dist, 0, 0);
      // The label text is anchored at the label point, shifted right by ROI_dist.
      renderer.RenderText(label+sufix, 3, fCharSize, -2, dataProj.get(dataProj.size()-1).add(dif), pView, mOri, color, 0.99f);

      // The nearest vertex is recomputed only after something has cleared it, such as a label or
      // vertex drag.
      if(noNearestProj)
         getNearestPoint(dataProj.get(dataProj.size() - 1));

      renderer.RenderLineDotted(new float[] {dataProj.get(dataProj.size() - 1).x, dataProj.get(dataProj.size() - 1).y}, new float[] {  nearestProj.x, nearestProj.y }, color, alpha);

   }


   @Override
   public void makeLabel()
   {
      // Copies vertices 0..size-3 and repeats vertex 0 at the end, so the loop below can pair each
      // vertex with the next one, including the closing edge.
      ERArray<Vector3f> area = new ERArray<>();
      for(int i=0; i<dataWorld.size()-2; i++) area.add(dataWorld.get(i));
      area.add(dataWorld.get(0));
      float a = 0;
      Vector3f c = new Vector3f();
      // The centroid averages the real vertices only and skips the repeated vertex 0.
      for(int i=0; i<area.size()-1; i++)
      {
         c.inc(area.get(i));
      }
      c.scl(1/(float)(area.size()-1));
      Matrix4x4f w2p = pView.GetWorldToProjected(mOri);
      w2p.tra_h(c);
      // This is a fan triangulation from the centroid, where each edge gives a triangle of area
      // |ac×bc|/2, signed by its turning direction. Example: for the square
      // (0,0),(2,0),(2,2),(0,2), the centroid is (1,1) and each of the four triangles has area 1
      // and turns counterclockwise, so the sum is 4.
      for(int i=0; i<area.size()-1; i++)
      {
         Vector3f ac = area.get(i).sub(c);
         Vector3f bc = area.get(i+1).sub(c);
         Vector3f ta = ac.cpy();
         Vector3f tb = bc.cpy();
         ta.nrm();
         tb.nrm();
         boolean counterClockwise = ta.crs(tb).z > 0;
         a += Math.abs(ac.crs(bc).len())/2*(counterClockwise ? 1 : -1);
      }
      // Taking the absolute value makes clockwise and counterclockwise vertex orders give the same
      // label, rounded to one decimal.
      label = "" + roundFloat(Math.abs(a), 1);
   }


   /**
    * Holds the vertex grabbed or inserted by createCheck, or -1 when there is none; UpdateView and
    * deleteCheck read it.
    */
   int dragged = -1;
   /**
    * Holds the vertex index that MouseMove drags while action is 4.
    */
   int point;

   /**
    * Runs when a vertex drag is released, and expects dragged to be a valid vertex index. prev and
    * next wrap around within the vertex range 0..size-3.
    */
   protected void deleteCheck(Vector3f pointProj)
   {
      int prev = dragged == 0 ? dataProj.size()-3 : dragged - 1;
      int next = dragged == dataProj.size()-3 ? 0 : dragged + 1;
      // Compares the slopes dy/dx of the two edges at the dragged vertex. A vertical edge gives an
      // infinite or NaN slope, which fails this test, so the next branch compares inverse slopes
      // dx/dy. Example: prev (0,0), dragged (1,1), next (2,2) give slopes 1 and 1, so the vertex
      // is removed.
      if(Math.abs((dataProj.get(dragged).y - dataProj.get(prev).y) / (dataProj.get(dragged).x - dataProj.get(prev).x)
            - (dataProj.get(next).y - dataProj.get(dragged).y) / (dataProj.get(next).x - dataProj.get(dragged).x) ) < 0.01f)
      {
         m_Host.MyApp().clientLog("removed point(" + pointProj.x + "," + pointProj.y + ") on area LINE");
         // Removes the same index from both lists so projected and world points stay parallel.
         dataProj.remove(dragged);
         dataWorld.remove(dragged);
         makeLabel();
      }
      else if(Math.abs((dataProj.get(dragged).x - dataProj.get(prev).x) / (dataProj.get(dragged).y - dataProj.get(prev).y)
            - (dataProj.get(next).x - dataProj.get(dragged).x) / (dataProj.get(next).y - dataProj.get(dragged).y) ) < 0.01f)
      {
         m_Host.MyApp().clientLog("removed point(" + pointProj.x + "," + pointProj.y + ") on area LINE2");
         dataProj.remove(dragged);
         dataWorld.remove(dragged);
         makeLabel();
      }
      else if(Math.sqrt(Math.pow(dataProj.get(dragged).x - dataProj.get(prev).x, 2) + Math.pow(dataProj.get(dragged).y - dataProj.get(prev).y, 2)) < 0.01f)
      {
         m_Host.MyApp().clientLog("removed point(" + pointProj.x + "," + pointProj.y + ") on area PREV");
         dataProj.remove(dragged);
         dataWorld.remove(dragged);
         makeLabel();
      }
      else if(Math.sqrt(Math.pow(dataProj.get(dragged).x - dataProj.get(next).x, 2) + Math.pow(dataProj.get(dragged).y - dataProj.get(next).y, 2)) < 0.01f)
      {
         m_Host.MyApp().clientLog("removed point(" + pointProj.x + "," + pointProj.y + ") on area NEXT");
         dataProj.remove(dragged);
         dataWorld.remove(dragged);
         makeLabel();
      }
      // Drag state and the nearest point are reset whether or not a vertex was removed.
      clearNearestPoint();
      dragged = -1;
   }

   /**
    * Returns the vertex to drag, or -1 if none, testing edges in order. A pointer within
    * tolerance/2 of an endpoint grabs that vertex; otherwise a pointer on an edge inserts a new
    * vertex. On-edge test: d1+d2 equals the edge length only on the segment. Example: for edge
    * (0,0)-(4,0) and pointer (2,0.1), d1+d2 ≈ 4.005.
    */
   protected int createCheck(Vector3f pointProj)
   {
      for(int i=1; i<dataProj.size()-2; i++)
      {
         float d1 = pointProj.sub(dataProj.get(i-1)).len();
         if(d1 < tolerance/2)
         {
            dragged = i-1;
            return i-1;
         }
         float d2 = pointProj.sub(dataProj.get(i)).len();
         if(d2 < tolerance/2)
         {
            dragged = i;
            return i;
         }
         if(Math.abs(d1+d2 - dataProj.get(i-1).sub(dataProj.get(i)).len()) < tolerance )
         {
            m_Host.MyApp().clientLog("created new point(" + pointProj.x+","+pointProj.y+") on area");
            // Inserts between i-1 and i in both lists; the world position comes from the inverse
            // projection.
            dataProj.add(i, pointProj);
            Matrix4x4f p2w = pView.GetProjToWorld(mInvOri);
            dataWorld.add(i, p2w.tra_h(dataProj.get(i)));
            dragged = i;
            return i;
         }
      }
      // The closing edge from the last vertex back to vertex 0 uses tolerance/2, where inner edges
      // use the full tolerance.
      float d1 = pointProj.sub(dataProj.get(dataProj.size()-3)).len();
      float d2 = pointProj.sub(dataProj.get(0)).len();
      if(Math.abs(d1+d2 - dataProj.get(0).sub(dataProj.get(dataProj.size()-3)).len()) < tolerance/2 )
      {
         m_Host.MyApp().clientLog("created new point(" + pointProj.x+","+pointProj.y+") on area");
         // Inserting at size-2 puts the vertex after the last vertex but before the handle and
         // label point; after insertion its index is size-3.
         dataProj.add(dataProj.size()-2, pointProj);
         Matrix4x4f p2w = pView.GetProjToWorld(mInvOri);
         dataWorld.add(dataProj.size()-3, p2w.tra_h(dataProj.get(dataProj.size()-3)));
         dragged = dataProj.size()-3;
         return dataProj.size()-3;
      }
      return -1;
   }


   /**
    * Hit codes: -2 for the label point, -3 for the handle, the vertex index for a vertex,
    * dataProj.size() for any edge, and -1 for a miss. usedROI records a hit extra point and is
    * otherwise -1. The label point is tested first, so it wins when both extras are in range.
    */
   @Override
   public int isThisYours(Vector3f pointProj, ERTileView view)
   {
      usedROI = -1;
      float d1;
      d1 = pointProj.sub(dataProj.get(dataProj.size()-1)).len();
      if(d1 < tolerance)
      {
         usedROI = dataProj.size() - 1;
         return -2;
      }
      d1 = pointProj.sub(dataProj.get(dataProj.size()-2)).len();
      if(d1 < tolerance)
      {
         usedROI = dataProj.size() - 2;
         return -3;
      }

      for(int i=1; i<dataProj.size()-2; i++)
      {
         d1 = pointProj.sub(dataProj.get(i-1)).len();
         if(d1 < tolerance) return i-1;
         float d2 = pointProj.sub(dataProj.get(i)).len();
         if(d2 < tolerance) return i;
         if(Math.abs(d1+d2 - dataProj.get(i-1).sub(dataProj.get(i)).len()) < tolerance ) return dataProj.size();
      }
      d1 = pointProj.sub(dataProj.get(dataProj.size()-3)).len();
      float d2 = pointProj.sub(dataProj.get(0)).len();
      if(Math.abs(d1+d2 - dataProj.get(0).sub(dataProj.get(dataProj.size()-3)).len()) < tolerance )
         return dataProj.size();
      return -1;
   }

   /**
    * m is the previous pointer position minus the current one, so subtracting it moves every
    * point, extras and nearestProj included, with the pointer. World positions are then rebuilt
    * from the projected ones.
    */
   protected void move(Vector3f m)
   {
      for(int i=0; i<dataProj.size(); i++) dataProj.set(i, dataProj.get(i).sub(m));
      nearestProj = nearestProj.sub(m);
      ProjectedToWorld(pView, mInvOri);
   }


   @Override
   protected Vector3f getNearestPoint(Vector3f v)
   {
      // Scans vertices 0..size-3 for the one closest to v, keeping the earlier index on ties.
      // Caches that vertex's world position too and clears both "no nearest" flags.
      Vector3f vec = dataProj.get(0);
      for(int i=1; i<dataProj.size()-2; i++)
      {
         if(dataProj.get(i).dist(v) < vec.dist(v))
         {
            vec = dataProj.get(i);
         }
      }
      nearestProj = vec;
      Matrix4x4f p2w = pView.GetProjToWorld(mInvOri);
      nearestWorld = p2w.tra_h(nearestProj);
      noNearestProj = false;
      noNearestWorld = false;
      return vec;
   }

   @Override
   public void calculateDeletePos()
   {
      // Places the delete control 0.05 left of the label point, in projected units.
      delete_pos_p = new Vector3f(dataProj.get(dataProj.size()-1).x - (0.05f), dataProj.get(dataProj.size()-1).y, 0);
      Matrix4x4f p2w = pView.GetProjToWorld(mInvOri);
      delete_pos_w = p2w.tra_h(delete_pos_p);
      no_delete_pos_p = false;
   }

   @Override protected void ResizeSelf(){}

   /**
    * Converts the pointer pixel position into coordinates around the widget centre, with x to the
    * right and y up; e.g. width 200 and x 150 give 0.5. Points within 0.001 of the last point are
    * skipped, so a resting pointer adds nothing.
    */
   @Override
   void RebuildCreation()
   {
      if(dataProj == null) return;
      if(dataProj.size() < 1) return;
      if(current.x == -1) return;
      Vector3f n = new Vector3f((current.x - m_nWidth/2)/(float)(m_nWidth/2), -(current.y - m_nHeight/2)/(float)(m_nHeight/2), 0);
      if(n.sub(dataProj.get(dataProj.size()-1)).len() > 0.001f) dataProj.add(n);
   }


   @Override
   void UpdateViewCreation()
   {
      if(start.x == -1 || current.x == -1) return;
      if(dataProj == null) return;
      if(dataProj.size() < 1) return;
      // Drawn as an open polyline; the shape has no closing edge until it is finished.
      for(int i=1; i<dataProj.size(); i++)
         renderer.RenderLine(new float[]{dataProj.get(i-1).x, dataProj.get(i-1).y, dataProj.get(i).x, dataProj.get(i).y}, 1, color, alpha);
   }

   /**
    * Picks a drag mode, testing the label point first: 2 drags the label point, 1 moves the whole
    * shape from the handle, and 4 drags a vertex found or inserted by createCheck.
    */
   @Override
   protected boolean MouseDown(int x, int y, int button)
   {
      if(isNearPoint(w2p(x, y), dataProj.get(dataProj.size() - 1)))
      {
         action = 2;
         last_pos = new int[] { x, y };
      }
      else if(isNearPoint(w2p(x, y), dataProj.get(dataProj.size() - 2)))
      {
         action = 1;
         last_pos = new int[] { x, y };
      }
      else
      {
         int ret = createCheck(w2p(x, y));
         if(ret != -1)
         {
            action = 4;
            point = ret;
            last_pos = new int[]{x, y};
         }
      }
      return true;
   }

   @Override
   protected boolean MouseMove(int x, int y, int button)
   {
      if(action == 1)
      {
         move(w2p(last_pos[0], last_pos[1]).sub(w2p(x, y)));
         last_pos = new int[] { x, y };
      }
      else if(action == 2)
      {
         // Only the label point moves; clearing the nearest point makes the dotted leader
         // retarget.
         moveIndex(dataProj.size()-1, w2p(last_pos[0], last_pos[1]).sub(w2p(x, y)));
         clearNearestPoint();
         last_pos = new int[] { x, y };
      }
      else if(action == 4)
      {
         // Moving a vertex changes the area, so the label is recomputed on every move step.
         moveIndex(point, w2p(last_pos[0], last_pos[1]).sub(w2p(x, y)));
         makeLabel();
         clearNearestPoint();
         last_pos = new int[] { x, y };
      }
      else isThisYours(x, y, editor);
      return true;
   }

   @Override
   protected boolean MouseUp(int x, int y, int button)
   {
      // Only a vertex drag can lead to removing a vertex; action is reset to 0 in every case.
      if(action == 4)
      {
         deleteCheck(w2p(x, y));
      }
      action = 0;
      return true;
   }

   /**
    * Starts a new polygon. The start position is stored relative to the widget origin, and
    * dataProj is replaced by a list holding only the normalized start point.
    */
   @Override
   public void MouseDown(int x, int y)
   {
      start.x = x - PosX();
      start.y = y - PosY();
      dataProj = new ERArray<>();
      dataProj.add(new Vector3f((start.x - Width()/2)/(float)(Width()/2), -(start.y - Height()/2)/(float)(Height()/2), 0));
   }

   /**
    * These two appended points must stay the last entries, because the rest of the class reads
    * size-2 as the handle and size-1 as the label point. The handle is vertex 0 pushed away from
    * the centroid by inchd; the label point sits at the centroid's x and inchd below the lowest
    * point, the one with the smallest y, since y grows upward.
    */
   @Override
   protected void saveMe()
   {
      ERArray<Vector3f> data = dataProj;
      Vector3f c = data.get(0).cpy();
      Vector3f b = data.get(0).cpy();
      for(int i=1; i<data.size(); i++)
      {
         Vector3f t = data.get(i).cpy();
         c.inc(t);
         if(t.y < b.y) b = t;
      }
      c.scl(1/(float)(data.size()));
      float x = c.x;
      c = data.get(0).sub(c);
      c.nrm();
      float inchd = ERSettings.PPI/Height();
      c.scl(inchd);
      data.add(data.get(0).add(c));
      data.add(new Vector3f(x, b.y - inchd, 0));
      saveAnnotation();
      makeLabel();
   }

}
