// Stand-in for Firebase Storage's OnProgressListener: gets upload progress on the main thread; see README.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

public interface OnProgressListener<ProgressT> {
    void onProgress(@NonNull ProgressT snapshot);
}
