// Stand-in for the vendor push SDK's offline task: a(config) does the task's work.
package com.alibaba.cchannel.kernel.a;

import com.alibaba.cpush.client.a_2;

public abstract class e {

    public abstract void a(a_2 config) throws Exception;
}
