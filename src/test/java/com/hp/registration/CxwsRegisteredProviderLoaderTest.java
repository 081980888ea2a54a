/*
 * Checks that CxwsRegisteredProviderLoader.init loads only providers registered as enabled, by
 * registering two through PrvRegMain and disabling one. It then reads back the InstalledPath and
 * Version system properties and the log file for each.
 */
package com.hp.registration;

import static com.hp.registration.PrvRegMainTest.provider;
import static com.hp.registration.PrvRegMainTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CxwsRegisteredProviderLoaderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void initLoadsOnlyEnabledProviders() throws Exception
    {
        // This class has no @Before of its own, so it calls the other test's setup directly to
        // start from the shipped registration files.
        new PrvRegMainTest().freshConfig();
        File on = provider(tmp, "Prv On", "1");
        File off = provider(tmp, "Prv Off", "1");
        run("-r", on);
        run("-r", off);
        run("-d", off);

        new CxwsRegisteredProviderLoader().init();

        File dir = on.getParentFile().getCanonicalFile();
        // The property prefix is the Name with its space removed ("Prv On" gives "PrvOn"), and the
        // value is the canonical provider folder.
        assertEquals(dir.getPath(), System.getProperty("PrvOn.InstalledPath"));
        assertEquals("1", System.getProperty("PrvOn.Version"));
        // The provider's log4j file is "/logs/p.log", yet the log is expected under the provider
        // folder.
        assertTrue(new File(dir, "logs/p.log").exists());
        assertNull(System.getProperty("PrvOff.InstalledPath"));
        assertNull(System.getProperty("PrvOff.Version"));
    }
}
