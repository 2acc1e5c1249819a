/*
 * An ArrayList under the library's own name; it declares no members.
 */
package com.calretro.epvweb.epvlib.erbase;

import java.util.ArrayList;

public class ERArray<T> extends ArrayList<T> {
}
