/*
 * Tests PrvRegMain end to end. Each test builds throwaway provider folders with provider(), runs
 * the tool with a flag through run(), which captures its printed output, and checks the result.
 * Results are read from the shared registration XML (through entry and enabled) and from the
 * class-path file, both of which freshConfig restores first.
 */
package com.hp.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool's jobs through PrvRegMain.main in surefire's working folder, which gets fresh
 * copies of the shipped config/ before each test.
 */
public class PrvRegMainTest
{
    /**
     * Both paths are relative to the working folder, so the tool and these tests read the same
     * copies.
     */
    static final String REPO = "config/ProviderRegistration.xml";
    static final String CFG = "config/ClassPaths.cfg";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshConfig() throws IOException
    {
        // Files.copy fails if the target's parent folder is missing, so the folder is created
        // first. REPLACE_EXISTING overwrites whatever an earlier test left behind.
        new File("config").mkdirs();
        for (String f : new String[] {REPO, CFG})
            Files.copy(new File(System.getProperty("basedir"), f).toPath(), new File(f).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** A provider installed in its own folder, described with "."-relative paths. */
    static File provider(TemporaryFolder tmp, String name, String version) throws IOException
    {
        // The folder name is the Name without spaces plus the Version, so "A","1" gives "A1".
        // TemporaryFolder.newFolder fails on a folder that already exists, so each test may create
        // a given Name and Version only once.
        File dir = tmp.newFolder(name.replace(" ", "") + version);
        new File(dir, "mof").mkdir();
        new File(dir, "ext").mkdir();
        write(new File(dir, "mof/p.mof"), "class P { string s; };\n");
        // The log file is written as "/logs/p.log", which CxwsRegisteredProviderLoaderTest expects
        // to end up under the provider folder.
        write(new File(dir, "log4j.properties"), "log4j.rootLogger=INFO, X\n"
            + "log4j.appender.X=org.apache.log4j.FileAppender\n"
            + "log4j.appender.X.File=/logs/p.log\n"
            + "log4j.appender.X.layout=org.apache.log4j.SimpleLayout\n");
        File xml = new File(dir, "ProviderInfo.xml");
        // Every path except ClassPath is "."-relative; ClassPath is the absolute jar path, and
        // p.jar itself is never created.
        write(xml, "<ProviderInfo><Name>" + name + "</Name><Version>" + version + "</Version>"
            + "<Namespace>root/cimv2</Namespace><InstalledPath>.</InstalledPath>"
            + "<Log4jPrp>./log4j.properties</Log4jPrp>"
            + "<MofPaths><MofPath>./mof/p.mof</MofPath></MofPaths>"
            + "<JarPaths><ExtDir>./ext</ExtDir><ClassPath>" + jar(xml) + "</ClassPath></JarPaths>"
            + "</ProviderInfo>");
        return xml;
    }

    /**
     * Canonical paths are used so the string matches the one the tool writes into ClassPaths.cfg.
     */
    static String jar(File xml) throws IOException
    {
        return new File(xml.getParentFile(), "p.jar").getCanonicalPath();
    }

    static String ext(File xml) throws IOException
    {
        return new File(xml.getParentFile(), "ext").getCanonicalPath();
    }

    static void write(File f, String text) throws IOException
    {
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    static String read(String f) throws IOException
    {
        return new String(Files.readAllBytes(new File(f).toPath()), "UTF-8");
    }

    /** Runs the tool and returns what it printed. */
    static String run(String... args)
    {
        // The old stream is restored in finally, so an exception from main doesn't leave later
        // output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            PrvRegMain.main(args);
        }
        finally
        {
            System.setOut(out);
        }
        return buf.toString();
    }

    static String run(String flag, File xml)
    {
        return run(flag, xml.getPath());
    }

    /** The registered entry of that Name and Version, or null. */
    static Element entry(String name, String version) throws RegistrationException
    {
        // JDOM's getChildren returns a raw List, hence the untyped Iterator and the cast below.
        Iterator itr = Repository.getDocumentFrom(REPO).getRootElement().getChildren("ProviderInfo").iterator();
        while (itr.hasNext())
        {
            Element e = (Element) itr.next();
            if (name.equals(e.getChildText("Name")) && version.equals(e.getChildText("Version"))) return e;
        }
        return null;
    }

    static String enabled(String name, String version) throws RegistrationException
    {
        // Throws NullPointerException when no entry with that Name and Version exists.
        return entry(name, version).getAttributeValue("enable");
    }

    @Test
    public void registerStoresAbsolutePathsAndKeepsOneVersionEnabled() throws Exception
    {
        File a1 = provider(tmp, "A", "1");
        File a2 = provider(tmp, "A", "2");
        run("-r", a1);

        Element e = entry("A", "1");
        assertEquals("true", e.getAttributeValue("enable"));
        assertEquals(a1.getParentFile().getCanonicalPath(), e.getChildText("InstalledPath"));
        assertEquals(new File(a1.getParentFile(), "mof/p.mof").getCanonicalPath(),
            e.getChild("MofPaths").getChildText("MofPath"));
        String cfg = read(CFG);
        assertTrue(cfg, cfg.contains(jar(a1)) && cfg.contains(ext(a1)));

        // Registering version 2 of the same Name disables version 1.
        run("-r", a2);
        assertEquals("false", enabled("A", "1"));
        assertEquals("true", enabled("A", "2"));

        String before = read(REPO);
        // Registering an already registered version again must leave the file byte for byte the
        // same.
        run("-r", a2);
        assertEquals(before, read(REPO));
    }

    @Test
    public void unregisterRemovesTheEntryAndItsPaths() throws Exception
    {
        File a1 = provider(tmp, "A", "1");
        File b1 = provider(tmp, "B", "1");
        run("-r", a1);
        run("-r", b1);
        run("-u", a1);

        assertNull(entry("A", "1"));
        String cfg = read(CFG);
        assertFalse(cfg, cfg.contains(jar(a1)) || cfg.contains(ext(a1)));
        assertTrue(cfg, cfg.contains(jar(b1)));
    }

    @Test
    public void enableSwitchesTheOtherVersionsOff() throws Exception
    {
        File a1 = provider(tmp, "A", "1");
        // "AB" shares a prefix with "A", which shows that enabling touches only entries whose Name
        // is exactly "A".
        run("-r", provider(tmp, "AB", "1"));
        run("-r", a1);
        run("-r", provider(tmp, "A", "2"));
        run("-e", a1);
        assertEquals("true", enabled("A", "1"));
        assertEquals("false", enabled("A", "2"));
        assertEquals("true", enabled("AB", "1"));

        String before = read(REPO);
        // Enabling a provider that was never registered changes nothing.
        run("-e", provider(tmp, "C", "1"));
        assertEquals(before, read(REPO));
    }

    @Test
    public void disable() throws Exception
    {
        File a1 = provider(tmp, "A", "1");
        run("-r", a1);
        run("-d", a1);
        assertEquals("false", enabled("A", "1"));
        String cfg = read(CFG);
        assertFalse(cfg, cfg.contains(jar(a1)) || cfg.contains(ext(a1)));
    }

    @Test
    public void listShowsEachProviderState() throws Exception
    {
        run("-r", provider(tmp, "A", "1"));
        run("-r", provider(tmp, "A", "2"));
        String out = run("-l");
        // Each line of the list has the form "Name:Version => ENABLED" or "=> DISABLED".
        assertTrue(out, out.contains("A:1 => DISABLED\n") && out.contains("A:2 => ENABLED\n"));
    }

    @Test
    public void badArgumentsPrintUsage() throws Exception
    {
        assertTrue(run().contains("USAGE"));
        assertTrue(run("-x", provider(tmp, "A", "1")).contains("USAGE"));

        String before = read(REPO);
        // A ProviderInfo path that doesn't exist is reported as invalid and leaves the
        // registration file unchanged.
        assertTrue(run("-r", "missing/ProviderInfo.xml").contains("Invalid arguments"));
        assertEquals(before, read(REPO));
    }
}
