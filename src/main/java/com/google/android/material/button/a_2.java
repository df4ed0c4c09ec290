package com.google.android.material.button;

import android.os.Bundle;

import app.input.ViewHelper;

/**
 * Handler of rich content committed through app.input.ContentCommitConnection: true when it
 * consumed the content.
 */
public interface a_2 {
    boolean a(ViewHelper contentInfo, int flags, Bundle opts);
}
