/*
 * Holds the provider registration file in memory as a JDOM document and as a map from provider ID
 * to ProviderInfo, and changes the two together. The constructor parses the file and init fills
 * the map from each ProviderInfo child of the root. Adding, removing, enabling and disabling then
 * update both the map and the document, and changes to the enabled set rewrite ClassPaths.cfg
 * through updateJvmClassPaths. The registration file itself changes only when persist writes the
 * whole document back, so callers must call persist after their changes.
 */
package com.hp.registration;

import com.appiq.log.AppIQLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Repository
{
	/**
	 * The ProviderInfo elements under its root must be the same element objects the map entries
	 * return from getElement, or removeContent finds nothing and state changes are skipped.
	 */
	Document doc;
	/**
	 * This path and the ClassPaths.cfg path are relative, so both resolve against the working
	 * directory of the process.
	 */
	final static String prvRegXml = "./config/ProviderRegistration.xml";

    public static final String ClassPath = "ClassPath";
    public static final String ExtDirs = "ExtDirs";
    
    /**
     * Lines of ClassPaths.cfg up to and including this header are copied unchanged; only the
     * ClassPath and ExtDirs lines after it are rewritten.
     */
    public static final String Section_ProviderClassLoaderOption = "[ProviderClassLoaderOption]";
    
    final static  String prvClassPathsCfg = "./config/ClassPaths.cfg";
    
    /**
     * Keyed by ProviderInfo.getID(); a raw HashMap, so iteration order is unspecified for listing,
     * peer handling and class path collection.
     */
    HashMap prvInfoMap;
    private static AppIQLogger logger = AppIQLogger.getLogger(Repository.class.getName());

	/**
	 * A failure to read or parse the registration file surfaces as RegistrationException, and no
	 * repository is created.
	 */
	Repository() throws RegistrationException
	{
        logger.debug("Constructing Document from the repository "+prvRegXml);
		doc = getDocumentFrom(prvRegXml);
        init();
	}

	/**
	 * Shared by the constructor and PrvRegMain to parse both the registration file and provider
	 * files. A JDOM parse error becomes RegistrationException with the message "Well-formedness
	 * error", and an I/O error is wrapped as it is.
	 */
	public static Document getDocumentFrom(String prvRegXmlDoc) throws RegistrationException
	{
        SAXBuilder builder = new SAXBuilder();
        Document doc = null;
        try
        {
		    doc = builder.build(new File(prvRegXmlDoc));
		}
		catch(JDOMException e) 
        {
            logger.errorMessage("JDOMException is occured while creating the Document" + e);
			throw new RegistrationException("Well-formedness error", e);
        }
		catch(IOException e) 
        {
            logger.errorMessage("IOException is occured while creating the Document" + e);
			throw new RegistrationException(e);
        }
        logger.debug("Document is crated from "+prvRegXmlDoc);
		return doc;
	}
    
    /**
     * Builds a new map from the root's ProviderInfo children; when two elements have the same ID,
     * the later one replaces the earlier in the map while both stay in the document.
     */
    void init() throws RegistrationException
    {
        prvInfoMap = new HashMap();
        List registeredPrvInfoList = doc.getRootElement().getChildren("ProviderInfo");
        logger.infoMessage("Currently Repository is having "+registeredPrvInfoList.size()+" Registered Providres");
        Iterator itr = registeredPrvInfoList.iterator();
        while(itr.hasNext())
        {
            Element prvInfoElement = (Element) itr.next();
            ProviderInfo prvInfo = new ProviderInfo(prvInfoElement);
            logger.infoMessage("Registered Provider :" + prvInfo.getID());
            prvInfoMap.put(prvInfo.getID(), prvInfo);
        }
        logger.debug("Repository is initialized properly");
    }
    
    boolean isAlreadyRegistered(ProviderInfo prvInfo)
    {
        return isAlreadyRegistered(prvInfo.getID());
    }
    
    /**
     * Lookup is by exact, case-sensitive ID, unlike the equalsIgnoreCase comparisons in the enable
     * and disable loops.
     */
    boolean isAlreadyRegistered(String id)
    {
        return prvInfoMap.containsKey(id);
    }
    
	Document getDocument()
	{
		return doc;
	}
	
	/**
	 * Rejects an ID that is already present, marks the new provider enabled, and puts it into the
	 * map before updateJvmClassPaths so its paths are included; then appends its element and
	 * disables its other versions. It returns true or throws.
	 */
	boolean addProviderInfo(ProviderInfo prvInfo) throws RegistrationException
	{
		boolean result = true;
        logger.debug("Adding "+prvInfo.getID());
        if(isAlreadyRegistered(prvInfo)) 
        {
            logger.infoMessage(prvInfo.getID()+" is already registered");
            throw new RegistrationException(prvInfo.getID()+" is already registered");
        }

        prvInfo.enable(true);
        prvInfoMap.put(prvInfo.getID(), prvInfo);
        updateJvmClassPaths();
        
		Element prvInfoElement = prvInfo.toXmlElement();
           
        doc.getRootElement().addContent(prvInfoElement);
        
        // The new provider is already enabled, so this call changes only its enabled peers.
        enableOnlyOneVersionOfProvider(prvInfo.getID());
        
		logger.infoMessage(prvInfo.getID() + " is added to the Repository XML Document(doc)");
        
		return result;
	}
    
    /**
     * Peers are all IDs that start with the provider's name and ":", that is, its other versions.
     * Each state change removes the old element and appends a
     * fresh toXmlElement(). The flag only changes when the old element was actually found in the
     * document.
     */
    public void enableOnlyOneVersionOfProvider(String id) throws RegistrationException
    {
        logger.infoMessage("enabling the Provider " + id);
        if(!isAlreadyRegistered(id)) 
        {
            logger.infoMessage("Provider : "+id+" is not already registered");
            throw new RegistrationException(id+" is not already registered");
        }
        
        ProviderInfo pi = (ProviderInfo) prvInfoMap.get(id);
        // Peers are matched by the name field of the stored entry and not by splitting the ID.
        String name = pi.name;
        
        // Example: with disk:1 enabled and disk:2 disabled, a call for disk:2 re-appends disk:2 as
        // enabled and disk:1 as disabled, while diskx:1 is untouched because it does not start
        // with "disk:".
        Iterator itr = prvInfoMap.keySet().iterator();
        while(itr.hasNext())
        {
            String key = ((String)itr.next()).trim();
            if(key.startsWith(name + ":"))
            {
                boolean flag = ((ProviderInfo) prvInfoMap.get(key)).enable;
                logger.debug("Provider : " + key +", Enabled State is " + flag);
                if(key.equalsIgnoreCase(id))
                {
                    if(!flag)
                    {
                        ProviderInfo itself = (ProviderInfo) prvInfoMap.get(key);
                        if(doc.getRootElement().removeContent(itself.getElement())) 
                        {
                            logger.debug("Existing element for " + key + " from doc is removed");
                            itself.enable = true;
                            doc.getRootElement().addContent(itself.toXmlElement());
                            // ClassPaths.cfg is rewritten after each single state change, so one
                            // call can rewrite it several times.
                            updateJvmClassPaths();
                            logger.debug("Provider Itself : " + key +", is enabled");
                        }    
                    }    
                }
                else // Disable other versions of provider if those are enabled
                {
                    if(flag)
                    {
                        ProviderInfo peer = (ProviderInfo) prvInfoMap.get(key);
                        if(doc.getRootElement().removeContent(peer.getElement()))
                        {
                            logger.debug("Existing element for " + key + " from doc is removed");
                            peer.enable = false;
                            doc.getRootElement().addContent(peer.toXmlElement());
                            updateJvmClassPaths();
                            logger.debug("Peer Provider : " + key +", is disabled");
                        }
                    }    
                }
            }    
        }
        logger.infoMessage("enabling the Provider " + id + " is completed");
    }
    
    /**
     * Collects the providers whose isEnabled() is true, in map order; this list feeds
     * updateJvmClassPaths.
     */
    List getEnabledProviders()
    {
        ArrayList al = new ArrayList();
        Iterator itr = prvInfoMap.values().iterator();
        while(itr.hasNext()) 
        {
            ProviderInfo pi = (ProviderInfo) itr.next();
            if(pi.isEnabled()) al.add(pi);
        }
        return al;
    }

    /**
     * Throws for an unknown ID, then switches only the matching entry from enabled to disabled by
     * replacing its element, and stops at the first match; a provider that is already disabled is
     * left as it is without error.
     */
    void disableRegisteredProvider(String id) throws RegistrationException
    {
        logger.infoMessage("disabling the Provider " + id);
        if(!isAlreadyRegistered(id)) 
        {
            logger.infoMessage("Provider : "+id+" is not already registered");
            throw new RegistrationException(id+" is not already registered");
        }
        
        Iterator itr = prvInfoMap.keySet().iterator();
        while(itr.hasNext())
        {
            String key = ((String)itr.next()).trim();
            if(key.equalsIgnoreCase(id))
            {
                boolean flag = ((ProviderInfo) prvInfoMap.get(key)).enable;
                logger.debug("Provider : " + id +", Enabled State is " + flag);
                if(flag)
                {
                    ProviderInfo itself = (ProviderInfo) prvInfoMap.get(id);
                    if(doc.getRootElement().removeContent(itself.getElement())) 
                    {
                        logger.debug("Existing element for " + id + " from doc is removed");
                        itself.enable = false;
                        doc.getRootElement().addContent(itself.toXmlElement());
                        updateJvmClassPaths();
                        logger.debug("Provider : " + key +", is disabled");
                    }    
                }    
                break;
            }    
        }    
        logger.infoMessage("disabling the Provider " + id + " is completed");
    }
    
	/**
	 * Takes the entry out of the map before updateJvmClassPaths so the removed provider's paths
	 * leave ClassPaths.cfg, then detaches its element; returns whether the element was found in
	 * the document, and the map entry is gone in either case.
	 */
	boolean removeProviderInfo(ProviderInfo prvInfo) throws RegistrationException
	{
		boolean result = true;
        logger.debug("Removing "+prvInfo.getID());
        
        if(!isAlreadyRegistered(prvInfo)) 
        {
            logger.infoMessage(prvInfo.getID()+" is not already registered");
            throw new RegistrationException(prvInfo.getID()+" is not already registered");
        }

        // The stored instance supplies the element, because the argument was built from the
        // provider file's own document and not from this one.
        ProviderInfo prvInfoFromRepo = (ProviderInfo) prvInfoMap.remove(prvInfo.getID());
        updateJvmClassPaths();
        Element prvInfoElement = prvInfoFromRepo.getElement();
           
        result = doc.getRootElement().removeContent(prvInfoElement);
		if(result)
            logger.infoMessage(prvInfo.getID() + " is removed from the Repository XML Document(doc)");
		else
            logger.infoMessage(prvInfo.getID() + " is failed in removing it from the Repository XML Document(doc)");
            
		return result;
	}
	
	/**
	 * Writes the whole document, pretty-printed, over the registration file; on I/O failure it
	 * logs and returns false instead of throwing.
	 */
	boolean persist()
	{
        logger.debug("Persisting the Repository Document(doc)");
		boolean result = true;
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		try (FileWriter out = new FileWriter(prvRegXml))
		{
            outputter.output(doc, out);
			logger.infoMessage("Repository is persisted");
		}
		catch(IOException e)
		{
			result = false;	
            logger.errorMessage("Repository is not persisted", e);
		}	
		
		return result;
	}
    
    /**
     * Returns the map itself, so changes made by the caller change this repository.
     */
    public HashMap getRegisteredProviders()
    {
        return prvInfoMap;
    }
    
    /**
     * Rebuilds ClassPaths.cfg from the union of classPath and extDir over all enabled providers.
     * The HashSets drop duplicates and do not keep order. For example, [a.jar] and [a.jar, b.jar]
     * produce a ClassPath line built from a.jar and b.jar with ";" as separator. Any exception is
     * logged and rethrown as RegistrationException.
     */
    private void updateJvmClassPaths() throws RegistrationException
    {
        logger.debug("updateJvmClassPaths ... ");

        List enabledProviders = getEnabledProviders();
        Iterator itr = enabledProviders.iterator();
        
        HashSet classPaths = new HashSet();
        HashSet extDirs = new HashSet();
        if(itr.hasNext())
        {
            while(itr.hasNext())
            {
                ProviderInfo pi = (ProviderInfo) itr.next();
                
                if(pi.classPath.size() > 0) classPaths.addAll(pi.classPath);
                
                if(pi.extDir.size() > 0) extDirs.addAll(pi.extDir);
            }
        }
        
        logger.infoMessage(ClassPath + ": " + classPaths + "\n" + ExtDirs + ": " + extDirs);
        try
        {
            // Reads in two passes over one reader: lines up to and including the section header
            // are copied after trimming, and in the lines after it the ClassPath and ExtDirs
            // entries are replaced.
            BufferedReader br = new BufferedReader(new FileReader(prvClassPathsCfg));
            StringBuffer buf = new StringBuffer(10);
            while(br.ready())
            {
                String line = br.readLine().trim();
                logger.debug("Line :" + line);
                buf.append(line + "\n");
                
                // If the header never appears, this loop reads the whole file and no line is
                // replaced.
                if(line.startsWith(Section_ProviderClassLoaderOption)) break;
            }

            while(br.ready())
            {
                String line = br.readLine().trim();
                logger.debug("Line :" + line);
                // Update the line if there is any changes.
                if(line.startsWith(ClassPath))
                {   
                    // When no enabled provider contributes class paths, the line is left empty.
                    if(classPaths.size() > 0)
                    line = ClassPath + "=" + ProviderInfo.getStringFromArrayList(new ArrayList(classPaths), ";");
                    else line = ClassPath + "=";
                }    
                else  if(line.startsWith(ExtDirs))
                {   
                    // Any line beginning with ExtDirs is replaced, just as any line beginning with
                    // ClassPath is in the branch above.
                    if(extDirs.size() > 0) line = ExtDirs + "=" + ProviderInfo.getStringFromArrayList(new ArrayList(extDirs), ";");
                    else line = ExtDirs + "=";
                }    
                logger.infoMessage("Updated : " + line);
                buf.append(line + "\n");
            }
            
            br.close();
            
            // The current file is moved to ClassPaths.cfg.old, the buffer is written to a new
            // file, and the .old copy is deleted only after the writer is closed.
            File cfg = new File(prvClassPathsCfg);
            File cfgOld = new File(prvClassPathsCfg + ".old");

            cfg.renameTo(cfgOld);
            
            cfg.createNewFile();
            PrintWriter out  = new PrintWriter(cfg);
            out.write(buf.toString());
            out.close();
            
            cfgOld.delete();
            
            logger.infoMessage(prvClassPathsCfg + " is updated with "+ buf);
        }
        catch(Exception e)
        {
            logger.error(e);
            throw new RegistrationException(e);
        }    
    }
}
