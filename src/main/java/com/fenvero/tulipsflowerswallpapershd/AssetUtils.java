/*
 * Turns asset streams into byte arrays and maps asset names to the names the scene matches
 * against. Both name mappings return their argument unchanged.
 */
package com.fenvero.tulipsflowerswallpapershd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {
	
	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		try{
			// Copies in 8 KB chunks until read returns -1. An empty stream gives an empty array,
			// and the finally block closes the stream even when a read throws.
			while((read = inputStream.read(buffer)) != -1){
				bytes.write(buffer, 0, read);
			}
		}finally{
			inputStream.close();
		}
		return bytes.toByteArray();
	}
	
	/**
	 * The asset file name to the name the scene matches its tokens against. The shipped assets
	 * carry plain names, so the name is handed back unchanged.
	 */
	public static String decodeName(String assetName){
		return assetName;
	}
	
	/**
	 * The name the scene matches against back to the asset file name; unchanged, as decodeName.
	 */
	public static String encodeName(String name){
		return name;
	}
}
