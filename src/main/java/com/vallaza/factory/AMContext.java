package com.vallaza.factory;

import java.io.File;

/**
 * What AMBeanFactory.getContext() returns: the program's home folder (AMBeanFactory.mainPath) in the
 * role a servlet context played for the console, so getRealPath("/web") is the folder "web" under it.
 */
public class AMContext {

	/**
	 * The absolute, normalized path of the given path taken relative to AMBeanFactory.mainPath
	 * (a leading "/" does not make it absolute). Null gives the home folder itself.
	 */
	public String getRealPath(String path) {
		File home = new File(AMBeanFactory.mainPath).getAbsoluteFile();
		File file = (path == null || path.length() == 0) ? home : new File(home, path);
		return file.toPath().normalize().toString();
	}
}
