/*
 * Keeps a two-point measuring annotation as seven projected points in dataProj, mirrored in
 * dataWorld. Indices 0 and 3 are the ends, 1–2 and 4–5 are the tips of the bars drawn at each end,
 * and 6 is the label anchor. RebuildCreation builds all seven from the start and current pixel
 * positions, and UpdateViewCreation draws them. Afterwards, MouseDown picks an action from
 * isThisYours, MouseMove applies it through movePoint, move or moveIndex, and MouseUp clears it.
 * UpdateView draws the ruler, the length text from makeLabel, and a dotted line from the label to
 * the point getNearestPoint finds on the ruler.
 */
package com.calretro.epvlib.annotation;

import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERSettings;
import com.calretro.epvlib.math.JMathUtils;
import com.calretro.epvlib.math.Matrix4x4f;
import com.calretro.epvlib.math.Vector3f;
import com.calretro.epvlib.view.ERMobileView;
import com.calretro.epvlib.view.ERTileView;
import com.calretro.epvlib.view.ERWidget;

// Annotation that measures a length
public class AnnotationRuler extends AnnotationBase {

    public AnnotationRuler(ERMobileView host, ERWidget parent) {
        super(host, parent);
    }

    //////////////////////////////////
    // Visualization and interaction
    //////////////////////////////////

    @Override
    public void UpdateView(ERTileView v) {

        // Projected points are built lazily on the first draw, and the label text is made once
        // here. Later edits refresh it through movePoint and RebuildCreation.
        if (dataProj == null) {
            makeProj(v);
            makeLabel();
        }
        //{Highlight}
        selected = v == editor;
        makeColor(selected);

        // While selected, handles are marked at both ends and at the label anchor, which are the
        // same three points isThisYours tests.
        if (selected) {
            markROI(0, color, alpha);
            markROI(3, color, alpha);
            markROI(6, color, alpha);
        }
        // When the ends coincide in projection, no lines are drawn; only the label and the dotted
        // line appear.
        if (dataProj.get(0).x != dataProj.get(3).x || dataProj.get(0).y != dataProj.get(3).y) {
            // Arrowhead at the first end
            renderer.RenderLine(new float[]{dataProj.get(0).x, dataProj.get(0).y, dataProj.get(1).x, dataProj.get(1).y}, 1, color, alpha);
            renderer.RenderLine(new float[]{dataProj.get(0).x, dataProj.get(0).y, dataProj.get(2).x, dataProj.get(2).y}, 1, color, alpha);
            // Ruler line
            renderer.RenderLine(new float[]{dataProj.get(0).x, dataProj.get(0).y, dataProj.get(3).x, dataProj.get(3).y}, 1, color, alpha);
            // Arrowhead at the second end
            renderer.RenderLine(new float[]{dataProj.get(3).x, dataProj.get(3).y, dataProj.get(4).x, dataProj.get(4).y}, 1, color, alpha);
            renderer.RenderLine(new float[]{dataProj.get(3).x, dataProj.get(3).y, dataProj.get(5).x, dataProj.get(5).y}, 1, color, alpha);
        }
        float fCharSize = GetGLCharSizeInches(ERMobileView.CHARSIZE_SMALL, m_Parent, m_Host.m_fOrientationAngle);

        // The text is shifted right by ROI_dist in projected x, so it sits beside the label handle
        // that isThisYours tests.
        Vector3f dif = new Vector3f(ROI_dist, 0, 0);
        renderer.RenderText(label + sufix, 3, fCharSize, -2, dataProj.get(6).add(dif), pView, mOri, color, 0.99f);
        //{Perpendicular line}
        if (noNearestProj) {
            getNearestPoint(dataWorld.get(6));
        }
        renderer.RenderLineDotted(new float[]{dataProj.get(6).x, dataProj.get(6).y}, new float[]{nearestProj.x, nearestProj.y}, color, alpha);
    }


    @Override
    public void makeLabel() {
        // The length is the world-space distance between ends 0 and 3, passed through roundFloat
        // with 1. The suffix in sufix is appended only at render time.
        label = "" + roundFloat(dataWorld.get(0).sub(dataWorld.get(3)).len(), 1);
    }
    // Methods to get what you clicked on

    @Override
    public int isThisYours(Vector3f pointProj, ERTileView view) {
        // Reset first, so that a miss leaves no handle selected.
        usedROI = -1;

        // The label is tested before the ends, so a label lying on an end is grabbed as the label.
        // Return codes are 4 for the label, 0 for end 0, 1 for end 3, 2 for the body and -1 for a
        // miss; MouseDown maps them to actions.
        float d1 = pointProj.sub(dataProj.get(6)).len();
        if (d1 < tolerance) {
            usedROI = 6;
            return 4;
        }

        d1 = pointProj.sub(dataProj.get(0)).len();
        if (d1 < tolerance) {
            usedROI = 0;
            return 0;
        }
        float d2 = pointProj.sub(dataProj.get(3)).len();
        if (d2 < tolerance) {
            usedROI = 3;
            return 1;
        }
        // For a point on the segment, d1 + d2 equals the segment length; off the line the sum
        // grows. For example, ends 1 unit apart and a click 0.4 from one end and 0.6 from the
        // other sums to 1, which counts as a body hit.
        if (Math.abs(d1 + d2 - dataProj.get(0).sub(dataProj.get(3)).len()) < tolerance) {
            return 2;
        }

        return -1;
    }

    // Methods to take action over annotations (modifying data)
    protected void movePoint(int index, Vector3f delta) {
        // Moves one end, index 0 or 3, by subtracting delta in projected space and converts that
        // end to world. It then rebuilds the four bar tips from pixel coordinates and refreshes
        // the world points, nearest point and label. Callers pass last position minus current
        // position, so the subtraction moves the end with the pointer.
        dataProj.set(index, dataProj.get(index).sub(delta));
        Matrix4x4f p2wM = pView.GetProjToWorld(mInvOri);
        dataWorld.set(index, p2wM.tra_h(dataProj.get(index)));
        int start[] = p2w(dataProj.get(0));
        int current[] = p2w(dataProj.get(3));
        // This is the ruler length in whole pixels, measured between the two ends.
        int fulllen = (int) Math.sqrt(Math.pow(current[0] - start[0], 2) + Math.pow(current[1] - start[1], 2));
        // Coinciding ends: collapse the arrowheads onto the ends instead of dividing by zero
        if (fulllen == 0) {
            fulllen = 1;
        }
        // Each bar is a quarter of the ruler length, capped at ERSettings.PPI / 4 pixels.
        int len = fulllen / 4;
        if (len > ERSettings.PPI / 4.0F) {
            len = (int) ERSettings.PPI / 4;
        }
        float x2 = current[0] - start[0];
        float y2 = current[1] - start[1];

        // Rotating the end-to-end vector by 90 degrees and moving len/fulllen of the way toward it
        // gives a tip len pixels off the end, perpendicular to the ruler. For example, start
        // (100,100) and current (300,100) give fulllen 200 and len 50 (if under the cap), a
        // rotated point of (100,300) and a tip at (100,150). The int casts drop the tiny cos(90°)
        // residue, and the division below is integer.
        int rx = (int) (x2 * Math.cos(90f * Math.PI / 180f)) - (int) (y2 * Math.sin(90f * Math.PI / 180f)) + start[0];
        int ry = (int) (x2 * Math.sin(90f * Math.PI / 180f)) + (int) (y2 * Math.cos(90f * Math.PI / 180f)) + start[1];

        x2 = ((fulllen - len) * start[0] + len * rx) / fulllen;
        y2 = ((fulllen - len) * start[1] + len * ry) / fulllen;

        // Converts pixels to projected space: x maps 0..m_nWidth to -1..1, and y is flipped so the
        // top row maps to +1.
        x2 = (x2 - m_nWidth / 2) / (m_nWidth / 2);
        y2 = -(y2 - m_nHeight / 2) / (m_nHeight / 2);
        dataProj.set(1, new Vector3f(x2, y2, 0));
        x2 = current[0] - start[0];
        y2 = current[1] - start[1];
        // Rotating by -90 degrees puts the second tip on the opposite side of the same end.
        rx = (int) (x2 * Math.cos(-90f * Math.PI / 180f)) - (int) (y2 * Math.sin(-90f * Math.PI / 180f)) + start[0];
        ry = (int) (x2 * Math.sin(-90f * Math.PI / 180f)) + (int) (y2 * Math.cos(-90f * Math.PI / 180f)) + start[1];

        x2 = ((fulllen - len) * start[0] + len * rx) / fulllen;
        y2 = ((fulllen - len) * start[1] + len * ry) / fulllen;

        x2 = (x2 - m_nWidth / 2) / (m_nWidth / 2);
        y2 = -(y2 - m_nHeight / 2) / (m_nHeight / 2);
        dataProj.set(2, new Vector3f(x2, y2, 0));
        // The second end uses the reversed vector, rotated about current, so its bar is built the
        // same way.
        x2 = start[0] - current[0];
        y2 = start[1] - current[1];
        rx = (int) (x2 * Math.cos(90f * Math.PI / 180f)) - (int) (y2 * Math.sin(90f * Math.PI / 180f)) + current[0];
        ry = (int) (x2 * Math.sin(90f * Math.PI / 180f)) + (int) (y2 * Math.cos(90f * Math.PI / 180f)) + current[1];

        x2 = ((fulllen - len) * current[0] + len * rx) / fulllen;
        y2 = ((fulllen - len) * current[1] + len * ry) / fulllen;

        x2 = (x2 - m_nWidth / 2) / (m_nWidth / 2);
        y2 = -(y2 - m_nHeight / 2) / (m_nHeight / 2);
        dataProj.set(4, new Vector3f(x2, y2, 0));
        x2 = start[0] - current[0];
        y2 = start[1] - current[1];
        rx = (int) (x2 * Math.cos(-90f * Math.PI / 180f)) - (int) (y2 * Math.sin(-90f * Math.PI / 180f)) + current[0];
        ry = (int) (x2 * Math.sin(-90f * Math.PI / 180f)) + (int) (y2 * Math.cos(-90f * Math.PI / 180f)) + current[1];

        x2 = ((fulllen - len) * current[0] + len * rx) / fulllen;
        y2 = ((fulllen - len) * current[1] + len * ry) / fulllen;

        x2 = (x2 - m_nWidth / 2) / (m_nWidth / 2);
        y2 = -(y2 - m_nHeight / 2) / (m_nHeight / 2);
        dataProj.set(5, new Vector3f(x2, y2, 0));
        // All world points are regenerated so the tips and label anchor stay in step with the
        // moved end.
        ProjectedToWorld(pView, mInvOri);
        getNearestPoint(dataWorld.get(6));
        makeLabel();


    }

    protected void move(Vector3f delta) {
        // Shifts every projected point, including the label, plus the cached nearest point, by the
        // same delta. Length and label text stay valid, and the world points are rebuilt
        // afterwards.
        for (int i = 0; i < dataProj.size(); i++) {
            dataProj.set(i, dataProj.get(i).sub(delta));
        }
        if (!noNearestProj) {
            nearestProj = nearestProj.sub(delta);
        }
        ProjectedToWorld(pView, mInvOri);
    }

    /**
     * Draws a line through the projected label anchor and the projection of v offset along the
     * ruler's normal by 10 world units, then intersects it with the ruler in projected space. The
     * result is stored in nearestProj and nearestWorld and also returned.
     */
    @Override
    protected Vector3f getNearestPoint(Vector3f v) {
        // Perpendicular to the ruler through the given point, intersected with the ruler
        Vector3f p2 = dataWorld.get(3);
        Vector3f p1 = dataWorld.get(0);

        // The normal uses only x and y; z is ignored.
        Vector3f n = new Vector3f(p2.x - p1.x, p2.y - p1.y, 0);
        Vector3f nr = new Vector3f(
                (float) (n.x * Math.cos(90f * Math.PI / 180f) - n.y * Math.sin(90f * Math.PI / 180f)),
                (float) (n.x * Math.sin(90f * Math.PI / 180f) + n.y * Math.cos(90f * Math.PI / 180f)),
                0
        );
        nr.scl(10);
        Vector3f v2 = v.add(nr);

        Matrix4x4f w2p = pView.GetWorldToProjected(mOri);
        Vector3f inter = new Vector3f();

        boolean intersects = JMathUtils.lineIntersect(inter, dataProj.get(6).x, dataProj.get(6).y, w2p.tra_h(v2).x, w2p.tra_h(v2).y, w2p.tra_h(p1).x, w2p.tra_h(p1).y, w2p.tra_h(p2).x, w2p.tra_h(p2).y);

        // Without an intersection, the end nearer to v in world space stands in.
        if (!intersects) {
            if (dataWorld.get(0).dist(v) < dataWorld.get(3).dist(v)) {
                inter = dataProj.get(0);
            } else {
                inter = dataProj.get(3);
            }
        }

        // Is the intersection between point1 and point2?
        float minx = Math.min(dataProj.get(0).x, dataProj.get(3).x);
        float miny = Math.min(dataProj.get(0).y, dataProj.get(3).y);
        float maxx = Math.max(dataProj.get(0).x, dataProj.get(3).x);
        float maxy = Math.max(dataProj.get(0).y, dataProj.get(3).y);

        // An intersection outside the bounding box of the ends lies beyond the segment, so it
        // snaps to the closer end. This branch leaves noNearestProj unchanged, so UpdateView keeps
        // recomputing the point while the flag is set.
        if (inter.x < minx || inter.x > maxx || inter.y < miny || inter.y > maxy) {
            nearestProj = (inter.dist(dataProj.get(0)) < inter.dist(dataProj.get(3))) ? dataProj.get(0) : dataProj.get(3);

            Matrix4x4f p2w = pView.GetProjToWorld(mInvOri);
            nearestWorld = p2w.tra_h(nearestProj);
            return (inter.dist(dataProj.get(0)) < inter.dist(dataProj.get(3))) ? dataProj.get(0) : dataProj.get(3);
        }

        nearestProj = inter;
        Matrix4x4f p2w = pView.GetProjToWorld(mInvOri);
        nearestWorld = p2w.tra_h(nearestProj);
        // Clearing the flags lets UpdateView reuse this point instead of recomputing it.
        noNearestProj = false;
        noNearestWorld = false;
        return inter;
    }

    /**
     * Places the delete marker 0.05 projected units left of the label anchor and stores its world
     * position as well.
     */
    @Override
    public void calculateDeletePos() {
        //{Displacement}
        delete_pos_p = new Vector3f(dataProj.get(6).x - 0.05f, dataProj.get(6).y, 0);
        Matrix4x4f p2w = pView.GetProjToWorld(mInvOri);
        delete_pos_w = p2w.tra_h(delete_pos_p);
        no_delete_pos_p = false;
    }



    @Override
    protected void ResizeSelf() {
    }

    /**
     * Rebuilds all seven projected points, in index order 0 to 6, from the pixel positions start
     * and current, using the same bar geometry as movePoint. It returns early when current has not
     * moved since the last rebuild; prev records the position at the end.
     */
    @Override
    void RebuildCreation() {
        if (prev.x == current.x && prev.y == current.y) {
            return;
        }
        int fulllen = (int) JMathUtils.JSqrt(JMathUtils.JPow(current.x - start.x, 2) + JMathUtils.JPow(current.y - start.y, 2));
        int len = fulllen / 4;

        if (len > ERSettings.PPI / 4.0F) {
            len = (int) ERSettings.PPI / 4;
        }

        dataProj = new ERArray<Vector3f>();
        // Start is converted to projected space and becomes index 0.
        float x2 = (start.x - m_nWidth / 2) / (m_nWidth / 2);
        float y2 = -(start.y - m_nHeight / 2) / (m_nHeight / 2);
        dataProj.add(new Vector3f(x2, y2, 0));
        x2 = current.x - start.x;
        y2 = current.y - start.y;

        float rx = x2 * JMathUtils.JCos(90f * JMathUtils.PI / 180f) - y2 * JMathUtils.JSin(90f * JMathUtils.PI / 180f) + start.x;
        float ry = x2 * JMathUtils.JSin(90f * JMathUtils.PI / 180f) + y2 * JMathUtils.JCos(90f * JMathUtils.PI / 180f) + start.y;

        x2 = ((fulllen - len) * start.x + len * rx) / fulllen;
        y2 = ((fulllen - len) * start.y + len * ry) / fulllen;

        x2 = (x2 - m_nWidth / 2) / (m_nWidth / 2);
        y2 = -(y2 - m_nHeight / 2) / (m_nHeight / 2);
        dataProj.add(new Vector3f(x2, y2, 0));
        x2 = current.x - start.x;
        y2 = current.y - start.y;
        // This tip and the later ones truncate each rotated term to int, while the first tip above
        // keeps floats.
        rx = (int) (x2 * JMathUtils.JCos(-90f * JMathUtils.PI / 180f)) - (int) (y2 * JMathUtils.JSin(-90f * JMathUtils.PI / 180f)) + start.x;
        ry = (int) (x2 * JMathUtils.JSin(-90f * JMathUtils.PI / 180f)) + (int) (y2 * JMathUtils.JCos(-90f * JMathUtils.PI / 180f)) + start.y;

        x2 = ((fulllen - len) * start.x + len * rx) / fulllen;
        y2 = ((fulllen - len) * start.y + len * ry) / fulllen;

        x2 = (x2 - m_nWidth / 2) / (m_nWidth / 2);
        y2 = -(y2 - m_nHeight / 2) / (m_nHeight / 2);
        dataProj.add(new Vector3f(x2, y2, 0));
        float x1 = (current.x - m_nWidth / 2) / (m_nWidth / 2);
        float y1 = -(current.y - m_nHeight / 2) / (m_nHeight / 2);
        dataProj.add(new Vector3f(x1, y1, 0));
        x2 = start.x - current.x;
        y2 = start.y - current.y;
        rx = (int) (x2 * JMathUtils.JCos(90f * JMathUtils.PI / 180f)) - (int) (y2 * JMathUtils.JSin(90f * JMathUtils.PI / 180f)) + current.x;
        ry = (int) (x2 * JMathUtils.JSin(90f * JMathUtils.PI / 180f)) + (int) (y2 * JMathUtils.JCos(90f * JMathUtils.PI / 180f)) + current.y;

        x2 = ((fulllen - len) * current.x + len * rx) / fulllen;
        y2 = ((fulllen - len) * current.y + len * ry) / fulllen;

        x2 = (x2 - m_nWidth / 2) / (m_nWidth / 2);
        y2 = -(y2 - m_nHeight / 2) / (m_nHeight / 2);
        dataProj.add(new Vector3f(x2, y2, 0));
        x2 = start.x - current.x;
        y2 = start.y - current.y;
        rx = (int) (x2 * JMathUtils.JCos(-90f * JMathUtils.PI / 180f)) - (int) (y2 * JMathUtils.JSin(-90f * JMathUtils.PI / 180f)) + current.x;
        ry = (int) (x2 * JMathUtils.JSin(-90f * JMathUtils.PI / 180f)) + (int) (y2 * JMathUtils.JCos(-90f * JMathUtils.PI / 180f)) + current.y;

        x2 = ((fulllen - len) * current.x + len * rx) / fulllen;
        y2 = ((fulllen - len) * current.y + len * ry) / fulllen;

        x2 = (x2 - m_nWidth / 2) / (m_nWidth / 2);
        y2 = -(y2 - m_nHeight / 2) / (m_nHeight / 2);
        dataProj.add(new Vector3f(x2, y2, 0));

        //{Label displ.}
        Vector3f p1Proj = dataProj.get(0);
        Vector3f p2Proj = dataProj.get(3);
        // With coinciding ends, the label sits straight below the point by (ERSettings.PPI /
        // m_nHeight) * 2 projected units. Since the height spans 2 units, that distance is PPI
        // pixels.
        if (p1Proj.x == p2Proj.x && p1Proj.y == p2Proj.y) {
            float labeld = (ERSettings.PPI / m_nHeight) * 2.0F;
            Vector3f t = new Vector3f(p1Proj.x, p1Proj.y - labeld, 0);
            dataProj.add(t);
        } else {
            // Otherwise, the unit vector from end 3 toward end 0 is scaled and subtracted from end
            // 3. This places the label past the second end, along the ruler, about PPI pixels out
            // measured against the larger screen side.
            Vector3f t = new Vector3f(p1Proj.x - p2Proj.x, p1Proj.y - p2Proj.y, 0);
            t.nrm();
            float labeld = (ERSettings.PPI / JMathUtils.JMax(m_nHeight, m_nWidth)) * 2.0F;
            t.scl(labeld);
            dataProj.add(p2Proj.sub(t));
        }
        // World points and the label text are derived only after all seven projected points exist.
        ProjectedToWorld(pView, mInvOri);
        makeLabel();


        prev.x = current.x;
        prev.y = current.y;
    }

    @Override
    void UpdateViewCreation() {
        // Drawing is skipped while start.x or current.x is -1.
        if (start.x == -1 || current.x == -1) {
            return;
        }
        markROI(0, color, alpha);
        markROI(3, color, alpha);

        if (dataProj.get(0).x != dataProj.get(3).x || dataProj.get(0).y != dataProj.get(3).y) {
            // Arrowhead at the first end
            renderer.RenderLine(new float[]{dataProj.get(0).x, dataProj.get(0).y, dataProj.get(1).x, dataProj.get(1).y}, 1, color, alpha);
            renderer.RenderLine(new float[]{dataProj.get(0).x, dataProj.get(0).y, dataProj.get(2).x, dataProj.get(2).y}, 1, color, alpha);
            // Ruler line
            renderer.RenderLine(new float[]{dataProj.get(0).x, dataProj.get(0).y, dataProj.get(3).x, dataProj.get(3).y}, 1, color, alpha);
            // Arrowhead at the second end
            renderer.RenderLine(new float[]{dataProj.get(3).x, dataProj.get(3).y, dataProj.get(4).x, dataProj.get(4).y}, 1, color, alpha);
            renderer.RenderLine(new float[]{dataProj.get(3).x, dataProj.get(3).y, dataProj.get(5).x, dataProj.get(5).y}, 1, color, alpha);
        }
        float fCharSize = GetGLCharSizeInches(ERMobileView.CHARSIZE_SMALL, m_Parent, m_Host.m_fOrientationAngle);
        // During creation, the label is drawn at its anchor without the ROI_dist offset, and no
        // dotted line is drawn.
        renderer.RenderText(label + sufix, 3, fCharSize, -2, dataProj.get(6), pView, mOri, color, 0.99f);
    }

    @Override
    protected boolean MouseDown(int x, int y, int button) {
        // Records the grab position and an action from the hit code: 1 for end 0, 2 for end 3, 5
        // for the label and 3 for the body. A miss leaves action unchanged.
        int hit = isThisYours(x, y, editor);
        if (hit == 0) {
            action = 1;
            last_pos = new int[]{x, y};
        } else if (hit == 1) {
            action = 2;
            last_pos = new int[]{x, y};
        } else if (hit == 4) {
            action = 5;
            last_pos = new int[]{x, y};
        } else if (hit != -1) {
            action = 3;
            last_pos = new int[]{x, y};
        }
        return true;
    }

    @Override
    protected boolean MouseMove(int x, int y, int button) {
        // Each step moves by the pointer motion since last_pos, converted to projected space.
        // last_pos is then updated, so deltas never add up twice. With no action, only the hover
        // test runs.
        if (action == 1) {
            movePoint(0, w2p(last_pos[0], last_pos[1]).sub(w2p(x, y)));
        } else if (action == 2) {
            movePoint(3, w2p(last_pos[0], last_pos[1]).sub(w2p(x, y)));
        } else if (action == 3) {
            move(w2p(last_pos[0], last_pos[1]).sub(w2p(x, y)));
        } else if (action == 5) {
            // After the label moves, the old nearest point is dropped so UpdateView recomputes it
            // for the new anchor.
            moveIndex(6, w2p(last_pos[0], last_pos[1]).sub(w2p(x, y)));
            clearNearestPoint();
        } else {
            isThisYours(x, y, editor);
        }
        last_pos = new int[]{x, y};
        return true;
    }

    @Override
    protected boolean MouseUp(int x, int y, int button) {
        // Ends any drag, so the next MouseMove only runs the hover test.
        action = 0;
        return true;
    }
}
