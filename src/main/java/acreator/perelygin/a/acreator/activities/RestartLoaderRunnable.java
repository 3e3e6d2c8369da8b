/*
 * Restarts the owning list fragment's cursor loader under its mId, so that page queries MediaStore
 * again after a file deletion.
 */
package acreator.perelygin.a.acreator.activities;

class RestartLoaderRunnable implements Runnable {
    final ScanCompletedListener listener;

    RestartLoaderRunnable(ScanCompletedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // A fragment that left its activity meanwhile has no list to reload.
        if (listener.fragment.getActivity() != null) {
            listener.fragment.getActivity().getSupportLoaderManager().restartLoader(listener.fragment.mId, null, listener.fragment);
        }
    }
}
