/*
 * Local stand-in for Firebase Storage's StorageReference (not the vendor's code): a path in the
 * local bucket folder of FirebaseStorage.
 */
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {

    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    /** The child path is relative to this one; "a/b" makes two levels. */
    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(root, path.isEmpty() ? child : path + "/" + child);
    }

    /** Writes the bytes to the object's file in the background; the same path is replaced. */
    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(new File(root, path), bytes);
    }
}
