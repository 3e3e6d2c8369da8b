package acreator.perelygin.a.acreator.observables;

import java.util.Observable;

public class CodecsWokerObservable extends Observable {


    private static CodecsWokerObservable instance = null;

    //anti- constructor for Singleton
    private CodecsWokerObservable() {
    }


    // Every notification is a change: Observable itself reads its changed flag, not hasChanged().
    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }

    public static CodecsWokerObservable getInstance() {
        return instance == null ? instance = new CodecsWokerObservable() : instance;
    }
}
