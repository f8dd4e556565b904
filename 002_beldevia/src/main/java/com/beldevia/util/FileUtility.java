package com.beldevia.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class FileUtility {
    public static String readTextFile(String filename)
        throws IOException
    {
        return readString(new BufferedInputStream(new FileInputStream(filename)), "UTF-8");
    }

    public static String readString(InputStream in, String charset)
        throws IOException
    {
        Reader r = new InputStreamReader(in, charset);
        char[] data = new char[8192];
        StringBuilder buf = new StringBuilder();

        int n = 0;
        while((n = r.read(data)) > 0) buf.append(data, 0, n);
        r.close();

        return buf.toString();
    }
}
