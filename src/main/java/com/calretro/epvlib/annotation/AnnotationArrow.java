/*
 * Draws and edits an arrow annotation held as four projected points. Point 0 is where the drag
 * began and carries the head, point 1 is the other end, and points 2 and 3 are the ends of the two
 * head strokes. RebuildCreation builds all four points from the press position and the current
 * pointer while drawing. Afterwards, dragging point 1 calls rotate to reposition that end and
 * rebuild the head strokes, while dragging elsewhere on the arrow translates all points. Both
 * edits write world coordinates back through ProjectedToWorld.
 */
package com.calretro.epvlib.annotation;

import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERSettings;
import com.calretro.epvlib.math.JMathUtils;
import com.calretro.epvlib.math.Vector3f;
import com.calretro.epvlib.view.ERMobileView;
import com.calretro.epvlib.view.ERTileView;
import com.calretro.epvlib.view.ERWidget;

public class AnnotationArrow extends AnnotationBase {

   public AnnotationArrow(ERMobileView host, ERWidget parent)
   {
      super(host, parent);
   }

   @Override
   public void UpdateView(ERTileView view)
   {
      // The projection is built lazily, the first time the arrow is drawn.
      if(dataProj == null)       makeProj(view);

      selected = view == editor;
      makeColor(selected);
      if(selected)
      {
         // Only point 1 is marked as a handle, since only it triggers rotate.
         markROI(1, color, alpha);
      }
      renderer.RenderLine(new float[]{dataProj.get(0).x, dataProj.get(0).y, dataProj.get(1).x, dataProj.get(1).y}, 1, color, alpha);
      renderer.RenderLine(new float[]{dataProj.get(0).x, dataProj.get(0).y, dataProj.get(2).x, dataProj.get(2).y}, 1, color, alpha);
      renderer.RenderLine(new float[]{dataProj.get(0).x, dataProj.get(0).y, dataProj.get(3).x, dataProj.get(3).y}, 1, color, alpha);
   }

   @Override
   public void makeLabel()
   {
   }


   /**
    * Hit codes: 0, 1, 2 or 3 for a point within tolerance, 5 for any of the three segments, and -1
    * for a miss; hits on 1 and 3 also set usedROI. d1 stays the distance to point 0 because every
    * segment starts there.
    */
   @Override
   public int isThisYours(Vector3f pointProj, ERTileView view)
   {
      usedROI = -1;
      float d1 = pointProj.sub(dataProj.get(0)).len();
      float d2;
      if(d1 < tolerance) return 0;
      d2 = pointProj.sub(dataProj.get(1)).len();
      if(d2 < tolerance)
      {
         usedROI = 1;
         return 1;
      }
      if(Math.abs(d1+d2 - dataProj.get(0).sub(dataProj.get(1)).len()) < tolerance ) return 5;

      d2 = pointProj.sub(dataProj.get(2)).len();
      if(d2 < tolerance) return 2;
      if(Math.abs(d1+d2 - dataProj.get(0).sub(dataProj.get(2)).len()) < tolerance ) return 5;

      d2 = pointProj.sub(dataProj.get(3)).len();
      if(d2 < tolerance)
      {
         usedROI = 3;
         return 3;
      }
      if(Math.abs(d1+d2 - dataProj.get(0).sub(dataProj.get(3)).len()) < tolerance ) return 5;

      return -1;
   }

   /**
    * Works in widget pixels: the pointer is made widget-relative and point 0 is turned into pixels
    * by p2w. Flooring fulllength at 1 keeps the divisions below finite when the pointer sits on
    * point 0.
    */
   protected void rotate(int x, int y)
   {
      x -= m_nPosX;
      y -= m_nPosY;
      int[] start = p2w(dataProj.get(0));
      float x2 = (x - m_nWidth/2)/(float)(m_nWidth/2);
      float y2 = -(y - m_nHeight/2)/(float)(m_nHeight/2);
      int fulllength = Math.max(1, (int)Math.sqrt(Math.pow(x - start[0], 2) + Math.pow(y - start[1], 2)));
      int length = fulllength/3;

      dataProj.set(1, new Vector3f(x2, y2, 0));

      // The head stroke is a third of the shaft, capped at PPI/arrowhead_scale; e.g. a 90 px shaft
      // gives 30 px unless the cap is smaller.
      if(length > ERSettings.PPI/ arrowhead_scale) length = (int)(ERSettings.PPI/ arrowhead_scale);

      x2 = x - start[0];
      y2 = y - start[1];
      // Rotates the shaft vector +45° about point 0, then interpolates from point 0 toward the
      // rotated end by length/fulllength. The stroke end thus lies length pixels from point 0 at
      // 45° to the shaft before being normalized with y flipped.
      float rx = (float) ((x2 * Math.cos(Math.PI/4) - y2 * Math.sin(Math.PI/4) + start[0]));
      float ry = (float) (x2 * Math.sin(Math.PI/4) + y2 * Math.cos(Math.PI/4) + start[1]);
      x2 = ((fulllength-length)*(start[0]) + length*rx)/fulllength;
      y2 = ((fulllength-length)*(start[1]) + length*ry)/fulllength;
      x2 = (x2 - m_nWidth/2)/(float)(m_nWidth/2);
      y2 = -(y2 - m_nHeight/2)/(float)(m_nHeight/2);
      dataProj.set(2, new Vector3f(x2, y2, 0));

      x2 = x - start[0];
      y2 = y - start[1];
      // Same construction at -45° for the second head stroke.
      rx = (float) (x2 * Math.cos(-Math.PI/4) - y2 * Math.sin(-Math.PI/4) + start[0]);
      ry = (float) (x2 * Math.sin(-Math.PI/4) + y2 * Math.cos(-Math.PI/4) + start[1]);
      x2 = ((fulllength-length)*(start[0]) + length*rx)/fulllength;
      y2 = ((fulllength-length)*(start[1]) + length*ry)/fulllength;
      x2 = (x2 - m_nWidth/2)/(float)(m_nWidth/2);
      y2 = -(y2 - m_nHeight/2)/(float)(m_nHeight/2);
      dataProj.set(3, new Vector3f(x2, y2, 0));

      ProjectedToWorld(pView, mInvOri);
   }

   /**
    * m is the previous minus the current pointer position, so subtracting it makes all four points
    * follow the pointer.
    */
   protected void move(Vector3f m)
   {
      for(int i=0; i<dataProj.size(); i++) dataProj.set(i, dataProj.get(i).sub(m));
      ProjectedToWorld(pView, mInvOri);
   }

   @Override
   protected Vector3f getNearestPoint(Vector3f v)
   {
      return null;
   }

   
   @Override
   public void calculateDeletePos()
   {
      // Places the delete control 0.1 beyond point 1 along the direction from point 0 to point 1.
      Vector3f dif = dataProj.get(1).sub(dataProj.get(0));
      dif.nrm();
      dif = dif.mul(0.1f);
      float top = dataProj.get(1).y + dif.y;
      float right = dataProj.get(1).x + dif.x;
      delete_pos_p = new Vector3f(right, top, 0);
      no_delete_pos_p = false;
   }

   @Override protected void ResizeSelf(){}

   /**
    * Skipped while the pointer is where it was at the last rebuild. Otherwise all four points are
    * rebuilt from scratch with the same geometry as rotate, using JMathUtils, and prev is updated
    * so the next call can detect no movement.
    */
   @Override
   void RebuildCreation()
   {
      if(prev.x == current.x && prev.y == current.y) return;
      dataProj = new ERArray<>();
      float x1 = (start.x - m_nWidth/2)/(float)(m_nWidth/2);
      float y1 = -(start.y - m_nHeight/2)/(float)(m_nHeight/2);
      float x2 = (current.x - m_nWidth/2)/(float)(m_nWidth/2);
      float y2 = -(current.y - m_nHeight/2)/(float)(m_nHeight/2);
      int fulllength = (int)JMathUtils.JSqrt(JMathUtils.JPow(current.x-start.x, 2) + JMathUtils.JPow(current.y-start.y, 2));
      int length = fulllength/3;
      dataProj.add(new Vector3f(x1, y1, 0));
      dataProj.add(new Vector3f(x2, y2, 0));

      if(length > ERSettings.PPI/ arrowhead_scale) length = (int)(ERSettings.PPI/ arrowhead_scale);

      x2 = current.x - start.x;
      y2 = current.y - start.y;
      float rx = x2 * JMathUtils.JCos(45*JMathUtils.PI/180) - y2 * JMathUtils.JSin(45*JMathUtils.PI/180) + start.x;
      float ry = x2 * JMathUtils.JSin(45*JMathUtils.PI/180) + y2 * JMathUtils.JCos(45*JMathUtils.PI/180) + start.y;
      x2 = ((fulllength-length)*start.x + length*rx)/fulllength;
      y2 = ((fulllength-length)*start.y + length*ry)/fulllength;
      x2 = (x2 - m_nWidth/2)/(float)(m_nWidth/2);
      y2 = -(y2 - m_nHeight/2)/(float)(m_nHeight/2);
      dataProj.add(new Vector3f(x2, y2, 0));

      x2 = current.x - start.x;
      y2 = current.y - start.y;
      rx = x2 * JMathUtils.JCos(-45*JMathUtils.PI/180) - y2 * JMathUtils.JSin(-45*JMathUtils.PI/180) + start.x;
      ry = x2 * JMathUtils.JSin(-45*JMathUtils.PI/180) + y2 * JMathUtils.JCos(-45*JMathUtils.PI/180) + start.y;
      x2 = ((fulllength-length)*start.x + length*rx)/fulllength;
      y2 = ((fulllength-length)*start.y + length*ry)/fulllength;
      x2 = (x2 - m_nWidth/2)/(float)(m_nWidth/2);
      y2 = -(y2 - m_nHeight/2)/(float)(m_nHeight/2);
      dataProj.add(new Vector3f(x2, y2, 0));

      prev.x = current.x;
      prev.y = current.y;
   }

   @Override
   void UpdateViewCreation()
   {
      if(start.x == -1 || current.x == -1) return;
      markROI(1, color, alpha);
      float[] f = new float[]{dataProj.get(0).x, dataProj.get(0).y, dataProj.get(1).x, dataProj.get(1).y};
      renderer.RenderLine(f, 1, color, alpha);
      f = new float[]{dataProj.get(0).x, dataProj.get(0).y, dataProj.get(2).x, dataProj.get(2).y};
      renderer.RenderLine(f, 1, color, alpha);
      f = new float[]{dataProj.get(0).x, dataProj.get(0).y, dataProj.get(3).x, dataProj.get(3).y};
      renderer.RenderLine(f, 1, color, alpha);
   }


   /**
    * A hit on point 1 starts rotation. Any other hit, including point 0, the head-stroke ends and
    * the segments, starts a move. A miss leaves action unchanged.
    */
   @Override
   protected boolean MouseDown(int x, int y, int button)
   {
      int a = isThisYours(x, y, editor);

      if(a == 1) action = 1;
      else if(a != -1)
      {
         action = 2;
         last_pos = new int[] { x, y };
      }
      return true;
   }

   @Override
   protected boolean MouseMove(int x, int y, int button)
   {
      if(action == 1) rotate(x, y);
      else if(action == 2)
      {
         move(w2p(last_pos[0], last_pos[1]).sub(w2p(x, y)));
         last_pos = new int[] { x, y };
      }
      else isThisYours(x, y, editor);
      return true;
   }

   @Override
   protected boolean MouseUp(int x, int y, int button)
   {
      action = 0;
      return true;
   }

}
