/*
 * Looks up .ima files for an image in the study's processed-repository directory and returns
 * either their raw text or their annotation lines. Both public entry points split the incoming ID
 * at its first slash into a study ID and an image name. They then probe candidate file names
 * through checkIma, which refuses study IDs that are not one plain path segment and any path that
 * resolves outside the study directory. getImaUrl returns the text of the first match, while
 * getIma gathers parsed ERIma objects for the base file and then its numbered variants.
 */
package com.calretro.epvweb.server.ima;

import com.calretro.epvweb.shared.ima.ERIma;

import imagemed.util.Helper;
import imagemed.util.RepositoryHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public final class ERImaParser
{
	public static String getImaUrl(String imageID)
	{
	    
		// Expects "study/image": for "S1/IMG7" studyID becomes "S1" and imaName becomes
		// "IMG7.ima". Without a slash, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		String studyID = imageID.substring(0, imageID.indexOf("/"));
        imageID = imageID.substring(imageID.indexOf("/") + 1);

        String imaName = imageID+".ima";
        
        File ima = checkIma(imaName, studyID);
        
        //if the file exists return its whole content
        if(ima!=null)
        {
            Helper.ERRORLOG("URL "+imaName+" EXISTS!");
            return readImaFile(ima);
        }
        
        // Only the first numbered variant, "IMG7.ima1", is tried here, and the number is appended
        // after the extension.
        int index = 1;
        ima = checkIma(imaName + index, studyID);
        
        //if the file exists return its whole content
        if(ima!=null)
        {
            Helper.ERRORLOG("URL "+imaName+" EXISTS!");
            return readImaFile(ima);
        }
        
        return null;
	}
	
	/**
	 * Returns the file's text with every line ended by "\n", whatever terminator it had. An empty
	 * file gives "", and a failure to open or read gives null.
	 */
	private static String readImaFile(File ima)
	{
	    String ret = "";
	    
	    Helper.ERRORLOG("URL parsing file:"+ima.getName());
	    
	    BufferedReader br = null;
	    
	    try
        {
           br = new BufferedReader(new FileReader(ima));
        }
        catch (FileNotFoundException e)
        {
            Helper.ERRORLOG("File not found:"+ima.toString());
            return null;
        }
        
        try
        {
            String line;
            while ((line = br.readLine()) != null) 
            {
                ret = ret.concat(line+"\n");
            }
            
        }
        catch (IOException e)
        {
            Helper.ERRORLOG("Error reading File:"+ima.toString()+" "+e.getMessage());
            try
            {
                br.close();
            }
            catch (IOException e1)
            {
                Helper.ERRORLOG(e1.getMessage());    
            }
            return null;
        }    
        
        try
        {
            br.close();
        }
        catch (IOException e1)
        {
            Helper.ERRORLOG(e1.getMessage());
        }
        
        return ret;
	}
	
	/**
	 * The list is empty when no file matches, and it holds a null entry for each file that
	 * parseImaFile failed to read.
	 */
	public static ArrayList<ERIma> getIma(String imageID)
	{
	    Helper.ERRORLOG("getIma start "+imageID);
	    
		ArrayList<ERIma> ret = new ArrayList<ERIma>();
		
		String studyID = imageID.substring(0, imageID.indexOf("/"));
		imageID = imageID.substring(imageID.indexOf("/") + 1);

		String imaName = imageID+".ima";
		
		File ima = checkIma(imaName, studyID);
		
		//if the file exists transform into ERIma and add to results
		if(ima!=null)
		{
		    Helper.ERRORLOG(imaName+" EXISTS!");
			ret.add(parseImaFile(ima));
		}
        
		// Numbered variants are probed as IMG7.ima1, IMG7.ima2 and so on, and the loop stops at
		// the first missing number, so a gap hides later files. This runs even when the unnumbered
		// file is absent.
		int index = 1;
		ima = checkIma(imaName + index, studyID);
		
        //if the file exists transform into ERIma and add to results
        while(ima!=null)
        {
            Helper.ERRORLOG(imaName+index+" EXISTS!");
            ret.add(parseImaFile(ima));
            index++;
            ima = checkIma(imaName + index, studyID);
        }
		
		return ret;
	}
	
	private static void testing(ArrayList<ERIma> list)
	{
	    Helper.ERRORLOG("Annotations:");
	    for(int i=0;i<list.size();i++)
	    {
	        ERIma erima = list.get(i);
	       
	        if(erima == null)
	        {
	            Helper.ERRORLOG("Ima "+(i+1)+" was NULL!");
	            continue;
	        }
	        
	        Helper.ERRORLOG("Ima "+(i+1)+":"); 
	        ArrayList<String> annos = erima.annotations;
	        
	        for(int j=0;j<annos.size();j++)
	        {
	            Helper.ERRORLOG("     "+annos.get(j));
	        }
	    }
	}
	
	private static File checkIma(String ima, String studyID)
	{
		// File.getName of a one-segment name equals that name, so any ID with a separator, such as
		// "a/b", fails this test. So do "." and "..", which would point at the directory itself or
		// at its parent.
		if (studyID.equals(".") || studyID.equals("..") || !new File(studyID).getName().equals(studyID))
		{
			return null;
		}
		
		String procStudyDir = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, studyID, false);
		
		File fIma = new File(procStudyDir + "/" + ima);
		
		// Compares canonical paths, so an image name containing "../", or a symbolic link that
		// leads out of the study directory, is rejected.
		if (!isInside(new File(procStudyDir + "/"), fIma))
		{
			return null;
		}
		
		if (!fIma.exists())
		{
			return null;
		}
		
		return fIma;
	}
	
	private static boolean isInside(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			// The trailing separator stops a sibling such as "/data/S10" from passing as inside
			// "/data/S1". A failure to canonicalize counts as outside.
			if (!basePath.endsWith(File.separator))
			{
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Builds an ERIma holding only the annotation lines of the file, in file order. Returns null
	 * if the file cannot be opened or read.
	 */
	private static ERIma parseImaFile(File ima)
	{
	    Helper.ERRORLOG("parsing file:"+ima.getName());
	    
	    ERIma ret = new ERIma();
	    
	    BufferedReader br = null;
	    
	    try
        {
           br = new BufferedReader(new FileReader(ima));
        }
        catch (FileNotFoundException e)
        {
            Helper.ERRORLOG("File not found:"+ima.toString());
            return null;
        }
        
        try
        {
            String line;
            while ((line = br.readLine()) != null) 
            {
                // Prefix match: any line starting with one of these words is kept.
                if ( line.startsWith("ruler") || line.startsWith("angle") || line.startsWith("oval") || line.startsWith("text") || line.startsWith("pointer")  || line.startsWith("free") || line.startsWith("cobangle") || line.startsWith("houns"))
                {
                    ret.annotations.add(line);
                }
            }
            
        }
        catch (IOException e)
        {
            Helper.ERRORLOG("Error reading File:"+ima.toString()+" "+e.getMessage());
            try
            {
                br.close();
            }
            catch (IOException e1)
            {
                Helper.ERRORLOG(e1.getMessage());    
            }
            return null;
        }    
        
        try
        {
            br.close();
        }
        catch (IOException e1)
        {
            Helper.ERRORLOG(e1.getMessage());    
        }
        
	    return ret;
	}
    
}
