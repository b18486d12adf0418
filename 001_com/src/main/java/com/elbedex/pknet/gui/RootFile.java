package com.elbedex.pknet.gui;

import java.io.File;

/**
 * A file system root: always a directory, named by its full path.
 */
class RootFile extends File {

    RootFile(File f) {
        super(f, "");
    }

    public boolean isDirectory() {
        return true;
    }

    public String getName() {
        return getPath();
    }

}
