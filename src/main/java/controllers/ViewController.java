package controllers;

import android.view.View;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Base of the main-screen panel controllers: holds the panel's root view. Panels that bind their
 * streams through bindSubscriptions override it; the others bind under their own name.
 */
public abstract class ViewController {
    protected final View view;

    protected ViewController(View view) {
        this.view = view;
    }

    public void bindSubscriptions(CompositeDisposable disposables) {
    }
}
