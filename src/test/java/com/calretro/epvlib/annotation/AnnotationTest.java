package com.calretro.epvlib.annotation;

import static org.junit.Assert.*;

import com.calretro.epvlib.erbase.*;
import com.calretro.epvlib.math.Vector3f;
import com.calretro.epvlib.view.*;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * The four annotations in a 500 x 542 tile (a 500 x 500 image area under the header at y 42)
 * showing a 100 x 100 image of 0.5 mm voxels: 10 canvas pixels per millimetre, voxel (u, v) at
 * canvas (5u, 42 + 5v).
 */
public class AnnotationTest
{
	ERMobileView host;
	ERTileView tile;
	ERImage image;

	@Before
	public void setUp()
	{
		ERDoc doc = new ERDoc();
		ERStudy study = new ERStudy(doc, "SRV");
		doc.AddStudy(study);
		ERSeries series = new ERSeries(study, "1.2", "CT", "AX");
		study.AddSeries(series);
		image = new ERImage(series, "IMG1", 100, 100, 2);
		image.SetInfo(0.5f, 0.5f, 400, 40, new Vector3f(), new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), false);
		series.AddImage(image);
		host = new ERMobileView(Mockito.mock(ERViewApp.class), null, doc, false);
		tile = new ERTileView(host, host, true, true);
		tile.SetRenderer(host.GetRenderer());
		tile.Resize(0, 0, 500, 542);
		tile.SetImage(image);
	}

	AnnotationBase draw(int kind, int x0, int y0, int x1, int y1)
	{
		AnnotationBase a = AnnotationBase.Create(kind, host, tile);
		a.MouseDown(x0, y0);
		a.CreateMove(x1, y1);
		assertTrue(a.CreateEnd());
		return a;
	}

	@Test
	public void rulerReadsMillimetresAndHits()
	{
		// 150 x 200 pixels = 15 x 20 mm
		AnnotationBase r = draw(AnnotationBase.RULER, 100, 142, 250, 342);
		assertEquals("25.0 mm", r.label + r.sufix);
		assertEquals(0, r.isThisYours(100, 142, tile));
		assertEquals(1, r.isThisYours(250, 342, tile));
		assertEquals(2, r.isThisYours(175, 242, tile));
		int[] l = r.p2w(r.dataProj.get(6));
		assertEquals(4, r.isThisYours(l[0], l[1] + 42, tile));
		assertEquals(-1, r.isThisYours(450, 100, tile));
		// the standard annotation of the same ruler, in voxels
		assertEquals("25.0", AnnotationBase.FromIma(host, tile, image, "ruler 20 20 50 60").label);
		assertNull(AnnotationBase.FromIma(host, tile, image, "angle 1 2 3 4 5 6"));
	}

	@Test
	public void areaVertexInsertedOnEdgeAndRemovedInLine()
	{
		// a 20 x 20 mm square
		AnnotationBase a = AnnotationBase.FromIma(host, tile, image, "free 20 20 60 20 60 60 20 60");
		assertEquals("400.0 mm\u00b2", a.label + a.sufix);
		a.editor = tile;
		// press on the top edge's middle and pull 2 mm up: a triangle of 20 x 2 / 2 mm2 more
		a.OnMouseDown(200, 142, 1);
		a.OnMouseMove(200, 122, 1);
		a.OnMouseUp(200, 122, 1);
		assertEquals(5 + 2, a.dataProj.size());
		assertEquals("420.0", a.label);
		// back in line with its neighbours, the vertex goes
		a.OnMouseDown(200, 122, 1);
		a.OnMouseMove(200, 142, 1);
		a.OnMouseUp(200, 142, 1);
		assertEquals(4 + 2, a.dataProj.size());
		assertEquals(a.dataProj.size(), a.dataWorld.size());
		assertEquals("400.0", a.label);
	}

	@Test
	public void arrowBarbsAt45Degrees()
	{
		// a 300 pixel shaft from (100, 100) in the image area; barbs capped at PPI / 4 = 24 pixels
		AnnotationBase a = draw(AnnotationBase.ARROW, 100, 142, 400, 142);
		assertArrayEquals(new int[] { 117, 117 }, a.p2w(a.dataProj.get(2)));
		assertArrayEquals(new int[] { 117, 83 }, a.p2w(a.dataProj.get(3)));
		assertEquals(0, a.isThisYours(100, 142, tile));
		assertEquals(5, a.isThisYours(250, 142, tile));
	}
}
