package com.calretro.epvweb.client;

/**
 * User-visible texts of the client.
 */
public class ERStringResource
{
	public static String raw_image_download_error()
	{
		return "An image could not be downloaded from the server.";
	}
}
