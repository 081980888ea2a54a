import com.hp.registration.CxwsRegisteredProviderLoader;

import java.util.TreeSet;

/**
 * The CIM server's part at its start, and no more: it creates the loader, which reads
 * config/ProviderRegistration.xml from the working folder, calls init() to load every enabled
 * provider, and prints the InstalledPath and Version properties that the loader set.
 */
public class LoadProviders
{
    public static void main(String[] args) throws Exception
    {
        new CxwsRegisteredProviderLoader().init();
        for (String key : new TreeSet<String>(System.getProperties().stringPropertyNames()))
        {
            if (key.endsWith(".InstalledPath") || key.endsWith(".Version"))
                System.out.println(key + "=" + System.getProperty(key));
        }
    }
}
