/*
 * Reads whole files into strings, starts helper executables from the install folder and joins
 * strings. The methods keep no state.
 */
package com.beldevia.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtility {
    public static String readTextFile(String filename)
        throws IOException
    {
        // Files are always decoded as UTF-8, and readString closes the stream when done.
        return readString(new BufferedInputStream(new FileInputStream(filename)), "UTF-8");
    }

    public static String readTextFile(File file)
        throws IOException
    {
        return readTextFile(file.getPath());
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

    /**
     * Starts one of the helper programs. A bare name is looked up in the install's Service
     * folder, beside the updater; elevate asks Windows for administrator rights and waits there.
     */
    public static Process runTool(String tool, String args, boolean elevate)
        throws IOException, URISyntaxException
    {
        File exe = new File(tool);
        if(!exe.isAbsolute()) exe = new File(new File(Platform.getInstallPath(), "Service"), tool);
        List<String> cmd = new ArrayList<String>();
        if(elevate && Platform.isWindows()) {
            cmd.add("powershell.exe");
            cmd.add("-NoProfile");
            cmd.add("-Command");
            // PowerShell single-quoted strings escape a quote by doubling it, so C:\a'b\x.exe
            // becomes 'C:\a''b\x.exe'. With -Wait -PassThru the tool's ExitCode becomes
            // PowerShell's exit status, so the returned Process reports the tool's result.
            cmd.add("exit (Start-Process -FilePath '" + exe.getAbsolutePath().replace("'", "''") + "'"
                + (args.isEmpty() ? "" : " -ArgumentList '" + args.replace("'", "''") + "'")
                + " -Verb RunAs -Wait -PassThru).ExitCode");
        } else {
            cmd.add(exe.getAbsolutePath());
            // Arguments are split at each single space, so "a  b" yields a, an empty string, and
            // b.
            if(!args.isEmpty()) cmd.addAll(Arrays.asList(args.split(" ")));
        }
        // The tool runs with its own folder as the working directory.
        return new ProcessBuilder(cmd).directory(exe.getParentFile()).start();
    }

    public static String join(String[] parts, String separator)
    {
        return String.join(separator, parts);
    }
}
