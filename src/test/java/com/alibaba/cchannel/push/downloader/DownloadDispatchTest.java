package com.alibaba.cchannel.push.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadDispatchTest {

    static class Recording implements Executor {
        final List<Runnable> tasks = new CopyOnWriteArrayList<>();

        @Override
        public void execute(Runnable command) {
            tasks.add(command);
        }
    }

    /**
     * Polls every 10 ms for at most 500 rounds, about five seconds, and returns quietly on timeout
     * so the assertion after it reports the failure.
     */
    private static void waitForSize(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < size; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void localFilesGoToTheLocalExecutorOthersToTheNetwork() throws Exception {
        a_2 config = new a_2(RuntimeEnvironment.getApplication());
        Recording network = new Recording();
        Recording local = new Recording();
        config.b = network;
        config.c = local;
        File cached = config.g.a("http://127.0.0.1/cached.png");
        // The parent directory must exist before createNewFile, and the || exists() lets a file
        // left from an earlier run still count.
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile() || cached.exists());
        d manager = new d(config);

        File source = new File(RuntimeEnvironment.getApplication().getFilesDir(), "source.png");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        String uncached = "file://" + source.getAbsolutePath();
        g localTask = new g(config, "http://127.0.0.1/cached.png");
        g remoteTask = new g(config, uncached);
        manager.a(localTask);
        manager.a(remoteTask);
        waitForSize(local.tasks, 1);
        waitForSize(network.tasks, 1);

        assertEquals(1, local.tasks.size());
        assertSame(localTask, local.tasks.get(0));
        assertEquals(1, network.tasks.size());
        assertSame(remoteTask, network.tasks.get(0));

        // the network lane fetches it into the cache, so it is local from then on
        remoteTask.run();
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(config.g.a(uncached).toPath()));
        manager.a(new g(config, uncached));
        waitForSize(local.tasks, 2);
        assertEquals(2, local.tasks.size());
    }

    @Test
    public void unsetExecutorsFallBackToTheDefault() throws Exception {
        a_2 config = new a_2(RuntimeEnvironment.getApplication());
        config.b = null;
        config.c = null;
        d manager = new d(config);

        manager.a(new g(config, "http://127.0.0.1/none.png"));
        // Same five-second bound as waitForSize, waiting until the manager's executor fields are
        // filled in.
        for (int i = 0; i < 500 && (manager.b == null || manager.c == null); i++) {
            Thread.sleep(10);
        }

        assertNotNull(manager.b);
        assertNotNull(manager.c);
    }

    @Test
    public void keyLookupsAndLocks() {
        d manager = new d(new a_2(RuntimeEnvironment.getApplication()));
        manager.b("first");
        // A distinct String instance makes the lookup depend on equals rather than identity.
        assertEquals("first", manager.a(new String("first")));

        // "Aa" and "BB" share a hash code, so the later key replaces the earlier one.
        manager.b("Aa");
        manager.b("BB");
        assertEquals("BB", manager.a("Aa"));

        String key = "lock-key";
        ReentrantLock lock = manager.c(key);
        // Locks are expected one per key: the same key yields the same lock, and another key a
        // different one.
        assertSame(lock, manager.c(key));
        assertNotSame(lock, manager.c("other-key"));
    }
}
