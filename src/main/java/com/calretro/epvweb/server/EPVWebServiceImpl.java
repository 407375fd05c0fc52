/*
 * Serves study data from the repository's processed folders: the descriptor as text, the .ima
 * annotations through ERImaParser, and single voxel values read straight from an image's .raw
 * file. getStudyDirectory checks the study id before any file is touched. Read and parse failures
 * reach the client as IllegalArgumentException. setImageLimit and test only write a debug line.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.client.EPVWebService;
import com.calretro.epvweb.server.ima.ERImaParser;
import com.calretro.epvweb.shared.ima.ERIma;

import imagemed.util.Helper;
import imagemed.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The servlet behind every RPC service of the viewer (/EPVWeb/epvweb/epv): studies are read from
 * their processed folders in the repository (study.xml, &lt;imageID&gt;.raw, .ima files).
 */
public class EPVWebServiceImpl extends EPVHangingServiceImpl implements EPVWebService
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getStudyDescriptor(String id, String server) throws IllegalArgumentException
	{
		try
		{
			// Returned as text without parsing; any read failure, a missing study.xml included, is
			// reported as an unknown study.
			return new String(Files.readAllBytes(new File(getStudyDirectory(id), "study.xml").toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Unknown study: " + id);
		}
	}

	@Override
	public void setImageLimit(String study_id)
	{
		Helper.DEBUG("setImageLimit " + study_id);
	}

	@Override
	public void test(String study_id, String series_id, String image_id)
	{
		Helper.DEBUG("test " + study_id + " " + series_id + " " + image_id);
	}

	/**
	 * study_id is "study/image" (ERImaParser.getIma); without a "/" there is nothing to read.
	 */
	@Override
	public ArrayList<ERIma> getIma(String study_id)
	{
		if (study_id.indexOf('/') < 0)
		{
			return new ArrayList<ERIma>();
		}
		return ERImaParser.getIma(study_id);
	}

	/**
	 * The voxel values at the (x,y) pairs of coordinates (voxel positions, rounded); NaN outside the
	 * image.
	 */
	@Override
	public float[] getImageLightData(String study_id, String image_id, float[] coordinates)
	{
		File dir = getStudyDirectory(study_id);
		Element image = null;
		try
		{
			// study.xml is parsed again on each call; if image ids repeat, the last matching
			// element is used.
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "study.xml")).getElementsByTagName("image");
			for (int i = 0; i < list.getLength(); i++)
			{
				if (((Element) list.item(i)).getAttribute("id").equals(image_id))
					image = (Element) list.item(i);
			}
			if (image == null)
			{
				throw new IllegalArgumentException("Unknown image: " + image_id);
			}
			int width = Integer.parseInt(image.getAttribute("width"));
			int height = Integer.parseInt(image.getAttribute("height"));
			int bpv = Integer.parseInt(image.getAttribute("bpv"));
			// Each value takes one x, y pair; an odd last coordinate is ignored, so 5 floats give
			// 2 values.
			float[] ret = new float[coordinates.length / 2];
			try (RandomAccessFile raf = new RandomAccessFile(new File(dir, image_id + ".raw"), "r"))
			{
				for (int i = 0; i < ret.length; i++)
				{
					int x = Math.round(coordinates[2 * i]);
					int y = Math.round(coordinates[2 * i + 1]);
					if (x < 0 || y < 0 || x >= width || y >= height)
					{
						ret[i] = Float.NaN;
						continue;
					}
					// Voxels lie row by row, bpv bytes each: voxel (3, 2) of a 100-wide 2-byte
					// image starts at byte (2 * 100 + 3) * 2 = 406. The long cast keeps large
					// offsets from overflowing int.
					raf.seek(((long) y * width + x) * bpv);
					// Two-byte voxels are read low byte first as unsigned; any other bpv reads a
					// single byte.
					ret[i] = bpv == 2 ? raf.read() | (raf.read() << 8) : raf.read();
				}
			}
			return ret;
		}
		catch (IOException | ParserConfigurationException | SAXException e)
		{
			throw new IllegalArgumentException("Cannot read image " + study_id + "/" + image_id + ": " + e.getMessage());
		}
	}

	// The processed folder of a study whose id is a single plain name.
	private static File getStudyDirectory(String id)
	{
		// getName equals id only when id holds no path separator; with "." and ".." refused as
		// well, the id must be one plain folder name.
		if (id == null || id.isEmpty() || id.equals(".") || id.equals("..") || !new File(id).getName().equals(id))
		{
			throw new IllegalArgumentException("Invalid study id: " + id);
		}
		return new File(RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, id, false));
	}
}
