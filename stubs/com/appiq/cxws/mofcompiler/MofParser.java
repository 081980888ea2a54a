/*
 * Stand-in for the CIM server's MOF compiler, which is part of the server (the host) and is not
 * rebuilt here. It only checks that the MOF file can be read through its URL and that its braces
 * balance; it compiles nothing into a repository.
 */
package com.appiq.cxws.mofcompiler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class MofParser
{
    public static boolean parse(File mofFile, int mode) throws MalformedURLException
    {
        int depth = 0;
        URL url = mofFile.toURI().toURL();
        try (InputStream in = url.openStream())
        {
            int c;
            while ((c = in.read()) != -1)
            {
                if (c == '{') depth++;
                else if (c == '}' && --depth < 0) return false;
            }
        }
        catch (IOException e)
        {
            return false;
        }
        return depth == 0;
    }
}
