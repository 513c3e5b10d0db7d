/*
 * One accept-list entry: the exact file name to match, a flag char choosing the internal or
 * external root, and a subpath under that root.
 */
package com.BradaNex.FileAcquisition;

public class FileAccept {
    String filename;
    char int_ext;
    String destpath;

    public String getFilename() {
        return filename;
    }
    public String getDestpath() {
        return destpath;
    }
    public char getInt_ext(){
        return int_ext;
    }

    public FileAccept(String filename, char ext, String destpath){
        this.filename = filename;
        this.int_ext = ext;
        this.destpath = destpath;
    }
}
