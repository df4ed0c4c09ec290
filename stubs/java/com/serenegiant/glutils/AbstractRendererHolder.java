// Stand-in for libcommon's glutils AbstractRendererHolder: base of RendererHolder.
package com.serenegiant.glutils;

public abstract class AbstractRendererHolder {
}
