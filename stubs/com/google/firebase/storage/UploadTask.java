// Stand-in for Firebase Storage's UploadTask: the upload of one local file into the storage folder on disk,
// with its progress snapshots; see README.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.util.List;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask(Task<TaskSnapshot> task, List<TaskSnapshot> progress) {
        super(task, progress);
    }

    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
