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
        listener.fragment.getActivity().getSupportLoaderManager().restartLoader(listener.fragment.mId, null, listener.fragment);
    }
}
