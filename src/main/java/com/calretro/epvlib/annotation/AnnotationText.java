/*
 * Keeps a text annotation anchored at a single projected point, dataProj index 0, with its label
 * drawn beside it and draggable by that point. Nothing here derives the text, builds creation
 * geometry or finds a nearest point; label and sufix are only read.
 */
package com.calretro.epvlib.annotation;

import com.calretro.epvlib.math.Matrix4x4f;
import com.calretro.epvlib.math.Vector3f;
import com.calretro.epvlib.view.ERMobileView;
import com.calretro.epvlib.view.ERTileView;
import com.calretro.epvlib.view.ERWidget;

// Annotation with a text label
public class AnnotationText extends AnnotationBase {

    public AnnotationText(ERMobileView host, ERWidget parent) {
        super(host, parent);
    }

    //////////////////////////////////
    // Visualization and interaction
    //////////////////////////////////

    @Override
    public void UpdateView(ERTileView v) {

        // Projected points are built lazily on the first draw.
        if (dataProj == null) {
            makeProj(v);
        }
        //{Highlight}
        selected = v == editor;
        makeColor(selected);
        if (selected) {
            markROI(0, color, alpha);
        }

        float fCharSize = GetGLCharSizeInches(ERMobileView.CHARSIZE_SMALL, m_Parent, m_Host.m_fOrientationAngle);
        // The text is shifted right of the anchor by ROI_dist.
        Vector3f dif = new Vector3f(ROI_dist, 0, 0);
        renderer.RenderText(label + sufix, 3, fCharSize, -2, dataProj.get(0).add(dif), pView, mOri, color, 0.99f);
    }

    @Override
    public int isThisYours(Vector3f pointProj, ERTileView view) {
        // The only hit is within tolerance of the anchor, which returns 0.
        float d1 = pointProj.sub(dataProj.get(0)).len();
        if (d1 < tolerance) {
            usedROI = 0;
            return 0;
        }
        usedROI = -1;
        return -1;
    }

    @Override
    public void makeLabel() {
    }

    @Override
    protected Vector3f getNearestPoint(Vector3f v){
        // There is no line to project onto, so no nearest point is returned.
        return null;
    }

    /**
     * The delete marker goes 0.05 projected units left of the anchor, with its world position
     * stored as well.
     */
    @Override
    public void calculateDeletePos() {
        //{Displacement}
        delete_pos_p = new Vector3f(dataProj.get(0).x - 0.05f, dataProj.get(0).y, 0);
        Matrix4x4f p2w = pView.GetProjToWorld(mInvOri);
        delete_pos_w = p2w.tra_h(delete_pos_p);
        no_delete_pos_p = false;
    }



    @Override
    protected void ResizeSelf() {
    }
    @Override
    void RebuildCreation() {
    }

    @Override
    void UpdateViewCreation() {

    }


    @Override
    protected boolean MouseDown(int x, int y, int button) {
        // Any hit starts a drag of the anchor.
        int hit = isThisYours(x, y,editor);
        if (hit != -1) {
            action = 1;
            last_pos = new int[]{x, y};
        }
        return true;
    }

    @Override
    protected boolean MouseMove(int x, int y, int button) {
        if (action == 1) {
            // last_pos advances only while dragging; otherwise the hover test runs.
            moveIndex(0,w2p(last_pos[0], last_pos[1]).sub(w2p(x, y)));
            last_pos = new int[]{x, y};
        } else {
            isThisYours(x, y,editor);
        }
        return true;
    }

    @Override
    protected boolean MouseUp(int x, int y, int button) {
        action = 0;
        return true;
    }
}
