package com.ibm.license.mgmt.encryption;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Serialises the processes that initialise against the same key store directory, through a
 * file lock in that directory.
 */
public class ProcessLocker {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /** The lock file created in the key store directory. */
    private static final String LOCK_FILE = ".keystore.lock";

    /**
     * A lock held by engage until dismiss releases it.
     */
    public static class LockId {
        private final RandomAccessFile file;

        private final FileLock lock;

        private LockId(RandomAccessFile file, FileLock lock) {
            this.file = file;
            this.lock = lock;
        }
    }

    /**
     * Waits until no other process holds the lock of the directory, then takes it.
     *
     * @param dir the key store directory; null means the working directory
     * @return the lock, to be handed to dismiss
     */
    public static LockId engage(String dir) throws IOException {
        RandomAccessFile file = new RandomAccessFile(new File(dir, LOCK_FILE), "rw");
        try {
            return new LockId(file, file.getChannel().lock());
        } catch (IOException e) {
            file.close();
            throw e;
        }
    }

    /**
     * Releases the lock.
     */
    public static void dismiss(LockId lockId) throws IOException {
        try {
            lockId.lock.release();
        } finally {
            lockId.file.close();
        }
    }
}
