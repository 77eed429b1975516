import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Theme Class for themebrowser specifics. This Class will fetch and adapt themes.
 */
public class Theme {
	// *** Variable declaration begins ***
	private static final String INSTALLED_THEMES_FOLDER = "file:///c:/other/quadrapop/";
	private static String themesStr; 		// Holds the theme names in a string
	private static String themesTypeStr; 	// Holds the theme type in a string
	private static String themesPathStr; 	// Holds the theme path in a string
	
	private static int themeCounter;

	// *** Variable declaration ends ***
	
	//*************************************
	//*************************************
	public static void initThemeCollection() {
		themesStr = "";
		themesTypeStr = "";
		themesPathStr = "";
		themeCounter = 0;
	}

	// *** Data requests methods implementation begins ***
	/**
	 * Collects all themes on the file system of the device and puts them into these String variables
	 * like themesStr, themesTypeStr, themesPathStr. These will be addressed by the Quadrapop-Flash Application.
	 */
	public static void collectAllThemes() {
		initThemeCollection();
		collectInstalledThemes();
		collectuninstalledThemes();
	}
	//*************************************
	//******* Theme Handling STARTS Methods
	//*************************************
	/**
	 * Collects installed themes in the /quadrapop/themes/ directory.
	 */
	private static void collectInstalledThemes() {
		String dirName = INSTALLED_THEMES_FOLDER + "themes/";
		FileConnection dir = null;
		try {
			dir = (FileConnection) Connector.open(dirName);

			if (!dir.exists()) {
				return;
			}

			Enumeration children = dir.list();
			while (children.hasMoreElements()) {
				String currentElement = removeLastChars((String) children.nextElement(), 1);
				
				if(verifyTheme(currentElement)) {		
				themesStr += currentElement + "|";	
				themesTypeStr += "true|";
				themesPathStr += "|";
				themeCounter++;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(dir);
		}
	}
	/**
	 * Collect all uninstalled themes in the systems file handler
	 */
	private static void collectuninstalledThemes() {
		Enumeration roots = FileSystemRegistry.listRoots();
		while (roots.hasMoreElements()) {
			String root = (String) roots.nextElement();
			String dirName = "file:///" + root;
			collectChildFiles(dirName);
		}
	}
	/**
	 * Collects the child files in the file system
	 */
	private static void collectChildFiles(String dirUrl) {
		if (dirUrl.equals(INSTALLED_THEMES_FOLDER)) {
			return;
		}

		FileConnection dir = null;
		try {
			dir = (FileConnection) Connector.open(dirUrl);

			if (!dir.exists()) {
				return;
			}

			Enumeration children = dir.list();
			while (children.hasMoreElements()) {
				String childName = (String) children.nextElement();
				String childUrl = dirUrl + childName;
				
				if (childName.endsWith("/")) {
					collectChildFiles(childUrl);
				} else if (childName.endsWith(".qth")) {
					themesStr += removeLastChars(childName, 4) +"|";	
					themesTypeStr += "false"	+"|";
					themesPathStr += removeFirstChars(childUrl, 8)	+"|"	;
					themeCounter++;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(dir);
		}
	}
	/**
	 * Create default theme folder structure
	 */
	public static void checkThemeFolder() {
		String newDirName = INSTALLED_THEMES_FOLDER;
		try {
			FileConnection newDir = (FileConnection) Connector.open(newDirName);

			if (newDir.exists()) {
				return;
			}
			
			newDir.mkdir();
			newDirName += "themes/";
			try {
				newDir = (FileConnection) Connector.open(newDirName);
				newDir.mkdir();
				return;
			} catch (IOException e) {
				e.printStackTrace();				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Install's a theme in the /quadrapop/themes/ directory and return it's name. 
	 * @param url - path to the uninstalled theme
	 * @return string - name of the installed theme, or "error"
	 */
	public static String installTheme(String url){
		int lastFolderSymbolIndex = url.lastIndexOf('/') + 1;
		String themeName = removeLastChars(url, 4);
		themeName = removeFirstChars(themeName, lastFolderSymbolIndex);

		String newDirName = INSTALLED_THEMES_FOLDER + "themes/" + themeName + "/";
		FileConnection newDir = null;
		FileConnection originalFile = null;
		try {
			newDir = (FileConnection) Connector.open(newDirName);
			originalFile = (FileConnection) Connector.open("file:///" + url);
			
			if (newDir.exists()) {			
				newDirName = validateFolderExistence(removeLastChars(newDirName, 1));
				newDir.close();
				newDir = (FileConnection) Connector.open(newDirName);
				
				lastFolderSymbolIndex = newDirName.lastIndexOf('/') + 1;
				themeName = removeFirstChars(newDirName, lastFolderSymbolIndex);
			}
			
			newDir.mkdir();
			copyFile("file:///" + url, newDirName + "/theme.qth");
			originalFile.delete();
			return themeName;		
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(newDir);
			close(originalFile);
		}
		return "error";
		
	}
	/**
	 * Deletes an installed theme
	 * @param theme - the name of the theme
	 */
	public static void deleteInstalledTheme(String theme) {
		if (!isPlainName(theme)) {
			return;
		}
		String themeFile = INSTALLED_THEMES_FOLDER + "themes/" + theme	+ "/theme.qth";
		String themeDir = INSTALLED_THEMES_FOLDER + "themes/" + theme + "/";
		try {
			FileConnection themeFiles = (FileConnection) Connector.open(themeFile);
			if (!themeFiles.exists()) {
				return;
			}
			
			themeFiles.delete();
			try {
				themeFiles = (FileConnection) Connector.open(themeDir);
				if (themeFiles.exists()) {
					themeFiles.delete();
				}
				return;
			} catch (IOException e) {
				e.printStackTrace();				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Deletes an uninstalled theme from the filesystem
	 * @param path - the path to the theme
	 */
	public static void deleteuninstalledTheme(String path) {
		String url = "file:///" + path;
		try {
			FileConnection uninstalledTheme = (FileConnection) Connector.open(url);
			if(uninstalledTheme.exists()) {
				uninstalledTheme.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//*************************************
	//******* Theme Handling ENDS Methods
	//*************************************
	/**
	 * Verifies a theme
	 * @param theme - the name of the theme
	 */
	public static boolean verifyTheme(String theme) {
		if (!isPlainName(theme)) {
			return false;
		}
		
		String themeFile = INSTALLED_THEMES_FOLDER + "themes/" + theme	+ "/theme.qth";
		FileConnection themeFiles = null;
	
		try {
			themeFiles = (FileConnection) Connector.open(themeFile);
			if (!themeFiles.exists()) {
				return false;
			} else {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(themeFiles);
		}	
	
	return false;
	
	}

	//*************************************
	//******* Filehandling ENDS Methods
	//*************************************
	
	/**
	 * Copy file link to new Theme installation folder
	 * @param oldFile
	 * @param newFile
	 * @throws IOException - when the copy fails
	 */
	public static void copyFile(String oldFile, String newFile) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		FileConnection source = null;
		FileConnection target = null;
		int ch;


		try {
			source = (FileConnection) Connector.open(oldFile);
			target = (FileConnection) Connector.open(newFile);
			target.create();
			is = source.openInputStream();
			os = target.openOutputStream();

			while ((ch = is.read()) != -1)
			{
				os.write(ch);
			}
			os.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();			
			throw e;
		} finally {
			close(is);
			close(os);
			close(source);
			close(target);
		}
		
	}
	/**
	 * Closes a stream or connection, if one was opened. A failure to close is only reported.
	 */
	private static void close(Object opened) {
		try {
			if (opened instanceof Connection) {
				((Connection) opened).close();
			} else if (opened instanceof InputStream) {
				((InputStream) opened).close();
			} else if (opened instanceof OutputStream) {
				((OutputStream) opened).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//*************************************
	//******* String Handling STARTS Methods
	//*************************************
	/**
	 * Checks that a name is a single file or folder name without path parts
	 */
	private static boolean isPlainName(String name) {
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('%') < 0;
	}
	/**
	 * Removes First # of Chars of a String	
	 */
	private static String removeFirstChars(String text, int numChars) {
		int lastCharIndex = text.length();
		return text.substring(numChars,lastCharIndex);
	}
	/**
	 * Removes the Last # of Chars of an String
	 */
	private static String removeLastChars(String text, int numChars) {
		int lastCharIndex = text.length() - numChars;
		return text.substring(0,lastCharIndex);
	}
	/**
	 * Return all themes
	 */
	public static String getThemes() {
		if(themesStr.equals("")) {
			return themesStr;
		} else {
			return removeLastChars(themesStr, 1);
		}	
	}
	/**
	 * Return Theme types
	 */
	public static String getThemeTypes() {
		if(themesTypeStr.equals("")) {
			return themesTypeStr;
		} else {
			return removeLastChars(themesTypeStr, 1);
		}		
	}
	/**
	 * Return Theme paths
	 */	
	public static String getThemePaths() {
		if(themesPathStr.equals("")) {
			return themesPathStr;
		} else {
			return removeLastChars(themesPathStr, 1);
		}
	}
	/**
	 * Return numbers of themes
	 */	
	public static int getNumThemes() {
		return themeCounter;
	}
	
	/*
	 * Generate a new file with an incrementing counter
	 */
	private static String validateFileExistence(String themeName) {		
		boolean doesFileExist = true;
		String validFile = "Error";
		int counter = 1;
		FileConnection tempFco;
		
		try {
			tempFco = (FileConnection) Connector.open(themeName + ".qth");			
			tempFco.close();
			
			do{
				String copyIncrement = "(" + counter +")";
				tempFco = (FileConnection) Connector.open(themeName + copyIncrement + ".qth");
				if (!tempFco.exists()) {
					doesFileExist = false;
					validFile = themeName + copyIncrement + ".qth";	
				}								
				tempFco.close();
				counter++;
				
			}while(doesFileExist);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return validFile;
	}
	/*
	 * Generate a new folder with incrementing counter
	 */
	private static String validateFolderExistence(String url) {
		boolean doesFolderExist = true;
		String validFolder = "Error";
		int counter = 1;
		
		try {
			do{
				String copyIncrement = "(" + counter +")";
				FileConnection tempFco = (FileConnection) Connector.open(url + copyIncrement + "/");
				if (!tempFco.exists()) {
					doesFolderExist = false;
					validFolder = url + copyIncrement ;	
				}								
				tempFco.close();
				counter++;				
			}while(doesFolderExist);			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return validFolder;
		
	}
	
	/* 
	 * Download .qth themes from the theme server
	 */
	public static String downloadTheme(String id, String name) {		
		if (!isPlainName(name)) {
			return "error";
		}
		HttpConnection http = null;		
		InputStream input = null;
		OutputStream os = null;
		FileConnection fco = null;
		String url = "http://www.theme-server.example/sonyericsson/Quadrapop/theme_browser/themes/theme" + id + ".qth";		
		String newFile = "file:///c:/other/" + name;
		
		String returnedData = "error";

		try {
				
				http = (HttpConnection) Connector.open(url);
				
				//Get the response code
				http.setRequestMethod(HttpConnection.GET);
				http.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
				int response = http.getResponseCode();
												
				if(response == HttpConnection.HTTP_OK) 
				{
					
					fco = (FileConnection) Connector.open(newFile + ".qth");	
					
					if (fco.exists()) { //check if file exists, rename with incremental numbering
						
						 newFile = validateFileExistence(newFile);
						 
						 fco.close();
						 fco = (FileConnection) Connector.open(newFile);
					}
					
					fco.create();
					input = http.openInputStream();
					os = fco.openOutputStream();
					int ch;

					while ((ch = input.read()) != -1)
					{
						os.write(ch);
					}
						
					returnedData = "success";					
					}
			
		} catch (IOException e) {
			e.printStackTrace();
			returnedData = e.getMessage();
		} finally {		
			
			//Always close the streams and connections, each on its own
			close(input);
			close(os);
			close(fco);
			close(http);
			}
			return returnedData;
	}
}
