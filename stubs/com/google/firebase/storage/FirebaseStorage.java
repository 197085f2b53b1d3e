// Stand-in for Firebase Storage's FirebaseStorage: the entry point to a storage bucket kept as a folder on this
// machine (a fresh temporary folder per process); see README.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    /** Object path to the download token of its current upload. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static File folder;

    private FirebaseStorage() {
    }

    @NonNull
    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    @NonNull
    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** A leading (or trailing) "/" is dropped: "/images/a" and "images/a" are the same object. */
    @NonNull
    public StorageReference getReference(@NonNull String location) {
        return new StorageReference(normalise(location));
    }

    /** FOR TESTS ONLY: starts from a fresh, empty bucket (every stored file is deleted). */
    public static synchronized void resetForTests() {
        File[] files = folder == null ? null : folder.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteTree(f);
            }
        }
        TOKENS.clear();
    }

    /** The folder that holds the bucket's files: created on first use, deleted when the process ends. */
    static synchronized File folder() {
        if (folder == null) {
            try {
                File dir = Files.createTempDirectory("firebase-storage").toFile();
                Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(dir)));
                folder = dir;
            } catch (IOException e) {
                throw new IllegalStateException("Cannot create the storage folder: " + e.getMessage(), e);
            }
        }
        return folder;
    }

    static String newToken(String path) {
        String token = UUID.randomUUID().toString();
        TOKENS.put(path, token);
        return token;
    }

    static String token(String path) {
        String token = TOKENS.get(path);
        return token != null ? token : newToken(path);
    }

    static void forget(String path) {
        TOKENS.remove(path);
    }

    static String normalise(String path) {
        StringBuilder out = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("Invalid storage path: " + path);
            }
            if (out.length() > 0) {
                out.append('/');
            }
            out.append(segment);
        }
        return out.toString();
    }

    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
