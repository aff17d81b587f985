package com.belbeno.nexpose.nsc.content.load;

import com.belbeno.framework.load.ILoadState;
import com.belbeno.framework.load.LoadStateContext;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.nsc.NSC;

import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Installs the correlation configurations that the content ships (the files of the correlation
 * directory of the plug-ins configuration directory) into the console's conf/correlation, when
 * they changed since the last load, as correlation.sha256 beside them records.
 */
public class CorrelationData implements ILoadState
{
    private final File m_confDir;

    public CorrelationData(File confDir)
    {
        m_confDir = confDir;
    }

    @Override
    public void load(LoadStateContext context)
    {
        File sourceDir = new File(m_confDir, "correlation");
        File[] files = sourceDir.listFiles(File::isFile);
        if (files == null)
            return;
        Arrays.sort(files);
        File checksumFile = new File(m_confDir, "correlation.sha256");
        try
        {
            Hasher hasher = Hashing.sha256().newHasher();
            for (File file : files)
                hasher.putString(file.getName(), StandardCharsets.UTF_8).putBytes(Files.toByteArray(file));
            String checksum = hasher.hash().toString();
            if (checksumFile.isFile() && checksum.equals(Files.asCharSource(checksumFile, StandardCharsets.UTF_8).read().trim()))
                return;
            File targetDir = new File(new File(NSC.getRootDir(), "conf"), "correlation");
            if (!targetDir.isDirectory() && !targetDir.mkdirs())
                throw new IOException("Cannot create " + targetDir);
            for (File file : files)
                Files.copy(file, new File(targetDir, file.getName()));
            Files.asCharSink(checksumFile, StandardCharsets.UTF_8).write(checksum);
            LoggerConstants.DEFAULT_LOGGER.info("Installed {} correlation configurations.", files.length);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Failed to install the correlation configurations.", e);
        }
    }
}
