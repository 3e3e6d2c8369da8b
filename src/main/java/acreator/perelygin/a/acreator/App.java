/*
 * Loads the codec wrapper's library once, as the application process is created, before any
 * activity runs.
 */
package acreator.perelygin.a.acreator;

import a.perelygin.orcdamnar.codecs.CodecWrapper;

import android.app.Application;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CodecWrapper.load();
    }
}
