package com.siemens.mp.io.file;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the Siemens phone file API's root registry, which no registry serves. The roots
 * are those the JSR-75 registry of the host lists ("name/").
 */
public class FileSystemRegistry {
    public static Enumeration listRoots() {
        try {
            return javax.microedition.io.file.FileSystemRegistry.listRoots();
        } catch (RuntimeException e) {
            return new Vector().elements();
        }
    }
}
