// Stand-in for the vendor push SDK's client config, which offline tasks receive when replayed;
// it carries nothing here.
package com.alibaba.cpush.client;

public final class a_2 {
}
