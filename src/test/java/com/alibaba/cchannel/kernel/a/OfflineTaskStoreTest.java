/*
 * Tests, under Robolectric, which tasks the manager keeps. One subclass of h records its id or
 * throws, a subclass of e records a fixed marker, and the shared list ran shows what actually
 * executed. The first test builds a second manager on the same context and expects only the
 * h-based task there. The second replays through a main-looper Handler and expects only the
 * failing task to remain in d.
 */
package com.alibaba.cchannel.kernel.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.cpush.client.a_2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineTaskStoreTest {

    /**
     * Static so tasks can record into it from wherever they run; setUp clears it so each test
     * counts from zero.
     */
    static final List<String> ran = new ArrayList<>();

    public static class Stored extends h {
        public Stored(String id, String data) {
            super(id, data);
        }

        @Override
        public void a(a_2 config) throws Exception {
            // Throws instead of recording, so the replay test can check that a task whose run
            // fails stays stored.
            if (c().equals("fail")) {
                throw new IllegalStateException("task failed");
            }
            ran.add(b());
        }
    }

    static class InMemory extends e {
        @Override
        public void a(a_2 config) {
            ran.add("memory");
        }
    }

    private Context context;

    @Before
    public void setUp() {
        ran.clear();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void onlyStoredTasksSurviveANewManager() {
        f manager = new f(context);
        manager.a(new Stored("s1", "ok")).a(new InMemory());

        f restarted = new f(context);

        assertEquals(1, restarted.d.a().size());
        assertEquals("s1", restarted.d.a().get(0).b());
        assertTrue(restarted.c.isEmpty());
        assertEquals(1, manager.c.size());
    }

    @Test
    public void replayRunsAndRemovesEachTaskButKeepsAFailingOne() {
        f manager = new f(context);
        manager.a(new Stored("s1", "ok")).a(new Stored("s2", "fail")).a(new InMemory());

        manager.a(new a_2(), new Handler(Looper.getMainLooper()));
        // Drains the main looper so the work posted through the Handler has run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, ran.size());
        assertTrue(ran.contains("s1") && ran.contains("memory"));
        assertTrue(manager.c.isEmpty());
        assertEquals(1, manager.d.a().size());
        assertEquals("s2", manager.d.a().get(0).b());
    }
}
