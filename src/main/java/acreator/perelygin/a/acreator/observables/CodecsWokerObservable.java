package acreator.perelygin.a.acreator.observables;

import java.util.Observable;

public class CodecsWokerObservable extends Observable {


    private static CodecsWokerObservable instance = null;

    //anti- constructor for Singleton
    private CodecsWokerObservable() {
    }


    @Override
    public boolean hasChanged() {
        return true;
    }

    public static CodecsWokerObservable getInstance() {
        return instance == null ? instance = new CodecsWokerObservable() : instance;
    }
}
