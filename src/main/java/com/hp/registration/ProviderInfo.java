/*
 * Builds a provider's settings from a JDOM ProviderInfo element. Each path is resolved against the
 * install directory, checked for existence and canonicalised, with "Program Files" folders
 * shortened to 8.3 form. The same object can write its settings back as a fresh element, give
 * log4j properties whose appender files are absolute paths, and report a name:version ID for log
 * messages. Changing the enable flag also updates the attribute on the element it was read from.
 */
package com.hp.registration;

import com.appiq.log.AppIQLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

public class ProviderInfo
{
	// Field info
	String name;

	String version;

	String namespace;

	String installedPath;

	/**
	 * Holds canonical, existence-checked MOF file paths in document order.
	 */
	ArrayList mofPaths;

	ArrayList extDir;

	/**
	 * Holds canonical class path entries; unlike the other path lists, these are not checked for
	 * existence.
	 */
	ArrayList classPath;

	String log4jPrp;

	/**
	 * True when the element has no enable attribute.
	 */
	boolean enable;

   // XMl Element for the Provider
   // If the user changes the parameters of the Provider, then it will be
   // automatically updated due to reference
   Element element;
   
	// Tag constants
	public static final String PROVIDER_INFO = "ProviderInfo";

	public static final String NAME = "Name";

	public static final String VERSION = "Version";

	static final String NAMESPACE = "Namespace";

	public static final String INSTALLEDPATH = "InstalledPath";

	static final String MOFPATHS = "MofPaths";

	static final String MOFPATH = "MofPath";

	static final String JARPATHS = "JarPaths";

	static final String EXTDIR = "ExtDir";

	static final String CLASSPATH = "ClassPath";

	static final String LOG4JPRP = "Log4jPrp";

	static final String ATTR_ENABLE = "enable";

	private static AppIQLogger logger =
		AppIQLogger.getLogger(ProviderInfo.class.getName());

	/**
	 * Keeps the source element so that enable() can write the flag back to it; any failed path
	 * check in init aborts construction with RegistrationException.
	 */
	ProviderInfo(Element prvInfo) throws RegistrationException
	{
		this.element = prvInfo;
		logger.debug(
			"Constructing ProviderInfo from the Element " + prvInfo.getName());
		// Constructing the ProviderInfo
		init(prvInfo);
		logger.infoMessage(
			this.toString()
				+ "is constructed from the valid Element "
				+ prvInfo.toString());
	}

	void init(Element prvInfo) throws RegistrationException
	{
		// InstalledPath is resolved before any other path because validatePath prefixes
		// "."-relative paths with installedPath.
		name = prvInfo.getChildText(NAME);
		logger.debug("Name: " + name);

		version = prvInfo.getChildText(VERSION);
		logger.debug("Version: " + version);

		namespace = prvInfo.getChildText(NAMESPACE);
		logger.debug("Namespace: " + namespace);

		// Need to set cannonical path
		installedPath = validatePath(prvInfo.getChildText(INSTALLEDPATH));
		logger.debug("InstalledPath: " + installedPath);
		// Initialize the MofPaths
		this.mofPaths = new ArrayList(1);
		// The MofPaths and JarPaths children must be present: getChild returns null when a child
		// is absent, and the next getChildren call would then fail.
		Element mofPaths = prvInfo.getChild(MOFPATHS);
		List paths = mofPaths.getChildren(MOFPATH);
		Iterator itr = paths.iterator();
		Element pathE;
		String path;
		while (itr.hasNext())
		{
			pathE = (Element) itr.next();
			path = validatePath(pathE.getTextTrim());
			this.mofPaths.add(path);
			logger.debug("MofPath: " + path);
		}
		// Initialize the extDir and ClassPaths
		Element jarPaths = prvInfo.getChild(JARPATHS);
		// Initialize the extDir
		extDir = new ArrayList(1);
		List extDirList = jarPaths.getChildren(EXTDIR);
		itr = extDirList.iterator();
		while (itr.hasNext())
		{
			pathE = (Element) itr.next();
			path = validatePath(pathE.getTextTrim());
			extDir.add(path);
			logger.debug("ExtDir: " + path);
		}
		// Initialize the classpath
		classPath = new ArrayList(1);
		List classPathList = jarPaths.getChildren(CLASSPATH);
		itr = classPathList.iterator();
		while (itr.hasNext())
		{
			// ClassPath entries go straight to getCannonicalPath, so a "."-relative entry resolves
			// against the working directory rather than installedPath, and a missing file is not
			// rejected.
			pathE = (Element) itr.next();
			// Absolute path need to be set
			path = getCannonicalPath(pathE.getTextTrim());
			classPath.add(path);
			logger.debug("ClassPath: " + path);
		}
		log4jPrp = validatePath(prvInfo.getChildText(LOG4JPRP));
		logger.debug("Log4jPrp: " + log4jPrp);

		// Only a case-insensitive "true" enables the provider. For example, "TRUE" gives true,
		// while "yes" or "1" gives false.
		enable = true;
		String strEnable = prvInfo.getAttributeValue(ATTR_ENABLE);
		if (strEnable != null)
		{
			logger.debug("enable: " + strEnable);
			enable = strEnable.equalsIgnoreCase(Boolean.TRUE.toString());
		}

		logger.debug("ProviderInfo is initialized properly");
	}

	/**
	 * Canonicalises the path and then rewrites the first "Program Files" folder into its 8.3 short
	 * name. An IOException is wrapped in a RegistrationException, so the empty initial value is
	 * never returned.
	 */
	static String getCannonicalPath(String insPath)
		throws RegistrationException
	{
		String canonPath = "";
		try
		{
			File fo = new File(insPath);
			canonPath = fo.getCanonicalPath();
			logger.trace2(
				"CannonicalPath got from the File Object is : " + canonPath);
		}
		catch (IOException e)
		{
			logger.error(e);
			throw new RegistrationException(
				"Exception while getting the cannonical path of " + insPath, e);
		}

		// We are storing the path in 8 dot 3 format
		if (canonPath.contains("Program Files (x86)"))
		{
			// The parentheses are escaped because replaceFirst takes a regex. For example,
			// "C:\Program Files (x86)\P" becomes "C:\Progra~2\P".
			canonPath =
				canonPath.replaceFirst("Program Files \\(x86\\)", "Progra~2");
			logger.trace2("CannonicalPath in 64-bit system : " + canonPath);
		}
		else
		{
			// For example, "C:\Program Files\P" becomes "C:\Progra~1\P"; a path without that
			// folder is returned unchanged.
			canonPath = canonPath.replaceFirst("Program Files", "Progra~1");
			logger.trace2("CannonicalPath in 32-bit system : " + canonPath);
		}
		logger.trace2(
			"CannonicalPath returned from getCannonicalPath is : " + canonPath);
		return canonPath;
	}

	/**
	 * An empty class path or ExtDir list shows as "null", because the join helper returns null for
	 * an empty list.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer(ProviderInfo.PROVIDER_INFO);

		buf.append(" [");
		buf.append(enable);
		buf.append("]: \n\t");
		buf.append(ProviderInfo.NAME);
		buf.append(": ");
		buf.append(name);
		buf.append("\n\t");

		buf.append(ProviderInfo.VERSION);
		buf.append(": ");
		buf.append(version);
		buf.append("\n\t");

		buf.append(ProviderInfo.NAMESPACE);
		buf.append(": ");
		buf.append(namespace);
		buf.append("\n\t");

		buf.append(ProviderInfo.INSTALLEDPATH);
		buf.append(": ");
		buf.append(installedPath);
		buf.append("\n\t");

		buf.append(ProviderInfo.CLASSPATH);
		buf.append(": ");
		buf.append(getClassPath());
		buf.append("\n\t");

		buf.append(ProviderInfo.EXTDIR);
		buf.append(": ");
		buf.append(getExtDir());
		buf.append("\n\t");

		buf.append(ProviderInfo.MOFPATHS);
		buf.append(": ");
		buf.append(getStringFromArrayList(mofPaths, ";"));
		buf.append("\n\t");

		buf.append(ProviderInfo.LOG4JPRP);
		buf.append(": ");
		buf.append(log4jPrp);

		return buf.toString();
	}

	/**
	 * Rechecks each stored path and discards the results, so the only effect is a
	 * RegistrationException at the first path that no longer exists.
	 */
	void validateJarPaths() throws RegistrationException
	{

		logger.debug("Validating the ExtDir ...");
		Iterator itr = extDir.iterator();
		while (itr.hasNext())
		{
			validatePath((String) itr.next());
		}
		logger.debug("Validating the ClassPath ...");
		itr = classPath.iterator();
		while (itr.hasNext())
		{
			validatePath((String) itr.next());
		}
		logger.infoMessage("Valid Jar Paths");
	}

	void validateInstalledPath() throws RegistrationException
	{

		logger.debug("Validating the InstallPath ...");
		validatePath(installedPath);
		logger.infoMessage("Valid Install Path");
	}

	/**
	 * The path must not be null. A path starting with "." is appended to installedPath with a
	 * separator, so "./mof/a.mof" becomes installedPath + "/./mof/a.mof". The result is
	 * canonicalised.
	 */
	String validatePath(String path) throws RegistrationException
	{
		File file = null;
		String pathToTest = path;
		if (path.startsWith("."))
		{
			pathToTest = installedPath + File.separator + path;
		}
		file = new File(pathToTest);
		if (file.exists())
		{
			logger.debug(pathToTest + " is Valid Path");
		}
		else
		{
			logger.errorMessage(pathToTest + " is not exist");
			throw new RegistrationException(pathToTest + " is not exist");
		}
		return getCannonicalPath(pathToTest);
	}

	void validateMofPaths() throws RegistrationException
	{

		logger.debug("Validating the MofPaths ...");
		Iterator itr = mofPaths.iterator();
		while (itr.hasNext())
		{
			validatePath((String) itr.next());
		}
		logger.infoMessage("Valid Mof Paths");
	}

	/**
	 * Joins the elements with sep, e.g. ["a","b"] with ";" gives "a;b". An empty list gives null,
	 * not "".
	 */
	static String getStringFromArrayList(ArrayList al, String sep)
	{
		String str = null;
		Iterator itr = al.iterator();
		if (itr.hasNext())
		{
			str = (String) itr.next();
			while (itr.hasNext())
			{
				str = str + sep + itr.next();
			}
		}
		logger.debug("AL -> STR:" + str);
		return str;
	}

	/**
	 * sep is a regex, as String.split takes one. For example, "a;b" with ";" gives [a, b], while
	 * ";;" splits to no elements and the method returns null.
	 */
	static ArrayList getArrayListFromString(String str, String sep)
	{
		ArrayList al = null;

		String[] arr = str.split(sep);
		if (arr.length > 0)
		{
			al = new ArrayList(arr.length);
			for (int i = 0; i < arr.length; i++)
				al.add(arr[i]);
		}
		logger.debug("STR -> AL:" + al);
		return al;
	}

	/**
	 * For example, name "Disk" and version "1.0" give "Disk:1.0".
	 */
	String getID()
	{
		return name + ":" + version;
	}

	String getExtDir()
	{
		return ProviderInfo.getStringFromArrayList(extDir, ";");
	}

	String getClassPath()
	{
		return ProviderInfo.getStringFromArrayList(classPath, ";");
	}

        Element getElement()
                {
                        return element;
                }

	ArrayList getMofPaths()
	{
		return mofPaths;
	}

	/**
	 * Builds a new element rather than reusing the source one. It holds the stored canonical
	 * paths, and the children come in a fixed order: Name, Version, Namespace, InstalledPath,
	 * Log4jPrp, MofPaths, then JarPaths. JarPaths is added even when empty.
	 */
	Element toXmlElement()
	{
		Element prvInfo = new Element(ProviderInfo.PROVIDER_INFO);
		Element name = new Element(ProviderInfo.NAME);
		name.setText(this.name);
		prvInfo.addContent(name);

		Element ver = new Element(ProviderInfo.VERSION);
		ver.setText(this.version);
		prvInfo.addContent(ver);

		Element namespace = new Element(ProviderInfo.NAMESPACE);
		namespace.setText(this.namespace);
		prvInfo.addContent(namespace);

		Element installedPath = new Element(ProviderInfo.INSTALLEDPATH);
		installedPath.setText(this.installedPath);
		prvInfo.addContent(installedPath);

		Element log4jPrp = new Element(ProviderInfo.LOG4JPRP);
		log4jPrp.setText(this.log4jPrp);
		prvInfo.addContent(log4jPrp);

		Element mofPaths = new Element(ProviderInfo.MOFPATHS);
		Iterator itr = this.mofPaths.iterator();
		while (itr.hasNext())
		{
			Element mofPath = new Element(ProviderInfo.MOFPATH);
			mofPath.setText((String) itr.next());
			mofPaths.addContent(mofPath);
		}
		prvInfo.addContent(mofPaths);

		Element jarPaths = new Element(ProviderInfo.JARPATHS);

		// All ExtDir children are written before all ClassPath children.
		itr = this.extDir.iterator();
		if (itr.hasNext())
		{
			while (itr.hasNext())
			{
				Element extDir = new Element(ProviderInfo.EXTDIR);
				extDir.setText((String) itr.next());
				jarPaths.addContent(extDir);
			}
		}
		itr = this.classPath.iterator();
		if (itr.hasNext())
		{
			while (itr.hasNext())
			{
				Element classpath = new Element(ProviderInfo.CLASSPATH);
				classpath.setText((String) itr.next());
				jarPaths.addContent(classpath);
			}
		}

		prvInfo.addContent(jarPaths);

		prvInfo.setAttribute(
			ProviderInfo.ATTR_ENABLE,
			Boolean.valueOf(enable).toString());
		
		logger.infoMessage(prvInfo.toString());
		return prvInfo;
	}

	/**
	 * Loads the provider's log4j file and rewrites each key starting with "log4j.appender" and
	 * ending with "File" to an absolute path under installedPath. The stream is closed by
	 * try-with-resources.
	 */
	Properties updatePrvLog4jWithFullPath() throws RegistrationException
	{
		logger.infoMessage("Updating the providers log file absolute path");

		Properties prps = new Properties();
		try (FileInputStream in = new FileInputStream(log4jPrp))
		{
			prps.load(in);

			Enumeration e = prps.propertyNames();

			// Iterate Over properties to get the property where file able
			// attribute is mentioned
			while (e.hasMoreElements())
			{
				String name = (String) e.nextElement();
				if (name.startsWith("log4j.appender") && name.endsWith("File"))
				{
					logger.infoMessage(
						"Updating the loging file with full path name :" + name);
					// installedPath and the value are joined with no separator, so the value must
					// start with one. For example, "C:\Prov" plus "\logs\p.log" gives
					// "C:\Prov\logs\p.log".
					String path =
						getCannonicalPath(installedPath + prps.getProperty(name));
					logger.infoMessage("full path :" + path);
					//Modify the spec but with forward slash (/)
					path = path.replace('\\', '/');
					// Backslashes become forward slashes, so the stored value is
					// "C:/Prov/logs/p.log".
					prps.setProperty(name, path);
				}
			}
			return prps;
		}
		catch (Exception e)
		{
			// Every failure, including a RegistrationException from canonicalisation, is rethrown
			// wrapped in a new RegistrationException.
			logger.error(e);
			throw new RegistrationException(e);
		}

	}

	/**
	 * Updates both the field and the source element's attribute, so a later save of that element
	 * carries the new value.
	 */
	public void enable(boolean enable)
	{
		this.enable = enable;
		element.setAttribute(ATTR_ENABLE, Boolean.valueOf(enable).toString()); 
	}

	public boolean isEnabled()
	{
		return enable;
	}

}
