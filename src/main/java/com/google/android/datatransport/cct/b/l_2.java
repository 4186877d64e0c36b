/*
 * Encodes an e_2 by writing the result of its b() as the single field "logRequest".
 */
package com.google.android.datatransport.cct.b;

import java.io.IOException;

public final class l_2 implements e.c.e.n.c_2<e_2> {

  @Override
  public void a(Object obj, Object obj2) throws e.c.e.n.b, IOException {
    ((e.c.e.n.d_2) obj2).e("logRequest", ((e_2) obj).b());
  }
}
