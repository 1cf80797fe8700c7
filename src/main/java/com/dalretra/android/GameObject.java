/*
 * Empty interface; GameHandler reads GameSurfaceController.engineHolder as this type.
 */
package com.dalretra.android;

public interface GameObject
{}
