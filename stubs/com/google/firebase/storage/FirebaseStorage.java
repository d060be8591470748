/*
 * Local stand-in for Firebase Storage's FirebaseStorage (not the vendor's code; firebase-storage
 * is not served by Maven Central). The bucket is a local folder: "firebase-storage" in the files
 * dir of the default FirebaseApp's application.
 */
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    /** Like the real one, needs the default FirebaseApp; throws IllegalStateException without it. */
    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            File filesDir = FirebaseApp.getInstance().getApplicationContext().getFilesDir();
            instance = new FirebaseStorage(new File(filesDir, "firebase-storage"));
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(root, "");
    }
}
