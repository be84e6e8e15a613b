// Stand-in for an outside SDK's entry point, under the names the code calls: a is its one instance.
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
