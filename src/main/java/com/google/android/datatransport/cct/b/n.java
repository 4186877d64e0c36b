/*
 * Writes the enum constant name from c() as "clientType" and b() as the nested
 * "androidClientInfo", leaving out either field when its getter returns null.
 */
package com.google.android.datatransport.cct.b;

import java.io.IOException;

public final class n implements e.c.e.n.c_2<f_2> {

  @Override
  public void a(Object obj, Object obj2) throws e.c.e.n.b, IOException {
    f_2 clientInfo = (f_2) obj;
    e.c.e.n.d_2 objectEncoderContext = (e.c.e.n.d_2) obj2;
    if (clientInfo.c() != null) {
      objectEncoderContext.e("clientType", clientInfo.c().name());
    }
    if (clientInfo.b() != null) {
      objectEncoderContext.e("androidClientInfo", clientInfo.b());
    }
  }
}
