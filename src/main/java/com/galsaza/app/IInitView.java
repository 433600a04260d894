/*
 * Declares the three setup steps with no behaviour of its own.
 */
package com.galsaza.app;

/**
 * Pages build their view in three steps: find the views, attach the listeners, then show the
 * current state.
 */
public interface IInitView {

    void initViews();

    void setListeners();

    void refreshView();
}
