// Stand-in for the vendor sign-in SDK's security guard service: a type only; none is registered.
package com.alibaba.sdk.android.security;

public interface SecurityGuardService {
}
