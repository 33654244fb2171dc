package com.tordaren.videotrimmer.interfaces;

import android.net.Uri;

/**
 * Told by DeepVideoTrimmer how trimming ended. Both are called on the main thread.
 */
public interface OnTrimVideoListener {

    /** The trimmed video was written; uri is its file: Uri. */
    void onTrimFinished(Uri uri);

    /** The user cancelled, or the video could not be trimmed. */
    void onTrimCancelled();
}
