/*
 * Loads each enabled provider from the repository in turn: it publishes the provider's installed
 * path and version as system properties, reconfigures log4j from the provider's properties file,
 * then parses each of its MOF files. A MOF file that fails to parse stops the whole JVM. Two
 * further helpers append a provider's class path or extension directories to the matching system
 * property.
 */
package com.hp.registration;

import com.appiq.cxws.mofcompiler.MofParser;
import com.appiq.log.AppIQLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class CxwsRegisteredProviderLoader
{

   private static AppIQLogger logger =
         AppIQLogger.getLogger(CxwsRegisteredProviderLoader.class.getName());

   /**
    * Set once by the constructor and read by init for the list of enabled ProviderInfo objects.
    */
   Repository repo;

   public CxwsRegisteredProviderLoader() throws RegistrationException
   {
      repo = new Repository();
   }

   public boolean init() throws RegistrationException
   {
      boolean result = false;
      // Providers load in list order, and a RegistrationException from any provider's log4j update
      // propagates out, ending the loop and leaving later providers unloaded.
      List enabledProviders = repo.getEnabledProviders();
      Iterator itr = enabledProviders.iterator();
      while (itr.hasNext())
      {
         ProviderInfo pi = (ProviderInfo) itr.next();
         logger.infoMessage("Loading the Provider " + pi.getID());
         loadProvider(pi);
         logger.infoMessage("Provider " + pi.getID() + " is loaded");
      }
      return result;
   }

   /**
    * Each property name is the provider name with spaces removed plus a tag. For example, name
    * "Disk Provider" yields "DiskProvider.InstalledPath" and "DiskProvider.Version".
    */
   void initProvider(ProviderInfo prvInfo)
   {
      // Setting the System Property
      String prvName = prvInfo.name;
      //Remove Space from the Provider Name
      prvName = prvName.replaceAll(" ", "");

      String prpName = prvName + "." + ProviderInfo.INSTALLEDPATH;
      System.setProperty(prpName, prvInfo.installedPath);
      logger.infoMessage("Set Property : " + prpName + " with the value : " + prvInfo.installedPath);

      prpName = prvName + "." + ProviderInfo.VERSION;
      System.setProperty(prpName, prvInfo.version);
      logger.infoMessage("Set Property : " + prpName + " with the value : " + prvInfo.version);
   }

   boolean loadProvider(ProviderInfo prvInfo) throws RegistrationException
   {
      boolean result = false;
      // The provider's system properties are set before its log4j configuration is applied and
      // before its MOF files are parsed.
      initProvider(prvInfo);
      updateLogger(prvInfo);
      registerMof(prvInfo);
      return result;
   }

   private void updateLogger(ProviderInfo prvInfo) throws RegistrationException
   {
      logger.infoMessage("Updating the logger information for this provider " + prvInfo.getID());

      // The returned properties carry absolute appender file paths, so configure() points the
      // appenders at files under the provider's install directory.
      Properties prp = prvInfo.updatePrvLog4jWithFullPath();
      PropertyConfigurator.configure(prp);

   }

   /**
    * Parses every Mof file of the provider; exits the JVM if one fails to load.
    */
   void registerMof(ProviderInfo prvInfo)
   {
      ArrayList mps = prvInfo.getMofPaths();
      String mofFile;
      Iterator itr = mps.iterator();

      logger.infoMessage("Loading Mof for the provider " + prvInfo.getID());
      while (itr.hasNext())
      {
         mofFile = (String) itr.next();
         logger.infoMessage("Loading the Mof : " + mofFile);

         try
         {
            if (!MofParser.parse(new File(mofFile), 1))
            {
               logger.errorMessage(prvInfo.getID() + " provider's mof file "
                     + mofFile + " is failed to load, so JVM is exiting");
               System.exit(-1);
            }
         }
         catch (MalformedURLException e)
         {
            // A MalformedURLException is only logged, and the loop moves on to the next file.
            logger.error(e);
         }
         logger.infoMessage(mofFile + " is loaded");
      }
   }

   void extendClassPath(ProviderInfo prvInfo)
   {
      String cp = prvInfo.getClassPath();
      // getClassPath returns null when the provider lists no class path entries, and then nothing
      // is appended.
      if (cp != null)
      {
         extendSysPrp("java.class.path", cp);
      }
   }

   void extendExtDir(ProviderInfo prvInfo)
   {
      String cp = prvInfo.getExtDir();
      if (cp != null)
      {
         extendSysPrp("java.ext.dirs", cp);
      }
   }

   private void extendSysPrp(String name, String extValue)
   {
      // The new value is the old value, ";" and extValue. For example, "a.jar" extended by
      // "C:\p\b.jar" becomes "a.jar;C:\p\b.jar".
      String sysPrpVal = System.getProperty(name);
      logger.infoMessage("System's " + name + ": " + sysPrpVal);

      //Append to the earlier one
      System.setProperty(name, sysPrpVal + ";" + extValue);
      logger.infoMessage("Updated System's " + name + ": " + System.getProperty(name));

   }
}
