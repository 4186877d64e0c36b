/*
 * Writes the enum constant names returned by b() and c() as "mobileSubtype" and "networkType", so
 * the output holds text names rather than ordinals, and leaves out either field when its getter
 * returns null.
 */
package com.google.android.datatransport.cct.b;

import java.io.IOException;

public final class v implements e.c.e.n.c_2<j_2> {

  @Override
  public void a(Object obj, Object obj2) throws e.c.e.n.b, IOException {
    j_2 networkConnectionInfo = (j_2) obj;
    e.c.e.n.d_2 objectEncoderContext = (e.c.e.n.d_2) obj2;
    if (networkConnectionInfo.b() != null) {
      objectEncoderContext.e("mobileSubtype", networkConnectionInfo.b().name());
    }
    if (networkConnectionInfo.c() != null) {
      objectEncoderContext.e("networkType", networkConnectionInfo.c().name());
    }
  }
}
