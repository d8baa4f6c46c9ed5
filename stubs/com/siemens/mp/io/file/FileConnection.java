/*
 * Declares only the signatures of the file connection calls, covering attributes, create, delete,
 * rename, sizes, listing and streams, with no behaviour of its own.
 */
package com.siemens.mp.io.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * Stand-in for the Siemens phone file API (com.siemens.mp.io.file), which no registry serves.
 * Only the members LocalFileSystem and FileDataSink call. close() declares no checked exception.
 */
public interface FileConnection extends Connection {
    void close();

    boolean exists();

    boolean isDirectory();

    boolean isHidden();

    boolean canWrite();

    void setHidden(boolean hidden) throws IOException;

    void setWritable(boolean writable) throws IOException;

    void create() throws IOException;

    void delete() throws IOException;

    void mkdir() throws IOException;

    void rename(String newName) throws IOException;

    long availableSize();

    long totalSize();

    long fileSize() throws IOException;

    long directorySize(boolean includeSubDirs) throws IOException;

    long lastModified();

    String getName();

    String getPath();

    String getURL();

    Enumeration list(String filter, boolean includeHidden) throws IOException;

    void setFileConnection(String name) throws IOException;

    InputStream openInputStream() throws IOException;

    DataInputStream openDataInputStream() throws IOException;

    DataOutputStream openDataOutputStream() throws IOException;

    OutputStream openOutputStream(long offset) throws IOException;
}
