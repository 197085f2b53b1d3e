// Stand-in for Firebase Storage's StorageReference: one object path in the bucket folder on disk (upload,
// download URL, delete); see README.
package com.google.firebase.storage;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorageReference {
    private static final int MAX_PROGRESS_EVENTS = 10;
    private final String path; // normalised, "" is the root

    StorageReference(String path) {
        this.path = path;
    }

    @NonNull
    public StorageReference child(@NonNull String pathString) {
        return new StorageReference(FirebaseStorage.normalise(path + "/" + pathString));
    }

    /** Fails (with a message) when there is no object here. */
    @NonNull
    public Task<Void> delete() {
        synchronized (FirebaseStorage.class) {
            File file = file();
            if (path.isEmpty() || !file.isFile()) {
                // Failures here are plain Exceptions, while the real library fails with a
                // StorageException that carries an error code such as object-not-found.
                return Tasks.forException(new Exception("Object does not exist at location: " + path));
            }
            if (!file.delete()) {
                return Tasks.forException(new Exception("Could not delete the object at location: " + path));
            }
            FirebaseStorage.forget(path);
            return Tasks.forResult(null);
        }
    }

    /** Copies a local file (file:// or a plain path) here; progress snapshots are kept for the listeners. */
    @NonNull
    public UploadTask putFile(@NonNull Uri uri) {
        List<UploadTask.TaskSnapshot> progress = new ArrayList<>();
        if (path.isEmpty()) {
            return failed("Cannot upload to the root of the bucket", progress);
        }
        String scheme = uri.getScheme();
        if (scheme != null && !scheme.equals("file") || uri.getPath() == null) {
            return failed("Only file URIs can be uploaded: " + uri, progress);
        }
        File source = new File(uri.getPath());
        if (!source.isFile()) {
            return failed("The file to upload does not exist: " + source, progress);
        }
        long total = source.length();
        long step = Math.max(64 * 1024, (total + MAX_PROGRESS_EVENTS - 1) / MAX_PROGRESS_EVENTS);
        // The whole copy runs synchronously inside putFile in this stub, so the returned task is
        // already finished; the real upload runs in the background and can be paused or cancelled.
        synchronized (FirebaseStorage.class) {
            File target = file();
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return failed("Cannot create the folder for " + path, progress);
            }
            File partial = new File(parent, target.getName() + ".uploading");
            long sent = 0;
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[64 * 1024];
                long nextReport = Math.min(step, total);
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    sent += n;
                    if (sent >= nextReport) {
                        progress.add(new UploadTask.TaskSnapshot(sent, total));
                        nextReport = sent + step;
                    }
                }
            } catch (IOException e) {
                partial.delete();
                return failed("Upload failed: " + e, progress);
            }
            if (target.exists() && !target.delete() || !partial.renameTo(target)) {
                partial.delete();
                return failed("Cannot store the object at " + path, progress);
            }
            UploadTask.TaskSnapshot done = new UploadTask.TaskSnapshot(sent, total);
            if (progress.isEmpty() || progress.get(progress.size() - 1).getBytesTransferred() != sent) {
                progress.add(done);
            }
            FirebaseStorage.newToken(path);
            return new UploadTask(Tasks.forResult(done), Collections.unmodifiableList(progress));
        }
    }

    /** A file:// URI of the stored copy whose query carries "alt=media&token=<the upload's token>". */
    @NonNull
    public Task<Uri> getDownloadUrl() {
        synchronized (FirebaseStorage.class) {
            File file = file();
            if (path.isEmpty() || !file.isFile()) {
                return Tasks.forException(new Exception("Object does not exist at location: " + path));
            }
            Uri url = Uri.fromFile(file).buildUpon()
                    .appendQueryParameter("alt", "media")
                    .appendQueryParameter("token", FirebaseStorage.token(path))
                    .build();
            return Tasks.forResult(url);
        }
    }

    private File file() {
        return new File(FirebaseStorage.folder(), path);
    }

    private static UploadTask failed(String message, List<UploadTask.TaskSnapshot> progress) {
        return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(new Exception(message)), progress);
    }

    @Override
    public String toString() {
        return "gs://bucket/" + path;
    }
}
