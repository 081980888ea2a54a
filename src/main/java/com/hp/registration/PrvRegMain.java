/*
 * Command-line tool that registers, unregisters, enables, disables or lists providers kept in the
 * registration repository. main builds an instance, whose constructor loads the Repository;
 * isValidArgs then turns the flag into action and resolves the provider XML path, and process runs
 * only when isValidArgs returns true. Register, unregister, enable and disable each read the given
 * XML, make a relative InstalledPath absolute against that file's folder, build a ProviderInfo
 * from it, change the Repository and write it back with persist. Logging is configured by the
 * static initializer when the class loads, before main runs.
 */
package com.hp.registration;

import com.appiq.log.AppIQLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.apache.log4j.PropertyConfigurator;
import org.jdom.Document;
import org.jdom.Element;

public class PrvRegMain
{
    private static AppIQLogger logger = AppIQLogger.getLogger(PrvRegMain.class.getName());
	final static String PROVIDERINFO = "ProviderInfo.xml";
	/**
	 * Action codes stored in action; INVALID is the default, and process matches no case for it,
	 * so nothing runs.
	 */
	final static int INVALID   = 0;
    final static int REGISTER  = 1;
    final static int UNREGISTER = 2;
    final static int ENABLE    = 3;
    final static int DISABLE   = 4;
    final static int LIST      = 5;
    
    /**
     * Set to PROVIDERINFO by the constructor, replaced with the canonical form of the second
     * argument for -r, -u, -e and -d, and set to null for -l.
     */
    String prvInfoPath;
    /**
     * Loaded once in the constructor; every operation works on this instance, and each one except
     * list writes it back with persist.
     */
    Repository repo;
    int action = INVALID;
    
    /**
     * Puts a ';' after each argument, for log and error text only; for example {"-r", "a.xml"}
     * gives "-r;a.xml;".
     */
    public static String getStringFromArray(String [] args)
    {
        String msg = "";
        for(int i=0; i<args.length; i++)
            msg += (args[i] + ";");
        return msg;
    }
    
    public static void main(String[] args)
    {
        try
        {
            logger.infoMessage("Main is called with " + getStringFromArray(args));
	        PrvRegMain m = new PrvRegMain();
	        
	        // When isValidArgs rejects the arguments it has already printed the usage text, so
	        // nothing more is done here.
	        if(m.isValidArgs(args)) m.process();
        }
        catch(RegistrationException e)
        {
            // Reached when the constructor cannot read the repository or when canonicalizing a
            // path in isValidArgs fails; the operations catch their own RegistrationException.
            logger.error(e);
            e.printStackTrace();
        }
    }
    
    /**
     * The repository is loaded here, so a missing or malformed registration file fails before the
     * arguments are examined.
     */
    PrvRegMain() throws RegistrationException
    {
        prvInfoPath = PROVIDERINFO;
		repo = new Repository();
    }
    
    /**
     * Printed to standard output when there are no arguments and after any rejected argument list.
     */
    public void usage()
    {
        String msg = "USAGE: com.hp.registration.Main [-l] [-r/u/e/d ProviderInfo.xml]";
        msg += "\nwhere -r : To Register the provider";
        msg += "\n      -u : To Un-register the provider";
        msg += "\n      -e : To Enable the Registered provider";
        msg += "\n      -d : To Disable the Registered provider";
        msg += "\n      -l : To List the Registered provider";
        
        msg += "\n ProviderInfo.xml : An Xml file having the configuration information for registration,\n  For more deatil, Please see the ProviderRegistrationReadme.txt located in the 'doc' folder.";
        System.out.println(msg);
    }
    
    String getProviderInfoXml()
    {
        return prvInfoPath;
    }
    
	/**
	 * Accepts a lone -l, or -r, -u, -e or -d followed by the path of an existing file; flags are
	 * trimmed and compared ignoring case. For example, {"-R", "p.xml"} with p.xml present sets
	 * REGISTER and a canonical path, while {"-l", "x"} is rejected because -l is only recognised
	 * when it is the only argument.
	 */
	public boolean isValidArgs(String [] args) throws RegistrationException
	{
        boolean result = true;
        if(args.length == 0) 
        {
            // An empty argument list shows only the usage text, without the invalid-arguments
            // message.
            usage();
            return false;
        }    
		else if(args.length == 1)
        {
            if(args[0].trim().equalsIgnoreCase("-l")) 
            {
                action = LIST;
                // Listing reads the repository alone, so no provider file is needed.
                prvInfoPath = null;
            }                
            else
            {
                result = false;
            }    
        }    
        else if(args.length == 2)
		{
            if(args[0].trim().equalsIgnoreCase("-r"))
                action = REGISTER;
            else if(args[0].trim().equalsIgnoreCase("-u"))
                action = UNREGISTER;
            else if(args[0].trim().equalsIgnoreCase("-e"))
                action = ENABLE;
            else if(args[0].trim().equalsIgnoreCase("-d"))
                action = DISABLE;
            else
            {
                action = INVALID;
                result = false;
            }
            
            if(result) 
            {
                prvInfoPath = args[1];
                // Existence is checked before canonicalizing, so a missing file is reported here
                // and not when the XML is parsed later.
                File file = new File(prvInfoPath);
                if (file.exists())
                {
                    prvInfoPath = ProviderInfo.getCannonicalPath(prvInfoPath);
                }
                else
                {
                    logger.errorMessage("The given ProviderInfo.xml is not exist");
                    result = false;	
                }    
            }    
		}
		
		// Each rejection writes the message to both the console and the log, then prints usage.
		if(!result) 
        {
            System.out.println("Invalid arguments ["+getStringFromArray(args)+"], please see the usuage");
			logger.errorMessage("Invalid arguments ["+getStringFromArray(args)+"], please see the usuage");
            usage();
        }
		else logger.debug("Arguments are valid !!");
        
		return result;
	}
	
    /**
     * Configures log4j from the file named by the log4j.properties system property; when the
     * property is absent or the URL cannot be formed, configure is called with a null URL.
     */
    private static void initializeLogging()
    {
        URL url = null;
        String propfile = System.getProperty("log4j.properties");

        if (propfile != null)
        {
            try
            {
                url = new File(propfile).toURL();
            } 
            catch (MalformedURLException e)
            {
                logger.warnMessage("Can't get cxlog4j.properties file " + propfile, e);
            }
        }

        PropertyConfigurator.configure(url);
    }
    
    /**
     * Runs when the class loads, so logging is configured before main writes its first message.
     */
    static 
	{
        initializeLogging();
	}

	/**
	 * Adds the provider through Repository.addProviderInfo, which enables it, disables its other
	 * versions and rewrites ClassPaths.cfg, then persists the registration file. Any
	 * RegistrationException is logged and turns into a false return.
	 */
	boolean register()
	{
		boolean result = true;
        logger.infoMessage("Registering ..");
        System.out.println("Registering ..");
		try
		{
			Document doc = repo.getDocumentFrom(prvInfoPath);
			Element prvInfoElement = doc.getRootElement();
            
            // Must come before the ProviderInfo is built so that the stored entry is built from
            // the absolute InstalledPath.
            setAbsoluteInstallPath(prvInfoElement);
            
			ProviderInfo prvInfo = new ProviderInfo(prvInfoElement);
			repo.addProviderInfo(prvInfo);
            
			repo.persist();
            
            logger.infoMessage("Registeration is done ..");
            System.out.println("Registeration is done ..");
		}
		catch(RegistrationException e)
		{
            logger.error(e);
			result = false;
		}
        
		return result;
	}
	
    /**
     * Only a path beginning with '.' is changed: it is joined to the folder of the provider XML,
     * passed through ProviderInfo.getCannonicalPath, and written back into the element. For
     * example, with prvInfoPath /opt/p/ProviderInfo.xml and InstalledPath ./lib, the element gets
     * the result for /opt/p/./lib.
     */
    private void setAbsoluteInstallPath(Element prvInfoElement) throws RegistrationException 
    {
        String insPath = prvInfoElement.getChildText("InstalledPath");
        if(insPath.startsWith(".")) 
        {
            insPath = new File(prvInfoPath).getParent() + File.separator + insPath;
            insPath = ProviderInfo.getCannonicalPath(insPath);
            prvInfoElement.getChild("InstalledPath").setText(insPath);
            logger.infoMessage("Absolute InstalledPath is : " + insPath);
        }
    }

    /**
     * Same sequence as register, but the ProviderInfo serves to find the registered entry by ID,
     * which must already be present or removeProviderInfo throws.
     */
    boolean unregister()
	{
		boolean result = true;
        logger.infoMessage("Unregistering ..");
        System.out.println("Unregistering ..");
		try
		{
			Document doc = repo.getDocumentFrom(prvInfoPath);
			Element prvInfoElement = doc.getRootElement();
            
            setAbsoluteInstallPath(prvInfoElement);
            
			ProviderInfo prvInfo = new ProviderInfo(prvInfoElement);
			repo.removeProviderInfo(prvInfo);
            
			repo.persist();
            logger.infoMessage("Unregisteration is done ..");
            System.out.println("Unregisteration is done ..");
		}
		catch(RegistrationException e)
		{
            logger.error(e);
			result = false;
		}
        
		return result;
	}

    /**
     * The ProviderInfo is built only for its ID; the repository then enables that registered
     * version and disables any other enabled version whose ID starts with the same name and ':'.
     */
    boolean enable()
	{
		boolean result = true;
        logger.infoMessage("Enabling ...");
        System.out.println("Enabling ...");
		try
		{
			Document doc = repo.getDocumentFrom(prvInfoPath);
			Element prvInfoElement = doc.getRootElement();
            
            setAbsoluteInstallPath(prvInfoElement);
			
			ProviderInfo prvInfo = new ProviderInfo(prvInfoElement);
			repo.enableOnlyOneVersionOfProvider(prvInfo.getID());
            
			repo.persist();
            logger.infoMessage("Enabling is done ..");
            System.out.println("Enabling is done ..");
		}
		catch(RegistrationException e)
		{
            logger.error(e);
			result = false;
		}
        
		return result;
	}

    /**
     * Disables only the version with this ID and leaves the others as they are, so afterwards no
     * version of the provider may be enabled.
     */
    boolean disable()
	{
		boolean result = true;
        logger.infoMessage("Disabling ...");
        System.out.println("Disabling ...");
		try
		{
			Document doc = repo.getDocumentFrom(prvInfoPath);
			Element prvInfoElement = doc.getRootElement();
            
            setAbsoluteInstallPath(prvInfoElement);
			
			ProviderInfo prvInfo = new ProviderInfo(prvInfoElement);
			repo.disableRegisteredProvider(prvInfo.getID());
            
			repo.persist();
            logger.infoMessage("Disabling is done ..");
            System.out.println("Disabling is done ..");
		}
		catch(RegistrationException e)
		{
            logger.error(e);
			result = false;
		}
        
		return result;
	}

    /**
     * Reads the repository map directly and prints each ID with its enable flag, in HashMap order
     * rather than file order; it always returns true and needs no provider file.
     */
    boolean list()
	{
		boolean result = true;
        logger.infoMessage("Listing ...");
        System.out.println("Listing ...");
		Iterator itr = repo.prvInfoMap.keySet().iterator();
        while(itr.hasNext()) 
        {
            ProviderInfo prvInfo = (ProviderInfo) repo.prvInfoMap.get(itr.next());
            String state = "DISABLED";
            if(prvInfo.enable) state = "ENABLED";
            logger.infoMessage(prvInfo.getID() + " => " + state);
            System.out.println(prvInfo.getID() + " => " + state);
        }    
        logger.infoMessage("Listing is done ..");
        System.out.println("Listing is done ..");
        
		return result;
	}

	/**
	 * Runs exactly one operation for REGISTER through LIST; each operation reports its own
	 * progress and failures.
	 */
	public void process()
	{
		boolean result = false;
		
		switch(action)
        {
            case REGISTER: result = register(); break;
            case UNREGISTER: result = unregister(); break;	
            case ENABLE: result = enable(); break;	
            case DISABLE: result = disable(); break;	
            case LIST: result = list(); break;	        
        }
	}

}
