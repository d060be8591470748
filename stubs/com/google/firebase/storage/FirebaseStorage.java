/*
 * Local stand-in for Firebase Storage's FirebaseStorage (not the vendor's code; firebase-storage
 * is not served by Maven Central). The bucket is a local folder: "firebase-storage" in the files
 * dir of the default FirebaseApp's application.
 */
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    /** Like the real one, needs the default FirebaseApp; throws IllegalStateException without it. */
    public static FirebaseStorage getInstance() {
        File filesDir = FirebaseApp.getInstance().getApplicationContext().getFilesDir();
        return new FirebaseStorage(new File(filesDir, "firebase-storage"));
    }

    public StorageReference getReference() {
        return new StorageReference(root, "");
    }
}
