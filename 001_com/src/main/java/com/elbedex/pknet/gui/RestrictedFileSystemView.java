/*
 * Backs a Swing file chooser directly with java.io.File: roots come from File.listRoots, listings
 * come from File.listFiles, and no drives, floppies or computer nodes are reported.
 * createFileObject wraps root paths in RootFile through createFileSystemRoot, and
 * getParentDirectory does the same for a missing top-level parent. Labels, icon keys and property
 * names sit in a static table that xorChars and xorString build at class load. The default
 * directory is found on first request and cached once found.
 */
package com.elbedex.pknet.gui;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * A FileSystemView that works directly on java.io.File objects.
 */
public class RestrictedFileSystemView extends FileSystemView {

    /**
     * Built at class load and read by index as icon keys, a system property name, a temp-file
     * prefix and suffix, and exception messages.
     */
    private final static String[] strings = new String[]
    {
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars(""))
    };

    public static int counter = 0;

    /**
     * The base name for new folders is looked up once from the look-and-feel defaults, so a later
     * look-and-feel change does not refresh it.
     */
    private static final String newFolderText;

    static {
        // Get Localized string
        newFolderText = UIManager.getString(xorString(xorChars("")));
    }

    /**
     * Stays null until getDefaultDirectory fills it, unless the constructor was given a directory.
     */
    private File defaultDirectory;

    public RestrictedFileSystemView() {
        this(null);
    }

    public RestrictedFileSystemView(File defaultDirectory) {
        this.defaultDirectory = defaultDirectory;
    }

    public boolean isRoot(File file) {
        if (file == null) return false;
        // Relative paths are never roots, so only absolute files are compared against
        // File.listRoots.
        if (!file.isAbsolute()) return false;
        File[] roots = getRoots();
        for (int i = 0; i < roots.length; i++) {
            if (roots[i].equals(file)) return true;
        }
        return false;
    }

    public Boolean isTraversable(File file) {
        return Boolean.valueOf(file.isDirectory());
    }

    public String getSystemDisplayName(File file) {
        String displayName = null;
        if (file != null) {
            // A root has an empty name, so its absolute path is shown instead.
            if (isRoot(file)) {
                displayName = file.getAbsolutePath();
            } else {
                displayName = file.getName();
            }
        }
        return displayName;
    }

    public String getSystemTypeDescription(File f) {
        return null;
    }

    public Icon getSystemIcon(File f) {
        if (f == null) return null;
        // Directories and other files get different look-and-feel icon keys.
        return UIManager.getIcon(f.isDirectory() ? strings[4] : strings[3]);
    }

    public boolean isParent(File folder, File file) {
        if (folder == null || file == null) return false;

        return folder.equals(file.getParentFile());
    }

    public File getChild(File parent, String fileName) {
        return createFileObject(parent, fileName);
    }

    public boolean isFileSystem(File file) {
        return true;
    }

    public boolean isHiddenFile(File f) {
        return f.isHidden();
    }

    public boolean isFileSystemRoot(File dir) {
        return isRoot(dir);
    }

    public boolean isDrive(File dir) {
        return false;
    }

    public boolean isFloppyDrive(File dir) {
        return false;
    }

    public boolean isComputerNode(File dir) {
        return false;
    }

    public File[] getRoots() {
        return File.listRoots();
    }

    public File getHomeDirectory() {
        return createFileObject(System.getProperty(strings[2]));
    }

    public File getDefaultDirectory() {
        if (defaultDirectory == null) {
            // Create a new file
            try {
                // If the temp file cannot be created, the stack trace is printed, null is returned
                // and the field stays null, so the next call tries again.
                File f = File.createTempFile(strings[5], strings[6]);
                // The temporary file only serves to locate the temp directory
                f.deleteOnExit();
                defaultDirectory = f.getParentFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return defaultDirectory;
    }

    public File createFileObject(File dir, String filename) {
        if (dir == null) {
            return new File(filename);
        } else {
            return new File(dir, filename);
        }
    }

    public File createFileObject(String path) {
        File f = new File(path);
        // A path equal to a File.listRoots entry is wrapped so that root handling applies to it.
        if (isFileSystemRoot(f)) {
            f = createFileSystemRoot(f);
        }
        return f;
    }

    public File[] getFiles(File dir, boolean useFileHiding) {
        Vector<File> files = new Vector<File>();

        File[] names = dir.listFiles();
        // listFiles returns null when dir is not a readable directory, and that case gives an
        // empty array.
        int nameCount = (names == null) ? 0 : names.length;

        // An interrupt on the calling thread ends the scan early and returns only the files
        // gathered so far.
        for (int i = 0;
             i < nameCount &&
                     !Thread.currentThread().isInterrupted();
             i++) {
            File f = names[i];
            if (!useFileHiding || !isHiddenFile(f)) {
                files.addElement(f);
            }
        }
        return files.toArray(new File[files.size()]);
    }

    public File getParentDirectory(File file) {
        if (file == null) return null;

        // A file that does not exist gets no parent here, even if its path names one.
        if (!file.exists()) return null;

        File parent = file.getParentFile();

        if (parent != null && isFileSystem(parent)) {
            if (!parent.exists()) {
                File grandParent = parent.getParentFile();
                // isFileSystem always returns true in this class, so a missing parent is wrapped
                // as a root only when it has no parent of its own. A missing parent deeper in the
                // tree is returned as is.
                if ((grandParent == null) || !isFileSystem(grandParent)) {
                    parent = createFileSystemRoot(parent);
                }
            }
        }

        return parent;
    }

    protected File createFileSystemRoot(File f) {
        return new RootFile(f);
    }

    public File createNewFolder(File containingDir)
            throws IOException {
        if (containingDir == null) {
            throw new IOException(strings[1]);
        }
        File newFolder = createFileObject(containingDir, newFolderText);

        // Try numbered names until one is free
        {
            // Numbering starts at 2. If the base name and the name with 2 are both taken, the name
            // with 3 is used. If the name with 99 is also taken, j has reached 100 and the loop
            // throws.
            int j = 2;
            for (; true; ) {
                if ((newFolder.exists()) && (j < 100)) {
                    newFolder = createFileObject(containingDir, MessageFormat.format(newFolderText + " {0}", j));
                    j++;
                } else if (!newFolder.exists()) {
                    break;
                } else {
                    throw new IOException(new StringBuffer(strings[0]).append(newFolder.getAbsolutePath()).toString());
                }
            }
        }
        // mkdirs also creates any missing parents on the way to the new folder.
        newFolder.mkdirs();
        return newFolder;
    }

    // Single-char strings get an extra xor before decoding
    private static char[] xorChars(String s) {
        char[] chrs = s.toCharArray();

        // Only a one-char input gets this extra xor with 51, which happens before xorString's
        // per-index xor.
        if (chrs.length == 1) {
            chrs[0] ^= 51;
        }

        return chrs;
    }

    // Decode the char array with per-char xor values and intern the result
    private static String xorString(char[] chrs) {
        int len = chrs.length;

        while (--len >= 0) {
            // Each char is xored in place with a key picked by its index mod 5. For example, index
            // 7 gives 7 % 5 = 2, which selects 0x74.
            chrs[len] = (char) (chrs[len] ^ ((len % 5 == 0) ? 0x52
                    : (len % 5 == 1) ? 0x8
                    : (len % 5 == 2) ? 0x74
                    : (len % 5 == 3) ? 0x44
                    : 0x33));
        }

        // Because the result is interned, equal decoded strings share one instance.
        return new String(chrs).intern();
    }
}
