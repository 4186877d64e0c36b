/*
 * Builds an encoder by registering six value classes, each with its own encoder instance, and
 * returns the builder's result from c().
 */
package com.google.android.datatransport.cct.b;

public class o {
    public static e.c.e.n.a a() {
        e.c.e.n.g.c_2 builder = new e.c.e.n.g.c_2();
        builder.f(e_2.class, new l_2());
        builder.f(h_2.class, new s());
        builder.f(f_2.class, new n());
        builder.f(g_2.class, new q());
        builder.f(d_2.class, new c_2());
        builder.f(j_2.class, new v());
        return builder.c();
    }
}
