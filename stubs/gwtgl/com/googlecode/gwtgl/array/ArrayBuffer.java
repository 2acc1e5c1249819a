// Stand-in for gwtgl's ArrayBuffer, which no registry serves: the browser's ArrayBuffer.
package com.googlecode.gwtgl.array;

import com.google.gwt.core.client.JavaScriptObject;

public class ArrayBuffer extends JavaScriptObject {
    protected ArrayBuffer() {
    }
}
