/*
 * Writes values read from a d_2 into an encoder context under fixed names. The integer from i() is
 * written as "sdkVersion" unless it equals Integer.MIN_VALUE, and each of the seven other getters
 * is written only when it is non-null, so absent values are left out of the output rather than
 * written empty.
 */
package com.google.android.datatransport.cct.b;

import java.io.IOException;

public final class c_2 implements e.c.e.n.c_2<d_2> {

  @Override
  public void a(Object obj, Object obj2) throws e.c.e.n.b, IOException {
    d_2 androidClientInfo = (d_2) obj;
    e.c.e.n.d_2 objectEncoderContext = (e.c.e.n.d_2) obj2;
    if (androidClientInfo.i() != Integer.MIN_VALUE) {
      objectEncoderContext.b("sdkVersion", androidClientInfo.i());
    }
    if (androidClientInfo.f() != null) {
      objectEncoderContext.e("model", androidClientInfo.f());
    }
    if (androidClientInfo.d() != null) {
      objectEncoderContext.e("hardware", androidClientInfo.d());
    }
    if (androidClientInfo.b() != null) {
      objectEncoderContext.e("device", androidClientInfo.b());
    }
    if (androidClientInfo.h() != null) {
      objectEncoderContext.e("product", androidClientInfo.h());
    }
    if (androidClientInfo.g() != null) {
      objectEncoderContext.e("osBuild", androidClientInfo.g());
    }
    if (androidClientInfo.e() != null) {
      objectEncoderContext.e("manufacturer", androidClientInfo.e());
    }
    if (androidClientInfo.c() != null) {
      objectEncoderContext.e("fingerprint", androidClientInfo.c());
    }
  }
}
