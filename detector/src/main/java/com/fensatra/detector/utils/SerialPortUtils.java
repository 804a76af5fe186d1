/*
 * Holds one SurfacePresenter, created when the class loads, and returns the same instance to every
 * caller.
 */
package com.fensatra.detector.utils;

import com.fensatra.detector.presenter.SurfacePresenter;

public class SerialPortUtils {

    private static final SurfacePresenter mPresenter = new SurfacePresenter();

    public static SurfacePresenter getPresenter() {
        return mPresenter;
    }

}
