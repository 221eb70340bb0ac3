// Stand-in for com.dengyuman.getcropimage.StorageUtils: moves a file into a directory under a new name.
package com.dengyuman.getcropimage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageUtils {

	/**
	 * Moves srcPath to destDir/newName, creating destDir if needed; true when the file is there.
	 */
	public static boolean moveFile(String srcPath, String newName, String destDir) {
		File src = new File(srcPath);
		File dir = new File(destDir);
		if (!src.exists() || (!dir.exists() && !dir.mkdirs())) {
			return false;
		}
		File dest = new File(dir, newName);
		if (dest.exists()) {
			dest.delete();
		}
		if (src.renameTo(dest)) {
			return true;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		src.delete();
		return true;
	}
}
